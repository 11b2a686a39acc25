/*
 * Opens the fourth title row and checks the six default entries. Each is a name followed by its
 * score: 8192 is shown as 819200 and each entry below is a quarter of the one above.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoresTest {
	@Test
	public void defaultTable() {
		Phone.toTitle();
		for (int i = 0; i < 3; i++)
			Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the scores", () -> JurassicApp.menuState == 6);
		byte[][] rows = (byte[][]) Phone.get("menuItems");
		String[] expected = {"ANN819200", "BEN204800", "CAT51200", "DAN12800", "EVE3200", "FOX800"};
		// The entries start at row 2 of menuItems.
		for (int i = 0; i < 6; i++)
			assertEquals(expected[i], Phone.text(rows[i + 2]));
	}
}
