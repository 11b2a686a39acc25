/*
 * From play, opens the pause menu (group 6, menuState 3) and checks each of its rows. The first
 * row resumes play, the second opens the options (and back returns to the pause menu), and the
 * third quits to the title with the HUD hidden.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
	@Test
	public void backPausesAndItsRowsResumeOpenOptionsAndQuit() {
		Phone.toTitle();
		Phone.newGame();
		Phone.pause();
		Phone.tap(Phone.SELECT);
		Phone.sleep(100);
		// left, as the first note lies to the right
		Phone.hold(Phone.LEFT, 300);
		assertTrue("play resumes", Phone.player()[0] < 272);
		Phone.pause();
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the options", () -> JurassicApp.menuState == 2);
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.waitFor("back in the pause menu", () -> JurassicApp.menuState == 3);
		assertSame(JurassicApp.screenData[6], Phone.get("menuItems"));
		// The cursor came back on the options row, so two DOWNs reach the third row, quit.
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the title", () -> JurassicApp.menuState == 0 && !Phone.canvas.showHud);
		assertSame(JurassicApp.screenData[0], Phone.get("menuItems"));
	}
}
