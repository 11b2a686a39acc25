/*
 * Drives the player into the level 1 hazard from a save that has no rows done, and checks what
 * each answer to the continue question does. Answering yes resumes from the save with full health.
 * Answering no leads to the game-over screen, and then to name entry only when the score is above
 * 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DeathTest {
	/**
	 * Holding DOWN from the saved entry point walks south into the hazard; menuState 11 with the
	 * HUD hidden is the continue question.
	 */
	private static void die() {
		Phone.hold(Phone.DOWN, 600);
		Phone.waitFor("death", () -> Phone.getInt("health") == 0);
		Phone.waitFor("the continue question", () -> JurassicApp.menuState == 11 && !Phone.canvas.showHud);
	}

	@Test
	public void theHazardKillsThenContinueScoresAndNameEntry() {
		Phone.toTitle();
		Phone.continueAt(1, 1762, 216, 1540, 2);
		die();
		Phone.tap(Phone.SOFT_LEFT);
		Phone.waitForPlay();
		assertEquals("resumed from the save", 1, Phone.getInt("currentLevel"));
		assertEquals(40, Phone.getInt("health"));
		die();
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.waitFor("the game-over screen", () -> JurassicApp.menuState == 4);
		assertSame(JurassicApp.screenData[13][14], ((byte[][]) Phone.get("menuItems"))[0]);
		Phone.tap(Phone.SOFT_LEFT);
		Phone.waitFor("the game-over screen to close", () -> JurassicApp.menuState != 4);
		// A score of 0 skips name entry and goes straight to the scores table (menuState 6).
		assertEquals("no name entry for a score of 0", 6, JurassicApp.menuState);
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the title", () -> JurassicApp.menuState == 0);
		Phone.continueAt(1, 1762, 216, 1540, 2);
		Phone.set("score", 1);
		die();
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.waitFor("the game-over screen", () -> JurassicApp.menuState == 4);
		Phone.tap(Phone.SOFT_LEFT);
		Phone.waitFor("name entry", () -> JurassicApp.menuState == 5);
		// UP steps the letter under the cursor and RIGHT moves the cursor: the first A becomes B,
		// the second A becomes C after two UPs, and the third stays A.
		Phone.tap(Phone.UP);
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.UP);
		Phone.tap(Phone.UP);
		assertEquals("BCA", Phone.row(2));
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the scores", () -> JurassicApp.menuState == 6);
		// Rows 2 to 7 hold the six entries, so row 7 is the sixth; a score of 1 ranks below it and
		// the row still ends in 800.
		assertEquals("a score under the sixth keeps it", Phone.text(JurassicApp.screenData[13][35]) + "800", Phone.row(7));
	}
}
