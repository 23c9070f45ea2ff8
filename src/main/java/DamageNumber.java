/*
 * Shows a number or a miss mark at a point and lets it drift upward for a short time. The digit
 * strips are shared static images: loadImages fills them and releaseImages clears them. Each
 * constructor splits its strip into 12 equal cells. render, called once per frame, draws the value
 * from those cells, moves it up and counts down its life until it marks itself dead.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Floating damage numbers
public final class DamageNumber {

    // Type: 1-3 = digit images, 4 = miss
    private byte kind;
    /**
     * Set false by render on the frame where life reaches 0, after that frame's draw; from then on
     * render draws nothing.
     */
    boolean alive = true;

    private short posX;
    private short posY;

    // Lifespan
    private byte life = 15;

    private byte moveSpeed;
    private int value;

    // Sprite sheet dimensions
    private byte hpCellWidth;
    private byte hpCellHeight;
    private byte critCellWidth;
    private byte critCellHeight;
    private byte mpCellWidth;
    private byte mpCellHeight;

    // Images (static, shared)
    private static Image hpDigitsImage;
    private static Image critDigitsImage;
    private static Image mpDigitsImage;
    private static Image missImage;

    // --- Constructor ---
    public DamageNumber(int startX, int startY, byte type, int val) {
        posX = (short) startX;
        posY = (short) startY;
        this.kind = type;
        this.value = val;

        // Only this kind's cell size is computed, from a strip 12 cells wide, so a 120-px strip
        // gives 10-px cells. loadImages must have run first, and a cell wider than 127 px does not
        // fit the byte fields.
        if (type == 1) {
            hpCellWidth = (byte) (hpDigitsImage.getWidth() / 12);
            hpCellHeight = (byte) hpDigitsImage.getHeight();
        } else if (type == 2) {
            mpCellWidth = (byte) (mpDigitsImage.getWidth() / 12);
            mpCellHeight = (byte) mpDigitsImage.getHeight();
        } else if (type == 3) {
            critCellWidth = (byte) (critDigitsImage.getWidth() / 12);
            critCellHeight = (byte) critDigitsImage.getHeight();
        } else if (type == 4) {
            missImage = Draw.loadImage(missImage, "/battle/miss.png");
        }
    }

    // --- Render ---
    public final void render(Graphics g) {
        if (!alive) {
            return;
        }

        if (kind == 1) {
            if (value < 0) {
                TextUtil.drawNumber(g, value, posX, posY, hpDigitsImage, hpCellWidth, hpCellHeight, 33);
            } else {
                // A non-negative value gets cell 11, right-aligned (anchor 40) left of the digits.
                // With 3 digits and 10-px cells its right edge is at posX - 15 + 5 = posX - 10,
                // and the digits are drawn from posX + 5.
                TextUtil.drawFrame(g, hpDigitsImage, hpCellWidth, hpCellHeight, 11,
                        posX - TextUtil.digitCount(value) * hpCellWidth / 2 + (hpCellWidth / 2), posY, 40, 0);
                TextUtil.drawNumber(g, value, posX + hpCellWidth / 2, posY, hpDigitsImage,
                        hpCellWidth, hpCellHeight, 33);
            }
        } else if (kind == 2) {
            if (value < 0) {
                // Kind 2 is drawn one strip height above posY. Negative values of kinds 1 and 2
                // skip cell 11 and are not shifted.
                TextUtil.drawNumber(g, value, posX, posY - mpDigitsImage.getHeight(),
                        mpDigitsImage, mpCellWidth, mpCellHeight, 33);
            } else {
                TextUtil.drawFrame(g, mpDigitsImage, mpCellWidth, mpCellHeight, 11,
                        posX - TextUtil.digitCount(value) * mpCellWidth / 2 + (mpCellWidth / 2),
                        posY - mpDigitsImage.getHeight(), 40, 0);
                TextUtil.drawNumber(g, value, posX + mpCellWidth / 2,
                        posY - mpDigitsImage.getHeight(), mpDigitsImage,
                        mpCellWidth, mpCellHeight, 33);
            }
        } else if (kind == 3) {
            TextUtil.drawNumber(g, value, posX, posY, critDigitsImage,
                    critCellWidth, critCellHeight, 33);
        } else if (kind == 4) {
            g.drawImage(missImage, posX, posY, 3);
        }

        // The frame with life 0 is still drawn, so a number is drawn 16 times in all.
        if (life <= 0) {
            alive = false;
            return;
        }

        // Float upward
        if (life > 10) {
            // Lives 15 to 11 rise 3 px a frame and lives 10 to 1 rise 1 px, 15 + 10 = 25 px in
            // total.
            moveSpeed = 3;
        } else {
            moveSpeed = 1;
        }
        posY -= moveSpeed;
        life--;
    }

    // --- Static image loaders ---
    public static void loadImages() {
        // Must run before any kind 1-3 object is built, since the constructor reads these images'
        // sizes.
        hpDigitsImage = Draw.loadImage(hpDigitsImage, "/battle/hpNum1.png");
        mpDigitsImage = Draw.loadImage(mpDigitsImage, "/battle/num08.png");
        critDigitsImage = Draw.loadImage(critDigitsImage, "/battle/hpNum2.png");
        missImage = Draw.loadImage(missImage, "/battle/miss.png");
    }

    public static void releaseImages() {
        // After this, new kind 1-3 objects need another loadImages call; kind 4 loads its own
        // image in the constructor.
        hpDigitsImage = null;
        mpDigitsImage = null;
        critDigitsImage = null;
        missImage = null;
    }
}
