/*
 * Drives the menus with Phone's key presses on the one shared canvas and checks screen states, the
 * cursor, a page's first line, the tune and the sound record, reading private fields by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.sound.Sound;

/**
 * The menu screens of the running MIDlet, each test from the main menu.
 */
public class MenuTest {

	private GameCanvas canvas;

	@Before
	public void backToTheMainMenu() throws Exception {
		canvas = Phone.backToTheMainMenu();
	}

	/**
	 * selectedOption is private, so it is read by reflection and unboxed.
	 */
	private int cursor() throws Exception {
		return ((Integer) Phone.get(canvas, "selectedOption")).intValue();
	}

	private int titleTune() {
		return canvas.sounds[3].getState();
	}

	@Test
	public void theMainMenuWalksItsFiveItemsAndOpensEach() throws Exception {
		assertEquals(Sound.SOUND_PLAYING, titleTune());
		// Ending on 0 after six steps up from item 4 shows that the cursor stops at the top of the
		// five items rather than wrapping.
		Phone.press(-2, 6);
		assertEquals(4, cursor());
		Phone.press(Canvas.KEY_NUM2, 6);
		assertEquals(0, cursor());
		byte[] opens = {canvas.stateLevelSelect, canvas.stateOptions, canvas.stateInstructions, canvas.stateAbout};
		for (int i = 0; i < opens.length; i++) {
			// Pressing down i times must land on item i, so the loop relies on the cursor being at
			// item 0 whenever the main menu returns.
			Phone.press(Canvas.KEY_NUM8, i);
			Phone.press(i % 2 == 0 ? -6 : Canvas.KEY_NUM5);
			assertEquals(opens[i], canvas.screenState);
			Phone.press(-7);
			assertEquals(canvas.stateMainMenu, canvas.screenState);
		}
	}

	@Test
	public void levelSelectOffersTheSavedProgressAndShowsTheNextLocked() throws Exception {
		// With progress 1, three steps down stop at entry 2, and selecting it keeps level select
		// showing, while entry 1 opens the difficulty screen.
		Desert_Storm2.instance.saveProgress(1);
		Phone.press(-5);
		Phone.press(-2, 3);
		assertEquals(2, cursor());
		Phone.press(-5);
		assertEquals(canvas.stateLevelSelect, canvas.screenState);
		Phone.press(-1);
		Phone.press(-5);
		assertEquals(canvas.stateDifficulty, canvas.screenState);
		assertEquals(1, ((LevelView) Phone.get(canvas, "levelView")).getLevel());
		Phone.press(-7);
		Phone.press(-7);
		assertEquals(canvas.stateMainMenu, canvas.screenState);
	}

	@Test
	public void theDifficultyScreenGoesBackOrStartsTheMission() throws Exception {
		// Back from the difficulty screen returns to level select; on the difficulty screen,
		// cursor index 2 starts the hardest setting, which LevelView holds as 3.
		Phone.press(-5);
		Phone.press(-5);
		Phone.press(-7);
		assertEquals(canvas.stateLevelSelect, canvas.screenState);
		Phone.press(-5);
		Phone.press(-2, 3);
		assertEquals(2, cursor());
		Phone.press(-5);
		Phone.waitFor(canvas.stateBriefing);
		assertEquals(3, ((LevelView) Phone.get(canvas, "levelView")).difficulty);
	}

	/**
	 * Opens the text page of the given main menu item, pages down and up, and goes back.
	 */
	private void pageDownUpAndBack(int item, byte page) throws Exception {
		Phone.press(-2, item);
		Phone.press(-5);
		assertEquals(page, canvas.screenState);
		Phone.press(-2);
		assertTrue(((Integer) Phone.get(canvas, "firstLine")).intValue() > 0);
		Phone.press(-1);
		assertEquals(0, Phone.get(canvas, "firstLine"));
		Phone.press(-7);
		assertEquals(canvas.stateMainMenu, canvas.screenState);
	}

	@Test
	public void theInstructionsPageUpAndDownAndGoBack() throws Exception {
		pageDownUpAndBack(2, canvas.stateInstructions);
	}

	@Test
	public void theAboutPageUpAndDownAndGoBack() throws Exception {
		pageDownUpAndBack(3, canvas.stateAbout);
	}

	@Test
	public void optionsTurnTheSoundOffAndOnAndKeepIt() throws Exception {
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(canvas.stateOptions, canvas.screenState);
		// Turning the sound off stops the tune and writes the int 1 to the first record of the
		// store.
		Phone.press(-5);
		assertEquals(Sound.SOUND_STOPPED, titleTune());
		RecordStore store = RecordStore.openRecordStore("HipHop_Sound", false);
		assertEquals(1, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
		store.closeRecordStore();
		Phone.press(-7);
		Phone.waitFrames(3);
		assertEquals(Sound.SOUND_STOPPED, titleTune());
		Phone.press(-2);
		Phone.press(-6);
		Phone.press(-6);
		Phone.press(-7);
		Phone.waitFrames(3);
		assertEquals(Sound.SOUND_PLAYING, titleTune());
	}

	@Test
	public void hidingStopsTheFramesAndTheSoundAndShowingResumes() throws Exception {
		canvas.hideNotify();
		assertEquals(Sound.SOUND_STOPPED, titleTune());
		// The counter is read only after 100 ms, so a frame already under way when the canvas was
		// hidden does not fail the check.
		Thread.sleep(100);
		int frame = canvas.frameCounter;
		Thread.sleep(200);
		assertEquals(frame, canvas.frameCounter);
		canvas.showNotify();
		assertEquals(Sound.SOUND_PLAYING, titleTune());
		Phone.waitFrames(2);
		// Hiding and then showing the canvas during a mission brings it back behind the pause
		// menu.
		Phone.play(0);
		canvas.hideNotify();
		canvas.showNotify();
		assertTrue(canvas.inMenu);
	}
}
