/*
 * Continues from a save and presses select at (56, 364) before and after reading the pages at (96,
 * 400); inventory must stay 1540 the first time and lose 512 the second. It then walks on through
 * levels 4 and 5 and checks the gate tiles there.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SwitchesAndGatesTest {
	private static int tile(int x, int y) {
		// mapTiles is read as rows of 256 tiles, so (149, 10) is entry 149 + 2560.
		return ((short[]) Phone.get("mapTiles"))[x + y * 256];
	}

	@Test
	public void switchesWorkAfterRow27AndPlaceLevelFivesGates() {
		Phone.toTitle();
		Phone.continueAt(3, 80, 392, 1540, 2);
		Phone.sleep(300);
		Phone.walkTo(56, 364);
		Phone.push(Phone.SELECT);
		Phone.sleep(200);
		assertEquals("switches are off before the machine", 1540, Phone.getInt("inventory"));
		Phone.walkTo(96, 400);
		Phone.readPages();
		Phone.walkTo(56, 364);
		Phone.push(Phone.SELECT);
		// 1540 is 1024 + 512 + 4, so bits 9-11 read 3; clearing 512 leaves 1028, where they read
		// 2.
		Phone.waitFor("switch 0 toggled", () -> Phone.getInt("inventory") == 1540 - 512);
		Phone.walkTo(960, 160);
		Phone.waitFor("level 4", () -> Phone.getInt("currentLevel") == 4);
		Phone.waitForPlay();
		Phone.walkTo(480, 240);
		Phone.waitFor("level 5", () -> Phone.getInt("currentLevel") == 5);
		Phone.waitForPlay();
		// inventory bits 9-11 are 2: gates 0 and 2 down, gate 1 up
		assertEquals(0, tile(149, 10));
		assertEquals(0x10f, tile(149, 14));
		assertEquals(0x12e, tile(153, 10));
		assertEquals(0, tile(153, 14));
		assertEquals(0x10f, tile(157, 14));
	}
}
