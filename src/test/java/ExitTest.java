/*
 * From the main menu, four steps down and fire open the credits screen; fifteen frames later the
 * MIDlet's context still exists, and the test then polls every 10 ms for up to five seconds until
 * it is gone, with credits still the screen state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitShowsTheCreditsForTwentyFramesThenDestroysTheMidlet() throws Exception {
		GameCanvas canvas = Phone.mainMenu();
		Phone.press(-2, 4);
		Phone.press(-5);
		assertEquals(canvas.stateCredits, canvas.screenState);
		Phone.waitFrames(15);
		assertNotNull(MIDletBridge.getMIDletContext(Desert_Storm2.instance));
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getMIDletContext(Desert_Storm2.instance) != null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertNull(MIDletBridge.getMIDletContext(Desert_Storm2.instance));
		assertEquals(canvas.stateCredits, canvas.screenState);
	}
}
