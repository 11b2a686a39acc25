/*
 * Moves three rows down to the German entry and selects it. At the sound prompt it checks that all
 * 15 text groups were loaded in that language.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTextTest {
	@Test
	public void choosingALanguageLoadsItsTexts() {
		Phone.start();
		for (int i = 0; i < 3; i++)
			Phone.tap(Phone.DOWN);
		Phone.waitFor("Deutsch", () -> JurassicApp.language == 3);
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the sound prompt", () -> Phone.canvas.screenState == 1);
		byte[][][] texts = JurassicApp.screenData;
		assertEquals(15, texts.length);
		assertEquals("Spielen", Phone.text(texts[0][0]));
		assertEquals("Eingang", Phone.text(texts[12][0]));
		assertEquals("Mit Musik", Phone.text(texts[13][36]));
	}
}
