import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Floating damage numbers
public final class DamageNumber {

    // Type: 1-3 = digit images, 4 = miss
    private byte kind;
    boolean alive = true;

    private short posX;
    private short posY;

    // Lifespan
    private byte life = 15;

    private byte moveSpeed;
    private int value;

    // Sprite sheet dimensions
    private byte firstWidth;
    private byte firstHeight;
    private byte thirdWidth;
    private byte thirdHeight;
    private byte secondWidth;
    private byte secondHeight;

    // Images (static, shared)
    private static Image hpDigitsImage;
    private static Image hpDigitsAltImage;
    private static Image critDigitsImage;
    private static Image missImage;

    // --- Constructor ---
    public DamageNumber(int startX, int startY, byte type, int val) {
        posX = (short) startX;
        posY = (short) startY;
        this.kind = type;
        this.value = val;

        // Each digit sheet is split into 12 equal frames; for example, a sheet 120 wide gives
        // 10-pixel cells. The sheets must be loaded by loadImages before this constructor runs, or
        // these calls fail.
        if (type == 1) {
            firstWidth = (byte) (hpDigitsImage.getWidth() / 12);
            firstHeight = (byte) hpDigitsImage.getHeight();
        } else if (type == 2) {
            secondWidth = (byte) (critDigitsImage.getWidth() / 12);
            secondHeight = (byte) critDigitsImage.getHeight();
        } else if (type == 3) {
            thirdWidth = (byte) (hpDigitsAltImage.getWidth() / 12);
            thirdHeight = (byte) hpDigitsAltImage.getHeight();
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
                TextUtil.drawNumber(g, value, posX, posY, hpDigitsImage, firstWidth, firstHeight, 33);
            } else {
                // Cell 11 is drawn to the left of the digits for non-negative values, and the
                // number is shifted half a cell right to make room for it.
                TextUtil.drawFrame(g, hpDigitsImage, firstWidth, firstHeight, 11,
                        posX - TextUtil.digitCount(value) * firstWidth / 2 + (firstWidth / 2), posY, 40, 0);
                TextUtil.drawNumber(g, value, posX + firstWidth / 2, posY, hpDigitsImage,
                        firstWidth, firstHeight, 33);
            }
        } else if (kind == 2) {
            if (value < 0) {
                TextUtil.drawNumber(g, value, posX, posY - critDigitsImage.getHeight(),
                        critDigitsImage, secondWidth, secondHeight, 33);
            } else {
                TextUtil.drawFrame(g, critDigitsImage, secondWidth, secondHeight, 11,
                        posX - TextUtil.digitCount(value) * secondWidth / 2 + (secondWidth / 2),
                        posY - critDigitsImage.getHeight(), 40, 0);
                TextUtil.drawNumber(g, value, posX + secondWidth / 2,
                        posY - critDigitsImage.getHeight(), critDigitsImage,
                        secondWidth, secondHeight, 33);
            }
        } else if (kind == 3) {
            TextUtil.drawNumber(g, value, posX, posY, hpDigitsAltImage,
                    thirdWidth, thirdHeight, 33);
        } else if (kind == 4) {
            g.drawImage(missImage, posX, posY, 3);
        }

        // The number is drawn one last time at life 0 and is then marked dead, so it shows for 16
        // frames in all.
        if (life <= 0) {
            alive = false;
            return;
        }

        // Float upward
        if (life > 10) {
            moveSpeed = 3;
        } else {
            moveSpeed = 1;
        }
        posY -= moveSpeed;
        life--;
    }

    // --- Static image loaders ---
    public static void loadImages() {
        hpDigitsImage = Draw.loadImage(hpDigitsImage, "/battle/hpNum1.png");
        critDigitsImage = Draw.loadImage(critDigitsImage, "/battle/num08.png");
        hpDigitsAltImage = Draw.loadImage(hpDigitsAltImage, "/battle/hpNum2.png");
        missImage = Draw.loadImage(missImage, "/battle/miss.png");
    }

    public static void releaseImages() {
        hpDigitsImage = null;
        critDigitsImage = null;
        hpDigitsAltImage = null;
        missImage = null;
    }
}
