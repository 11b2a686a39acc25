import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MachineTest {
	private static void waitForPage(int picture) {
		Phone.waitFor("page picture " + picture, () -> Phone.queued(95 + picture, 95 + picture));
	}

	@Test
	public void pagesGiveTheItemOnceAndRepeatVisitsShowTheLastPage() {
		Phone.toTitle();
		Phone.newGame();
		Phone.walkTo(272, 832);
		Phone.waitFor("the pages", () -> Phone.canvas.showingDialog);
		waitForPage(0);
		Phone.tap(Phone.RIGHT);
		waitForPage(1);
		Phone.tap(Phone.LEFT);
		waitForPage(0);
		Phone.tap(Phone.SELECT);
		waitForPage(1);
		Phone.tap(Phone.RIGHT);
		waitForPage(2);
		Phone.tap(Phone.RIGHT);
		Phone.waitFor("the pages to close", () -> !Phone.canvas.showingDialog);
		assertTrue((Phone.getInt("inventory") & 8) != 0);
		assertEquals(3, Phone.getInt("weapon"));
		assertEquals("Got Shotgun", Phone.text((byte[]) Phone.get("message")));
		assertEquals(50, Phone.getInt("score"));
		Phone.walkTo(272, 880);
		Phone.walkTo(272, 832);
		Phone.waitFor("the pages", () -> Phone.canvas.showingDialog);
		waitForPage(2);
		assertFalse(Phone.queued(95, 96));
		Phone.tap(Phone.LEFT);
		Phone.sleep(100);
		assertFalse("no way back on a repeat visit", Phone.queued(95, 96));
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the pages to close", () -> !Phone.canvas.showingDialog);
		assertEquals(50, Phone.getInt("score"));
	}
}
