/*
 * Starts the MIDlet through Phone and checks two things: that the same key moves the screen from
 * the splash to the company logo and then to the main menu, with the title image and a sound
 * changing on the way, and that saved progress reads 0 before any save and the latest saved value
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The start of a new MIDlet, and its saved progress while no mission has been saved yet.
 */
public class StartTest {

	@Test
	public void theSplashAndTheLogoLeadToTheMainMenuOnAKey() throws Exception {
		GameCanvas canvas = Phone.start();
		assertEquals(canvas.stateSplash, canvas.screenState);
		assertEquals(176, ((Image) Phone.get(canvas, "titleImage")).getWidth());
		Phone.press(-5);
		// The state changes asynchronously after the key, so the test waits for it rather than
		// asserting at once.
		Phone.waitFor(canvas.stateCompany);
		assertEquals(100, ((Image) Phone.get(canvas, "titleImage")).getWidth());
		Phone.waitFrames(2);
		assertNotNull(canvas.sounds[5]);
		Phone.press(-5);
		assertEquals(canvas.stateMainMenu, canvas.screenState);
	}

	@Test
	public void progressReadsZeroUntilSavedThenWhatWasSaved() throws Exception {
		Phone.start();
		assertEquals(0, Desert_Storm2.instance.loadProgress());
		Desert_Storm2.instance.saveProgress(3);
		// A second save must replace the first, so 3 then 5 reads back as 5.
		Desert_Storm2.instance.saveProgress(5);
		assertEquals(5, Desert_Storm2.instance.loadProgress());
	}
}
