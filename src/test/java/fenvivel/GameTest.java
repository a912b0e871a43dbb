package fenvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts PoMIDlet in MicroEmulator, headless with an in-memory record store, once per test class
 * (each class runs in its own JVM). The game runs in the emulator's MIDlet class loader, so its
 * fields are reached by name; keys go to the canvas as the emulator sends them.
 */
public abstract class GameTest {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STARTED = 400, PREFETCHED = 300;

    /** The game's Random: nextInt gives the cycle's values in turn, or real rolls when empty. */
    static final class Rolls extends Random {
        private int[] cycle = {};
        private int next;

        synchronized void set(int... values) {
            cycle = values;
            next = 0;
        }

        public synchronized int nextInt() {
            return cycle.length == 0 ? super.nextInt() : cycle[next++ % cycle.length];
        }
    }

    static MIDlet midlet;
    static ClassLoader game;
    static final Rolls rolls = new Rolls();
    static final List<Integer> statesAtStart = new ArrayList<Integer>();

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] { "fenvivel.PoMIDlet" });
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass().getClassLoader();
        set("GameCanvas2", "random", rolls);
        long end = System.currentTimeMillis() + 20000;
        while (num("GameCanvas2", "gameState") != 1 || statesAtStart.isEmpty()) {
            int state = num("GameCanvas2", "gameState");
            if (statesAtStart.isEmpty() || statesAtStart.get(statesAtStart.size() - 1) != state)
                statesAtStart.add(state);
            if (System.currentTimeMillis() > end)
                fail("no main menu; states " + statesAtStart);
            Thread.sleep(5);
        }
        statesAtStart.add(1);
    }

    static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new NoSuchFieldException(name);
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName("fenvivel." + name, true, game);
    }

    /** A static field of one of the game's classes, or a field of one of its objects. */
    static Object get(Object owner, String name) throws Exception {
        return owner instanceof String ? field(type((String) owner), name).get(null)
                : field(owner.getClass(), name).get(owner);
    }

    static int num(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner instanceof String ? field(type((String) owner), name)
                : field(owner.getClass(), name);
        if (f.getType() == byte.class)
            value = ((Number) value).byteValue();
        else if (f.getType() == short.class)
            value = ((Number) value).shortValue();
        f.set(owner instanceof String ? null : owner, value);
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof String ? null : owner, args);
                }
        throw new NoSuchMethodException(name);
    }

    static Object hero() throws Exception {
        return get("GameCanvas2", "hero");
    }

    static int playerState(int track) throws Exception {
        return ((javax.microedition.media.Player) ((Object[]) get("Hero", "players"))[track]).getState();
    }

    /** Waits until the game loop has started n more frames. */
    static void frames(int n) throws Exception {
        long last = (Long) get("GameCanvas", "frameStart");
        long end = System.currentTimeMillis() + 5000L * n;
        for (int seen = 0; seen < n;) {
            long now = (Long) get("GameCanvas", "frameStart");
            if (now != last) {
                seen++;
                last = now;
            }
            if (System.currentTimeMillis() > end)
                fail("the game loop stopped");
            Thread.sleep(2);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Holds a key down for the given number of frames, then lets it go. */
    static void hold(int key, int frames) throws Exception {
        display().keyPressed(key);
        frames(frames);
        display().keyReleased(key);
        frames(1);
    }

    static void press(int key) throws Exception {
        hold(key, 2);
    }

    /** Presses a digit key: '2', '5', ... */
    static void press(char digit) throws Exception {
        press((int) digit);
    }

    /** Holds a key down until the game reaches the given state. */
    static void holdUntil(int key, int state) throws Exception {
        display().keyPressed(key);
        for (int i = 0; i < 20000 && num("GameCanvas2", "gameState") != state; i++)
            Thread.sleep(1);
        display().keyReleased(key);
        frames(1);
        assertEquals(state, num("GameCanvas2", "gameState"));
    }

    static void waitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (num("GameCanvas2", "gameState") != state) {
            if (System.currentTimeMillis() > end)
                fail("state " + num("GameCanvas2", "gameState") + ", not " + state);
            Thread.sleep(2);
        }
    }

    /** Presses 5 until the dialogue (state 4) closes. */
    static void readDialogue() throws Exception {
        readDialogue(4);
    }

    /** Presses 5 until the game leaves the given dialogue state. */
    static void readDialogue(int state) throws Exception {
        for (int i = 0; i < 40 && num("GameCanvas2", "gameState") == state; i++)
            press('5');
    }

    /** Main menu entry 0: skips the prologue and reads stage 1's opening dialogue. */
    static void newGame() throws Exception {
        chooseMenuEntry(0);
        waitState(11);
        press('5');
        waitState(4);
        readDialogue();
        assertEquals(2, num("GameCanvas2", "gameState"));
    }

    /** From the map, through the pause menu's last entry. */
    static void quitToMenu() throws Exception {
        press(LEFT_SOFT);
        press('8');
        press('8');
        press('5');
        assertEquals(1, num("GameCanvas2", "gameState"));
    }

    static void chooseMenuEntry(int entry) throws Exception {
        waitState(1);
        while (num("GameCanvas2", "menuCursor") > entry)
            press('2');
        while (num("GameCanvas2", "menuCursor") < entry)
            press('8');
        press('5');
    }

    /** The first map unit of the given type. */
    static Object unit(int type) throws Exception {
        for (Object u : (Object[]) get("GameCanvas2", "units"))
            if (num(u, "type") == type)
                return u;
        throw new AssertionError("no unit of type " + type);
    }

    /** Puts a unit right beside the hero, where the next frame finds the two in contact. */
    static void bringBeside(Object unit) throws Exception {
        set(unit, "worldY", num(hero(), "worldY"));
        set(unit, "worldX", num(hero(), "worldX") + 16);
    }
}
