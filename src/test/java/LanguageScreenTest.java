import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageScreenTest {
	@Test
	public void arrowsMoveTheHighlightedLanguage() {
		Phone.start();
		assertEquals(0, Phone.canvas.screenState);
		assertEquals(0, JurassicApp.stage);
		Phone.tap(Phone.DOWN);
		Phone.waitFor("stage 1", () -> JurassicApp.stage == 1);
		Phone.tap(Phone.UP);
		Phone.waitFor("stage 0", () -> JurassicApp.stage == 0);
		assertEquals(0, Phone.canvas.screenState);
	}
}
