/*
 * Loads one chapter block from a text resource and plays it as an intro card. startChapter reads
 * the colours, an optional background image, an optional .av animation and the content text, and
 * works out where that text scrolls. paint is then called every frame. It fills the background,
 * slides the image when move is 1, steps the animation and, for show type 1, scrolls the wrapped
 * lines upward. handleKey decides which keys may leave the card, and advance either changes scene
 * or sets the info screen state before clearing infoScreen.chapterScene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChapterScene {
    private String title;
    private byte[] titleBytes;
    private short[] contentImgPos;
    private PetSprite animation;
    private short[] avPos;
    // Nothing draws the title image, so it is never showing and the text is painted from the start.
    private boolean titleShown;
    private Image contentImage;
    private short[] nextScene;
    private byte moveType;
    private int bgColor = 0;
    private byte otherMoveType;
    private String[] lines;
    private int contentColor;
    private byte scrollSpeed = 1;
    private byte scrollBoost;
    private byte contentShowType;
    private int textColor = 10279673;
    private int outlineColor = 1720147;
    private short[] contentRect;
    private short scrollY;
    private int scrollOffset;

    /**
     * Music is stopped in every case. The method returns false when the resource has no chapterN:
     * to chapterNEnd block, and then leaves the fields untouched. Otherwise it fills the fields
     * and starts the block's music.
     */
    public final boolean startChapter(String path, int number) {
        Main.self.stopMusic();
        if (Config.debugCache) ResourceCache.clear();
        String chapter;
        if ((chapter = TextUtil.extractSection(TextUtil.loadResourceText(path, true), "chapter" + number + ":", "chapter" + number + "End")) != null) {
            String music = TextUtil.readString(chapter, "music");
            this.bgColor = TextUtil.parseColor(TextUtil.readString(chapter, "bgColor"));
            this.title = TextUtil.readString(chapter, "title");
            if (this.title != null && (this.title.endsWith(".png") || this.title.endsWith(".gf"))) {
                this.titleBytes = ResourceCache.loadBytes(this.title, 1);
            }

            // These keys are read, but their results are not kept, so they change nothing in this
            // class.
            TextUtil.getInt(chapter, "titleY");
            TextUtil.readString(chapter, "subtitle");
            TextUtil.getInt(chapter, "subtitleY");
            TextUtil.getInt(chapter, "titleCor");
            TextUtil.getInt(chapter, "subtitleCor");
            String contentImg = TextUtil.readString(chapter, "contentImg");
            this.contentImgPos = TextUtil.readShortArray(chapter, "contentImgPos");
            this.moveType = TextUtil.readByte(chapter, "move");
            this.otherMoveType = TextUtil.readByte(chapter, "otherMoveType");
            // The transition's type is set from otherMoveType here, and paint draws that
            // transition over the card.
            GameScreen.instance.infoScreen.transition.setType(this.otherMoveType);
            // Images load only when Config.loadImages is set. A .map name goes through
            // loadMapImage, and any other name goes through the cache.
            if (contentImg != null && !contentImg.equals("") && Config.loadImages) {
                if (contentImg.endsWith(".map")) {
                    this.contentImage = TextUtil.loadMapImage(contentImg);
                } else {
                    this.contentImage = ResourceCache.loadImage(contentImg);
                }
            }

            String avFile = TextUtil.readString(chapter, "av");
            this.avPos = TextUtil.readShortArray(chapter, "avPos");
            if (avFile != null && !avFile.equals("") && avFile.endsWith(".av")) {
                this.animation = new PetSprite();
                String picsDir = null;
                // pictures live in a "pics" folder beside the .av file
                if (avFile.indexOf("/") >= 0) {
                    // For example, "anim/hero.av" gives dir "anim/" and picsDir "anim/pics". A
                    // name with no slash leaves picsDir null.
                    String dir = avFile.substring(0, avFile.lastIndexOf('/') + 1);
                    picsDir = dir + "pics";
                }

                this.animation.loadAnimFileIndexed(avFile, picsDir, 0);
                // When an .av file is given, avPos must hold at least two values, or this indexing
                // throws.
                this.animation.setPosition(this.avPos[0], this.avPos[1]);
                this.animation.setAnimIndex(0);
            }

            String content = TextUtil.extractSection(chapter, "content:", "contentEnd");
            short[] contentPos = TextUtil.readShortArray(chapter, "contentPos");
            this.nextScene = TextUtil.readShortArray(chapter, "nextScene");
            this.contentShowType = TextUtil.readByte(chapter, "contentShowType");
            this.contentColor = TextUtil.parseColor(TextUtil.readString(chapter, "contentColor"));
            // Show type 2 skips all text setup, so lines, contentRect and scrollY are not set
            // here, and paint draws no text or prompt for it.
            if (this.contentShowType != 2) {
                if (contentPos != null) {
                    if (contentPos.length > 2) {
                        // A pos with more than two values is taken as it stands, as {x, y, width,
                        // height}.
                        this.contentRect = contentPos;
                    } else {
                        // With only an x,y pair, the rectangle is centred horizontally (same
                        // margin on both sides) and runs down to one line height above the bottom.
                        // For example, on a 240x320 screen with pos {12,30} and fontHeight 16, the
                        // rectangle is {12,30,216,274}.
                        this.contentRect = new short[]{contentPos[0], contentPos[1],
                                (short) (GameScreen.instance.screenWidth - (contentPos[0] * 2)),
                                (short) (GameScreen.instance.screenHeight - TextUtil.fontHeight - contentPos[1])};
                    }
                } else {
                    // With no contentPos, the rectangle keeps a 10 pixel margin on the left, right
                    // and top.
                    this.contentRect = new short[]{10, 10, (short) (GameScreen.instance.screenWidth - 20),
                            (short) (GameScreen.instance.screenHeight - TextUtil.fontHeight - 10)};
                }

                // text starts below the visible area and scrolls upward
                this.scrollY = (short) (this.contentRect[1] + this.contentRect[3]);
                // Lines are broken at \r\n and wrapped to the rectangle's width.
                this.lines = TextUtil.wrapText(content, "\r\n", this.contentRect[2]);
            }

            Main.self.playMusic(music, -1, Config.musicVolume);
            return true;
        } else {
            if (Config.debugCache) ResourceCache.clear();

            return false;
        }
    }

    /**
     * Everything tied to frameIndex % 2 advances only on even frames, so the image slide, the
     * animation and the text scroll all run at half the frame rate.
     */
    public final void paint(Graphics g) {
        g.setColor(this.bgColor);
        g.setClip(0, 0, GameScreen.instance.getWidth(), GameScreen.instance.getHeight());
        g.fillRect(0, 0, GameScreen.instance.getWidth(), GameScreen.instance.getHeight());
        if (GameScreen.instance.frameIndex % 2 == 0 && this.moveType == 1) {
            // scrollOffset only ever decreases, by 2 every other frame. The modulo below keeps the
            // drawn positions within a repeating band.
            this.scrollOffset -= 2;
        }

        if (this.contentImage != null) {
            // The loop runs twice. When move is 1, pass i also draws a copy at x = scrollOffset %
            // (2w) + w + 2w*i, where w is the image width. For w = 100 and scrollOffset = -50, the
            // copies land at x = 50 and x = 250, and the pattern repeats every 200 pixels of
            // scrolling.
            for (byte i = 0; i < 2; ++i) {
                g.drawImage(this.contentImage, this.contentImgPos[0], this.contentImgPos[1], 20);
                if (this.moveType == 1) {
                    Draw.drawRegion(g, this.contentImage, 0, 0, this.contentImage.getWidth(), this.contentImage.getHeight(), 0,
                            this.scrollOffset % (this.contentImage.getWidth() * 2) + this.contentImage.getWidth() + this.contentImage.getWidth() * 2 * i, 0, 20);
                }
            }
        }

        if (this.animation != null) {
            this.animation.render(g);
            if (GameScreen.instance.frameIndex % 2 == 0) {
                this.animation.nextFrame(false);
            }
        }

        if (this.titleBytes != null && !this.titleShown || this.titleBytes == null) {
            if (this.contentShowType != 2) {
                // Show type 1 scrolls the text. Any other type except 2 only draws the bottom-left
                // prompt.
                if (this.contentShowType == 1) {
                    if (this.lines != null && this.contentRect != null) {
                        // holding key 6 or 8 speeds up the scrolling
                        if (!TextUtil.contains(GameScreen.instance.pressedKeys, 6) && !TextUtil.contains(GameScreen.instance.pressedKeys, 8)) {
                            this.scrollBoost = 0;
                        } else {
                            this.scrollBoost = 5;
                        }

                        // The clip is 5 pixels wider on each side than the text rectangle, which
                        // leaves room for the outline drawn around glyphs at its edges.
                        g.setClip(this.contentRect[0] - 5, this.contentRect[1], this.contentRect[2] + 10, this.contentRect[3]);
                        short lineOffset = 0;
                        g.setColor(this.contentColor);

                        for (int i = 0; this.lines != null && i < this.lines.length; ++i) {
                            // Only lines within one line pitch of the clip rectangle are drawn, so
                            // off-screen lines cost nothing. The pitch is fontHeight plus 2
                            // pixels.
                            if (lineOffset + this.scrollY > this.contentRect[1] - (TextUtil.fontHeight + 2) && lineOffset + this.scrollY < this.contentRect[1] + this.contentRect[3] + (TextUtil.fontHeight + 2)) {
                                if (Config.useFancyFont) {
                                    // Line i is drawn at scrollY + i * (fontHeight + 2). This
                                    // equals lineOffset + scrollY, the value used in the
                                    // visibility test above.
                                    TextUtil.drawOutlinedText(g, this.lines[i], this.contentRect[0], this.scrollY + (TextUtil.fontHeight + 2) * i, this.textColor, this.outlineColor, 20);
                                } else {
                                    g.drawString(this.lines[i], this.contentRect[0], this.scrollY + (TextUtil.fontHeight + 2) * i, 20);
                                }
                            }

                            lineOffset += TextUtil.fontHeight + 2;
                        }

                        // The clip is restored to the full screen before the prompts are drawn,
                        // because they sit outside the text rectangle.
                        g.setClip(0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);
                        if (GameScreen.instance.frameIndex % 2 == 0) {
                            // scrollY falls by scrollSpeed plus the boost, which is 1 or 6 pixels
                            // every other frame.
                            this.scrollY -= this.scrollSpeed + this.scrollBoost;
                        }

                        // Once scrollY is below the rectangle top minus the full text height, the
                        // centred prompt replaces the bottom-left one. With 10 lines, fontHeight
                        // 16 and top 30, that happens when scrollY is below 30 - 180 = -150.
                        if (this.scrollY < this.contentRect[1] - this.lines.length * (TextUtil.fontHeight + 2)) {
                            TextUtil.drawOutlinedText(g, "按确定键继续", GameScreen.instance.getWidth() / 2, GameScreen.instance.getHeight() - 2, 16731392, 16777215, 33);
                        } else {
                            TextUtil.drawOutlinedText(g, "跳过", 2, GameScreen.instance.getHeight() - 2, 16731392, 16777215, 36);
                        }
                    }
                } else {
                    TextUtil.drawOutlinedText(g, "跳过", 2, GameScreen.instance.getHeight() - 2, 16731392, 16777215, 36);
                }
            }

            GameScreen.instance.infoScreen.transition.draw(g);
        }
    }

    /**
     * Nothing happens unless infoScreen.chapterScene is set, so keys that arrive after advance has
     * cleared it are ignored.
     */
    public final void handleKey(int key) {
        if (GameScreen.instance.infoScreen.chapterScene != null) {
            if (this.contentShowType == 2) {
                // For show type 2, only extraKeyB leaves the card. The key != 8 test also rules it
                // out when extraKeyB is 8.
                if (key != 8 && key == KeyMapper.extraKeyB) {
                    this.advance();
                }
            } else {
                if (this.contentShowType == 1) {
                    if (this.lines != null && this.contentRect != null) {
                        if (key == 8) {
                            // Key 8 advances only after the text has scrolled off. This check uses
                            // fontHeight without the +2 spacing, so it becomes true slightly
                            // before the prompt at paint changes.
                            if (this.scrollY < this.contentRect[1] - this.lines.length * TextUtil.fontHeight) {
                                // With 10 lines, fontHeight 16 and top 30, key 8 works once
                                // scrollY is below -130, while the prompt changes only at -150.
                                this.advance();
                            }
                        } else if (key == KeyMapper.extraKeyB) {
                            // extraKeyB leaves at any point in the scroll, without waiting for the
                            // text to finish.
                            this.advance();
                        }
                    }
                } else if (key == KeyMapper.extraKeyB) {
                    this.advance();
                }
            }
        }

    }

    /**
     * nextScene[0] == 1 switches scene. A value of 2 sets the game state to nextScene[1]. With no
     * nextScene, enterNextScene only resets the view. Every case closes the card.
     */
    private void advance() {
        if (this.nextScene != null) {
            if (this.nextScene[0] == 1) {
                this.enterNextScene();
            } else if (this.nextScene[0] == 2) {
                GameScreen.instance.infoScreen.setState((byte) this.nextScene[1]);
            }
        } else {
            this.enterNextScene();
        }
        // chapterScene is cleared after whichever branch ran. For a nextScene[0] other than 1 or
        // 2, this clearing is all that happens.
        GameScreen.instance.infoScreen.chapterScene = null;

        if (Config.debugCache) ResourceCache.clear();
    }

    private void enterNextScene() {
        // A nextScene with fewer than three values changes no scene. Values 1 and 2 are passed to
        // changeScene, the second cast to a byte.
        if (this.nextScene != null && this.nextScene.length >= 3) {
            GameScreen.instance.infoScreen.sceneChanged = true;
            SceneData.changeScene(this.nextScene[1], (byte) this.nextScene[2]);
        }

        // The world is scrolled back to 0 whether or not the scene changed.
        if (GameScreen.instance.infoScreen.world != null) {
            GameScreen.instance.infoScreen.world.scrollTo(0);
        }

    }
}
