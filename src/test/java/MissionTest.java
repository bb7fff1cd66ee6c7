import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.sound.Sound;

/**
 * Missions played in the running MIDlet: the briefing's loading, play, the pause menu, mission
 * complete, game complete and mission failed, then the rules of play on a paused mission, where
 * the test steps the model itself.
 */
public class MissionTest {

	private GameCanvas canvas;

	@Before
	public void backToTheMainMenu() throws Exception {
		canvas = Phone.backToTheMainMenu();
	}

	/**
	 * Mission 1 behind the pause menu, emptied of monsters and spawn points.
	 */
	private LevelView paused() throws Exception {
		LevelView state = Phone.play(0);
		Phone.press(-6);
		Phone.waitFrames(2);
		state.spriteHead = null;
		state.spawnPoints = null;
		state.spawnPointCount = 0;
		state.savedHealth = 100;
		return state;
	}

	private MovingSprite spawn(LevelView state, int type, int x, int y) {
		state.spawnPoints = new Node(x, y, type);
		state.spawnPointCount = 1;
		state.update();
		return (MovingSprite) state.spriteHead;
	}

	private Sprite item(LevelView state, int picture) {
		Sprite item = new Sprite(picture);
		item.images = state.itemImages;
		item.x = state.hero.x;
		item.y = state.hero.y;
		return item;
	}

	private int shots(LevelView state, int owner) {
		int count = 0;
		for (int i = 0; i < state.projectiles.length; i++) {
			if (state.projectiles[i] != null && state.projectiles[i].dx == owner) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void theBriefingLoadsInStepsThenPlayStarts() throws Exception {
		Phone.press(-5);
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-5);
		Phone.waitFor(canvas.stateBriefing);
		LevelView state = (LevelView) Phone.get(canvas, "state");
		assertEquals(2, state.difficulty);
		while (canvas.frameCounter < 90) {
			assertEquals(canvas.stateBriefing, canvas.screenState);
			Thread.sleep(5);
		}
		Phone.waitFor(canvas.stateGame);
		assertNull(canvas.frames);
		assertNotNull(state.hero);
		assertNotNull(state.heroImages[20]);
		assertNotNull(state.monsterImages[5][15]);
		assertEquals(80, state.hero.x);
		assertEquals(448, state.hero.y);
	}

	@Test
	public void theHeroWalksFiresAndSwitchesWhileMonstersWakeAndShoot() throws Exception {
		LevelView state = Phone.play(0);
		Phone.waitFrames(2);
		assertTrue(state.spawnPointCount < 5);
		assertTrue(state.spriteHead instanceof MovingSprite);
		canvas.keyPressed(Canvas.KEY_NUM2);
		Phone.waitFrames(10);
		canvas.keyReleased(Canvas.KEY_NUM2);
		assertTrue(state.hero.y < 440);
		assertEquals(2, state.hero.direction);
		state.savedPower = 3;
		Phone.press(Canvas.KEY_POUND);
		Phone.press(-5);
		assertEquals(2, state.savedPower);
		assertTrue(shots(state, 0) > 0);
		long end = System.currentTimeMillis() + 20000;
		while (shots(state, 1) == 0 && System.currentTimeMillis() < end) {
			canvas.keyPressed(-1);
			Thread.sleep(5);
		}
		canvas.keyReleased(-1);
		assertTrue(shots(state, 1) > 0);
	}

	@Test
	public void thePauseMenuContinuesShowsInstructionsAndQuits() throws Exception {
		LevelView state = Phone.play(0);
		Phone.press(-6);
		assertTrue(canvas.inMenu);
		Phone.waitFrames(12);
		Phone.press(-5);
		Phone.waitFrames(14);
		assertFalse(canvas.inMenu);
		Phone.press(-6);
		Phone.press(-7);
		assertFalse(canvas.inMenu);
		Phone.press(-6);
		Phone.press(-2);
		Phone.press(-5);
		Phone.waitFor(canvas.stateInstructions);
		Phone.press(-7);
		assertEquals(canvas.stateGame, canvas.screenState);
		assertTrue(canvas.inMenu);
		Phone.press(-2, 3);
		Phone.press(-6);
		Phone.waitFor(canvas.stateMainMenu);
		assertNull(state.hero);
		assertEquals(0, state.getLevel());
		assertEquals(90, state.score);
	}

	@Test
	public void reachingTheTargetReportsSavesProgressAndBriefsTheNextMission() throws Exception {
		LevelView state = Phone.play(0);
		state.hero.x = state.target.x;
		state.hero.y = state.target.y + 18;
		canvas.keyPressed(-1);
		Phone.waitFor(canvas.stateBattleReport);
		canvas.keyReleased(-1);
		assertEquals(1, state.getLevel());
		Phone.waitFor(canvas.stateBriefing);
		Phone.waitFor(canvas.stateGame);
		assertEquals(1, Desert_Storm2.instance.loadProgress());
		canvas.setState(canvas.stateMainMenu);
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(canvas.stateDifficulty, canvas.screenState);
	}

	@Test
	public void afterTheLastReportTheVictoryStoryPlaysThenTheMainMenuAtMissionOne() throws Exception {
		LevelView state = Phone.play(7);
		assertNull(state.target);
		state.spawnPoints = null;
		state.spawnPointCount = 0;
		state.spriteHead = null;
		Phone.waitFor(canvas.stateBattleReport);
		assertEquals(8, state.getLevel());
		Phone.waitFor(canvas.stateOpening);
		Phone.waitFrames(3);
		assertEquals(Sound.SOUND_PLAYING, canvas.sounds[4].getState());
		Phone.waitFor(canvas.stateMainMenu);
		assertEquals(0, state.getLevel());
		assertEquals(7, Desert_Storm2.instance.loadProgress());
	}

	@Test
	public void healthZeroClosesTheScreenThenTheMainMenuWithTheMissionReset() throws Exception {
		LevelView state = Phone.play(2);
		state.savedHealth = 20;
		state.spawnPoints = new Node(state.hero.x, state.hero.y, 2);
		state.spawnPointCount = 1;
		Phone.waitFor(canvas.stateTransition);
		Phone.waitFrames(20);
		assertEquals(canvas.stateTransition, canvas.screenState);
		assertNull(state.spriteHead);
		assertEquals(100, state.savedHealth);
		Phone.waitFor(canvas.stateMainMenu);
		assertEquals(2, state.getLevel());
	}

	@Test
	public void solidCellsTheMapEdgeAndShotsStopAtWalls() throws Exception {
		LevelView state = paused();
		state.keyPressed(-2);
		state.keyPressed(-2);
		assertEquals(450, state.hero.y);
		for (int i = 0; i < 40; i++) {
			state.keyPressed(Canvas.KEY_NUM4);
		}
		assertEquals(14, state.hero.x);
		state.keyPressed(-5);
		state.update();
		assertEquals(1, shots(state, 0));
		state.update();
		assertEquals(0, shots(state, 0));
	}

	@Test
	public void aMonsterTurnsWhenBlocked() throws Exception {
		LevelView state = paused();
		MovingSprite monster = spawn(state, 0, 14, state.hero.y - 100);
		monster.x = 14;
		monster.direction = 1;
		state.update();
		assertEquals(14, monster.x);
		assertTrue(monster.direction == 0 || monster.direction == 2);
	}

	@Test
	public void aMonsterInLineFacesTheHeroFiresOnItsReloadAndItsShotHurts() throws Exception {
		LevelView state = paused();
		state.difficulty = 3;
		MovingSprite monster = spawn(state, 0, state.hero.x, state.hero.y - 40);
		assertEquals(0, monster.direction);
		assertEquals(1, shots(state, 1));
		assertEquals(15, monster.animTimer);
		for (int i = 0; i < 10; i++) {
			state.update();
		}
		assertEquals(0, shots(state, 1));
		assertEquals(95, state.savedHealth);
	}

	@Test
	public void theSecondWeaponSpendsPowerAndIsSilentAtZero() throws Exception {
		LevelView state = paused();
		state.savedPower = 1;
		state.keyPressed(Canvas.KEY_POUND);
		state.keyPressed(-5);
		state.keyPressed(-5);
		assertEquals(0, state.savedPower);
		assertEquals(1, shots(state, 0));
		state.keyPressed(Canvas.KEY_POUND);
		state.keyPressed(-5);
		assertEquals(2, shots(state, 0));
		assertEquals(0, state.savedPower);
	}

	@Test
	public void aKillScoresAndLeavesABonusAndPickupsHealOrArm() throws Exception {
		LevelView state = paused();
		canvas.random = new Random(0);
		MovingSprite monster = spawn(state, 0, state.hero.x + 48, state.hero.y - 64);
		int score = state.score;
		for (int i = 0; i < 2; i++) {
			state.projectiles[0] = new MovingSprite(10, new byte[] {0, 0});
			state.projectiles[0].setState(monster.x + 6, monster.y, 0);
			state.update();
		}
		assertEquals(score + 10, state.score);
		Sprite bonus = state.spriteHead;
		assertEquals(2, bonus.id);
		state.hero.x = bonus.x;
		state.hero.y = bonus.y;
		state.update();
		assertEquals(score + 60, state.score);
		assertTrue(state.spriteHead != bonus);
		state.savedHealth = 90;
		state.spriteHead = item(state, 0);
		state.update();
		assertEquals(100, state.savedHealth);
		assertNull(state.spriteHead);
		assertEquals(1, Phone.get(canvas, "currentSound"));
		state.savedPower = 0;
		state.spriteHead = item(state, 1);
		state.update();
		assertEquals(5, state.savedPower);
	}
}
