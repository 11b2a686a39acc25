/*
 * Picks the sixth title row and answers yes to the exit question, then checks that the game thread
 * ends and the emulator no longer runs this MIDlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
	@Test
	public void yesOnTheExitQuestionEndsTheMidlet() {
		Phone.toTitle();
		for (int i = 0; i < 5; i++)
			Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the exit question", () -> JurassicApp.menuState == 9);
		// The thread is fetched before the answer, because the MIDlet's state may be gone once it
		// exits.
		Thread game = (Thread) Phone.get("gameThread");
		Phone.tap(Phone.SOFT_LEFT);
		Phone.waitFor("the game thread to end", () -> !game.isAlive());
		assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof JurassicApp);
	}
}
