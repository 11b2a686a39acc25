/*
 * Checks the guide arrow (frames 66 to 70) and the "To Jungle Trail" caption. Each save sets which
 * levelFlags rows are done, so aimDirection points towards the exit nearest the next pending
 * machine. Turning Tips off from the pause menu removes both the caption and the arrow, while
 * aimDirection is still computed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EdgeArrowTest {
	/**
	 * Polls the scene's queued texts up to 20 times, 10 ms apart, so a caption drawn on a later
	 * frame is still found.
	 */
	private static boolean caption() {
		TileMap scene = (TileMap) Phone.get("scene");
		for (int tries = 0; tries < 20; tries++) {
			for (int i = 0; i < scene.textCount; i++)
				if ("To Jungle Trail".equals(scene.texts[i]))
					return true;
			Phone.sleep(10);
		}
		return false;
	}

	@Test
	public void arrowPointsToTheExitTowardsTheNextMachineUnlessHintsAreOff() {
		Phone.toTitle();
		// on level 2 the first pending machine, back on level 0, leads left to the exit to level 1
		Phone.continueAt(2, 280, 160, 1540, 2, 1, 12);
		Phone.waitFor("the arrow", () -> Phone.queued(66, 70));
		assertEquals(6, Phone.getInt("aimDirection"));
		Phone.quitToTitle();
		// With rows 1 and 4 done on level 0, the pending machine lies through the exit to level 1.
		Phone.continueAt(0, 272, 888, 1540, 2, 1, 4);
		Phone.waitFor("the arrow", () -> Phone.queued(66, 70));
		assertEquals("up, to the exit to level 1", 0, Phone.getInt("aimDirection"));
		// around the used machine on the way
		Phone.walkTo(304, 680);
		assertTrue(caption());
		// The pause menu's second row opens the options, and two DOWNs there reach the Tips row,
		// which SELECT toggles.
		Phone.pause();
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the options", () -> JurassicApp.menuState == 2);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT);
		// Back from the options to the pause menu, whose first row resumes play.
		Phone.pause();
		Phone.tap(Phone.SELECT);
		Phone.sleep(300);
		assertFalse(caption());
		Phone.walkTo(304, 888);
		Phone.sleep(300);
		// The direction is still worked out with hints off; only the drawing of the arrow stops.
		assertEquals(0, Phone.getInt("aimDirection"));
		for (int i = 0; i < 10; i++) {
			assertFalse("no arrow with hints off", Phone.queued(66, 70));
			Phone.sleep(30);
		}
	}
}
