/*
 * Gets a medikit from the machine at 272, 952 and restores health from 20 to 40 with key 7. A save
 * with the medikit as weapon 8 does the same with SELECT. Either way bit 256 is cleared.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MedikitTest {
	@Test
	public void medikitRestoresHealthByKeySevenOrFired() {
		Phone.toTitle();
		Phone.newGame();
		Phone.walkTo(272, 952);
		Phone.readPages();
		assertEquals(256, Phone.getInt("inventory") & 256);
		Phone.set("health", 20);
		Phone.push('7');
		Phone.waitFor("full health", () -> Phone.getInt("health") == 40);
		assertEquals("used up", 0, Phone.getInt("inventory") & 256);
		Phone.quitToTitle();
		Phone.continueAt(0, 272, 888, 1540 | 256, 8);
		Phone.set("health", 20);
		Phone.tap(Phone.SELECT);
		Phone.waitFor("full health", () -> Phone.getInt("health") == 40);
		assertEquals("used up", 0, Phone.getInt("inventory") & 256);
		// Once the medikit is used up, the weapon in hand falls back to 2.
		assertEquals(2, Phone.getInt("weapon"));
	}
}
