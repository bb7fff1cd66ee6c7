import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * Runs the real MIDlet in MicroEmulator without a window, once a JVM, and drives its GameCanvas
 * the way the phone's keys do.
 */
public class Phone {

	static GameCanvas canvas;

	/**
	 * Starts the MIDlet and waits for its GameCanvas; the splash is then on screen.
	 */
	static GameCanvas start() throws Exception {
		if (canvas == null) {
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Desert_Storm2"});
			long end = System.currentTimeMillis() + 20000;
			while (!(Desert_Storm2.instance != null
					&& Display.getDisplay(Desert_Storm2.instance).getCurrent() instanceof GameCanvas)) {
				if (System.currentTimeMillis() > end) {
					fail("the MIDlet did not show its canvas");
				}
				Thread.sleep(20);
			}
			canvas = (GameCanvas) Display.getDisplay(Desert_Storm2.instance).getCurrent();
		}
		return canvas;
	}

	/**
	 * Starts the MIDlet and leaves the splash and the logo with a key each, which opens the main
	 * menu; a MIDlet already past them stays where it is.
	 */
	static GameCanvas mainMenu() throws Exception {
		start();
		if (canvas.screenState == canvas.stateSplash) {
			press(-5);
			waitFor(canvas.stateCompany);
		}
		if (canvas.screenState == canvas.stateCompany) {
			waitFrames(4);
			press(-5);
		}
		return canvas;
	}

	/**
	 * Opens the main menu from wherever the last test left the MIDlet.
	 */
	static GameCanvas backToTheMainMenu() throws Exception {
		mainMenu();
		if (canvas.screenState != canvas.stateMainMenu) {
			canvas.inMenu = false;
			canvas.setState(canvas.stateMainMenu);
		}
		waitFrames(2);
		return canvas;
	}

	/**
	 * From the main menu, chooses the mission on level select, after saving the progress that
	 * unlocks it, and the easiest difficulty, then waits for play.
	 */
	static LevelView play(int mission) throws Exception {
		Desert_Storm2.instance.saveProgress(mission);
		press(-5);
		waitFor(canvas.stateLevelSelect);
		press(-2, mission);
		press(-5);
		press(-5);
		waitFor(canvas.stateGame);
		return (LevelView) get(canvas, "levelView");
	}

	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	static void waitFor(int screenState) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (canvas.screenState != screenState) {
			if (System.currentTimeMillis() > end) {
				fail("screen " + canvas.screenState + " is showing, not " + screenState);
			}
			Thread.sleep(5);
		}
		// lets the paint that opened the screen finish, as a person's next key would
		waitFrames(1);
	}

	/**
	 * Waits until the current screen has painted the given number of frames more.
	 */
	static void waitFrames(int frames) throws InterruptedException {
		int until = canvas.frameCounter + frames;
		while (canvas.frameCounter < until) {
			Thread.sleep(5);
		}
	}

	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner, value);
	}

	private static Field field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
