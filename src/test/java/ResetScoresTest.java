/*
 * Overwrites the top saved score, opens Reset scores from the options, and answers yes. The
 * defaults return, with ANN at 8192, and record "s" is deleted. SOFT_LEFT from the scores goes
 * back to the options.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResetScoresTest {
	@Test
	public void resetScoresAsksThenRestoresTheDefaults() {
		Phone.toTitle();
		((int[]) Phone.get("savedScores"))[0] = 99999;
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the options", () -> JurassicApp.menuState == 2);
		for (int i = 0; i < 3; i++)
			Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the question", () -> JurassicApp.menuState == 8);
		assertEquals("Reset all scores?", Phone.row(0));
		Phone.tap(Phone.SOFT_LEFT);
		Phone.waitFor("the scores", () -> JurassicApp.menuState == 6);
		assertEquals(8192, ((int[]) Phone.get("savedScores"))[0]);
		// Scores are shown as the stored value followed by two zeros: 8192 reads as 819200.
		assertEquals("ANN819200", Phone.row(2));
		assertNull(Phone.record("s"));
		Phone.tap(Phone.SOFT_LEFT);
		Phone.waitFor("back to the options", () -> JurassicApp.menuState == 2);
		assertEquals("Reset scores", Phone.row(3));
	}
}
