/*
 * A full-screen Nokia canvas that runs the whole game as a screen state machine: splash and logo,
 * main menu, level and difficulty pickers, mission briefing with staged loading, play with a pause
 * menu, help and about pages, options, the opening story, battle report, failure transition and
 * credits. A background thread repeatedly steps the shared LevelView model when needed, then calls
 * repaint and serviceRepaints. paint dispatches on screenState. Each screen uses frameCounter as
 * its timer; setState resets it, and every paint increments it. Screens advance by calling
 * setState, which also loads or frees that screen's images. Key input is routed per screen, and
 * the sound and backlight settings are kept in record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameCanvas extends FullCanvas implements Runnable
{

/**
 * Shared game model, created only in setState(2); the intro, briefing, loading, pause menu and
 * transition screens all read or reset its fields, so they rely on the logo screen having run
 * first.
 */
private LevelView levelView;
protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
private int lineHeight = font.getHeight();
/**
 * Width of one CJK glyph in the small font; drawText uses it as a fixed column width for every
 * character, including digits and punctuation.
 */
int cjkCharWidth = font.charWidth('我');
int fullWidth = getWidth();
int fullHeight = getHeight();
/**
 * Per-screen timer: setState sets it to 0 and paint adds one after drawing, so the first paint of
 * a screen sees 0 and the second sees 1; that is why one-shot actions test for 1.
 */
protected int frameCounter = 0;
/**
 * Frame on which drawTransition's top and bottom bars stopped growing, so the side bars can count
 * their own frames from there.
 */
protected int levelMarker = 0;
int textOffset = 0;
/**
 * Holds one of the values 1 to 15 given to the state constants below; paint, setState and
 * keyPressed switch on the raw numbers.
 */
public byte screenState = 0;
int LevelSelected = 9;

/**
 * Set in the constructor to 1 through 15; they must keep matching the literal case numbers used
 * throughout this class.
 */
public final byte stateSplash;

public final byte stateCompany;

public final byte stateBriefing;

public final byte stateMainMenu;

public final byte stateDifficulty;

public final byte stateBlank;

public final byte stateGame;

public final byte stateAbout;

public final byte stateTransition;

public final byte stateInstructions;

public final byte stateOptions;

public final byte stateCredits;

public final byte stateBattleReport;

public final byte stateOpening;

public final byte stateLevelSelect;
/**
 * Half-height in pixels of the pause menu's visible area; drawPauseMenu moves it in steps of 5
 * between 0 and 50.
 */
private int menuSlide;
/**
 * Number of line breaks drawText produced on the previous frame; it lifts the starting row so the
 * growing text stays anchored near the bottom. It is reset to 0 on entering states 9 and 13.
 */
int textLineCount;
/**
 * Screen to return to when the right soft key is pressed on the difficulty screen; level select
 * stores 15 here before opening it.
 */
private byte pendingState;
int lastKey;
protected Sound[] sounds;
/**
 * Index of the sound last requested, or -1 once stopSound has cleared it; playSound uses it to
 * avoid restarting the same tune.
 */
private int currentSound;
protected int width;
protected int height;
private int endMarker;
private Thread gameThread;
/**
 * Delay between frames in run(); it starts at 20 ms and becomes 30 ms after leaving help, about or
 * options.
 */
private long sleepMillis;
/**
 * run() only steps and repaints while this is true; hideNotify clears it, and showNotify or the
 * next key press sets it again.
 */
private boolean canvasReady;
/**
 * In the game state, true means the pause menu is drawn over the frozen game and run() stops
 * updating the model.
 */
protected boolean inMenu;
/**
 * Loading step counter for updateLoading, reset to 0 when the blank loading screen is entered.
 */
private int pageIndex;
/**
 * Set to 1 by a key press on the first splash so it leaves before its 30 frames are up.
 */
private int skipRequested;
/**
 * Cursor for whichever menu is showing: main menu item, difficulty, level index on level select,
 * option row or pause item.
 */
private int selectedOption;
/**
 * Becomes 1 when fire is pressed in the pause menu; paint then slides the menu shut and only
 * afterwards applies selectedOption.
 */
private int menuActive;
/**
 * Wrapped help or about text; firstLine to lastLine (exclusive) is the page shown, linesPerPage
 * rows at a time.
 */
private String[] textLines;
private int textY;
/**
 * Besides paging, drawText reuses this as the index of the first character to draw, skipping text
 * scrolled off the top.
 */
private int firstLine;
private int lastLine;
private int linesPerPage;
/**
 * Images for the current menu screens; loadStateImages replaces them per stage and setState(13)
 * drops them all to free memory.
 */
private Image titleImage;
private Image levelSelectImage;
private Image levelImage;
private Image markImage1;
private Image markImage2;
private Image markImage3;
private Image markImage4;

/**
 * Order matters: on fire, 0 opens level select, 1 options, 2 the instructions page (state 10), 3
 * the about page (state 8) and 4 the credits.
 */
private static final String[] menuLabels = {"进入战场", "设  定", "帮  助", "关  于", "退  出"};

/**
 * Story text scrolled upward by drawIntro.
 */
private static final String[] storyLines = {"“沙漠风暴”行动历时", 
"４２天。2月27日晚9时", 
"科威特宣布已被解放，", 
"至此，一场仅打了整整", 
"100小时的海湾战争地", 
"面战终于降下了帷幕。"}; 

/**
 * Index 0 to 2 on the difficulty screen becomes LevelView difficulty 1 to 3.
 */
private static final String[] difficultyNames = {"简单", "中等", "困难"};

/**
 * One briefing per level, indexed by levelView.getLevel(); each ']' is a line break for drawText.
 */
private final String[] missionBriefings;

/**
 * Indexed by getLevel() - 1, so it is read after the level number has already advanced past the
 * finished level.
 */
private static final String[] battleReports = {
"054连接到指示，开始撤退。", 
"你摆脱了敌人的追击。",
"到达费卢杰近郊，不过牛头犬小队已经转移。", 
"你找到了路牌，距离牛头犬小队800米", 
"你的英勇使敌人闻风丧胆，同时也解救了牛头犬小队。",
"你找到了线人，得到了指挥部所需要的情报。", 
"你终于摆脱了敌军的追击！",
"你消灭了敌人，总攻开始了！"
}; 

/**
 * Indexed directly by levelView.level in drawTransition.
 */
private static final String[] deathMessages  = {"你被敌军击中，奄奄一息。", 
"你在敌人阻击下，中弹身亡。", 
"你在与敌人的交火中阵亡。", 
"在这样混乱的环境里，你无力对抗埋伏的敌人，中弹身亡。", 
"很遗憾，你在与敌人的交火中阵亡。", 
"你被敌军击中，奄奄一息。",
"子弹击穿你的身体，模糊的意识中你看到文件被敌人夺回。",
"子弹穿过你的身体，你倒在血泊中。任务失败！"};

/**
 * Each row is a label followed by the texts for setting value 0 and value 1; drawOptions picks
 * column settings[i] + 1.
 */
private static final String[][] optionLabels = {
	{"音效:  ", "开启", "关闭"}
};

/**
 * settings[0] == 0 lets playSound play; settings[1] == 0 sets the backlight to 100, otherwise 50.
 * Both start at 0 until loadSetting reads the stored value.
 */
private int settings[];
private static RecordStore recordStore = null;
/**
 * recordNames[i] is the record store holding settings[i]; each store keeps a single int in record
 * 1.
 */
private static String[] recordNames = {"HipHop_Sound"};
private static byte[] recordBytes;

/**
 * The index matches the switch in paint: 0 resumes, 1 opens the instructions page, 2 abandons the
 * game for the main menu.
 */
private static final String[] pauseMenuItems = {"继  续", "帮  助", "退  出"};
/**
 * Images returned by loadImages at loading step 92; steps 95 to 97 copy them into LevelView arrays
 * and step 98 drops the array.
 */
protected Image[] frames;
public static boolean soundEnabled = true;
public static boolean vibrateEnabled = true;
public Random random;
private boolean pendingLoad;

private static final int tileSize = 16;

private static final int cellSize = 16;
/**
 * Highest level index the player may choose on level select, read from saved progress.
 */
private int unlockedLevel;
/**
 * Movement key held during play; run() forwards it to the model every frame until release. -100
 * means no key is held.
 */
int pendingKey;

public GameCanvas()
{
this.stateSplash = 1;
this.stateCompany = 2;
this.stateBriefing = 3;
this.stateMainMenu = 4;
this.stateDifficulty = 5;
this.stateBlank = 6;
this.stateGame = 7;
this.stateAbout = 8;
this.stateTransition = 9;
this.stateInstructions = 10;
this.stateOptions = 11;
this.stateCredits = 12;
this.stateBattleReport = 13;
this.stateOpening = 14;
this.stateLevelSelect = 15;
this.menuSlide = 0;
this.textLineCount = 0;
this.pendingState = 0;
this.lastKey = 0;
this.gameThread = null;
this.sleepMillis = 0L;
this.canvasReady = false;
this.inMenu = false;
this.skipRequested = 0;
this.selectedOption = 0;
this.menuActive = 0;
this.textLines = null;
this.textY = 0;
this.linesPerPage = 0;
this.missionBriefings = new String[] {
	"3月20日]10:35]库特郊外]任务简报]054连的随军电台被敌军摧毁，你必须向他们传达撤退的命令！]过关条件]穿越街区，到达054连指挥部。",
	"3月20日]15:43]库特]任务简报]敌军穷追不舍，你需要逃脱敌军的追杀，情报部门告知前面的路况相对安全，你可以由此路回到指挥部！]过关条件]顺着大路走到尽头。",
	"3月24日]07:20]费卢杰近郊]任务简报]你安全回到指挥部，得知牛头犬小队最后出现的地点是费卢杰城，于是又受命前去搜寻牛头犬小队！]过关条件]注意雷区，绕行前进。",
	"3月24日]11:35]费卢杰城]任务简报]依照战友的指示，牛头犬小队已从小路离开费卢杰城，找到路牌出城。小心城中的狙击手！]过关条件]找到路牌。",
	"3月24日]17:15]费卢杰城外]任务简报]前面就是牛头犬小队受困的街区，找到他们！]过关条件]找到牛头犬小队成员。",
	"4月2日]07:30]卡尔巴拉]任务简报]情报部从线人处得知，一个敌军重要人物出现，需要你前去与线人接触，获得详细情报，帮助我军有力打击敌势力！]过关条件]找到那个白衣线人，他会在某幢楼前等待你的到来。",
	"4月2日]08:45]卡尔巴拉]任务简报]敌军发现了你的行动，他们不惜一切代价要追回被你夺走的情报。小心装甲车，那些30毫米的机关炮会随时要了你的小命！]过关条件]沿着道行进，逃离这个区域。",
	"4月15日]14:04]巴格达]任务简报]你得到的文件已被我军情报部解析，总攻就要开始了。你要深入敌后，为大部队的进攻扫除障碍！]过关条件]消灭所有敌人。"
};
	this.settings = new int[] { 0, 0 };
	this.unlockedLevel = 0;
	this.pendingKey = -100;
	// A fixed seed makes the random sequence the same on every run.
	this.random = new Random(100L);
	this.frames = new Image[96];
	this.frameCounter = 0;
	this.width = getWidth();
	this.height = getHeight();
	this.sounds = new Sound[7];
	this.currentSound = -1;
	this.sleepMillis = 20L;
	// The backlight is set from settings[1], which is still 0 here, so it starts at full
	// brightness.
	if (settings[1]==0)
	{
		DeviceControl.setLights(0, 100);
	} else {
		DeviceControl.setLights(0, 50);
	}
	this.pendingLoad = false;	
	// The splash image is loaded before the thread starts, so the first paint already has
	// something to draw.
	setState(stateSplash);
	this.gameThread = new Thread(this);
	this.canvasReady = true;
	this.gameThread.start();
}

	/**
	 * Draws the canvas.
	 * @param graphics Graphics object used to paint.
	 */
	protected void paint(Graphics graphics) {
		// Each screen draws itself and decides its own next state; the paint call is the only
		// place frameCounter advances.
		switch (this.screenState) {
		case 1:
			drawSplash(graphics);
			break;
		case 2:
			drawSplash(graphics);
			break;
		case 8:
		case 10:
			drawTextPage(graphics);
			break;
		case 3:
			drawMission(graphics);
			break;
		case 4:
			drawTitle(graphics);
			break;
		case 6:
			drawLoading(graphics);
			break;
		case 7:
			// While playing, the model draws everything; otherwise the pause menu is opening
			// (menuActive 0) or closing (menuActive 1).
			if (!inMenu) {
				levelView.paint(graphics);
			} else {
				if (menuActive == 1) {
					// the pause menu slides shut before the chosen item is applied
					if (drawPauseMenu(graphics, 0)) {
						switch (selectedOption) {
						case 0:
							inMenu = false;
							this.menuActive = 0;
							break;
						case 1:
							setState(stateInstructions);
							this.menuActive = 0;
							break;
						case 2:
							// Abandoning the game restores the model's starting values (facing 1,
							// power 3, health 100, score 90, level 0) and drops per-level data and
							// images, so the next game starts fresh.
							this.levelView.savedFacing = 1;
							this.levelView.savedPower = 3;
							this.levelView.savedHealth = 100;
							this.levelView.hero = null;
							this.levelView.score = 90;
							this.levelView.level = 0;
							this.levelView.spawnPointCount = 0;
							this.levelView.spawnPoints = null;
							this.levelView.target = null;
							this.levelView.spriteHead = null;
							this.levelView.columnLists = null;
							this.levelView.tileImages = null;
							this.levelView.bonusImages = null;
							this.levelView.monsterImages = null;
							this.levelView.itemImages = null;
							this.inMenu = false;
							this.levelView.cullDistance = 208;
							setState(stateMainMenu);
							this.menuActive = 0;
							break;
						default:
							break;
						}
					}
				} else {
					drawPauseMenu(graphics, 1);
				}
			}
			break;
		case 9:
			// The failure transition clears level data and empties every projectile slot on each
			// frame while its animation runs, then drawTransition returns to the main menu.
			levelView.spawnPointCount = 0;
			levelView.spawnPoints = null;
			levelView.target = null;
			levelView.spriteHead = null;
			levelView.columnLists = null;
			levelView.bonusImages = null;
			levelView.monsterImages = null;
			levelView.itemImages = null;
			levelView.score = 90;
			levelView.savedHealth = 100;
			levelView.savedPower = 3;
			levelView.savedFacing = 1;
			for (int i = 0; i < levelView.projectiles.length; i++)
				levelView.projectiles[i] = null;
			drawTransition(graphics);
			break;
		case 11:
			drawOptions(graphics);
			break;
		case 12:
			drawCredits(graphics);
			break;
		case 13:
			drawBattleReport(graphics);
			break;
		case 14:
			drawIntro(graphics);
			break;
		case 15:
			drawLevelSelect(graphics);
			break;
		case 5:
			drawDifficulty(graphics);
			break;
		default:
			break;
		}

		// Counts paints on the current screen; setState is the only reset.
		this.frameCounter++;
		if (this.frameCounter > Integer.MAX_VALUE) {
			this.frameCounter = 0;
		}
	}

private void drawCredits(Graphics graphics) {
	graphics.setColor(0);
	graphics.fillRect(0, 0, this.width, this.height);
	graphics.setColor(0xffffff);
	graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	int y = this.height / 2 - 40;
	graphics.drawString("感谢使用", this.width / 2, y, 17);
	graphics.drawString("蓝鲸软件", this.width / 2, y + 20, 17);
	graphics.drawString("产品！", this.width / 2, y + 40, 17);
	graphics.drawString("请访问", this.width / 2, y + 60, 17);
	graphics.drawString("game.studio.example", this.width / 2, y + 80, 17);

	// Credits stay for 20 frames and then end the application.
	if (frameCounter > 20) Desert_Storm2.instance.destroyApp(true);
}

private void drawSplash(Graphics graphics) {
	graphics.setColor(0xffffff);
	graphics.fillRect(0, 0, this.width, this.height);
	if (screenState == stateSplash)
	{
		graphics.drawImage(this.titleImage, 0, 30, 20);
	}
	else if (screenState == stateCompany)
	{
		// Sounds are loaded on the second frame of the logo screen, so the logo is already visible
		// while the files are read.
		if (frameCounter == 1) 
		{
			loadAllSounds();
		}
		// Centres the logo-plus-caption block vertically; with height 208 and a 100-pixel image
		// this gives 29, so the blue rule is at y 134 and the caption top at 158.
		int remainingHeight = (this.height - this.titleImage.getHeight() - 50) / 2;
		graphics.drawImage(this.titleImage, this.width / 2, this.height / 2 - 30, 3);
		int thirdY = remainingHeight + (this.titleImage.getHeight() + 5);
		graphics.setColor(0x72bc);
		graphics.fillRect(20, thirdY, this.width - 40, 2);
		thirdY += 4;
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(0x000000);
		graphics.drawString("www.studio.example", this.width / 2, thirdY + 20, 17);
	} else {
		graphics.drawImage(this.titleImage, this.width / 2, this.height / 2, 3);
	}
	
	// stay on the logo for 30 frames unless a key skipped it
	if (this.frameCounter < 30 && skipRequested != 1) {
		return;
	}
	
	// The first splash leads to the logo screen and the logo screen leads to the main menu.
	this.skipRequested = 0;
	if (screenState == stateSplash)
	{
		this.setState(stateCompany);
	}
	else 
	{
		this.setState(stateMainMenu);
	}
}

	private void drawTitle(Graphics graphics) {
		if (frameCounter == 1) {
			// The title tune starts on the main menu's second frame with a play count of 255.
			playSound(3, 255);
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.width, this.height);
		if (this.titleImage == null) {
			return;
		}
		graphics.drawImage(this.titleImage, this.width / 2, this.height / 2, 3);
		// Only the selected menu label is drawn, as outlined text centred 7 pixels right of the
		// middle and 38 pixels above the bottom.
		drawOutlinedText(graphics, menuLabels[this.selectedOption], this.width / 2 + 7, this.height - 38, Graphics.TOP | Graphics.HCENTER, 0x000000, 0xffffff);
	}  
	 
	private void drawDifficulty(Graphics graphics) {
		if (frameCounter == 1) {
		}
		// Drawing is clipped to rows from 120 down, so the upper part of the screen is not redrawn
		// here.
		graphics.setClip(0, 120, this.width, this.height);
		if (this.levelSelectImage == null) {
			return;
		}
		// The radio-button image is read from the JAR again on every paint of this screen.
		Image radioButton = loadImageResource("rk.gif");
		graphics.drawImage(this.levelSelectImage, this.width / 2, this.height / 2,
				Graphics.VCENTER | Graphics.HCENTER);
		// The radio mark sits 22 pixels left of its label's centre: option 2 puts it at x 105
		// beside the label centred at 127.
		graphics.drawImage(radioButton, 25 + selectedOption % 3 * 40, this.height - 37,
				Graphics.TOP | Graphics.LEFT); 
		for (int i = 0; i < 3; i++)
		{
			drawOutlinedText(graphics, difficultyNames[i], 47 + 40 * i,
					this.height - 35, Graphics.TOP | Graphics.HCENTER, 0x000000, 0xffffff);
		}
	}  
	 
private void drawLevelSelect(Graphics graphics) {
	if (frameCounter == 1) {
	}
	graphics.setColor(0);
	graphics.fillRect(0, 0, this.width, this.height);
	if (this.levelSelectImage == null) {
		return;
	}
	graphics.drawImage(this.levelSelectImage, this.width / 2, this.height / 2,
			Graphics.VCENTER | Graphics.HCENTER);
	// the two pairs of marks alternate every four frames
	if (frameCounter % 8 < 4) {
		graphics.drawImage(this.markImage3, 34, 66, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(this.markImage4, 132, 66, Graphics.TOP | Graphics.LEFT);
	} else {
		graphics.drawImage(this.markImage1, 25, 63, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(this.markImage2, 138, 63, Graphics.TOP | Graphics.LEFT);
	}
	if (frameCounter == 0) {
		// keyPressed sets frameCounter to 0 whenever the level changes, so the new level picture
		// appears 5 pixels left for one frame.
		graphics.drawImage(this.levelImage, 54, 48, Graphics.TOP | Graphics.LEFT);
	} else {
		graphics.drawImage(this.levelImage, 59, 48, Graphics.TOP | Graphics.LEFT);
	}
	for (int i = 0; i < 3; i++)
	{
		drawOutlinedText(graphics, difficultyNames[i], 47 + 40 * i,
				this.height - 35, Graphics.TOP | Graphics.HCENTER, 0x000000, 0x676767);
	}
}

public boolean drawAnimation(Graphics g, int x, int y, int startFrame)
{
// Plays effectImages 0 to 4 over five frames, starting at frame `startFrame`. If it started at 10,
// frame 12 draws image 2 and frame 15 returns true. It also returns true before the start frame.
if (((frameCounter - startFrame) < 5) && ((frameCounter - startFrame) >= 0))
{
	if ((frameCounter - startFrame) == 0)
	{
		// The sound in slot 0 plays once, on the first frame of the animation.
		playSound(0, 1);
	}
	System.out.println(frameCounter - startFrame);
	g.drawImage(levelView.effectImages[frameCounter - startFrame], x, y, Graphics.HCENTER | Graphics.VCENTER);
	return false;
}
return true;
}

public boolean drawFrameSprite(Graphics g, int sx, int sy, int startFrame)
{
// Plays effectImages 5 to 7 over three frames from frame `startFrame`, then returns true.
if ((frameCounter - startFrame) >= 3)
{
	return true;
}
if ((frameCounter - startFrame) == 0)
{
	playSound(0, 1);
}
g.drawImage(levelView.effectImages[frameCounter - startFrame + 5], sx, sy, Graphics.HCENTER | Graphics.VCENTER);
return false;
}

private void drawBattleReport(Graphics graphics) {
	graphics.setColor(0x000000);
	graphics.fillRect(0, 0, this.width, this.height);
	// The text is revealed one character per frame after the "战报" heading; the prefix's leading
	// ']' markers move it onto separate lines.
	drawText(graphics, "      ]战报:]" + battleReports[levelView.getLevel() - 1]);	
	// The report leaves for the loading screen after its length plus 10 frames: a 12-character
	// report moves on at frame 22.
	if (frameCounter >= battleReports[levelView.getLevel() - 1].length() + 10) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, this.width, this.height);
		setState(stateBlank);	
	}
}

	/*************************************************************************
	 * Function which draws out a levels briefing
	 */
private void drawMission(Graphics graphics) {
	
	// One loading step runs per frame while the briefing is revealed; after step 99 updateLoading
	// switches to play.
	updateLoading();
	graphics.setColor(0x000000);
	graphics.fillRect(0, 0, this.width, this.height);
	this.textOffset = drawText(graphics, this.missionBriefings[levelView
			.getLevel()]);
	// After 75 frames a loading notice blinks, drawn on even frames only.
	if (frameCounter > 75) {
		if (frameCounter % 2 == 0) {
			graphics.drawString("加载中...", this.width / 2, this.fullHeight
					- this.lineHeight, 17);
		}
	}
}

private void drawLoading(Graphics g)
{
g.setColor(0x000000);
g.fillRect(0, 0, width, height);
// The blank screen shows for a single frame; advanceMission then chooses between the briefing and
// the main menu.
advanceMission();
} 

private void drawIntro(Graphics graphics)
{
 if (frameCounter == 1)
  playSound(4, 1);
 graphics.setColor(0);
 graphics.fillRect(0, 0, width, height);
 // The first frame stays black; the tune starts on frame 1 along with the marching scene.
 if (frameCounter == 0) return;
 if (frameCounter >= 25 && frameCounter < 50)
 {
  graphics.setColor(0);
  graphics.fillRect(0, 0, width, height);
  // the story scrolls up eight pixels per frame
  for (int i = 0; i < storyLines.length; i++)
  {
   // font.getSize() returns the size constant, so the x anchor is width minus 88 for the small
   // font; at frame 25 the first line sits at y 144.
   drawOutlinedText(graphics, storyLines[i], this.width - font.getSize() * 11, 160 + lineHeight * i - (frameCounter - 23) * 8, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
  }
 }
 else if (frameCounter < 24)
 {
  // Frames 1 to 23 tile a 20 by 20 grid of 16-pixel tiles and move sixteen soldiers up 8 pixels a
  // frame, cycling heroImages 11 to 14.
  for (int i = 0; i < 20; i++)
  {
   for (int j = 0; j < 20; j++)
   {
    graphics.drawImage(levelView.tileImages[1], i * tileSize, j * tileSize, Graphics.TOP | Graphics.LEFT);
   }
  }
  
  graphics.drawImage(levelView.heroImages[10 + frameCounter % 4 + 1], 140, 196 - frameCounter * 8, Graphics.BOTTOM | Graphics.LEFT);
  graphics.drawImage(levelView.heroImages[10 + frameCounter % 4 + 1], 149, 227 - frameCounter * 8, Graphics.BOTTOM | Graphics.LEFT);
  graphics.drawImage(levelView.heroImages[10 + frameCounter % 4 + 1], 23, 220 - frameCounter * 8, Graphics.BOTTOM | Graphics.LEFT);
  graphics.drawImage(levelView.heroImages[10 + frameCounter % 4 + 1], 56, 170 - frameCounter * 8, Graphics.BOTTOM | Graphics.LEFT);
  graphics.drawImage(levelView.heroImages[10 + frameCounter % 4 + 1], 56, 206 - frameCounter * 8, Graphics.BOTTOM | Graphics.LEFT);
  graphics.drawImage(levelView.heroImages[10 + frameCounter % 4 + 1], 78, 202 - frameCounter * 8, Graphics.BOTTOM | Graphics.LEFT);
  graphics.drawImage(levelView.heroImages[10 + frameCounter % 4 + 1], 107, 240 - frameCounter * 8, Graphics.BOTTOM | Graphics.LEFT);
  graphics.drawImage(levelView.heroImages[10 + frameCounter % 4 + 1], 97, 250 - frameCounter * 8, Graphics.BOTTOM | Graphics.LEFT);
  graphics.drawImage(levelView.heroImages[10 + frameCounter % 4 + 1], 84, 277 - frameCounter * 8, Graphics.BOTTOM | Graphics.LEFT);
  graphics.drawImage(levelView.heroImages[10 + frameCounter % 4 + 1], 17, 290 - frameCounter * 8, Graphics.BOTTOM | Graphics.LEFT);
  graphics.drawImage(levelView.heroImages[10 + frameCounter % 4 + 1], 68, 287 - frameCounter * 8, Graphics.BOTTOM | Graphics.LEFT);
  graphics.drawImage(levelView.heroImages[10 + frameCounter % 4 + 1], 80, 300 - frameCounter * 8, Graphics.BOTTOM | Graphics.LEFT);
  graphics.drawImage(levelView.heroImages[10 + frameCounter % 4 + 1], 78, 287 - frameCounter * 8, Graphics.BOTTOM | Graphics.LEFT);
  graphics.drawImage(levelView.heroImages[10 + frameCounter % 4 + 1], 8, 296 - frameCounter * 8, Graphics.BOTTOM | Graphics.LEFT);
  graphics.drawImage(levelView.heroImages[10 + frameCounter % 4 + 1], 160, 296 - frameCounter * 8, Graphics.BOTTOM | Graphics.LEFT);
  graphics.drawImage(levelView.heroImages[10 + frameCounter % 4 + 1], 140, 254 - frameCounter * 8, Graphics.BOTTOM | Graphics.LEFT);
 }
 else if (frameCounter >= 50)
 {
  // At frame 50 the intro resets the model to its starting values and opens the main menu.
  levelView.spawnPointCount = 0;
  levelView.level = 0;
  levelView.savedPower = 3;
  levelView.savedHealth = 100;
  levelView.savedFacing = 1;
  levelView.score = 90;
  levelView.spawnPoints = null;
  levelView.target = null;
  levelView.spriteHead = null;
  levelView.columnLists = null;
  levelView.tileImages = null;
  levelView.bonusImages = null;
  levelView.monsterImages = null;
  levelView.itemImages = null;
  pendingKey = -100;
  setState(stateMainMenu);
 }
}

private void drawTransition(Graphics g) {
// The length of the message decides how long the fully black phase with the message lasts: two
// frames per character.
int endMsgLen = deathMessages[levelView.level].length();
if (frameCounter == 1) {
	playSound(5, 1);
}
g.setColor(0);
g.setClip(0, 0, width, height);
// Bars grow 6 pixels a frame until the gap between them is under 4 pixels; with height 208 that is
// frame 17, stored in levelMarker.
if (height - frameCounter * 12 >= 4) {
	// bars close in from top and bottom
	g.fillRect(0, 0, width, frameCounter * 6);
	g.fillRect(0, height - frameCounter * 6, width, frameCounter * 6);
	levelMarker = frameCounter;

} else if (width - ((frameCounter - levelMarker) * 12) >= -12) {
	// then from the sides
	g.fillRect(0, 0, ((frameCounter - levelMarker) * 6), height);
	g.fillRect((width - ((frameCounter - levelMarker) * 6)), 0,
	            ((frameCounter - levelMarker) * 6), height);
	endMarker = frameCounter;

} else if ((frameCounter <= endMarker + 2 * endMsgLen) && (frameCounter > endMarker)) {
	g.fillRect(0, 0, width, height);
	drawText(g, deathMessages[levelView.level]);
} else {
	// After the message, memory is collected, any held key is cleared and the main menu opens.
	System.gc();
	pendingKey = -100;
	setState(stateMainMenu);
}
}

	private void drawTextPage(Graphics graphics) {
		int i;
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, this.width, this.height);
		graphics.setColor(0xffffff);
		
		graphics.setFont(font);
		for (i = this.firstLine; i < this.lastLine; i++) {
			// Lines are spaced lineHeight + 6 apart from textY, matching the page height computed
			// in setState.
			graphics.drawString(this.textLines[i], 5, this.textY + (i - this.firstLine) * (this.lineHeight + 6), 0);
		}
		
	}

	private void drawOptions(Graphics graphics) {
		int currentTop = 12;
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.width, this.height);
		for (int i = 0; i < optionLabels.length; i++) {
			if (selectedOption == i) {
				graphics.setColor(0xffffff);
			} else {
				graphics.setColor(0xbbbbbb);
			}
			// A setting of 0 shows the first choice and 1 the second; the selected row is white
			// and the rest grey, rows lineHeight + 20 apart from y 12.
			graphics.drawString(optionLabels[i][0] + optionLabels[i][settings[i] + 1], 26, currentTop, Graphics.TOP | Graphics.LEFT);
			currentTop += (lineHeight + 20);
		}
	}

	/**
	 * Sets the correct state.
	 * 
	 * @param newState
	 *            New state.
	 */
	protected void setState(byte newState) {
		// The timer is reset before the per-state setup, so every screen starts counting from 0
		// even if setup takes time.
		this.screenState = newState;
		this.frameCounter = 0;
		switch (newState) {
		case 1:
			loadStateImages(stateSplash);
			break;
		case 2:
			loadStateImages(stateCompany);
			// This is where the shared model is created; any path that skips the logo screen would
			// leave `levelView` null.
			this.levelView = new LevelView(this);
			break;
		case 3:
			this.firstLine = 0;
			break;
		case 4:
			// Entering the main menu reloads the stored sound setting, then shares the cursor
			// reset and image loading with the difficulty screen.
			loadSetting((byte)0);
			// fall through
		case 5:
			this.selectedOption = 0;
			loadStateImages(stateMainMenu);
			break;
		case 6:
			this.pendingKey = -100;
			System.gc();
			this.pageIndex = 0;
			break;
		case 7:
			stopSound();
			break;
		case 8: {
			this.selectedOption = 0;
			String aboutmsg = "应用程序名称:\n飞鹰-重返伊拉克 \n版本号:1.0\n发行商：\n飞鹰-中国地区发行商\n客服电话：\n000-00000000-000\n客服邮箱：\nsupport@publisher.example\n网址:\nwww.publisher.example\n内容提供：\n蓝鲸软件\n网址:\nwww.studio.example"; 
			// Wrapped to width minus 10, leaving a 5-pixel margin on each side to match
			// drawTextPage's x of 5.
			this.textLines = wrapText(aboutmsg, width - 10, font);
			this.firstLine = 0;
			// With height 208 and lineHeight 13 this gives 198 / 19 = 10 lines, and textY = (208 -
			// 190) / 2 + 1 = 10 centres the page.
			this.linesPerPage = (this.height - 10) / (this.lineHeight + 6);
			this.textY = (this.height - this.linesPerPage * (this.lineHeight + 6)) / 2 + 1;
			// Text shorter than a page shows every line; otherwise the first page ends at
			// linesPerPage.
			if (this.linesPerPage >= this.textLines.length) {
				this.lastLine = this.textLines.length;
				break;
			}
			this.lastLine = this.firstLine + this.linesPerPage;
			break;
		}
		case 9:
			this.textLineCount = 0;
			break;
		case 10: {
			this.selectedOption = 0;
			String helpmsg = "[游戏简介]\n在第二次海湾战争中，你身为美军的一名士兵，需要完成上级委派的一系列任务。你需要深入敌后，完成营救、接头、突围等艰巨的任务，以确保战争的胜利和战友的生命安全。\n\n\n[注意事项]\n每关需要消灭所有敌人及敌人的武器装备才能过关\n人物生命值为0时游戏结束\n游戏中可以得到药品补充生命值，得到枪支补充弹药，游戏共8关。\n\n\n[操作方法]\n左功能键：确认键或游戏菜单\n右功能键：取消\n数字键5： 确认键和士兵攻击\n方向键上、数字键2:\n角色向前移动\n方向键下、数字键8:\n角色向下移动\n方向键左、数字键4:\n角色向左移动\n方向键右、数字键6:\n角色向右移动\n#键\n更换武器";
			this.textLines = wrapText(helpmsg, width - 10, font);
			this.firstLine = 0;
			this.linesPerPage = (this.height - 10) / (this.lineHeight + 6);
			this.textY = (this.height - this.linesPerPage * (this.lineHeight + 6)) / 2 + 1;
			if (this.linesPerPage >= this.textLines.length) {
				this.lastLine = this.textLines.length;
				break;
			}
			this.lastLine = this.firstLine + this.linesPerPage;
			break;
		}
		case 11:
			this.selectedOption = 0;
			break;
		case 13:
			this.textLineCount = 0;
			// The menu images are dropped before the battle report so the next level's loading has
			// the memory.
			this.titleImage = null;
			this.levelSelectImage = null;
			this.levelImage = null;
			this.markImage1 = null;
			this.markImage2 = null;
			this.markImage3 = null;
			this.markImage4 = null;
			break;
		case 14:
			// The hero is placed at (48, 96) with direction 4 before the intro.
			levelView.hero.x = 48;
			levelView.hero.y = 96;
			levelView.hero.direction = 4;
			break;
		case 15:
			this.selectedOption = 0;
			// Level select always rereads saved progress so newly unlocked levels are offered.
			this.unlockedLevel = Desert_Storm2.instance.loadProgress();
			loadStateImages(stateMainMenu);
			break;
		default:
			break;
		}
	}

	private void updateLoading() {
		System.out.println("counter:" + frameCounter);
		// one loading step per frame until all steps are done
		if (this.pageIndex == 100) {
			setState(stateGame);
			return;
		}
		loadResources(pageIndex);
		this.pageIndex++;
	}

	public void loadResources(int step) {
		System.out.println("counter:" + frameCounter);
		// Order matters: 92 provides the frames, 93 allocates the arrays that 94 to 97 fill, and
		// 98 frees the frames after copying.
		switch (step) {
		case 92:
			System.out.println("counter:" + frameCounter);
			this.frames = Desert_Storm2.instance.loadImages();
			// The model's resource data is dropped once the frames are loaded.
			levelView.resourceData = null;
			break;
		case 93:
			System.out.println("counter:" + frameCounter);
			levelView.tileImages = new Image[59];
			levelView.bonusImages = new Image[3];
			levelView.effectImages = new Image[17];
			levelView.heroImages = new Image[21];
			levelView.monsterImages = new Image[6][16];
			levelView.shotImages = new Image[2];
			levelView.hudImages = new Image[8];
			levelView.itemImages = new Image[17];
			break;
		case 94:
			System.out.println("counter:" + frameCounter);
			levelView.loadLevelImages();
			break;
		case 95:
			System.out.println("counter:" + frameCounter);
			// Frames 21 to 28 become hudImages 0 to 7; hudImages 5 to 7 are later used as the
			// pause menu's edges and cursor.
			for (int i = 21; i <= 28; i++) {
				levelView.hudImages[i - 21] = this.frames[i];
			}
			break;
		case 96:
			System.out.println("counter:" + frameCounter);
			// Frames 29 to 36 fill effectImages 0 to 7 and frames 42 to 45 fill 9 to 12;
			// drawAnimation and drawFrameSprite read 0 to 7.
			for (int i = 29; i <= 36; i++) {
				levelView.effectImages[i - 29] = this.frames[i];
			}
			levelView.idleImage = this.frames[37];
			levelView.alertImage = this.frames[38];
			levelView.shotImages[1] = this.frames[39];
			levelView.shotImages[0] = this.frames[40];
			levelView.effectImages[8] = this.frames[41];
			for (int i = 42; i <= 45; i++) {
				levelView.effectImages[i - 33] = this.frames[i];
			}
			break;
		case 97:
			System.out.println("counter:" + frameCounter);
			// Frames 0 to 20 become heroImages 0 to 20 in the same order.
			for (int i = 0; i <= 20; i++) {
				levelView.heroImages[i] = this.frames[i];
			}
			break;
		case 98:
			System.out.println("counter:" + frameCounter);
			this.frames = null;
			updateUnlockedLevel();
			break;
		default:
			break;
		}
	}

/**
 * Paths are taken from the JAR root; a missing or unreadable file yields null rather than an
 * exception.
 */
public static Image loadImage(String fileName) {
	Image img = null;
	try {
		img = Image.createImage("/" + fileName);
	} catch (IOException e) {}
	return img;
}

private void loadStateImages(byte stage) {
	// The previous stage's title image is released first, so it stays null if the new load fails.
	titleImage = null;
	switch (stage) { 
	case 1:
		titleImage = loadImageResource("splogo.gif");
		break;
	case 2:
	case 3:
		titleImage = loadImageResource("CPLogo.png");
		break;
	case 4:
	case 5:
	case 15:
		titleImage = loadImageResource("title.gif");
		levelSelectImage = loadImageResource("levelselect.gif");
		// This uses the cursor at load time; every caller resets it to 0 first, so level1.gif is
		// loaded.
		levelImage = loadImageResource("level" + (selectedOption + 1) + ".gif");
		markImage1 = loadImageResource("mark1.gif");
		this.markImage2 = loadImageResource("mark2.gif");
		this.markImage3 = loadImageResource("mark3.gif");
		this.markImage4 = loadImageResource("mark4.gif");
		break;
	default:
		break;
	}
}

private Image loadImageResource(String fileName)
{
	Image localImage;
	try
	{
		// Any failure returns null; drawTitle, drawDifficulty and drawLevelSelect return early
		// when their main image is null.
		localImage = Image.createImage("/" + fileName);
	} catch (Exception localException)
	{
		localImage = null;		
	}
	return localImage;
}
	
	protected void keyRepeated(int keyCode) {
		// Held keys repeat as presses, so holding a direction keeps moving a menu cursor or page.
		keyPressed(keyCode);
	}

	protected void keyPressed(int keyCode) {		
		// The first key after the canvas was hidden only rearms the frame loop and is otherwise
		// ignored.
		if (!canvasReady) {
			canvasReady = true;
			return;
		}
		if (screenState == stateSplash) {
			skipRequested = 1;
			return;
		}
		if (screenState == stateCompany) {
			// The logo screen ignores keys on its first three frames, then any key jumps to the
			// main menu.
			if (frameCounter > 2) {
				setState(stateMainMenu);
			}
			return;
		}
		
		if (screenState == stateGame && !inMenu) {
			if (keyCode == -6) {
				// left soft key pauses the game
				inMenu = true;
				selectedOption = 0;
				return;
			}
			// movement keys are held and applied every frame by run()
			if (keyCode != -1 && keyCode != -2 && keyCode != -3 && keyCode != -4
					&& keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM8
					&& keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM6) {
				// Non-movement keys reach the model once; movement codes (arrow codes -1 to -4 and
				// digits 2, 4, 6, 8) are held in pendingKey instead.
				levelView.keyPressed(keyCode);
			} else {
				this.pendingKey = keyCode;
			}
			return;
		}

		// Menu screens work with the game action of the key; the soft keys and the digits 2, 4, 5,
		// 6 and 8 are compared by raw code.
		int code = getGameAction(keyCode);
		if (keyCode == -6) {
			switch (screenState) {
			case 4:
			case 5:
			case 7:
			case 15:
				// On list screens the left soft key acts as fire, by calling keyPressed again with
				// the fire key's code.
				keyPressed(getKeyCode(Canvas.FIRE));
				break;
			case 11:
				// Toggles the selected setting between 0 and 1, stores it in that setting's record
				// store, then applies it at once.
				settings[selectedOption] = (settings[selectedOption] == 1) ? 0 : 1;
				saveSetting(settings[selectedOption], (byte)selectedOption);
				switch (selectedOption) {
				case 0:
					if (settings[0] == 1) stopSound();
					break;
				case 1:
					try {
						if (settings[1] == 0) {
							DeviceControl.setLights(0, 100);
						} else {
							DeviceControl.setLights(0, 50);
						}
					} catch (Exception e) {}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		} else if (keyCode == -7) {
			switch (screenState) {
			case 5:
				setState(pendingState);
				pendingState = 0;
				selectedOption = 0;
				break;
			case 7:
				inMenu = false;
				menuSlide = 0;
				break;
			case 8:
			case 11:
				textLines = null;
				linesPerPage = 0;
				textY = 0;
				firstLine = 0;
				lastLine = 0;
				setState(stateMainMenu);
				sleepMillis = 30L;
				break;
			case 10:
				textLines = null;
				linesPerPage = 0;
				textY = 0;
				firstLine = 0;
				lastLine = 0;
				// The instructions page opened from the pause menu goes back to play, where inMenu
				// is still true, so the pause menu shows again.
				if ((levelView != null) && (inMenu)) setState(stateGame);
				else setState(stateMainMenu);
				sleepMillis = 30L;
				break;
			case 15:
				setState(stateMainMenu);
				selectedOption = 0;
				break;
			default:
				break;
			}
		} else if (code != Canvas.LEFT && keyCode != Canvas.KEY_NUM4 && code != Canvas.UP && keyCode != Canvas.KEY_NUM2) {
			if (code != Canvas.RIGHT && keyCode != Canvas.KEY_NUM6 && code != Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
				if (code == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
					switch (screenState) {
					case 4:
						if (selectedOption == 0) {
							setState(stateLevelSelect);
							break;
						}
						if (selectedOption == 1) {
							setState(stateOptions);
							break;
						}
						if (selectedOption == 2) {
							setState(stateInstructions);
							break;
						}
						if (selectedOption == 3) {
							setState(stateAbout);
							sleepMillis = 30L;
							break;
						}
						setState(stateCredits);
						break;
					case 5:
						// The cursor becomes difficulty 1 to 3 and loading starts through the
						// blank screen.
						if (selectedOption % 3 == 0) {
							levelView.difficulty = 1;
							setState(stateBlank);
							break;
						}
						if (selectedOption % 3 == 1) {
							levelView.difficulty = 2;
							setState(stateBlank);
							break;
						}
						if (selectedOption % 3 == 2) {
							levelView.difficulty = 3;
							setState(stateBlank);
						}
						break;
					case 7:
						// Fire does not act at once; it starts the closing slide, and paint
						// applies the choice when the slide ends.
						menuActive = 1;
						break;
					case 8:
					case 10:
					case 11:
						// Fire on the text pages and options behaves like the left soft key, which
						// toggles on options and does nothing on the pages.
						keyPressed(-6);
						break;
					case 15:
						// Only unlocked levels can be chosen; level select is remembered as the
						// screen the difficulty screen returns to.
						if (selectedOption <= unlockedLevel) {
							pendingState = stateLevelSelect;
							levelView.level = selectedOption;
							setState(stateDifficulty);
						}
						break;
					default:
						break;
					}
				}
			} else {
				switch (screenState) {
				case 4:
					if (selectedOption < menuLabels.length - 1) {
						selectedOption++;
					}
					break;
				case 5:
					if (selectedOption < difficultyNames.length - 1) {
						selectedOption++;
					}
					break;
				case 7:
					if (selectedOption < pauseMenuItems.length - 1 && menuActive != 1) {
						selectedOption++;
					}
					break;
				case 8:
				case 10:
					// page down
					if (textLines.length > firstLine + linesPerPage) {
						firstLine += linesPerPage;
						if (textLines.length > firstLine + linesPerPage) {
							lastLine = firstLine + linesPerPage;
							break;
						}
						lastLine = textLines.length;
					}
					break;
				case 11:
					if (selectedOption < optionLabels.length - 1) {
						selectedOption++;
					}
					break;
				case 15:
					frameCounter = 0;
					if (selectedOption < unlockedLevel) {
						selectedOption++;
						levelImage = loadImageResource("level" + (selectedOption + 1) + ".gif");
						break;
					}
					// the level after the last unlocked one is shown locked
					if (unlockedLevel < 7) {
						levelImage = loadImageResource("lock.gif");
						selectedOption = unlockedLevel + 1;
					}
					break;
				default:
					break;
				}
			}
		} else {
			switch (screenState) {
			case 4:
			case 5:
			case 7:
			case 11:
			case 15:
				// The cursor cannot move while the pause menu is closing; on level select, each
				// move also reloads the level picture.
				if (selectedOption > 0 && menuActive != 1) {
					selectedOption--;
					if (screenState == stateLevelSelect) {
						frameCounter = 0;
						levelImage = loadImageResource("level" + (selectedOption + 1) + ".gif");
					}
				}
				break;
			case 8:
			case 10:
				// page up
				if (firstLine >= linesPerPage) {
					firstLine -= linesPerPage;
					lastLine = firstLine + linesPerPage;
				}
				break;
			default:
				break;
			}
		}
	}

	public void keyReleased(int keyCode) {
		// Releasing any key during play clears the held movement key.
		if (screenState == stateGame)
			pendingKey = -100;
	}
	
	protected void hideNotify() {
		// Hiding the canvas stops the frame loop, drops any held key and stops the current sound.
		this.canvasReady = false;
		pendingKey = -100;
		stopSound();
	}

	protected void showNotify() {
		if (!canvasReady) {
			canvasReady = true;
		}
		// Returning to the main menu restarts the title tune; returning to play opens the pause
		// menu so the game does not resume unseen.
		if (screenState == stateMainMenu) {
			playSound(3, 0);
		} else if (screenState == stateGame && !inMenu) {
			inMenu = true;
			selectedOption = 0;
		}
	}

	/**
	 * Thread run method.
	 */
	public void run() {
		// The outer loop catches any exception from a frame, prints it and keeps running, so one
		// failed frame does not end the thread.
		while (true) {
			try {
				while (true) {
					if (canvasReady) {
						// The model is only stepped in unpaused play, the main menu and the battle
						// report; other screens are driven purely by paint.
						if ((screenState == stateGame && !inMenu) || screenState == stateMainMenu || screenState == stateBattleReport) {
							if (pendingKey != -100) {
								levelView.keyPressed(pendingKey);
							}
							levelView.update();
						}
						repaint();
						// serviceRepaints waits for paint to finish, so each pass is exactly one
						// frame and frameCounter counts passes.
						serviceRepaints();
					}
					try {
						Thread.sleep(sleepMillis);
					} catch (Exception e) {}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

 	protected void drawOutlinedText(Graphics graphics, String string, int x, int y, int anchor, int backColor, int foreColor) {
	// Draws the string eight times, one pixel around in backColor, then once in the centre in
	// foreColor to give an outline.
	graphics.setColor(backColor);
	
	graphics.drawString(string, x - 1, y - 1, anchor);
	graphics.drawString(string, x - 1, y + 1, anchor);
	graphics.drawString(string, x - 1, y, anchor);
	graphics.drawString(string, x, y - 1, anchor);
	graphics.drawString(string, x, y + 1, anchor);
	graphics.drawString(string, x + 1, y - 1, anchor);
	graphics.drawString(string, x + 1, y + 1, anchor);
	graphics.drawString(string, x + 1, y, anchor);
	
	graphics.setColor(foreColor);
	graphics.drawString(string, x, y, anchor);
	
}

protected void playSound(int index, int count) 
{
	if (index == -1) return;
	// Plays only when settings[0] is 0. It skips when the same sound is requested with count 0, so
	// showNotify does not restart a tune already playing.
	if ((settings[0] == 0) && (currentSound != index || count != 0)) {
		if (currentSound != -1) {
			stopSound();
		}
		if (sounds[index] != null) {
			sounds[index].setGain(100);
			sounds[index].play(count);
			System.out.println("PCM NO:" + index);
			System.out.println("PCM LOOP:" + count);
		}
	}
	// The index is recorded even when sound is muted or the slot is empty.
	currentSound = index;
}

protected void stopSound() {
	// currentSound is cleared only when its slot holds a sound; an empty slot leaves the index
	// set.
	if (currentSound != -1 && sounds[currentSound] != null) {
		if (sounds[currentSound].getState() == Sound.SOUND_PLAYING)
			sounds[currentSound].stop();
		currentSound = -1;
	}
}
	
	/*
	 * Loads a sound resource and returns it, or null if it cannot be read.
	 */
	private Sound loadSound(String fileName, int type) {
		// Reads the whole resource in 1 KB chunks into memory and builds a Sound of the given type
		// from it; any failure returns null, and playSound skips null slots.
		Sound sound = null;
		try { 
			InputStream in = this.getClass().getResourceAsStream(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int avail;
			while ((avail = in.read(buffer)) != -1) {
				out.write(buffer, 0, avail);
			}
			in.close(); 
			sound = new Sound(out.toByteArray(), type); 
			out.close(); 
		} catch (Exception e) {
		}
		return sound;
	}

	private void loadAllSounds() {
		// Slots by file: 0 explode, 1 pickup, 2 fire, 3 title, 4 win, 5 loss; the indices passed
		// to playSound refer to these.
		this.sounds = new Sound[6];
		sounds[0] = loadSound("explode.ott", 1);
		sounds[1] = loadSound("pickup.ott", 1);
		sounds[2] = loadSound("fire.ott", 1);
		sounds[3] = loadSound("title.ott", 1);
		sounds[4] = loadSound("win.ott", 1);
		sounds[5] = loadSound("loss.ott", 1);
	}
	
	/*
	 * Splits the text into lines no wider than rWidth; '\n' forces a break.
	 */
	public String[] wrapText(final String text, final int rWidth, final Font font) {
		// With width 166 and 12-pixel glyphs, 13 characters fit (156); the 14th would make 168, so
		// it opens the next line.
		String[] lines;
		final Vector mFinal = new Vector();
		int letterEndLoc = 0;
		int lCount = 0;
		boolean forceEndline;
		final int textSize = text.length();
		
		do {
			forceEndline = false;
			final int rowStart = letterEndLoc;
			int rowwidth = 0;
			
			while (letterEndLoc < textSize) {
				// A newline ends the line and is consumed, and substring drops it from the stored
				// text.
				if (text.charAt(letterEndLoc) == '\n') {
					forceEndline = true;
					letterEndLoc++;
					break;
				}
				rowwidth += font.stringWidth("" + text.charAt(letterEndLoc));
				// the character that overflows starts the next line
				if (rowwidth > rWidth) {
					break;
				}
				letterEndLoc++;
			}
			
			// An empty text still produces one empty line, because the do-while body runs once
			// before the length test.
			lCount++;
			if (forceEndline) {
				mFinal.addElement(text.substring(rowStart, letterEndLoc - 1));
			} else {
				mFinal.addElement(text.substring(rowStart, letterEndLoc));
			}
		} while (letterEndLoc < textSize); 

		lines = new String[lCount];
		mFinal.copyInto(lines);
		return lines;
	}
	
	public void saveSetting(int value, byte fileType) {
		try {
			// The store must already exist (create flag false); if it does not, the exception is
			// printed and nothing is saved.
			recordStore = RecordStore.openRecordStore(recordNames[fileType], false);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream ios = new DataOutputStream(bos);
			
			try {
				ios.writeInt(value);
				recordBytes = bos.toByteArray();
				
				// The value is written as a single int, added as record 1 when the store is empty
				// and overwritten afterwards.
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(recordBytes, 0, recordBytes.length);
				} else {
					recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
				}
				recordStore.closeRecordStore();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public void loadSetting(byte fileType) {
		try {
			try {
				// Creates the store if needed; an empty store sets the setting to 0.
				recordStore = RecordStore.openRecordStore(recordNames[fileType], true);
				if (recordStore.getNumRecords() > 0) {
					recordBytes = recordStore.getRecord(1);
					DataInputStream iis = new DataInputStream(new ByteArrayInputStream(recordBytes));
					settings[fileType] = iis.readInt();
				}
				else if (fileType == 0 || fileType == 1) settings[fileType] = 0;
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void updateUnlockedLevel() {
		// Progress only rises: the current level is saved when it exceeds the stored value, and is
		// never lowered.
		unlockedLevel = Desert_Storm2.instance.loadProgress();
		if (levelView.getLevel() > unlockedLevel) {
			Desert_Storm2.instance.saveProgress(levelView.getLevel());
		}
	}

	public void advanceMission() {
		// With pendingLoad set, the level comes from saved progress and is pushed into the model;
		// otherwise the model's own level is used.
		if (pendingLoad) {
			unlockedLevel = Desert_Storm2.instance.loadProgress();
		} else {
			unlockedLevel = levelView.getLevel();
		}
		if (pendingLoad && unlockedLevel >= 0 && unlockedLevel <= 8) {
			levelView.setLevel(unlockedLevel);
		}
		pendingLoad = false;
		// Levels 0 to 7 open the briefing: a level of 2 shows missionBriefings[2]. Any other value,
		// such as 8 once the last mission is done, returns to the main menu.
		if (unlockedLevel >= 0 && unlockedLevel < 8) {
			unlockedLevel = 0;
			setState(stateBriefing);
			return;
		}
		setState(stateMainMenu);
	}

private boolean drawPauseMenu(Graphics graphics, int upDown) {
	boolean finishedSlide = false;
	// The game is redrawn under the menu every frame; the clip band around rows 91 to 110 widens
	// by menuSlide on each side.
	levelView.paint(graphics);
	graphics.setColor(0x9f1b1b);
	graphics.setClip(48, 91 - menuSlide, 84, 19 + 2 * menuSlide);
	graphics.fillRect(52, 40, 76, 130);
	for (int i = 0; i < pauseMenuItems.length; i++) {	
		if (i == selectedOption) {
			// hudImages 7 marks the selected row; rows are lineHeight + 7 apart from y 60.
			graphics.drawImage(levelView.hudImages[7], 62, 62 + i * (lineHeight + 7), Graphics.TOP | Graphics.LEFT);
		}
		drawOutlinedText(graphics, pauseMenuItems[i], 89, 60 + i * (lineHeight + 7), Graphics.TOP | Graphics.HCENTER, 0, 0xffffff);
	}
	// hudImages 5 and 6 form the top and bottom edges, which move apart as menuSlide grows.
	graphics.drawImage(this.levelView.hudImages[5], 48, 91 - menuSlide, Graphics.TOP | Graphics.LEFT);
	graphics.drawImage(this.levelView.hudImages[6], 48, 99 + menuSlide, Graphics.TOP | Graphics.LEFT);

	// upDown 1 opens the menu, anything else closes it; true once the slide is done
	if (upDown == 1)
	{
		// Opening adds 5 until menuSlide passes 45, stopping at 50; closing subtracts 5 down to 0.
		// Each reports completion one frame after the last step.
		if (menuSlide <= 45) 
		{
			menuSlide += 5;
		}
		else
		{
			finishedSlide = true;
		}
	}
	else
	{
		if (menuSlide > 0) 
		{
			menuSlide -= 5;
		}
		else
		{
			finishedSlide = true;	
		}
	}
	return finishedSlide;
}

	/*
	 * Reveals the text one character per frame; ']' starts a new line.
	 * Returns -1 while the text is still being revealed.
	 */
	private int drawText(Graphics graphics, String text) {
		graphics.setFont(font);
		// Nothing is drawn during play; the full length is returned straight away.
		if (screenState != stateGame) {
			int column = cjkCharWidth;
			// The start row is lifted by the previous frame's line count, so the block rises as it
			// grows while its last line stays 25 pixels plus a line above the bottom.
			int row = fullHeight - this.lineHeight - 25 - this.textLineCount * lineHeight;
			this.textLineCount = 0;
			graphics.setColor(0xffffff);
			for (int i = this.firstLine; i < text.length(); i++) {
				// Lines wrap when the column passes the width minus two glyphs, leaving one glyph
				// of margin on each side.
				if (column > this.fullWidth - (this.cjkCharWidth * 2)) {
					row += this.lineHeight;
					column = cjkCharWidth;
					this.textLineCount++;
				}
				if (text.charAt(i) == ']') {
					// The ']' itself is skipped; the character after it is drawn at the start of
					// the new line.
					i++;
					row += this.lineHeight;
					column = cjkCharWidth;
					this.textLineCount++;
				}
				graphics.drawString("" + text.charAt(i), column, row, Graphics.TOP | Graphics.LEFT);
				column += cjkCharWidth;
				// skip lines that have scrolled off the top
				if (row < 0) this.firstLine = i + 1; 
				// Drawing stops at character index frameCounter, so one more character appears
				// each frame and -1 is returned until all are shown.
				if (i >= this.frameCounter)
				{
					return -1;
				}
			} 
		}	
		return text.length();
	}
 	
}
