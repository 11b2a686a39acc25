/*
 * Reads the level 1 machine at 1488, 160, which sets the MIDlet instance's cutscene field to 1.
 * The test then takes the exit at 1600, 80 and checks that a three-image cutscene plays before
 * level 0 resumes.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class SecondCutsceneTest {
	@Test
	public void rowSevenMachinePlaysTheSecondCutsceneAtTheNextLevel() throws Exception {
		Phone.toTitle();
		Phone.continueAt(1, 1600, 160, 1540, 2);
		Phone.walkTo(1488, 160);
		Phone.readPages();
		Field cutscene = JurassicApp.class.getDeclaredField("cutscene");
		cutscene.setAccessible(true);
		// cutscene is an instance field, so it is read from the running MIDlet rather than through
		// Phone.get.
		assertEquals(1, cutscene.getInt(org.microemu.MIDletBridge.getCurrentMIDlet()));
		Phone.walkTo(1600, 80);
		Phone.waitFor("the second cutscene", () -> Phone.canvas.spriteImages != null && Phone.canvas.spriteImages.length == 3);
		Phone.sleep(400);
		Phone.push(Phone.SOFT_RIGHT);
		Phone.waitForPlay();
		assertEquals(0, Phone.getInt("currentLevel"));
	}
}
