/*
 * Reads the first machine's three pages. Page picture n is drawn as frame 95 + n. RIGHT and SELECT
 * page forward and LEFT pages back. Leaving the last page gives the shotgun and 50 points once. A
 * later visit opens straight on the last page with no way back and no score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MachineTest {
	private static void waitForPage(int picture) {
		// A page counts as showing once frame 95 + picture is in the draw queue.
		Phone.waitFor("page picture " + picture, () -> Phone.queued(95 + picture, 95 + picture));
	}

	/** A pixel of the view as the scene last drew it. */
	private static int viewPixel(int x, int y) throws ReflectiveOperationException {
		TileMap scene = (TileMap) Phone.get("scene");
		Field f = TileMap.class.getDeclaredField("viewImage");
		f.setAccessible(true);
		int[] rgb = new int[1];
		// The pixel is read while holding the scene's monitor.
		synchronized (scene) {
			((Image) f.get(scene)).getRGB(rgb, 0, 1, x, y, 1, 1);
		}
		return rgb[0];
	}

	@Test
	public void pagesGiveTheItemOnceAndRepeatVisitsShowTheLastPage() throws ReflectiveOperationException {
		Phone.toTitle();
		Phone.newGame();
		Phone.walkTo(272, 832);
		Phone.waitFor("the pages", () -> Phone.canvas.showingDialog);
		waitForPage(0);
		Phone.sleep(100);
		// the view is dimmed under the page picture alone, the last sprite queued: the strip under
		// the view, queued just before it in the same colour, is dimmed
		int cols = Phone.getInt("screenCols"), rows = Phone.getInt("screenRows");
		assertNotEquals(viewPixel(cols * 4, 20), viewPixel(60, rows * 8 - 17));
		Phone.tap(Phone.RIGHT);
		waitForPage(1);
		Phone.tap(Phone.LEFT);
		waitForPage(0);
		Phone.tap(Phone.SELECT);
		waitForPage(1);
		Phone.tap(Phone.RIGHT);
		waitForPage(2);
		// RIGHT on the last page closes the pages instead of moving on.
		Phone.tap(Phone.RIGHT);
		Phone.waitFor("the pages to close", () -> !Phone.canvas.showingDialog);
		assertTrue((Phone.getInt("inventory") & 8) != 0);
		assertEquals(3, Phone.getInt("weapon"));
		assertEquals("Got Shotgun", Phone.text((byte[]) Phone.get("message")));
		assertEquals(50, Phone.getInt("score"));
		// Stepping off the machine and back on triggers it again.
		Phone.walkTo(272, 880);
		Phone.walkTo(272, 832);
		Phone.waitFor("the pages", () -> Phone.canvas.showingDialog);
		waitForPage(2);
		// Frames 95 and 96 are pictures 0 and 1; neither is queued on a repeat visit.
		assertFalse(Phone.queued(95, 96));
		Phone.tap(Phone.LEFT);
		Phone.sleep(100);
		assertFalse("no way back on a repeat visit", Phone.queued(95, 96));
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the pages to close", () -> !Phone.canvas.showingDialog);
		assertEquals(50, Phone.getInt("score"));
	}
}
