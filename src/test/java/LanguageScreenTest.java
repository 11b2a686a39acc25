/*
 * On the language screen, which is screenState 0, DOWN and UP move the language index by one, and
 * the screen itself stays open.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageScreenTest {
	@Test
	public void arrowsMoveTheHighlightedLanguage() {
		Phone.start();
		assertEquals(0, Phone.canvas.screenState);
		assertEquals(0, JurassicApp.language);
		Phone.tap(Phone.DOWN);
		Phone.waitFor("language 1", () -> JurassicApp.language == 1);
		Phone.tap(Phone.UP);
		Phone.waitFor("language 0", () -> JurassicApp.language == 0);
		assertEquals(0, Phone.canvas.screenState);
	}
}
