import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, presses keys with the codes the host sends,
 * and reads the game's private static state by reflection.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static GameCanvas canvas;

	/** Starts the MIDlet and waits for the language screen. */
	public static void start() {
		Headless.main(new String[] {"--appclassloader", "system", "JurassicApp"});
		waitFor("the canvas", () -> get("canvas") != null);
		canvas = (GameCanvas) get("canvas");
	}

	/** Picks English with sound off, and waits for the title menu. */
	public static void toTitle() {
		start();
		tap(SELECT);
		waitFor("the sound prompt", () -> canvas.screenState == 1);
		tap(SOFT_RIGHT);
		waitFor("the title menu", () -> canvas.showingText && (Integer) get("menuState") == 0);
	}

	public static void press(int key) {
		canvas.keyPressed(key);
	}

	public static void release(int key) {
		canvas.keyReleased(key);
	}

	/** A press and release a little over a frame apart. */
	public static void tap(int key) {
		press(key);
		sleep(50);
		release(key);
		sleep(60);
	}

	/** Holds a key down for the given time. */
	public static void hold(int key, int millis) {
		press(key);
		sleep(millis);
		release(key);
	}

	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(10);
		}
	}

	public static Object get(String name) {
		try {
			Field f = JurassicApp.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(String name, Object value) {
		try {
			Field f = JurassicApp.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static int getInt(String name) {
		return (Integer) get(name);
	}

	/** The first record of a record store, read by the game's own loadRecord. */
	public static byte[] record(String name) {
		try {
			Method m = JurassicApp.class.getDeclaredMethod("loadRecord", String.class);
			m.setAccessible(true);
			return (byte[]) m.invoke(null, name);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static String text(byte[] data) {
		return JurassicApp.decodeText(data);
	}
}
