import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PageRulesTest {
	private static void pages(int... pictures) {
		Phone.walkTo(272, 832);
		for (int picture : pictures) {
			Phone.waitFor("page picture " + picture, () -> Phone.canvas.showingDialog && Phone.queued(95 + picture, 95 + picture));
			Phone.tap(Phone.SELECT);
		}
		Phone.waitFor("the pages to close", () -> !Phone.canvas.showingDialog);
	}

	@Test
	public void hintsOffSkipPage16AndTheNoteDropsRowOnesLastPage() {
		Phone.toTitle();
		Phone.set("hintsOff", 1);
		Phone.continueAt(0, 272, 888, 1540, 2);
		pages(0, 1);
		Phone.quitToTitle();
		Phone.set("hintsOff", 0);
		// with the note (row 2) taken, row 1 has no third page
		Phone.continueAt(0, 272, 888, 1540, 2, 2);
		pages(0, 1);
		Phone.quitToTitle();
		// the medikit machine is ignored while a medikit is held
		Phone.continueAt(0, 272, 888, 1540 | 256, 2);
		Phone.walkTo(272, 952);
		Phone.sleep(300);
		assertFalse(Phone.canvas.showingDialog);
	}
}
