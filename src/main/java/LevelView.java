/*
 * The game model of one mission, shared by every screen of GameCanvas. loadLevelImages reads the
 * mission's map; update steps the monsters and shots once a frame, keyPressed moves the hero,
 * fires and switches weapons, and paint draws the play screen with its HUD. The model acts only
 * while the canvas is in play, except that update on the main menu starts the victory story once
 * all eight missions are done. Health, power, facing and score are carried from mission to
 * mission in the saved fields, and health and power live there during play.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelView
{

private GameCanvas canvas;
/**
 * Mission index 0 to 7; it becomes 8 once the last mission is done.
 */
int level;
/**
 * 1 to 3, set by the difficulty screen; a higher value shortens the monsters' reload.
 */
int difficulty;
int savedFacing;
/**
 * Ammunition of the second weapon, which spends one a shot.
 */
int savedPower;
int savedHealth;
int score;
/**
 * Spawn points within this many pixels of the hero wake, monsters further away rest, and a shot
 * ends after flying this far.
 */
int cullDistance;
MovingSprite hero;
/**
 * Items, bonuses and monsters of the mission, linked by nextSprite and prevSprite. Monsters are
 * the MovingSprites; a bonus uses bonusImages and an item itemImages, each drawn with its id.
 */
Sprite spriteHead;
/**
 * The item that ends the mission when the hero touches it; null where every enemy must die.
 */
Sprite target;
/**
 * Places where a monster of type z waits, at x, y; spawnPointCount counts them.
 */
Node spawnPoints;
int spawnPointCount;
/**
 * The tile map, one array of tile numbers per map column: columnLists[column][row].
 */
byte[][] columnLists;
/**
 * The bytes of the mission's map file.
 */
byte[] resourceData;
/**
 * Shot slots; a shot's id is its damage and its dx picks shotImages, 0 for the hero's and 1 for
 * an enemy's.
 */
MovingSprite[] projectiles;
Image[] tileImages;
Image[] bonusImages;
Image[] itemImages;
Image[][] monsterImages;
Image[] heroImages;
Image[] effectImages;
Image[] shotImages;
Image[] hudImages;
Image idleImage;
Image alertImage;

private static final int cellSize = 16;
/**
 * Tiles from this number on stop walkers and shots.
 */
private static final int firstSolidTile = 30;
/**
 * Bits of a monster's flags: near enough to the hero to be alert, showing a hit, and dead while
 * its explosion plays.
 */
private static final int ALERT = 1;
private static final int HIT = 2;
private static final int DEAD = 4;
private static final int MINE = 2;

/**
 * One row a monster type: hit points, speed, shot damage, range in cells and reload in frames.
 * Types 0 soldier, 1 gunner, 2 mine, 3 sniper, 4 officer, 5 armoured car. A monster is built
 * from its row, so its dx holds the hit points left and its dy the speed.
 */
private static final byte[][] monsterTable = {
	{20, 1, 5, 5, 30},
	{30, 1, 8, 6, 25},
	{10, 0, 30, 0, 0},
	{20, 0, 15, 10, 40},
	{40, 1, 10, 6, 20},
	{120, 1, 20, 7, 35}
};

/**
 * Number of rows in the map.
 */
private int rows;
/**
 * Top of the visible part of the map, in pixels.
 */
private int viewY;
/**
 * 0 the rifle, 1 the second weapon.
 */
private int weapon;
/**
 * Position of the next number in resourceData while the map is parsed.
 */
private int readPos;

public LevelView(GameCanvas canvas)
{
	this.canvas = canvas;
	this.savedFacing = 1;
	this.savedPower = 3;
	this.savedHealth = 100;
	this.score = 90;
	this.level = 0;
	this.cullDistance = 208;
	this.projectiles = new MovingSprite[8];
}

public int getLevel() {
	return level;
}

public void setLevel(int level) {
	this.level = level;
}

/**
 * Loading step 94: the level's images from frames 46 to 220 of the image pack, then the map of
 * the current mission.
 */
public void loadLevelImages() {
	for (int i = 0; i < 59; i++) {
		tileImages[i] = canvas.frames[46 + i];
	}
	for (int i = 0; i < 3; i++) {
		bonusImages[i] = canvas.frames[105 + i];
	}
	for (int i = 0; i < 17; i++) {
		itemImages[i] = canvas.frames[108 + i];
	}
	for (int t = 0; t < 6; t++) {
		for (int i = 0; i < 16; i++) {
			monsterImages[t][i] = canvas.frames[125 + 16 * t + i];
		}
	}
	loadMap();
}

/**
 * Reads mapN.txt, N = level + 1: columns and rows, the tile numbers row by row from the top, the
 * hero's cell, the target's cell and item (-1 for none), then a count of lines "kind column row
 * number", kind 0 a spawn point of monster type number and kind 1 an item of that picture.
 */
private void loadMap() {
	resourceData = readResource("/map" + (level + 1) + ".txt");
	readPos = 0;
	int columns = nextInt();
	rows = nextInt();
	columnLists = new byte[columns][rows];
	for (int row = 0; row < rows; row++) {
		for (int column = 0; column < columns; column++) {
			columnLists[column][row] = (byte) nextInt();
		}
	}
	hero = new MovingSprite(0, new byte[] {0, 0});
	hero.setState(nextInt() * cellSize, nextInt() * cellSize, savedFacing);
	spriteHead = null;
	target = null;
	spawnPoints = null;
	spawnPointCount = 0;
	int targetX = nextInt() * cellSize;
	int targetY = nextInt() * cellSize;
	int targetItem = nextInt();
	if (targetItem >= 0) {
		target = addSprite(new Sprite(targetItem), itemImages, targetX, targetY);
	}
	for (int count = nextInt(); count > 0; count--) {
		int kind = nextInt();
		int x = nextInt() * cellSize;
		int y = nextInt() * cellSize;
		int number = nextInt();
		if (kind == 0) {
			Node node = new Node(x, y, number);
			node.next = spawnPoints;
			spawnPoints = node;
			spawnPointCount++;
		} else {
			addSprite(new Sprite(number), itemImages, x, y);
		}
	}
	for (int i = 0; i < projectiles.length; i++) {
		projectiles[i] = null;
	}
}

private byte[] readResource(String fileName) {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	try {
		InputStream in = getClass().getResourceAsStream(fileName);
		byte[] buffer = new byte[512];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		in.close();
	} catch (IOException e) {
		e.printStackTrace();
	}
	return bytes.toByteArray();
}

/**
 * Skips whitespace and reads a decimal number, which may start with '-'.
 */
private int nextInt() {
	while (resourceData[readPos] <= ' ') {
		readPos++;
	}
	boolean negative = resourceData[readPos] == '-';
	if (negative) {
		readPos++;
	}
	int value = 0;
	while (readPos < resourceData.length && resourceData[readPos] > ' ') {
		value = value * 10 + resourceData[readPos++] - '0';
	}
	return negative ? -value : value;
}

private Sprite addSprite(Sprite sprite, Image[] images, int x, int y) {
	sprite.images = images;
	sprite.x = x;
	sprite.y = y;
	sprite.nextSprite = spriteHead;
	if (spriteHead != null) {
		spriteHead.prevSprite = sprite;
	}
	spriteHead = sprite;
	return sprite;
}

/**
 * Unlinks the sprite; its own nextSprite is kept, so a loop over the list may go on from it.
 */
private void removeSprite(Sprite sprite) {
	if (sprite.prevSprite != null) {
		sprite.prevSprite.nextSprite = sprite.nextSprite;
	} else {
		spriteHead = sprite.nextSprite;
	}
	if (sprite.nextSprite != null) {
		sprite.nextSprite.prevSprite = sprite.prevSprite;
	}
}

/**
 * One frame of the mission; outside play it only starts the victory story on the main menu once
 * the last mission is done.
 */
public void update() {
	if (canvas.screenState == canvas.stateMainMenu && level == 8) {
		canvas.setState(canvas.stateOpening);
	}
	if (canvas.screenState != canvas.stateGame) {
		return;
	}
	wakeSpawnPoints();
	Sprite next;
	for (Sprite sprite = spriteHead; sprite != null; sprite = next) {
		next = sprite.nextSprite;
		if (sprite instanceof MovingSprite) {
			MovingSprite monster = (MovingSprite) sprite;
			if ((monster.flags & DEAD) == 0 && near(monster, hero.x, hero.y, cullDistance)) {
				updateMonster(monster);
			}
		} else if (sprite != target && touches(hero, sprite)) {
			take(sprite);
		}
	}
	updateShots();
	if (savedHealth <= 0) {
		canvas.setState(canvas.stateTransition);
	} else if (missionDone()) {
		savedFacing = hero.direction;
		level++;
		canvas.setState(canvas.stateBattleReport);
	}
}

/**
 * Done when the hero touches the target or, where the map has none, when no spawn point and no
 * living monster is left.
 */
private boolean missionDone() {
	if (target != null) {
		return touches(hero, target);
	}
	if (spawnPointCount > 0) {
		return false;
	}
	for (Sprite sprite = spriteHead; sprite != null; sprite = sprite.nextSprite) {
		if (sprite instanceof MovingSprite && (((MovingSprite) sprite).flags & DEAD) == 0) {
			return false;
		}
	}
	return true;
}

private void wakeSpawnPoints() {
	Node previous = null;
	for (Node node = spawnPoints; node != null; node = node.next) {
		if (near(hero, node.x, node.y, cullDistance)) {
			addSprite(new MovingSprite(node.z, monsterTable[node.z]), monsterImages[node.z], node.x, node.y);
			if (previous == null) {
				spawnPoints = node.next;
			} else {
				previous.next = node.next;
			}
			spawnPointCount--;
		} else {
			previous = node;
		}
	}
}

/**
 * A mine waits for the hero to step on it. Other monsters near the hero are alert; in line with
 * it they face it and fire when reloaded, otherwise they walk and turn where they are blocked.
 */
private void updateMonster(MovingSprite monster) {
	byte[] row = monsterTable[monster.id];
	if (monster.id == MINE) {
		if (touches(hero, monster)) {
			savedHealth -= row[2];
			monster.flags = DEAD;
			monster.distance = canvas.frameCounter;
		}
		return;
	}
	if (near(monster, hero.x, hero.y, row[3] * cellSize)) {
		monster.flags |= ALERT;
	} else {
		monster.flags &= ~ALERT;
	}
	if (monster.animTimer > 0) {
		monster.animTimer--;
	}
	boolean sameColumn = Math.abs(hero.x - monster.x) < cellSize / 2;
	if ((monster.flags & ALERT) != 0 && (sameColumn || Math.abs(hero.y - monster.y) < cellSize / 2)) {
		if (sameColumn) {
			monster.direction = hero.y > monster.y ? 0 : 2;
		} else {
			monster.direction = hero.x > monster.x ? 3 : 1;
		}
		if (monster.animTimer == 0) {
			shoot(monster, row[2], 1);
			monster.animTimer = (byte) (row[4] * 2 / (difficulty + 1));
		}
	} else if (monster.dy > 0) {
		monster.move(monster.dy);
		if (blocked(monster)) {
			monster.x = monster.prevX;
			monster.y = monster.prevY;
			if (canvas.random.nextInt(2) == 0) {
				monster.turnLeft();
			} else {
				monster.turnRight();
			}
		}
	}
}

/**
 * Medicine (id 0) heals up to 100, a gun or ammunition (id 1) adds power and a points bonus (id
 * 2) adds score; other items are scenery and stay.
 */
private void take(Sprite sprite) {
	if (sprite.id == 0) {
		savedHealth = Math.min(savedHealth + 30, 100);
	} else if (sprite.id == 1) {
		savedPower += 5;
	} else if (sprite.id == 2 && sprite.images == bonusImages) {
		score += 50;
	} else {
		return;
	}
	removeSprite(sprite);
	canvas.playSound(1, 1);
}

/**
 * Shots fly 6 pixels a frame and end on a solid cell, off the map, after cullDistance pixels, or
 * in what they hit: the hero for an enemy's shot, a living monster for the hero's.
 */
private void updateShots() {
	for (int i = 0; i < projectiles.length; i++) {
		MovingSprite shot = projectiles[i];
		if (shot != null) {
			shot.move(3);
			shot.distance += 6;
			int x = shot.x + 2;
			int y = shot.y + 2;
			if (shot.distance > cullDistance || solid(x, y)) {
				projectiles[i] = null;
			} else if (shot.dx == 1) {
				if (inside(x, y, hero)) {
					savedHealth -= shot.id;
					projectiles[i] = null;
				}
			} else {
				for (Sprite sprite = spriteHead; sprite != null; sprite = sprite.nextSprite) {
					if (sprite instanceof MovingSprite && (((MovingSprite) sprite).flags & DEAD) == 0 && inside(x, y, sprite)) {
						hit((MovingSprite) sprite, shot.id);
						projectiles[i] = null;
						break;
					}
				}
			}
		}
	}
}

/**
 * A hit without a kill shows the hit animation from this frame; a kill adds 10 to the score,
 * plays the explosion from this frame and leaves a bonus three times in four.
 */
private void hit(MovingSprite monster, int damage) {
	monster.dx -= damage;
	monster.distance = canvas.frameCounter;
	if (monster.dx > 0) {
		monster.flags |= HIT;
		return;
	}
	monster.flags = DEAD;
	score += 10;
	int bonus = canvas.random.nextInt(4);
	if (bonus < 3) {
		addSprite(new Sprite(bonus), bonusImages, monster.x + 2, monster.y + 2);
	}
}

/**
 * Puts a shot in the first free slot, leaving from the middle of the shooter in its direction.
 */
private void shoot(MovingSprite shooter, int damage, int owner) {
	for (int i = 0; i < projectiles.length; i++) {
		if (projectiles[i] == null) {
			projectiles[i] = new MovingSprite(damage, new byte[] {(byte) owner, 0});
			projectiles[i].setState(shooter.x + 6, shooter.y + 6, shooter.direction);
			return;
		}
	}
}

/**
 * The second weapon does more damage but spends one power a shot, and does not fire at power 0.
 */
private void fire() {
	if (weapon == 1) {
		if (savedPower == 0) {
			return;
		}
		savedPower--;
	}
	shoot(hero, weapon == 1 ? 30 : 10, 0);
	canvas.playSound(2, 1);
}

/**
 * During play: held movement codes every frame, fire and '#' once.
 */
public void keyPressed(int keyCode) {
	if (canvas.screenState != canvas.stateGame) {
		return;
	}
	switch (keyCode) {
	case -1:
	case Canvas.KEY_NUM2:
		walk(2);
		break;
	case -2:
	case Canvas.KEY_NUM8:
		walk(0);
		break;
	case -3:
	case Canvas.KEY_NUM4:
		walk(1);
		break;
	case -4:
	case Canvas.KEY_NUM6:
		walk(3);
		break;
	case -5:
	case Canvas.KEY_NUM5:
		fire();
		break;
	case Canvas.KEY_POUND:
		weapon = 1 - weapon;
		break;
	default:
		break;
	}
}

/**
 * A step of 2 pixels; a step onto a solid cell or off the map goes back.
 */
private void walk(int direction) {
	hero.direction = direction;
	hero.move(1);
	if (blocked(hero)) {
		hero.x = hero.prevX;
		hero.y = hero.prevY;
	}
}

/**
 * True when the point is off the map or on a solid cell.
 */
private boolean solid(int x, int y) {
	if (x < 0 || y < 0 || x >= columnLists.length * cellSize || y >= rows * cellSize) {
		return true;
	}
	return columnLists[x / cellSize][y / cellSize] >= firstSolidTile;
}

/**
 * Tests the corners of the walker's body, which leaves 2 pixels free on each side of its cell.
 */
private boolean blocked(MovingSprite walker) {
	return solid(walker.x + 2, walker.y + 2) || solid(walker.x + 13, walker.y + 2)
			|| solid(walker.x + 2, walker.y + 13) || solid(walker.x + 13, walker.y + 13);
}

private boolean near(Sprite sprite, int x, int y, int distance) {
	return Math.abs(sprite.x - x) <= distance && Math.abs(sprite.y - y) <= distance;
}

private boolean touches(Sprite a, Sprite b) {
	return Math.abs(a.x - b.x) < cellSize && Math.abs(a.y - b.y) < cellSize;
}

private boolean inside(int x, int y, Sprite sprite) {
	return x >= sprite.x && x < sprite.x + cellSize && y >= sprite.y && y < sprite.y + cellSize;
}

/**
 * Draws the visible rows of the map, scrolled to keep the hero near the middle, then the items,
 * bonuses, monsters with their marks and animations, shots, the hero and the HUD.
 */
public void paint(Graphics g) {
	int width = canvas.width;
	int height = canvas.height;
	viewY = Math.max(0, Math.min(hero.y + cellSize / 2 - height / 2, rows * cellSize - height));
	g.setColor(0);
	g.fillRect(0, 0, width, height);
	for (int row = viewY / cellSize; row < rows && row * cellSize < viewY + height; row++) {
		for (int column = 0; column < columnLists.length; column++) {
			g.drawImage(tileImages[columnLists[column][row]], column * cellSize, row * cellSize - viewY, 20);
		}
	}
	Sprite next;
	for (Sprite sprite = spriteHead; sprite != null; sprite = next) {
		next = sprite.nextSprite;
		if (!(sprite instanceof MovingSprite)) {
			g.drawImage(sprite.images[sprite.id], sprite.x, sprite.y - viewY, 20);
		} else {
			MovingSprite monster = (MovingSprite) sprite;
			int centreX = monster.x + cellSize / 2;
			int centreY = monster.y + cellSize / 2 - viewY;
			if ((monster.flags & DEAD) != 0) {
				if (canvas.drawAnimation(g, centreX, centreY, monster.distance)) {
					removeSprite(monster);
				}
			} else {
				g.drawImage(monster.images[monster.direction * 4 + monster.stepCount], monster.x, monster.y - viewY, 20);
				g.drawImage((monster.flags & ALERT) != 0 ? alertImage : idleImage, monster.x + 4, monster.y - 8 - viewY, 20);
				if ((monster.flags & HIT) != 0 && canvas.drawFrameSprite(g, centreX, centreY, monster.distance)) {
					monster.flags &= ~HIT;
				}
			}
		}
	}
	for (int i = 0; i < projectiles.length; i++) {
		if (projectiles[i] != null) {
			g.drawImage(shotImages[projectiles[i].dx], projectiles[i].x, projectiles[i].y - viewY, 20);
		}
	}
	// The hero stands, or fires, on frame direction * 5 and walks on the four after it.
	int heroFrame = hero.direction * 5;
	if (canvas.pendingKey != -100) {
		heroFrame += 1 + hero.stepCount;
	}
	g.drawImage(heroImages[heroFrame], hero.x, hero.y - viewY, 20);
	// HUD: health, power, the weapon in hand and the score
	g.setFont(canvas.font);
	g.setColor(0xffffff);
	g.drawImage(hudImages[0], 2, 2, 20);
	g.drawString("" + savedHealth, 12, 0, 20);
	g.drawImage(hudImages[1], 44, 2, 20);
	g.drawString("" + savedPower, 54, 0, 20);
	g.drawImage(hudImages[2 + weapon], 84, 2, 20);
	g.drawImage(hudImages[4], 110, 2, 20);
	g.drawString("" + score, 120, 0, 20);
}

}
