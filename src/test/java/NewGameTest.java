/*
 * Plays the intro after New Game and skips it with the back key within 3 seconds. Level 0 starts
 * at 272, 888, and that start is written to save record "r".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void introPlaysThenLevelZeroStartsAndIsSaved() {
		Phone.toTitle();
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the intro", () -> Phone.canvas.spriteImages != null);
		long start = System.currentTimeMillis();
		Phone.sleep(400);
		Phone.push(Phone.SOFT_RIGHT);
		Phone.waitFor("the intro to end", () -> Phone.canvas.spriteImages == null);
		assertTrue("back skips the intro", System.currentTimeMillis() - start < 3000);
		assertEquals(0, Phone.getInt("currentLevel"));
		assertEquals(272, Phone.getInt("playerX"));
		assertEquals(888, Phone.getInt("playerY"));
		byte[] save = Phone.record("r");
		assertEquals(0, save[0]);
		assertEquals(272, (save[1] & 255) << 8 | save[2] & 255);
		// The y position is stored big-endian in bytes 3 and 4: 888 is 3 << 8 | 120.
		assertEquals(888, (save[3] & 255) << 8 | save[4] & 255);
	}
}
