/*
 * Gets the first machine's item, then takes the level 0 exit at 272, 624. It checks the level 1
 * entry point, that the save holds it, and that Continue resumes there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelExitsTest {
	@Test
	public void exitsLoadTheDestinationAndContinuingResumesThere() {
		Phone.toTitle();
		Phone.newGame();
		Phone.walkTo(272, 832);
		Phone.readPages();
		Phone.walkTo(272, 624);
		Phone.waitFor("level 1", () -> Phone.getInt("currentLevel") == 1);
		Phone.waitForPlay();
		assertArrayEquals(new int[] {1600, 160}, Phone.player());
		byte[] save = Phone.record("r");
		assertEquals(1, save[0]);
		// The x position is stored big-endian in bytes 1 and 2: 1600 is 6 << 8 | 64.
		assertEquals(1600, (save[1] & 255) << 8 | save[2] & 255);
		assertEquals(160, save[4] & 255);
		Phone.quitToTitle();
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the continue menu", () -> JurassicApp.menuState == 1);
		// The continue menu's second row resumes the save.
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT);
		Phone.waitForPlay();
		assertEquals(1, Phone.getInt("currentLevel"));
		assertArrayEquals(new int[] {1600, 160}, Phone.player());
	}
}
