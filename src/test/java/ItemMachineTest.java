/*
 * Stands on the level 2 item machine holding the shotgun. Walking on alone opens nothing, but
 * firing the shotgun there trades it for the launcher and selects weapon 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ItemMachineTest {
	@Test
	public void machineWorksOnlyWhileItsItemIsFired() {
		Phone.toTitle();
		// 1540 | 8 adds the shotgun bit, and weapon 3 makes it the item in hand.
		Phone.continueAt(2, 160, 160, 1540 | 8, 3);
		Phone.walkTo(240, 236);
		Phone.sleep(300);
		assertFalse("walking onto it does nothing", Phone.canvas.showingDialog);
		Phone.tap(Phone.SELECT);
		Phone.readPages();
		int inventory = Phone.getInt("inventory");
		assertEquals("the shotgun is used up", 0, inventory & 8);
		assertEquals("the launcher is gained", 16, inventory & 16);
		assertEquals(4, Phone.getInt("weapon"));
		assertEquals("Got Launcher", Phone.text((byte[]) Phone.get("message")));
	}
}
