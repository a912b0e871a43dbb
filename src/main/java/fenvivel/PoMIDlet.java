/*
 * On the first startApp, shows one GameCanvas and starts its loop thread; quit, called when that
 * loop ends, destroys and exits through the instance the constructor stores.
 */
package fenvivel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PoMIDlet extends MIDlet {
	static PoMIDlet midlet;
	static GameCanvas canvas;

	public PoMIDlet() {
		midlet = this;
	}

	public void startApp() {
		try {
			// The null check keeps a later startApp from creating a second canvas and thread.
			if (canvas == null) {
				canvas = new GameCanvas();
				Display.getDisplay(this).setCurrent(canvas);
				new Thread(canvas).start();
			}
			return;
		} catch (final Exception e) {
		}
		destroyApp(false);
		notifyDestroyed();
	}

	public void pauseApp() {
	}

	public void destroyApp(final boolean b) {
	}

	public static void quit() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
		midlet = null;
	}
}
