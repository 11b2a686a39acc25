/*
 * Walks left and then up from the level 0 start. The view leads 48 pixels in the walking direction
 * and the camera scrolls. Holding key 4 against the left border stops the player at x 24.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovingTest {
	@Test
	public void arrowsAndKeypadWalkWallsStopAndTheViewLeads() {
		Phone.toTitle();
		Phone.newGame();
		TileMap scene = (TileMap) Phone.get("scene");
		int camX = scene.camX;
		Phone.hold(Phone.LEFT, 500);
		Phone.sleep(300);
		int[] p = Phone.player();
		assertTrue("walks left", p[0] < 272 - 12);
		assertEquals(888, p[1]);
		// The lead is a fixed -48 while moving left, not the distance walked.
		assertEquals("the view leads to the left", -48, Phone.getInt("viewOffsetX"));
		assertTrue("the view scrolls", scene.camX < camX - 40);
		Phone.hold('2', 500);
		Phone.sleep(100);
		assertTrue("keypad 2 walks up", Phone.player()[1] < 888 - 9);
		Phone.waitFor("the view to lead upwards", () -> Phone.getInt("viewOffsetY") == -48);
		// the border wall is two tiles thick and the player 16 wide
		Phone.hold('4', 3000);
		assertEquals(24, Phone.player()[0]);
	}
}
