/*
 * Runs the game as a state machine on the static gameState shared with GameCanvas2. run() loops on
 * its own thread: each frame it acts on the key in GameCanvas2.keyCode for the current state, then
 * repaints synchronously and sleeps to pad the frame to frameDelay. paint() dispatches on the same
 * gameState to GameCanvas2 drawing routines. keyPressed and keyReleased write keyCode from the
 * event thread, and hideNotify forces the pause state 15. When the loop ends, the MIDlet quits.
 */
package fenvivel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * The main menu's exit entry clears running to end the loop; repaintPending is set on key
	 * presses.
	 */
	static boolean running = true, repaintPending = true;
	/**
	 * Times are System.currentTimeMillis values. idleTicks counts frames in states 20 and 21, and
	 * frameDelay is the target frame length in milliseconds, reset to 100 after each padded frame.
	 */
	static long frameStart, frameEnd, idleTicks, frameDelay = 100L;

	static Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public GameCanvas() {
		setFullScreenMode(true);
	}

	protected final void paint(final Graphics graphics) {
		try {
			graphics.setFont(font);
			switch (GameCanvas2.gameState) {
			case 9:
				GameCanvas2.drawCredits(graphics);
				break;

			case 17:
				GameCanvas2.drawCombatDialog(graphics);
				break;

			case 18:
				GameCanvas2.drawVictory(graphics);
				break;

			case 10:
				// States 10 and 8 share one routine, told apart by the byte: 2 for state 10 and 1
				// for state 8.
				GameCanvas2.drawGameOver(graphics, (byte) 2);
				break;

			case 8:
				GameCanvas2.drawGameOver(graphics, (byte) 1);
				break;

			case 11:
			case 16:
				GameCanvas2.drawStory(graphics);
				break;

			case 12:
				GameCanvas2.drawStageName(graphics);
				break;

			case 13:
				GameCanvas2.drawStageWipe(graphics);
				break;

			case 1:
				GameCanvas2.drawMainMenu(graphics);
				break;

			case 15:
				GameCanvas2.drawPaused(graphics);
				break;

			case 19:
				GameCanvas2.drawLoading(graphics);
				break;

			case 14:
				GameCanvas2.drawPauseMenu(graphics);
				break;

			case 22:
				GameCanvas2.drawSoundSetting(graphics);
				break;

			case 23:
				GameCanvas2.drawSaved(graphics);
				break;

			case 20:
			case 21:
				GameCanvas2.drawTransition(graphics);
				break;

			case 6:
				GameCanvas2.drawItemList(graphics);
				break;

			case 5:
				GameCanvas2.drawStageClear(graphics);
				break;

			// Map states draw in layers: the map buffer, then the units, then the red map layer,
			// so each later call paints over the earlier ones.
			case 4:
				GameCanvas2.drawMapBuffer(graphics);
				GameCanvas2.drawUnits(graphics);
				GameCanvas2.drawMapLayer(graphics, 0xff0000, 16, null);
				GameCanvas2.drawDialogue(graphics);
				break;

			case 7:
				GameCanvas2.drawStatus(graphics);
				break;

			case 2:
				// State 2 sorts the units before drawing them, and it also calls
				// startStageDialogue from within paint.
				GameCanvas2.sortUnits();
				GameCanvas2.drawMapBuffer(graphics);
				GameCanvas2.drawUnits(graphics);
				GameCanvas2.drawMapLayer(graphics, 0xff0000, 16, null);
				GameCanvas2.startStageDialogue();

				break;

			case 3:
				GameCanvas2.drawCombat(graphics);
				break;

			case 24:
			case 25:
				// States 24 and 25 draw the puzzle on top of the normal map and units.
				GameCanvas2.drawMapBuffer(graphics);
				GameCanvas2.drawUnits(graphics);
				GameCanvas2.drawMapLayer(graphics, 0xff0000, 16, null);
				GameCanvas2.drawPuzzle(graphics);
				break;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public final void run() {
		try {
			idleTicks = 0L;
			// Sprites (argument 20) and music load once before the first frame; a failure here
			// skips the loop and quits.
			GameCanvas2.loadSprites((byte) 20);
			Hero.loadMusic();
			for (; running;) {
				frameStart = System.currentTimeMillis();
				// States that never clear keyCode (25 apart from key 7, 16, 9, and 2 apart from
				// key 6) see a held key on every frame until keyReleased zeroes it, so their
				// handling repeats while the key is held. States that clear keyCode act once per
				// press.
				switch (GameCanvas2.gameState) {
				default:
					break;

				case 25:
					// The puzzle is checked on every frame before the key is handled, and key 7
					// abandons it and returns to map state 2.
					GameCanvas2.checkPuzzle();
					switch (GameCanvas2.keyCode) {
					case 7:
						GameCanvas2.resetPuzzle();
						GameCanvas2.gameState = 2;
						GameCanvas2.keyCode = 0;
						break;

					default:
						GameCanvas2.puzzleKey();
						break;
					}
					break;

				case 24:
					// State 24 reads no key; it only runs shufflePuzzle each frame.
					GameCanvas2.shufflePuzzle();
					break;

				case 16:
					switch (GameCanvas2.keyCode) {
					case 7:
						GameCanvas2.loadSprites((byte) 1);
						GameCanvas2.keyCode = 0;
						GameCanvas2.creditLines = null;
						break;

					case KEY_NUM2:
						GameCanvas2.storyKey(8);
						break;

					case KEY_NUM8:
						GameCanvas2.storyKey(2);
						break;
					}
					break;

				case 20:
					// States 20 and 21 each last 15 frames, roughly 1.5 s at 100 ms per frame.
					// They share idleTicks, which is reset at each hand-over.
					idleTicks++;
					if (idleTicks >= 15L) {
						GameCanvas2.gameState = 21;
						idleTicks = 0L;
					}
					break;

				case 21:
					idleTicks++;
					if (idleTicks >= 15L) {
						GameCanvas2.loadSprites((byte) 1);
						idleTicks = 0L;
						Hero.playMusic(0, -1);
						Hero.musicOff = false;
					}
					break;

				case 5:
					switch (GameCanvas2.keyCode) {
					case 7:
						GameCanvas2.nextStage();
						Hero.stopMusic(1);
						break;
					}
					break;

				case 11:
					switch (GameCanvas2.keyCode) {
					case 7:
					case KEY_NUM5:
						GameCanvas2.moveUpward = false;
						break;
					}
					GameCanvas2.scrollStory();
					break;

				case 15:
					switch (GameCanvas2.keyCode) {
					case 7:
						// resume the track of the state that was interrupted
						if (!Hero.musicOff)
							Hero.playMusic(
									GameCanvas2.pausedState == 1 ? 0 : 1, -1);
						// pausedState holds the state to return to; hideNotify stores it just
						// before entering state 15.
						GameCanvas2.gameState = GameCanvas2.pausedState;
						break;
					}
					// keyCode is cleared whatever the key, so only key 7 leaves the pause screen.
					GameCanvas2.keyCode = 0;
					break;

				case 9:
					switch (GameCanvas2.keyCode) {
					case 7:
						GameCanvas2.loadSprites((byte) 1);
						break;

					case KEY_NUM2:
						GameCanvas2.saveMenuKey((byte) 1);
						break;

					case KEY_NUM8:
						GameCanvas2.saveMenuKey((byte) 2);
						break;
					}
					break;

				case 10:
					switch (GameCanvas2.keyCode) {
					case 7:
						// After state 10 the menu cursor starts at 4, and after state 8 (below) it
						// starts at 0; in both cases the state's result image is dropped before
						// sprites reload.
						GameCanvas2.menuCursor = 4;
						GameCanvas2.winImage = null;
						GameCanvas2.loadSprites((byte) 1);
						Hero.stopMusic(1);
						if (!Hero.musicOff)
							Hero.playMusic(0, -1);
						break;
					}
					break;

				case 14:
					switch (GameCanvas2.keyCode) {
					// Keys 6 and 5 choose the entry under the cursor: 0 resumes map state 2, 1
					// saves, and 2 drops the hero, sets the cursor to 5, reloads with argument 1
					// and restarts track 0 if music is on.
					case 6:
					case KEY_NUM5:
						switch (GameCanvas2.menuCursor) {
						case 0:
							GameCanvas2.gameState = 2;
							break;

						case 1:
							Hero.saveGame();
							break;

						case 2:
							GameCanvas2.hero = null;
							GameCanvas2.menuCursor = 5;
							GameCanvas2.loadSprites((byte) 1);
							Hero.stopMusic(1);
							if (!Hero.musicOff)
								Hero.playMusic(0, -1);
							break;
						}
						break;

					case KEY_NUM2:
						GameCanvas2.pauseMenuKey((byte) 1);
						break;

					case KEY_NUM8:
						GameCanvas2.pauseMenuKey((byte) 2);
						break;
					}
					GameCanvas2.keyCode = 0;
					break;

				case 17:
					// Keys 2 and 8 scroll and key 5 turns the page, the same as in state 4;
					// clearing keyCode makes each press act once.
					switch (GameCanvas2.keyCode) {
					case KEY_NUM2:
						GameCanvas2.scrollDialogue((byte) 1);
						break;

					case KEY_NUM5:
						GameCanvas2.nextDialoguePage();
						break;

					case KEY_NUM8:
						GameCanvas2.scrollDialogue((byte) 2);
						break;
					}
					GameCanvas2.keyCode = 0;
					break;

				case 22:
					switch (GameCanvas2.keyCode) {
					case 7:
						GameCanvas2.gameState = 1;
						break;

					case 6:
						if (Hero.musicOff) {
							Hero.playMusic(0, -1);
							Hero.musicOff = false;
						} else {
							Hero.stopMusic(0);
							Hero.musicOff = true;
						}
						break;
					}
					GameCanvas2.keyCode = 0;
					break;

				case 8:
					switch (GameCanvas2.keyCode) {
					case 7:
						GameCanvas2.menuCursor = 0;
						GameCanvas2.failImage = null;
						GameCanvas2.loadSprites((byte) 1);
						Hero.stopMusic(1);
						if (!Hero.musicOff)
							Hero.playMusic(0, -1);
						break;
					}
					GameCanvas2.keyCode = 0;
					break;

				case 7:
					switch (GameCanvas2.keyCode) {
					case 7:
						// Key 7 returns to subState, which state 2 or state 3 set before opening
						// this screen.
						GameCanvas2.gameState = GameCanvas2.subState;
						break;
					}
					GameCanvas2.keyCode = 0;
					break;

				case 4:
					switch (GameCanvas2.keyCode) {
					case KEY_NUM5:
						GameCanvas2.nextDialoguePage();
						break;

					case KEY_NUM2:
						GameCanvas2.scrollDialogue((byte) 1);
						break;

					case KEY_NUM8:
						GameCanvas2.scrollDialogue((byte) 2);
						break;
					}
					GameCanvas2.keyCode = 0;
					break;

				case 1:
					switch (GameCanvas2.keyCode) {
					case 6:
					case KEY_NUM5:
						// Cursor entries: 0 starts the prologue text from y 88, 1 loads a saved
						// game, 2 opens sound settings (state 22), 3 clears creditLines and loads
						// 9, 4 shows the help text from y 88, and 5 stops the loop.
						switch (GameCanvas2.menuCursor) {
						case 0:
							GameCanvas2.firstVisit = 1;
							GameCanvas2.textY = 88;
							GameCanvas2.creditLines = Hero.prologueText();
							GameCanvas2.loadSprites((byte) 11);
							Hero.stopMusic(0);
							break;

						case 1:
							Hero.loadGame();
							Hero.stopMusic(0);
							break;

						case 2:
							GameCanvas2.gameState = 22;
							break;

						case 3:
							GameCanvas2.creditLines = null;
							GameCanvas2.loadSprites((byte) 9);
							break;

						case 4:
							GameCanvas2.textY = 88;
							GameCanvas2.creditLines = Hero.helpText();
							GameCanvas2.loadSprites((byte) 16);
							break;

						case 5:
							Hero.stopMusic(0);
							running = false;
							break;
						}
						break;

					case KEY_NUM2:
						GameCanvas2.mainMenuKey((byte) 1);
						break;

					case KEY_NUM8:
						GameCanvas2.mainMenuKey((byte) 2);
						break;
					}
					GameCanvas2.keyCode = 0;
					break;

				case 6:
					switch (GameCanvas2.keyCode) {
					case KEY_NUM5:
						// Keys 5 and 6 pass 1 and 2 to itemAction; key 7 clears the toast and
						// returns to subState.
						GameCanvas2.itemAction((byte) 1);
						break;

					case 6:
						GameCanvas2.itemAction((byte) 2);
						break;

					case KEY_NUM2:
						GameCanvas2.itemListKey((byte) 1);
						break;

					case KEY_NUM8:
						GameCanvas2.itemListKey((byte) 2);
						break;

					case 7:
						GameCanvas2.toastContent = "";
						GameCanvas2.gameState = GameCanvas2.subState;
						break;
					}
					GameCanvas2.keyCode = 0;
					if (GameCanvas2.keyCode != 0)
						repaintPending = true;
					break;

				case 3:
					switch (GameCanvas2.keyCode) {
					case KEY_NUM4:
						GameCanvas2.combatKey((byte) 1);
						break;

					case KEY_NUM6:
						GameCanvas2.combatKey((byte) 2);
						break;

					case KEY_NUM3:
						// Status opens from combat only while combatPhase is 0; subState 3 lets
						// key 7 come back here.
						if (GameCanvas2.combatPhase == 0) {
							GameCanvas2.subState = 3;
							GameCanvas2.gameState = 7;
						}
						break;

					case KEY_NUM5:
						GameCanvas2.combatKey((byte) 3);
						break;
					}
					GameCanvas2.updateCombat();
					GameCanvas2.keyCode = 0;
					break;

				case 2:
					switch (GameCanvas2.keyCode) {
					case KEY_NUM1:
						GameCanvas2.openInventory();
						break;

					case KEY_NUM3:
						GameCanvas2.subState = 2;
						GameCanvas2.gameState = 7;
						break;

					case KEY_NUM2:
						// Movement keys map to direction codes: 8 gives 0, 2 gives 1, 6 gives 2
						// and 4 gives 3.
						GameCanvas2.hero.stepUnit(1);
						break;

					case KEY_NUM6:
						GameCanvas2.hero.stepUnit(2);
						break;

					case KEY_NUM4:
						GameCanvas2.hero.stepUnit(3);
						break;

					case KEY_NUM8:
						GameCanvas2.hero.stepUnit(0);
						break;

					case 6:
						GameCanvas2.menuCursor = 0;
						GameCanvas2.gameState = 14;
						// Key 6 opens the pause menu at cursor 0 and is cleared, so it fires once.
						GameCanvas2.keyCode = 0;
						break;
					}
					GameCanvas2.updateUnits();
					break;

				case 23:
					switch (GameCanvas2.keyCode) {
					case KEY_NUM5:
						GameCanvas2.gameState = 14;
						break;
					}
					GameCanvas2.keyCode = 0;
					break;
				}
				// serviceRepaints blocks until paint has run, so drawing time counts in the frame
				// measured below.
				repaint();
				serviceRepaints();
				frameEnd = System.currentTimeMillis();
				long l;
				// A frame shorter than frameDelay sleeps for the remainder; 30 ms of work, for
				// example, sleeps 70. Only such padded frames reset frameDelay to 100, popupText
				// to empty and infoType to 1, so a frame that overruns leaves all three as they
				// are.
				if ((l = frameEnd - frameStart) < frameDelay) {
					Thread.sleep(frameDelay - l);
					frameDelay = 100L;
					GameCanvas2.popupText = "";
					GameCanvas2.infoType = 1;
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// Reached when running is cleared or an exception leaves the loop; this ends the MIDlet.
		PoMIDlet.quit();
	}

	public final void keyPressed(final int i) {
		repaintPending = true;
		// Math.abs lets negative device codes share cases with positive ones. Each accepted code
		// is folded to one canonical value (1 and KEY_NUM2 both become KEY_NUM2), and run() only
		// compares against those. Unlisted codes leave keyCode unchanged.
		switch (Math.abs(i)) {
		default:
			return;

		case 5:
		case KEY_NUM5:
			GameCanvas2.keyCode = KEY_NUM5;
			return;

		case 2:
		case KEY_NUM8:
			GameCanvas2.keyCode = KEY_NUM8;
			return;

		case 4:
		case KEY_NUM6:
			GameCanvas2.keyCode = KEY_NUM6;
			return;

		case 6:
			GameCanvas2.keyCode = 6;
			return;

		case 7:
			GameCanvas2.keyCode = 7;
			return;

		case 3:
		case KEY_NUM4:
			GameCanvas2.keyCode = KEY_NUM4;
			return;

		case KEY_NUM1:
			GameCanvas2.keyCode = KEY_NUM1;
			return;

		case KEY_NUM3:
			GameCanvas2.keyCode = KEY_NUM3;
			return;

		case 1:
		case KEY_NUM2:
			GameCanvas2.keyCode = KEY_NUM2;
			break;
		}
	}

	public final void keyReleased(int i) {
		// Clearing keyCode stops the repeated handling in states that do not consume keys
		// themselves.
		GameCanvas2.keyCode = 0;
		GameCanvas2.keyReleaseFlag = 1;
	}

	/**
	 * Any hide sends the game to the pause screen and remembers the interrupted state in
	 * pausedState, apart from subState, which the item and status screens return to.
	 */
	protected final void hideNotify() {
		if (!Hero.musicOff) {
			Hero.stopMusic(0);
			Hero.stopMusic(1);
		}
		// The guard stops a second hide during the pause from storing 15 as the state to resume,
		// which would leave key 7 stuck on the pause screen.
		if (GameCanvas2.gameState != 15)
			GameCanvas2.pausedState = GameCanvas2.gameState;
		GameCanvas2.gameState = 15;
	}
}
