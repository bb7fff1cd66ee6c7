/*
 * Helpers build the paused fixtures: paused clears the mission behind the pause menu, spawn wakes
 * one monster with a single update, item makes an unlinked item on the hero, and shots counts live
 * shots by owner. The other tests wait on screen states and frame counts.
 */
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
		// Two frames let the pause menu open before the lists are cleared.
		LevelView levelView = Phone.play(0);
		Phone.press(-6);
		Phone.waitFrames(2);
		levelView.spriteHead = null;
		levelView.spawnPoints = null;
		levelView.spawnPointCount = 0;
		levelView.savedHealth = 100;
		return levelView;
	}

	private MovingSprite spawn(LevelView levelView, int type, int x, int y) {
		levelView.spawnPoints = new Node(x, y, type);
		levelView.spawnPointCount = 1;
		// One update wakes the point if it lies within cullDistance of the hero; the monster is
		// prepended to the list and already acts in that same update.
		levelView.update();
		return (MovingSprite) levelView.spriteHead;
	}

	private Sprite item(LevelView levelView, int picture) {
		Sprite item = new Sprite(picture);
		item.images = levelView.itemImages;
		item.x = levelView.hero.x;
		item.y = levelView.hero.y;
		return item;
	}

	private int shots(LevelView levelView, int owner) {
		int count = 0;
		for (int i = 0; i < levelView.projectiles.length; i++) {
			if (levelView.projectiles[i] != null && levelView.projectiles[i].dx == owner) {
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
		LevelView levelView = (LevelView) Phone.get(canvas, "levelView");
		assertEquals(2, levelView.difficulty);
		// The briefing must still be showing at every check while the frame counter is under 90.
		while (canvas.frameCounter < 90) {
			assertEquals(canvas.stateBriefing, canvas.screenState);
			Thread.sleep(5);
		}
		Phone.waitFor(canvas.stateGame);
		assertNull(canvas.frames);
		assertNotNull(levelView.hero);
		assertNotNull(levelView.heroImages[20]);
		assertNotNull(levelView.monsterImages[5][15]);
		// Mission 1 puts the hero at column 5, row 28: 80 / 16 and 448 / 16.
		assertEquals(80, levelView.hero.x);
		assertEquals(448, levelView.hero.y);
	}

	@Test
	public void theHeroWalksFiresAndSwitchesWhileMonstersWakeAndShoot() throws Exception {
		LevelView levelView = Phone.play(0);
		Phone.waitFrames(2);
		assertTrue(levelView.spawnPointCount < 5);
		assertTrue(levelView.spriteHead instanceof MovingSprite);
		// A held key walks every frame; dropping below 440 from 448 takes at least five 2-pixel
		// steps, and direction 2 faces up.
		canvas.keyPressed(Canvas.KEY_NUM2);
		Phone.waitFrames(10);
		canvas.keyReleased(Canvas.KEY_NUM2);
		assertTrue(levelView.hero.y < 440);
		assertEquals(2, levelView.hero.direction);
		levelView.savedPower = 3;
		Phone.press(Canvas.KEY_POUND);
		Phone.press(-5);
		assertEquals(2, levelView.savedPower);
		assertTrue(shots(levelView, 0) > 0);
		long end = System.currentTimeMillis() + 20000;
		while (shots(levelView, 1) == 0 && System.currentTimeMillis() < end) {
			canvas.keyPressed(-1);
			Thread.sleep(5);
		}
		canvas.keyReleased(-1);
		assertTrue(shots(levelView, 1) > 0);
	}

	@Test
	public void thePauseMenuContinuesShowsInstructionsAndQuits() throws Exception {
		LevelView levelView = Phone.play(0);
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
		assertNull(levelView.hero);
		// Quitting restores the constructor's mission 0 and score 90.
		assertEquals(0, levelView.getLevel());
		assertEquals(90, levelView.score);
	}

	@Test
	public void reachingTheTargetReportsSavesProgressAndBriefsTheNextMission() throws Exception {
		LevelView levelView = Phone.play(0);
		levelView.hero.x = levelView.target.x;
		// Touching needs a gap under 16 pixels: one 2-pixel step up leaves 16 and a second leaves
		// 14, which ends the mission.
		levelView.hero.y = levelView.target.y + 18;
		canvas.keyPressed(-1);
		Phone.waitFor(canvas.stateBattleReport);
		canvas.keyReleased(-1);
		assertEquals(1, levelView.getLevel());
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
		// Mission 8 has no target, so once it is emptied missionDone holds and the level becomes
		// 8, which starts the victory story on the main menu.
		LevelView levelView = Phone.play(7);
		assertNull(levelView.target);
		levelView.spawnPoints = null;
		levelView.spawnPointCount = 0;
		levelView.spriteHead = null;
		Phone.waitFor(canvas.stateBattleReport);
		assertEquals(8, levelView.getLevel());
		Phone.waitFor(canvas.stateOpening);
		Phone.waitFrames(3);
		assertEquals(Sound.SOUND_PLAYING, canvas.sounds[4].getState());
		Phone.waitFor(canvas.stateMainMenu);
		assertEquals(0, levelView.getLevel());
		assertEquals(7, Desert_Storm2.instance.loadProgress());
	}

	@Test
	public void healthZeroClosesTheScreenThenTheMainMenuWithTheMissionReset() throws Exception {
		// The mine wakes on the hero and goes off in the same update, so health goes from 20 to 20
		// - 30 = -10 and the canvas switches to the transition screen.
		LevelView levelView = Phone.play(2);
		levelView.savedHealth = 20;
		levelView.spawnPoints = new Node(levelView.hero.x, levelView.hero.y, 2);
		levelView.spawnPointCount = 1;
		Phone.waitFor(canvas.stateTransition);
		Phone.waitFrames(20);
		assertEquals(canvas.stateTransition, canvas.screenState);
		assertNull(levelView.spriteHead);
		assertEquals(100, levelView.savedHealth);
		Phone.waitFor(canvas.stateMainMenu);
		assertEquals(2, levelView.getLevel());
	}

	@Test
	public void solidCellsTheMapEdgeAndShotsStopAtWalls() throws Exception {
		LevelView levelView = paused();
		// Down from 448 reaches 450; a step to 452 would put the lower corners at y 465, in row
		// 29, which is solid or off the map, so the hero goes back.
		levelView.keyPressed(-2);
		levelView.keyPressed(-2);
		assertEquals(450, levelView.hero.y);
		// A step left from 14 would put the left corners at x 14, in column 0, which is solid
		// here.
		for (int i = 0; i < 40; i++) {
			levelView.keyPressed(Canvas.KEY_NUM4);
		}
		assertEquals(14, levelView.hero.x);
		// Facing left, the shot starts at x 20. One update moves it to 14, with its test point at
		// 16 in column 1; the next moves it to 8, with its point at 10 in column 0, where it ends.
		levelView.keyPressed(-5);
		levelView.update();
		assertEquals(1, shots(levelView, 0));
		levelView.update();
		assertEquals(0, shots(levelView, 0));
	}

	@Test
	public void aMonsterTurnsWhenBlocked() throws Exception {
		LevelView levelView = paused();
		// At 66 pixels across and 100 up, the soldier is neither in line with the hero nor within
		// its 80-pixel alert range, so it walks left from x 14 into column 0, steps back and
		// turns.
		MovingSprite monster = spawn(levelView, 0, 14, levelView.hero.y - 100);
		monster.x = 14;
		monster.direction = 1;
		levelView.update();
		assertEquals(14, monster.x);
		assertTrue(monster.direction == 0 || monster.direction == 2);
	}

	@Test
	public void aMonsterInLineFacesTheHeroFiresOnItsReloadAndItsShotHurts() throws Exception {
		LevelView levelView = paused();
		// The reload of 30 becomes 30 * 2 / (3 + 1) = 15; in the same column and 40 pixels above,
		// the soldier faces down and fires.
		levelView.difficulty = 3;
		MovingSprite monster = spawn(levelView, 0, levelView.hero.x, levelView.hero.y - 40);
		assertEquals(0, monster.direction);
		assertEquals(1, shots(levelView, 1));
		assertEquals(15, monster.animTimer);
		// After the spawn update the shot's test point is 26 pixels above the hero, and five more
		// 6-pixel moves put it inside, costing 5 health; the reload still has 5 frames left, so
		// there is no second shot.
		for (int i = 0; i < 10; i++) {
			levelView.update();
		}
		assertEquals(0, shots(levelView, 1));
		assertEquals(95, levelView.savedHealth);
	}

	@Test
	public void theSecondWeaponSpendsPowerAndIsSilentAtZero() throws Exception {
		LevelView levelView = paused();
		levelView.savedPower = 1;
		// At power 1 the second weapon fires once; the rifle then fires with power 0.
		levelView.keyPressed(Canvas.KEY_POUND);
		levelView.keyPressed(-5);
		levelView.keyPressed(-5);
		assertEquals(0, levelView.savedPower);
		assertEquals(1, shots(levelView, 0));
		levelView.keyPressed(Canvas.KEY_POUND);
		levelView.keyPressed(-5);
		assertEquals(2, shots(levelView, 0));
		assertEquals(0, levelView.savedPower);
	}

	@Test
	public void aKillScoresAndLeavesABonusAndPickupsHealOrArm() throws Exception {
		LevelView levelView = paused();
		canvas.random = new Random(0);
		MovingSprite monster = spawn(levelView, 0, levelView.hero.x + 48, levelView.hero.y - 64);
		int score = levelView.score;
		// Each shot moves 6 pixels down into the soldier for 10 damage: its 20 hit points drop to
		// 10, then the kill scores 10.
		for (int i = 0; i < 2; i++) {
			levelView.projectiles[0] = new MovingSprite(10, new byte[] {0, 0});
			levelView.projectiles[0].setState(monster.x + 6, monster.y, 0);
			levelView.update();
		}
		assertEquals(score + 10, levelView.score);
		Sprite bonus = levelView.spriteHead;
		assertEquals(2, bonus.id);
		// Picking up the points bonus adds 50 more, 60 in all.
		levelView.hero.x = bonus.x;
		levelView.hero.y = bonus.y;
		levelView.update();
		assertEquals(score + 60, levelView.score);
		assertTrue(levelView.spriteHead != bonus);
		levelView.savedHealth = 90;
		levelView.spriteHead = item(levelView, 0);
		levelView.update();
		// 90 + 30 is capped at 100, and the pickup plays sound 1.
		assertEquals(100, levelView.savedHealth);
		assertNull(levelView.spriteHead);
		assertEquals(1, Phone.get(canvas, "currentSound"));
		levelView.savedPower = 0;
		levelView.spriteHead = item(levelView, 1);
		levelView.update();
		assertEquals(5, levelView.savedPower);
	}
}
