/*
 * Base object for the game's figures: an id, a position, images, and links to neighbouring and
 * child sprites.
 */
import javax.microedition.lcdui.Image;

class Sprite {

	protected int id;
	protected Sprite nextSprite, prevSprite;
	protected Sprite child;
	protected int x, y;
	protected Image[] images;

	Sprite(int id) {
		this.id = id;
	}

}
