/*
 * Opens the title's third row (instructions, group 2) and then its fifth row (about, groups 3 to 5
 * in turn). After each set of pages, SOFT_LEFT goes back to the title with the same row selected,
 * so SELECT opens it again.
 */
import org.junit.Test;

public class PagesTest {
	private static void waitForItems(int group) {
		// The test compares the reference, so it passes only when menuItems is that exact group
		// array.
		Phone.waitFor("group " + group, () -> Phone.get("menuItems") == JurassicApp.screenData[group]);
	}

	@Test
	public void instructionsAndAboutPagesReturnToTheRowThatOpenedThem() {
		Phone.toTitle();
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT);
		waitForItems(2);
		Phone.tap(Phone.SOFT_LEFT);
		waitForItems(0);
		// the instructions row is still selected
		Phone.tap(Phone.SELECT);
		waitForItems(2);
		Phone.tap(Phone.SOFT_LEFT);
		waitForItems(0);
		// The cursor is still on row 2, so two more DOWNs reach the about row, row 4.
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.SELECT);
		waitForItems(3);
		Phone.tap(Phone.SOFT_LEFT);
		waitForItems(4);
		Phone.tap(Phone.SOFT_LEFT);
		waitForItems(5);
		Phone.tap(Phone.SOFT_LEFT);
		waitForItems(0);
		// the about row is still selected
		Phone.tap(Phone.SELECT);
		waitForItems(3);
	}
}
