/*
 * Wraps one drawable scene object, either a still image (type 0) or an animated PetSprite (type
 * 1), with optional hit rectangles stored as x, y, width, height quads relative to the draw point.
 * paintAt draws the object at a point. For an actor it may also draw mirrored copies of the map's
 * visible sprites, clipped to the object's mode-2 collision boxes. getBoxesFor turns the
 * rectangles or the actor's boxes into absolute coordinates for a point, drawHitRects outlines
 * them in red, and refresh advances the actor's animation. Two static checks, getRect and
 * getAnimCount, read Config flags, total memory and a configurable class list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteObject {
    public byte type;
    private Image image;
    public short[] bounds;
    /**
     * A flat array of quads, four shorts per rectangle, holding offsets from the draw point.
     */
    private short[] hitRects;
    public PetSprite actor;

    public SpriteObject() {
    }

    /**
     * With needCopyRight off this always reports true; otherwise a total memory of exactly 8000000
     * bytes or a loadable listed class makes it false.
     */
    public static boolean getRect() {
        // When skipClassCheck is set, the result is true even with needCopyRight on.
        if (!Config.needCopyRight) {
            return true;
        } else {
            boolean supported = true;
            if (!Config.skipClassCheck) {
                if (Runtime.getRuntime().totalMemory() == 8000000L) {
                    supported = false;
                }
                if (!getAnimCount()) {
                    supported = false;
                }
            }

            return supported;
        }
    }

    // true when none of the listed classes can be loaded
    private static boolean getAnimCount() {
        boolean found = false;

        // A null class list counts as having no loadable class, so the result is true.
        for(int i = 0; Config.classNames != null && i < Config.classNames.length; ++i) {
            try {
                Class.forName(Config.classNames[i]);
                found = true;
                break;
            } catch (ClassNotFoundException e) {
            }
        }

        if (!found) {
            return true;
        } else {
            return false;
        }
    }

    public short[] getBounds() {
        return this.bounds;
    }

    /**
     * Bounds put the origin at the image's bottom centre, matching the BOTTOM | HCENTER anchor
     * used in paintAt: a 40x60 image gives -20, -60, 40, 60.
     */
    public SpriteObject(Image image, short[] rects) {
        this.type = 0;
        this.image = image;
        this.hitRects = rects;
        if (this.image != null) {
            this.bounds = new short[]{(short)(-this.image.getWidth() / 2), (short)(-this.image.getHeight()), (short)this.image.getWidth(), (short)this.image.getHeight()};
        }

    }

    public SpriteObject(PetSprite actor, short[] rects) {
        this.type = 1;
        this.actor = actor;
        if (this.actor != null) {
            this.bounds = this.actor.sheet.getBounds();
        }

        this.hitRects = rects;
    }

    public void paintAt(Graphics g, int x, int y) {
        Hero[] sprites;
        switch(this.type) {
            case 0:
                if (this.image != null) {
                    g.drawImage(this.image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
                    return;
                }
                break;
            case 1:
                if (this.actor != null) {
                    // The actor is moved to the draw point before it renders, so its stored
                    // position changes on every paint.
                    this.actor.posX = (short)x;
                    this.actor.posY = (short)y;
                    this.actor.render(g);
                    short[] boxes;
                    // Reflections are drawn only when map sprites exist, renderMode is 0, reflections
                    // are enabled, the first sprite is not flipped and mode 2 yields boxes.
                    if (GameWorld.current.sprites == null || Config.renderMode != 0 || !Config.reflectionsEnabled || GameWorld.current.sprites[0].flipped || (boxes = this.getBoxesFor(x, y, 2)) == null) {
                        return;
                    }

                    // With more than one sprite, a copy of the array is sorted, which leaves the
                    // world's own array order unchanged.
                    if (GameWorld.current.sprites.length > 1) {
                        sprites = new Hero[GameWorld.current.sprites.length];

                        for(int i = 0; i < GameWorld.current.sprites.length; ++i) {
                            sprites[i] = GameWorld.current.sprites[i];
                        }

                        GameWorld.sortSprites(sprites, 1);
                    } else {
                        sprites = GameWorld.current.sprites;
                    }

                    // draw the visible sprites mirrored inside the reflection boxes
                    for(int i = 0; i < sprites.length; ++i) {
                        Hero sprite;
                        if ((sprite = sprites[i]).visible) {
                            short spriteX = sprite.posX;
                            // Each sprite is mirrored about the line y: a sprite at posY 100 over
                            // a draw point at 120 reflects to 140.
                            int reflectedY = y * 2 - sprite.posY;
                            // swap the facing for the mirrored image
                            int mirroredAnim;
                            // Animations 0 and 1 swap for the mirrored copy, and so do 4 and 5;
                            // any other index is reused unchanged.
                            if (sprite.animation.getAnimIndex() == 0) {
                                mirroredAnim = 1;
                            } else if (sprite.animation.getAnimIndex() == 1) {
                                mirroredAnim = 0;
                            } else if (sprite.animation.getAnimIndex() == 4) {
                                mirroredAnim = 5;
                            } else if (sprite.animation.getAnimIndex() == 5) {
                                mirroredAnim = 4;
                            } else {
                                mirroredAnim = sprite.animation.getAnimIndex();
                            }

                            short[] rect = sprite.animation.getRect();

                            // Each step reads one quad, and the bound stops before an incomplete
                            // trailing quad: a length of 7 checks only the first box.
                            for(int j = 0; j < boxes.length - 3; j += 4) {
                                if (TextUtil.rectsIntersect(boxes[j], boxes[j + 1], boxes[j + 2], boxes[j + 3], spriteX + rect[0], reflectedY + rect[1], rect[2], rect[3])) {
                                    // The current clip is saved and restored around each box, so
                                    // later drawing is not confined to that box.
                                    int clipX = g.getClipX();
                                    int clipY = g.getClipY();
                                    int clipWidth = g.getClipWidth();
                                    int clipHeight = g.getClipHeight();
                                    g.setClip(boxes[j], boxes[j + 1], boxes[j + 2], boxes[j + 3]);
                                    // With alpha on, the sheet's alpha images are built on first
                                    // use, and drawMode 2 is set only for this one frame before
                                    // being reset to 0.
                                    if (Config.useAlpha) {
                                        if (sprite.animation.sheet.alphaImagesAlt == null) {
                                            sprite.animation.sheet.buildAlphaImages(80, 2);
                                        }

                                        sprite.animation.sheet.drawMode = 2;
                                    }

                                    int frame;
                                    // The frame index is clamped to the mirrored animation's last
                                    // frame because the two animations can differ in length: frame
                                    // 5 against a 4-frame animation draws frame 3.
                                    if ((frame = sprite.animation.getFrameIndex()) > sprite.animation.getFrameCount(mirroredAnim) - 1) {
                                        frame = sprite.animation.getFrameCount(mirroredAnim) - 1;
                                    }

                                    sprite.animation.sheet.drawFrame(g, mirroredAnim, frame, spriteX, reflectedY, false);
                                    sprite.animation.sheet.drawMode = 0;
                                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public void drawHitRects(Graphics g, int x, int y) {
        g.setColor(16711680);
        switch(this.type) {
            case 0:
                // Each quad is outlined at its offset from the draw point.
                for(int i = 0; this.hitRects != null && i < this.hitRects.length; i += 4) {
                    g.drawRect(x + this.hitRects[i], y + this.hitRects[i + 1], this.hitRects[i + 2], this.hitRects[i + 3]);
                }
                break;
            case 1:
                if (this.hitRects != null) {
                    for(int i = 0; this.hitRects != null && i < this.hitRects.length; i += 4) {
                        g.drawRect(x + this.hitRects[i], y + this.hitRects[i + 1], this.hitRects[i + 2], this.hitRects[i + 3]);
                    }
                } else if (this.actor != null) {
                    this.actor.posX = (short)x;
                    this.actor.posY = (short)y;
                    this.actor.renderEffect(g);
                }
            default:
        }
    }

    /**
     * For modes 0 and 1 the stored rectangles are copied and shifted to x, y. For other modes a
     * type 1 object asks its actor's sheet for the collision boxes of its current animation and
     * frame, while a type 0 object returns the shifted copy made when it has an image. Any other
     * type gives null.
     */
    public short[] getBoxesFor(int x, int y, int mode) {
        short[] boxes = null;
        switch(this.type) {
            case 0:
                if (this.image != null && this.hitRects != null) {
                    boxes = new short[this.hitRects.length];
                    System.arraycopy(this.hitRects, 0, boxes, 0, this.hitRects.length);

                    for(int i = 0; i < boxes.length; i += 4) {
                        // Only x and y are shifted and width and height are kept, so a quad 2,
                        // -30, 10, 30 drawn at (50, 100) becomes 52, 70, 10, 30.
                        boxes[i] += x;
                        boxes[i + 1] += y;
                    }
                }
                break;
            case 1:
                break;
            default:
                return boxes;
        }

        if (this.hitRects != null && (mode == 1 || mode == 0)) {
            boxes = new short[this.hitRects.length];
            System.arraycopy(this.hitRects, 0, boxes, 0, this.hitRects.length);

            for(int i = 0; i < boxes.length; i += 4) {
                boxes[i] += x;
                boxes[i + 1] += y;
            }
            return boxes;
        }

        if (this.actor != null) {
            boxes = this.actor.sheet.getCollisionBoxes(this.actor.getAnimIndex(), this.actor.getFrameIndex(), x, y, mode, false);
        }

        return boxes;
    }

    public void refresh() {
        // Only animated objects advance, and each refresh calls nextFrame with true.
        if (this.type == 1 && this.actor != null) {
            this.actor.nextFrame(true);
        }

    }
}
