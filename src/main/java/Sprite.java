/*
 * Shared state for drawn game objects: position, size, visibility, frame, an image or PetSprite
 * animation, hit points and flags. Subclasses supply the drawing, the bounding rectangles and an
 * effect pass.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {

    // Position
    public short posX;
    public short posY;

    // Dimensions
    public short width;
    public short height;

    // Visibility
    public boolean visible = true;

    public byte direction;

    public short frame;

    // Marked for removal
    public boolean removable;
    boolean flipped;

    public byte animState;
    public Image image;

    public PetSprite animation;
    public short hitPoints;
    public boolean enabled = true;

    // --- Set position ---
    public final void setPosition(int xVal, int yVal) {
        // Values outside the short range wrap on the cast.
        posX = (short) xVal;
        posY = (short) yVal;
    }

    public abstract void render(Graphics g);

    public abstract short[] getRect();

    public abstract short[] getFrameRect(int boxType);

    public abstract void renderEffect(Graphics g);
}
