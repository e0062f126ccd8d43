package cn.valnevel.app;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator's headless runner in this JVM, presses keys on the game canvas
 * and reads private state by reflection.
 */
public final class Phone {

    static GameCanvas game;

    /** Starts GameMIDlet once and returns its canvas. */
    static GameCanvas startGame() throws Exception {
        if (game == null) {
            start("cn.valnevel.app.GameMIDlet");
            waitFor("the game canvas", () -> get(GameMIDlet.class, "world") != null, 10000);
            game = (GameCanvas) get(GameMIDlet.class, "world");
        }
        return game;
    }

    /** Starts the game and goes through the splash and the intro text to the main menu. */
    static GameCanvas startAtMenu() throws Exception {
        startGame();
        waitScreen(0, 15000);
        press('5', '5', '5');
        waitScreen(5, 4000);
        return game;
    }

    /** Moves a ball to x, so the test need not wait for it to come all the way. */
    static void bring(Projectile ball, int x) throws Exception {
        while (ball.getX() > x + 5) {
            set(ball, "x", x);
            Thread.sleep(20);
        }
    }

    /** Presses key once the ball has come to x or nearer. */
    static void strikeAt(Projectile ball, int x, int key) throws Exception {
        waitFor("the ball at " + x, () -> ball.getX() <= x, 20000);
        press(key);
    }

    public static void start(String midlet) {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", midlet });
    }

    /** Holds the key about 250 ms, as a person does, then waits two frames. */
    static void press(int key) throws Exception {
        game.keyPressed(key);
        Thread.sleep(250);
        game.keyReleased(key);
        Thread.sleep(200);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    static int screen() {
        return game.screenState;
    }

    static void waitScreen(int state, long millis) throws Exception {
        waitFor("screen " + state + " (now " + screen() + ")", () -> screen() == state, millis);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Reads a field of an object, or a static one when target is a Class. */
    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static int getInt(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls a method by name, static when target is a Class. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Opens a record of an RMS store as a data stream. */
    static DataInputStream record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(id);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
