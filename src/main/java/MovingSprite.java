/**
 * Adds a facing direction and stepping to Sprite: direction runs 0 to 3, turning right or left
 * wraps around and resets stepCount, and move shifts the position by twice the given distance
 * along the facing axis after saving the old position in prevX and prevY.
 */
class MovingSprite extends Sprite {
	protected int prevX, prevY, direction;
	protected byte animTimer;
	protected byte dx, dy;
	protected byte flags;
	protected byte stepCount;
	protected byte spare;
	protected byte frame;
	protected int distance;
	

	
	void turnRight() {
		direction++;
		direction %= 4;
		stepCount = 0;
	}
	
	void turnLeft() {
		direction--;
		if (direction < 0) direction = 3;
		stepCount = 0;
	}

	public MovingSprite(int id, byte[] args) {
	super(id);
	dx = args[0];
	dy = args[1];
}

	public void setState(int x, int y, int direction) {
		this.x = x;
		this.y = y;
		this.direction = direction;
	}
	
	protected void move(int distance) {
		stepCount++;
		stepCount %= 4;
		// 0 increases y, 1 decreases x, 2 decreases y, 3 increases x; any other value leaves the
		// position and prevX, prevY unchanged but still advances stepCount.
		switch (direction) {
		case 0:
			prevX = x;
			prevY = y;
			y+= 2*distance;
			break;
		case 1:
			prevX = x;
			prevY = y;
			x -= 2*distance;
			break;
		case 2:
			prevX = x;
			prevY = y;
			y -= 2*distance;
			break;
		case 3:
			prevX = x;
			prevY = y;
			x += 2*distance;
			break;
		}
	}
	
	
}
