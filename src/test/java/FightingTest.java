/*
 * Fires the pistol, gets the shotgun from the first machine, and fires it. The test then switches
 * weapons with keys 1 and 3 and checks a HUD pixel where the ammo number is drawn: the pixel is
 * blank for the pistol and present for the shotgun.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import javax.microedition.lcdui.Image;

public class FightingTest {
	/**
	 * Counts live entities by their type in slot 0; type 1 is a pistol round and type 2 a shotgun
	 * round.
	 */
	private static int count(int type) {
		int n = 0;
		for (int[] entity : (int[][]) Phone.get("entities"))
			if (entity[0] == type)
				n++;
		return n;
	}

	private static int hudPixel() {
		int[] rgb = new int[1];
		Image hud = Phone.canvas.hudImage;
		// Reads the single pixel at (93, 8) of the HUD image, and masks off the alpha so that only
		// the colour is compared.
		hud.getRGB(rgb, 0, 1, 93, 8, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void fireUsesTheWeaponInHandAndItsAmmo() {
		Phone.toTitle();
		Phone.newGame();
		int blank = hudPixel();
		// a level's first five frames can't fire
		Phone.sleep(300);
		Phone.push(Phone.SELECT);
		Phone.waitFor("a pistol round", () -> count(1) == 1);
		Phone.walkTo(272, 832);
		Phone.readPages();
		assertEquals(3, Phone.getInt("weapon"));
		int digit = hudPixel();
		// Key 5 sets the same key slot as SELECT, so it fires; one shotgun blast spawns three
		// rounds.
		Phone.push('5');
		Phone.waitFor("three shotgun rounds", () -> count(2) == 3);
		assertEquals(199, ((int[]) Phone.get("ammo"))[0]);
		// Tap is used here because the game clears the weapon keys once it takes them.
		Phone.tap('1');
		Phone.waitFor("the pistol", () -> Phone.getInt("weapon") == 2);
		assertEquals("no number for the pistol", blank, hudPixel());
		Phone.tap('3');
		Phone.waitFor("the shotgun", () -> Phone.getInt("weapon") == 3);
		assertEquals("the ammo number is back", digit, hudPixel());
		org.junit.Assert.assertNotEquals(blank, digit);
	}
}
