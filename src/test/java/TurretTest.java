/*
 * Continues from a save and checks that turret 0 starts with byte 2 at 0. It reads the pages at
 * (1600, 256) and waits for an entity of kind 4. It then fires right until the turret's byte 3
 * drops to 0, failing after 30 seconds. Three checks follow: destroyedTurrets[1] is 1, byte 16 of
 * record "r" is 1 after the exit to level 0, and the turret is still at 0 on return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TurretTest {
	private static byte[][] turrets() {
		return (byte[][]) Phone.get("turrets");
	}

	@Test
	public void usedMachineWakesTheTurretWhichStaysDestroyed() {
		Phone.toTitle();
		Phone.continueAt(1, 1600, 160, 1540, 2);
		Phone.sleep(500);
		assertEquals("asleep", 0, turrets()[0][2]);
		Phone.walkTo(1600, 256);
		Phone.readPages();
		Phone.waitFor("a turret round", () -> {
			for (int[] entity : (int[][]) Phone.get("entities"))
				if (entity[0] == 4)
					return true;
			return false;
		});
		long end = System.currentTimeMillis() + 30000;
		while (turrets()[0][3] > 0) {
			assertTrue("the turret is destroyed", System.currentTimeMillis() < end);
			Phone.push(Phone.RIGHT);
			Phone.hold(Phone.SELECT, 300);
		}
		assertEquals(1, ((byte[]) Phone.get("destroyedTurrets"))[1]);
		Phone.walkTo(1640, 120);
		Phone.walkTo(1600, 80);
		Phone.waitFor("level 0", () -> Phone.getInt("currentLevel") == 0);
		assertEquals("saved destroyed", 1, Phone.record("r")[16]);
		Phone.waitForPlay();
		Phone.walkTo(272, 624);
		Phone.waitFor("level 1", () -> Phone.getInt("currentLevel") == 1 && turrets().length == 1);
		assertEquals(0, turrets()[0][3]);
	}
}
