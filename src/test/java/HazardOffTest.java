/*
 * With levelFlags row 24 done, walking down through the level 1 hazard reaches y 296 or more with
 * health still 40.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardOffTest {
	@Test
	public void levelOneHazardIsHarmlessOnceRow24IsDone() {
		Phone.toTitle();
		Phone.continueAt(1, 1762, 216, 1540, 2, 24);
		Phone.walkTo(1762, 300);
		assertTrue(Phone.player()[1] >= 296);
		assertEquals(40, Phone.getInt("health"));
	}
}
