/*
 * Finishes the last machine on level 5 and skips the two-image ending. The game-complete screen
 * appears and the save record is deleted. Name entry then stores 5000 under the default name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class FinishTest {
	@Test
	public void lastMachineEndsTheGame() {
		Phone.toTitle();
		Phone.continueAt(5, 1160, 192, 1540, 2);
		Phone.walkTo(1320, 240);
		Phone.readPages();
		Phone.waitFor("the ending", () -> Phone.canvas.spriteImages != null && Phone.canvas.spriteImages.length == 2);
		Phone.sleep(400);
		Phone.push(Phone.SOFT_RIGHT);
		Phone.waitFor("the game-complete screen", () -> JurassicApp.menuState == 4 && Phone.canvas.spriteImages == null);
		// The game-complete screen is told apart from game over by its first item,
		// screenData[13][15] rather than [13][14].
		assertSame(JurassicApp.screenData[13][15], ((byte[][]) Phone.get("menuItems"))[0]);
		assertNull("the save is gone", Phone.record("r"));
		Phone.tap(Phone.SOFT_LEFT);
		Phone.waitFor("name entry", () -> JurassicApp.menuState == 5);
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the scores", () -> JurassicApp.menuState == 6);
		// 5000 falls between DAN's 12800 and EVE's 3200, so it takes the fifth entry, which is row
		// 6.
		assertEquals("AAA5000", Phone.text(((byte[][]) Phone.get("menuItems"))[6]));
	}
}
