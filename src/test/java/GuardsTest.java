/*
 * Raises the difficulty, waits for a guard, and checks that it appears outside the 176 by 200
 * view. It lowers health to see that a hit only subtracts damage. Then it turns the player towards
 * the guard and fires until the score changes.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuardsTest {
	/**
	 * A guard is live while slot 8 is positive; slots 1 and 2 are its map position.
	 */
	private static int[] liveGuard() {
		for (int[] g : (int[][]) Phone.get("guards"))
			if (g[8] > 0)
				return g;
		return null;
	}

	@Test
	public void guardsSpawnAtTheEdgeChaseHurtAndDie() {
		Phone.toTitle();
		// The difficulty must be set before continuing so that the guards spawned for the level
		// use it.
		Phone.set("difficulty", 2);
		Phone.continueAt(1, 1600, 160, 1540, 2);
		TileMap scene = (TileMap) Phone.get("scene");
		Phone.waitFor("a guard", () -> liveGuard() != null);
		int[] guard = liveGuard();
		assertTrue("spawns outside the view", guard[1] < scene.camX || guard[1] >= scene.camX + 176
				|| guard[2] < scene.camY || guard[2] >= scene.camY + 200);
		// a hit that leaves some health doesn't kill
		Phone.set("health", 10);
		Phone.waitFor("a hit", () -> Phone.getInt("health") < 10);
		assertTrue(Phone.getInt("health") > 0);
		Phone.set("health", 40);
		// The loop has a 30-second limit, and it checks the limit on every pass, including passes
		// skipped for a missing guard or player.
		long end = System.currentTimeMillis() + 30000;
		while (Phone.getInt("score") == 0) {
			assertTrue("the guard dies", System.currentTimeMillis() < end);
			int[] g = liveGuard(), p = Phone.player();
			if (g == null || p == null)
				continue;
			int dx = g[1] - p[0], dy = g[2] - p[1];
			// face the guard, then fire
			Phone.push(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP));
			Phone.hold(Phone.SELECT, 200);
		}
		// each heavy guard scores the difficulty; one burst may fell two
		assertTrue(Phone.getInt("score") % 2 == 0);
	}
}
