/*
 * After select brings up screen state 1, tapping the right soft key must leave
 * JurassicApp.musicOff at 1 once loading starts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundPromptTest {
	@Test
	public void rightSoftKeyTurnsMusicOff() {
		Phone.start();
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the sound prompt", () -> Phone.canvas.screenState == 1);
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.waitFor("loading", () -> Phone.canvas.screenState >= 2);
		assertEquals(1, JurassicApp.musicOff);
	}
}
