import javax.microedition.lcdui.Graphics;

/**
 * Letterbox bars that slide in from the top and bottom by 1 px per frame up to screenHeight/8,
 * then slide back out on close.
 */
public final class ShutterTransition {

	private final byte barHeight = (byte) (GameScreen.instance.screenHeight / 8);

	private short topHeight; // top shutter height
	private short bottomY; // bottom shutter Y

	public boolean running = false;
	private boolean closing;

	public ShutterTransition() {
		topHeight = 0;
		bottomY = GameScreen.instance.screenHeight;
	}

	public final void draw(Graphics g) {

		// While not closing the bars stay at full size, so running stays true until startClose is
		// called.
		if (!closing) {
			if (topHeight < barHeight) {
				topHeight++;
				bottomY--;
			}
		} else if (topHeight > 0) {
			topHeight--;
			bottomY++;
		} else {
			
			closing = false;
			running = false;
			
		}

		g.setColor(0);

		g.fillRect(0, 0, GameScreen.instance.screenWidth, topHeight);

		// The bottom bar is always barHeight tall; only its y changes, so it never leaves a gap
		// above the screen edge.
		g.fillRect(0, bottomY, GameScreen.instance.screenWidth,
				barHeight);
		
	}

	public final void start() {
		running = true;
	}

	public final void startClose() {

		closing = true;
	}
}
