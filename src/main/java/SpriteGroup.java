/*
 * Holds an ordered list of sprites in an array that is reallocated on every change. Sprites are
 * drawn in the order they were added, shifted by the offset from setOffset. removeDead drops the
 * sprites whose removable flag is set.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteGroup {

    public Sprite[] sprites;
    private short offsetX;
    private short offsetY;

    // --- Add sprite ---
    public final void addSprite(Sprite sprite) {
        // Each add copies into an array one longer and puts the new sprite last.
        if (sprites == null) {
            sprites = new Sprite[1];
        } else {
            Sprite[] newArray = new Sprite[sprites.length + 1];
            System.arraycopy(sprites, 0, newArray, 0, sprites.length);
            sprites = newArray;
        }
        sprites[sprites.length - 1] = sprite;
    }

    // --- Remove sprites marked for deletion ---
    public final void removeDead() {
        if (sprites == null) {
            return;
        }
        // Runs backward so that the shift done by removeSprite only moves entries already checked.
        for (int i = sprites.length - 1; i >= 0; i--) {
            if (sprites[i].removable) {
                removeSprite(sprites[i]);
            }
        }
    }

    // --- Remove specific sprite from array ---
    private void removeSprite(Sprite target) {
        int i;
        if (sprites != null) {
            boolean found = false;
            for (i = 0; sprites != null && i < sprites.length; i++) {
                // Only the first slot holding target is removed, and the later slots shift down
                // one: [a,b,c] without b becomes [a,c,c], then the copy trims it to [a,c].
                // Removing the only sprite leaves sprites null.
                if (found) {
                    if (i < sprites.length - 1) {
                        sprites[i] = sprites[i + 1];
                    }
                } else if (sprites[i] == target) {
                    found = true;
                    if (i < sprites.length - 1) {
                        sprites[i] = sprites[i + 1];
                    }
                }
            }
            if (found) {
                if (sprites.length <= 1) {
                    sprites = null;
                } else {
                    Sprite[] newArray = new Sprite[sprites.length - 1];
                    System.arraycopy(sprites, 0, newArray, 0, sprites.length - 1);
                    sprites = newArray;
                }
            }
        }
    }

    // --- Render all sprites (stops at the first empty slot) ---
    public final void render(Graphics g, int x, int y) {
        if (sprites == null) {
            return;
        }
        // Translates by the negated offset and undoes it afterwards, so the caller's Graphics
        // origin comes back unchanged.
        g.translate(-offsetX, -offsetY);
        for (int i = 0; sprites != null && i < sprites.length && sprites[i] != null; i++) {
            sprites[i].render(g);
        }
        g.translate(offsetX, offsetY);
    }

    // --- Set offset ---
    public final void setOffset(int x, int y, int xVal, int yVal) {
        offsetX = (short) x;
        offsetY = (short) y;
    }
}
