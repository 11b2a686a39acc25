/*
 * Checks the three option rows, cycles the skill level, and toggles music and tips. On leaving the
 * options the values are applied, and each is stored as byte 1 of its own record store.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void optionsCycleToggleAndSave() {
		Phone.toTitle();
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the options", () -> JurassicApp.menuState == 2);
		assertEquals("Skill: easy", Phone.row(0));
		assertEquals("Music: off", Phone.row(1));
		assertEquals("Tips: on", Phone.row(2));
		// Each SELECT on the skill row advances the difficulty and wraps after 2: from easy (0)
		// the taps give 1, 2, 0 and then 1, ending on normal.
		int[] cycle = {1, 2, 0, 1};
		for (int expected : cycle) {
			Phone.tap(Phone.SELECT);
			Phone.waitFor("difficulty " + expected, () -> Phone.getInt("difficulty") == expected);
		}
		assertEquals("Skill: normal", Phone.row(0));
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT);
		Phone.waitFor("music toggled", () -> Phone.row(1).equals("Music: on"));
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT);
		Phone.waitFor("tips toggled", () -> Phone.row(2).equals("Tips: off"));
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.waitFor("the title", () -> JurassicApp.menuState == 0);
		assertEquals(0, JurassicApp.musicOff);
		assertEquals(1, Phone.getInt("hintsOff"));
		// Records d, a and b hold difficulty 1, music 0 (musicOff cleared, so music on) and
		// hintsOff 1.
		assertEquals(1, Phone.record("d")[1]);
		assertEquals(0, Phone.record("a")[1]);
		assertEquals(1, Phone.record("b")[1]);
	}
}
