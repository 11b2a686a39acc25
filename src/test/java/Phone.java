import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Runs the MIDlet in MicroEmulator's headless host, presses keys with the codes the host sends,
 * and reads the game's private static state by reflection.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static GameCanvas canvas;

	/**
	 * Starts the MIDlet and waits for the language screen. The game's prompt loops repaint without
	 * pause, and the host's event thread can drop the pending paint while a repaint reads it, which
	 * ends the game thread; a cap on the host's paints (over 80,000 a second here otherwise) makes
	 * that rare.
	 */
	public static void start() {
		EventDispatcher.maxFps = 100;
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

	/** The keyStates slot a key code sets. */
	private static int slot(int key) {
		switch (key) {
		case UP: case '2': return 1;
		case LEFT: case '4': return 2;
		case RIGHT: case '6': return 5;
		case DOWN: case '8': return 6;
		case SELECT: case '5': return 8;
		case SOFT_LEFT: return 13;
		case SOFT_RIGHT: return 14;
		case '1': return 15;
		case '3': return 16;
		default: return 17;
		}
	}

	/** A press in a menu, prompt or page, held until the game takes it (it clears the key). */
	public static void tap(int key) {
		press(key);
		long end = System.currentTimeMillis() + 1000;
		do
			sleep(10);
		while (canvas.keyStates[slot(key)] && System.currentTimeMillis() < end);
		release(key);
		sleep(40);
	}

	/** A short press in play, where the game leaves keys set. */
	public static void push(int key) {
		hold(key, 60);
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

	/** Calls one of the game's private static methods. */
	public static Object call(String name, Class<?>[] types, Object... args) {
		try {
			Method m = JurassicApp.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(null, args);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** From the title, starts a new game and skips the intro. */
	public static void newGame() {
		tap(SELECT);
		waitFor("the intro", () -> canvas.spriteImages != null);
		sleep(400);
		push(SOFT_RIGHT);
		waitForPlay();
	}

	public static void waitForPlay() {
		waitFor("play", () -> canvas.showHud && canvas.spriteImages == null && canvas.fadeLevel == 0 && player() != null);
	}

	/**
	 * From the title, continues a game saved at the given level, entry pixel and inventory, with the
	 * given levelFlags rows done, as saveGame lays it out.
	 */
	public static void continueAt(int level, int x, int y, int inventory, int weapon, int... done) {
		byte[] save = new byte[22 + 41];
		save[0] = (byte) level;
		save[1] = (byte) (x >> 8);
		save[2] = (byte) x;
		save[3] = (byte) (y >> 8);
		save[4] = (byte) y;
		save[6] = (byte) (inventory >> 8);
		save[7] = (byte) inventory;
		save[9] = (byte) 200;
		save[11] = 20;
		save[14] = (byte) weapon;
		for (int row : done)
			save[21 + row] = 1;
		call("saveRecord", new Class<?>[] {String.class, byte[].class}, "r", save);
		tap(SELECT);
		waitFor("the continue menu", () -> JurassicApp.menuState == 1);
		tap(DOWN);
		tap(SELECT);
		waitForPlay();
	}

	/** Opens the pause menu from play. */
	public static void pause() {
		tap(SOFT_RIGHT);
		waitFor("the pause menu", () -> JurassicApp.menuState == 3);
	}

	/** From play, quits through the pause menu to the title. */
	public static void quitToTitle() {
		pause();
		tap(DOWN);
		tap(DOWN);
		tap(SELECT);
		waitFor("the title", () -> JurassicApp.menuState == 0 && !canvas.showHud);
	}

	/** A row of the menu on screen. */
	public static String row(int i) {
		return text(((byte[][]) get("menuItems"))[i]);
	}

	/** The player's map position, from the sprite queued for it this frame. */
	public static int[] player() {
		TileMap scene = (TileMap) get("scene");
		for (int tries = 0; tries < 50; tries++) {
			short[] q = queue(scene);
			for (int i = 0; q != null && i + 4 < q.length && i < scene.queueLength; i += 5)
				if (q[i + 2] >= 1 && q[i + 2] <= 28 && (q[i + 3] == 1 || q[i + 3] == 2))
					return new int[] {q[i], q[i + 1]};
			sleep(5);
		}
		return null;
	}

	/** Whether a frame in the given range is queued for drawing. */
	public static boolean queued(int first, int last) {
		TileMap scene = (TileMap) get("scene");
		for (int tries = 0; tries < 10; tries++) {
			short[] q = queue(scene);
			for (int i = 0; i + 4 < q.length && i < scene.queueLength; i += 5)
				if (q[i + 2] >= first && q[i + 2] <= last)
					return true;
			sleep(5);
		}
		return false;
	}

	private static short[] queue(TileMap scene) {
		try {
			Field f = TileMap.class.getDeclaredField("drawQueue");
			f.setAccessible(true);
			return (short[]) f.get(scene);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Walks towards a map pixel until near it, a machine's pages open or the level changes. */
	public static void walkTo(int x, int y) {
		long end = System.currentTimeMillis() + 20000;
		int level = getInt("currentLevel");
		while (!canvas.showingDialog && getInt("currentLevel") == level) {
			int[] p = player();
			if (System.currentTimeMillis() > end)
				throw new AssertionError("can't reach " + x + ", " + y);
			if (p == null)
				continue;
			int dx = x - p[0], dy = y - p[1];
			if (Math.abs(dx) <= 3 && Math.abs(dy) <= 2)
				return;
			if (Math.abs(dx) > 3)
				hold(dx > 0 ? RIGHT : LEFT, 35 * Math.max(1, Math.min(Math.abs(dx) / 4, 10)));
			else
				hold(dy > 0 ? DOWN : UP, 35 * Math.max(1, Math.min(Math.abs(dy) / 3, 10)));
		}
	}

	/** Pages forward until the machine's pages close. */
	public static void readPages() {
		waitFor("the pages", () -> canvas.showingDialog);
		long end = System.currentTimeMillis() + 20000;
		while (canvas.showingDialog) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the pages don't close");
			tap(SELECT);
		}
	}

	public static String text(byte[] data) {
		return JurassicApp.decodeText(data);
	}
}
