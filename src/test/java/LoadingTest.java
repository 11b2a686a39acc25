/*
 * Says yes to music and checks that loading counts up to 283 frames. The title menu shows
 * screenData group 0, and the map camera keeps moving behind it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LoadingTest {
	@Test
	public void loadingBuildsEveryFrameThenTheTitleMenuFollows() {
		// musicOff is preset to 1 so that the yes answer can be seen clearing it.
		JurassicApp.musicOff = 1;
		Phone.start();
		Phone.tap(Phone.SELECT);
		Phone.waitFor("the sound prompt", () -> Phone.canvas.screenState == 1);
		Phone.tap(Phone.SOFT_LEFT);
		Phone.waitFor("loading", () -> Phone.canvas.screenState >= 2);
		assertEquals(0, JurassicApp.musicOff);
		Phone.waitFor("every frame", () -> Phone.canvas.progress == 283);
		Phone.waitFor("the title menu", () -> Phone.canvas.showingText);
		assertEquals(0, JurassicApp.menuState);
		assertSame(JurassicApp.screenData[0], Phone.get("menuItems"));
		TileMap scene = (TileMap) Phone.get("scene");
		int camX = scene.camX;
		Phone.sleep(300);
		// The camera is sampled 300 ms apart to see it drift.
		assertNotEquals("the map drifts behind the menu", camX, scene.camX);
	}
}
