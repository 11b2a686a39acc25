/*
 * Picks up the first note, whose page uses picture 0, for 100 points and the message "Notes 1/20".
 * It then walks onto a crate that raises ammo[0] to 400 and ammo[1] to 40.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NotesTest {
	@Test
	public void notesScoreAndCratesGiveAmmo() {
		Phone.toTitle();
		Phone.newGame();
		Phone.walkTo(320, 888);
		Phone.waitFor("the first note's page", () -> Phone.canvas.showingDialog && Phone.queued(95, 95));
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the page to close", () -> !Phone.canvas.showingDialog);
		assertEquals(100, Phone.getInt("score"));
		assertEquals("Notes 1/20", Phone.text((byte[]) Phone.get("message")));
		Phone.walkTo(224, 912);
		// The crate is detected by polling ammo[0] because walkTo returns before the pickup lands.
		Phone.waitFor("the crate", () -> ((int[]) Phone.get("ammo"))[0] == 400);
		assertEquals(40, ((int[]) Phone.get("ammo"))[1]);
		assertEquals("Ammo found", Phone.text((byte[]) Phone.get("message")));
	}
}
