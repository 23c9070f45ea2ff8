/*
 * Shows one hero at a time and lets the player raise that hero's core entries and browse the
 * advanced skills linked to the selected core entry. The constructor loads images and works out a
 * three-column layout from the screen size. paintContent draws the preview, the info panel, both
 * lists and a detail panel for whichever list has focus, and it rebuilds each list or text panel
 * lazily when it is null or empty. onKey changes focus, upgrades an entry, moves the selection or
 * cycles the hero, then clears the grids so the next paint refills them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Character skill advancement screen
 */
public final class UpgradeScreen2 extends SettingsPage {
    /**
     * Picks which grid is enabled and whose title and detail text are drawn; the code only ever
     * sets 1 or 2.
     */
    private byte mode; // 1 = core list, 2 = advanced skill options
    /**
     * Index into heroes, changed only by the star and pound keys in onKey, where Draw.cycleIndex
     * is given heroes.length - 1 as the upper bound.
     */
    private byte heroIndex;
    private FoodGrid heartPanel; // core list container
    private FoodGrid tierPanel; // advanced list container
    private Image lockIcon; // lock icon
    private Hero[] heroes; // available heroes
    private ScreenManager owner; // parent manager
    private PetSprite heroSprite; // preview sprite
    private Image titleIcon; // title bar image
    private Image nameIcon; // name tag image
    private Image classIcon; // class icon overlay
    /**
     * The layout values from here down are computed once in the constructor from the screen size
     * and are not recomputed later.
     */
    private short leftX;
    private short descWidth;
    private short descX;
    private short contentWidth;
    private short tierX;
    private short previewX;
    private short previewWidth;
    private short panelY;
    private short headerHeight;
    private short contentHeight;
    private short contentY;
    private short previewHeight;
    private byte titleHeight;
    private byte descHeight;
    private byte infoHeight;
    /**
     * Holds the hero's description text; paintContent rebuilds it when it is null or empty, and a
     * hero switch empties it.
     */
    private TextPanel descBox;
    private short skillListWidth;
    private short tierListWidth;
    private byte labelPad;

    public UpgradeScreen2(ScreenManager owner) {
        this.owner = owner;
        this.heroes = this.owner.heroes;
        // The lock icon bytes go through PaletteUtil.recolor before decoding, so the lock is drawn
        // recoloured rather than as the raw file.
        byte[] rawIcon = ResourceCache.loadBytes("/icon/icon_12.png", 0);
        byte[] iconBytes = PaletteUtil.recolor(rawIcon, 60);
        lockIcon = Image.createImage(iconBytes, 0, iconBytes.length);
        titleIcon = Draw.loadImage(titleIcon, "/sys/uitoptitle02.png");
        // heroIndex is still 0 here, so the first hero's images load and heroes must not be
        // empty.
        nameIcon = ResourceCache.loadCachedImage("/sys/uiname0" + this.heroes[this.heroIndex].id + ".png", 0);
        classIcon = ResourceCache.loadCachedImage("/sys/in0" + this.heroes[this.heroIndex].id + ".png", 0);
        this.labelPad = (byte) scaleSmallHeight(7);
        this.panelY = (short) (this.labelPad + topGap);
        this.titleHeight = (byte) paddedSizeSmall(30, nameIcon.getHeight());
        this.descHeight = (byte) paddedSizeSmall(30, TextUtil.fontHeight);
        // The extra 20 makes room for a 3 pixel top inset, the 15 pixel stat strip and a 2 pixel
        // bottom inset around the description row painted in paintContent (3 + 15 + descHeight +
        // 2).
        this.infoHeight = (byte) (20 + this.descHeight);
        this.headerHeight = (short) (this.titleHeight + this.infoHeight);
        this.previewHeight = (short) (scaleHeight(65));
        this.contentHeight = (short) (37 * scaleHeight(4));
        // The content bar is centred in the space left between the header and the footer. Example:
        // height 320, panelY 20, header 60, footerHeight 30, bar 148 gives (320-20-60-30-148)/2 = 31,
        // so contentY = 111.
        this.contentY = (short) (this.panelY + this.headerHeight
                + (GameScreen.instance.screenHeight - this.panelY - this.headerHeight - footerHeight - this.contentHeight) / 2);
        this.leftX = (short) scaleWidth(7);
        this.skillListWidth = 33;
        this.tierListWidth = 36;
        // This is the width of the middle column: the screen minus both side columns, two margins
        // and one gap. Example: width 240, leftX 7, scaleWidth(4) 4 gives 240-33-36-14-4 = 153, so
        // descX = 44, contentWidth = 189 and tierX = 199.
        this.descWidth = (short) (GameScreen.instance.screenWidth
                - this.skillListWidth - this.tierListWidth - (this.leftX << 1) - scaleWidth(4));
        this.descX = (short) (this.leftX + this.skillListWidth + scaleWidth(4));
        this.contentWidth = (short) (this.descWidth + this.tierListWidth);
        // The advanced list starts 2 pixels to the right of the middle column.
        this.tierX = (short) (this.descX + this.descWidth + 2);
        this.previewX = (short) scaleWidth(10);
        this.previewWidth = (short) scaleWidth(100);
        // This call must come after previewX, previewWidth, panelY and previewHeight are set,
        // because it positions the sprite from them.
        this.loadRoleSprite();
        this.mode = 1;
    }

    /**
     * Reuses the existing sprite object and loads the current hero's role animation into it. The
     * file name comes from GameData.roleFiles, and a name with no slash gets the "/role/" prefix,
     * so "abc" becomes "/role/abc".
     */
    private void loadRoleSprite() {
        if (this.heroSprite == null) {
            this.heroSprite = new PetSprite();
        }
        String path = GameData.roleFiles[GameData.findRoleIndex(this.heroes[this.heroIndex].id)];
        if (path != null && path.indexOf("/") < 0) {
            path = "/role/" + path;
        }
        this.heroSprite = Draw.loadAnim(this.heroSprite, path);
        // The sprite is anchored at the horizontal middle and bottom edge of the preview box, with
        // previewHeight serving as the box height.
        this.heroSprite.setPosition(this.previewX + this.previewWidth / 2, this.panelY + this.previewHeight);
        // Each hero load starts at animation 4, frame 0, so a hero switch always restarts the
        // preview animation.
        this.heroSprite.setAnimIndex(4);
        this.heroSprite.setFrameIndex(0);
    }

    @Override
    public final void paintContent(Graphics g) {
        int y;
        paintFrame(g, this.titleIcon);
        // Draw character preview panel
        g.setColor(9010267);
        Draw.fillBox(g, this.previewX, this.panelY, this.previewWidth, this.previewHeight);
        this.heroSprite.render(g);
        // Moving on to the next frame only on even frame counts runs the preview animation at half
        // the paint rate.
        if (GameScreen.instance.frameIndex % 2 == 0) {
            this.heroSprite.nextFrame(true);
        }
        this.owner.paintArrows(g, 0, this.previewX + this.previewWidth + 10, this.panelY + this.previewHeight, 32);
        // Draw hero info panel
        int x = scaleWidth(10) + scaleWidth(100) + scaleWidth(20);
        int width = scaleWidth(100);
        y = this.panelY;
        // Title bar
        g.setColor(6903101);
        Draw.fillBox(g, x, y, width, this.titleHeight);
        // Border
        g.setColor(12670468);
        Draw.drawBox(g, x, y + this.titleHeight, width, this.infoHeight);
        g.setColor(16363037);
        Draw.drawFrame(g, x + 1, y + this.titleHeight + 1, width - 2, this.infoHeight - 2);
        Draw.drawFrame(g, x + 2, y + this.titleHeight + 2, width - 4, this.infoHeight - 4);
        // Stat counters backing
        g.setColor(15309314);
        g.fillRect(x + 3, y + this.titleHeight + 3, width - 6, 15);
        g.setColor(13394703);
        g.fillRect(x + 3, y + this.titleHeight + 3 + 15, width - 6, this.descHeight);
        // Icons followed by the hero's first level value
        Draw.drawIcons(g, new short[] { 23, 24 }, x + 4, y + this.titleHeight / 2, 6);
        // The level number starts just after the two icons drawn above: twice unitSize plus 6
        // pixels from x.
        Draw.drawNumber(g, this.heroes[this.heroIndex].stats[0],
                x + (Draw.unitSize << 1) + 4 + 2, y + this.titleHeight / 2, 6);
        g.drawImage(this.nameIcon, x + width - 2, y + this.titleHeight / 2, 10);
        g.drawImage(this.classIcon, x + 4, y + this.titleHeight + 3, 20);
        // The description is built only once per empty state, and three leading spaces indent its
        // first line.
        if (this.descBox == null || this.descBox.hasNoItems()) {
            this.descBox = new TextPanel(x + 3, y + this.titleHeight + 3 + 15, width - 6, this.descHeight, 2,
                    (byte) 2, (byte) 0);
            short innerIdx = HeartLoader.indexOfInner(this.heroes[this.heroIndex].id);
            this.descBox.addWrappedText("   " + HeartLoader.innerDescs[innerIdx], 20, 16315630);
        }
        this.descBox.paint(g);
        g.setColor(7164729);
        Draw.fillBox(g, this.descX, this.contentY, this.contentWidth, this.contentHeight);
        y = this.contentY + 2;
        // Core skill list of the hero
        g.setColor(9141849);
        Draw.fillBox(g, this.leftX, this.contentY, this.skillListWidth, this.contentHeight - 2);
        // heartPanel must be filled before tierPanel, because fillTierList reads heartPanel's
        // selected id to decide which skills to list.
        if (this.heartPanel == null || this.heartPanel.consumeEmptyFlag()) {
            if (this.heartPanel == null) {
                this.heartPanel = new FoodGrid(this.leftX + 4, y + 4, scaleHeight(4), 1, 13, 24, false);
            }
            this.fillHeartList();
        }
        // Only the grid that matches the current mode is enabled, so the other list shows its
        // selection but does not take focus.
        this.heartPanel.setEnabled(this.mode == 1);
        this.heartPanel.paint(g);
        if (tierPanel == null || this.tierPanel.consumeEmptyFlag()) {
            if (this.tierPanel == null) {
                this.tierPanel = new FoodGrid(this.tierX + 4, y + 4, scaleHeight(4), 1, 13, 24, false);
            }
            this.fillTierList();
        }
        this.tierPanel.setEnabled(this.mode == 2);
        this.tierPanel.paint(g);
        // Description panel of the selected entry
        byte titleRowHeight = (byte) paddedSizeSmall(30, TextUtil.fontHeight);
        g.setColor(14337912);
        g.fillRect(this.descX + 2, y, this.descWidth, this.contentHeight - 4);
        g.setColor(9141849);
        Draw.fillBox(g, this.descX + 2 + 7, y + 2, this.descWidth - 14, titleRowHeight);
        // Both indices are looked up on every paint. Mode 1 uses heartIdx for the title, and mode
        // 2 also passes the selected core entry's id on to drawSkillInfo.
        short heartIdx = HeartLoader.indexOfId(this.heartPanel.getSelectedItemId());
        short skillIdx = SkillData.indexOf(this.tierPanel.getSelectedItemId());
        String title = "";
        if (this.mode == 1) {
            title = HeartLoader.heartNames[heartIdx] + " "
                    + HeartLoader.getLevel(this.heroes[this.heroIndex],
                            this.heartPanel.getSelectedItemId())
                    + "级";
            // The detail text lives on the grid itself and is rebuilt only when it is missing or
            // reports no items, so clearing the grid's contents is what refreshes it.
            if (this.heartPanel.detailPanel == null || this.heartPanel.detailPanel.hasNoItems()) {
                if (this.heartPanel.detailPanel == null) {
                    this.heartPanel.detailPanel = new TextPanel(this.descX + 2 + 7,
                            y + 2 + titleRowHeight, this.descWidth, this.contentHeight - 4 - 2
                                    - titleRowHeight,
                            5, (byte) 2, (byte) 0);
                }
                HeartLoader.drawInfo(this.heroes[this.heroIndex], HeartLoader.heartIds[heartIdx],
                        this.heartPanel.detailPanel, 3618615);
            }
            this.heartPanel.detailPanel.paint(g);
        } else if (this.mode == 2) {
            title = SkillData.skillNames[skillIdx];
            if (this.tierPanel.detailPanel == null || this.tierPanel.detailPanel.hasNoItems()) {
                if (this.tierPanel.detailPanel == null) {
                    this.tierPanel.detailPanel = new TextPanel(this.descX + 2 + 7,
                            y + 2 + titleRowHeight, this.descWidth, this.contentHeight - 4 - 2
                                    - titleRowHeight,
                            5, (byte) 2, (byte) 0);
                }
                SkillData.drawSkillInfo(this.heroes[this.heroIndex],
                        HeartLoader.heartIds[heartIdx], SkillData.skillIds[skillIdx],
                        this.tierPanel.detailPanel, 3618615);
            }
            this.tierPanel.detailPanel.paint(g);
        }
        // The title text is centred vertically in the row of height titleRowHeight. Example: titleRowHeight 30 and line
        // height 16 give an offset of 7.
        TextUtil.drawOutlinedText(g, title, this.descX + 2 + 7 + 13, y + 2 + ((titleRowHeight - TextUtil.fontHeight) / 2),
                16437248, 14845184, 20);
        paintHint(g, "\u6309\u5de6\u8f6f\u952e\u6216\u4e2d\u952e\u5bf9\u5fc3\u6cd5\u8fdb\u884c\u5347\u7ea7\uff0c\u63d0\u5347\u80fd\u529b");
    }

    @Override
    public final void onKey(int key) {
        // The mode 1 branch runs first. Because the block below checks mode again, a key that
        // switches to mode 2 here is then also checked by that block.
        if (this.mode == 1) {
            if (key == 5) {
                // The advanced list gets focus only when hasRealItems allows it; otherwise the
                // key is ignored and mode stays 1.
                if (tierPanel.hasRealItems()) {
                    this.mode = 2;
                }
            } else if (key == KeyMapper.extraKeyA || key == 8) {
                // After an upgrade both grids are cleared, so the next paint rebuilds the names,
                // the levels and the lock icons of linked skills from the changed hero.
                HeartLoader.upgrade(this.heroes[this.heroIndex], this.heartPanel.getSelectedItemId());
                Draw.clearGrid(heartPanel);
                Draw.clearGrid(tierPanel);
            } else if (key == KeyMapper.extraKeyB) {
                this.returnToMenu();
            } else if (key == 1 || key == 6) {
                this.heartPanel.moveSelection(key, true);
                // The advanced list depends on the selected core entry, so moving that selection
                // empties it and lets the next paint rebuild it for the new entry.
                Draw.clearGrid(tierPanel);
            }
        }
        // The upgrade keys are left out here, so they do nothing while the advanced list has
        // focus.
        if (this.mode == 2 && key != KeyMapper.extraKeyA && key != 8) {
            if (key == 2) {
                this.mode = 1;
            } else if (key == 1 || key == 6) {
                this.tierPanel.moveSelection(key, true);
            } else if (key == KeyMapper.extraKeyB) {
                this.returnToMenu();
            }

        }
        // '*' and '#' switch to another hero
        if ((key == Canvas.KEY_STAR || key == Canvas.KEY_POUND) && heroes.length > 1) {
            this.heroIndex = (byte) Draw.cycleIndex(this.heroIndex, heroes.length - 1,
                    key);
            nameIcon = ResourceCache
                    .loadCachedImage("/sys/uiname0" + this.heroes[this.heroIndex].id + ".png", 0);
            classIcon = ResourceCache.loadCachedImage("/sys/in0" + this.heroes[this.heroIndex].id + ".png", 0);
            this.loadRoleSprite();
            this.descBox.clearItems();
            Draw.clearGrid(heartPanel);
            Draw.clearGrid(tierPanel);
            this.mode = 1;
        }
    }

    /**
     * Adds one entry for each of the hero's hearts whose id HeartLoader can find; ids it cannot
     * find are skipped. A null hearts array gives an empty list, and the selection is then clamped
     * to whatever was added.
     */
    private void fillHeartList() {
        for (byte i = 0; this.heroes[this.heroIndex].hearts != null
                && i < this.heroes[this.heroIndex].hearts.length; i++) {
            short heartIdx;
            if ((heartIdx = HeartLoader.indexOfId(this.heroes[this.heroIndex].hearts[i].heartId)) >= 0) {
                heartPanel.addItem(this.heroes[this.heroIndex].hearts[i].name,
                        HeartLoader.icons[heartIdx],
                        this.heroes[this.heroIndex].hearts[i].heartId, 1, 16777215);
            }
        }
        this.heartPanel.clampSelection();
    }

    /**
     * Lists the skills linked to the core entry selected in heartPanel, taking the order from
     * HeartLoader.skillLinks. If the hero has no slot for a linked skill, its entry shows the lock
     * icon instead of its own icon. Links that SkillData cannot find are skipped, and the
     * selection is clamped at the end.
     */
    private void fillTierList() {
        short heartIdx = HeartLoader.indexOfId(this.heartPanel.getSelectedItemId());
        for (byte link = 0; link < HeartLoader.skillLinks[heartIdx].length; link++) {
            short skillIdx;
            if ((skillIdx = SkillData.indexOf(HeartLoader.skillLinks[heartIdx][link])) >= 0) {
                byte iconSheet = SkillData.skillIcons[skillIdx][0];
                Image image;
                if (SkillData.findSkillSlot(this.heroes[this.heroIndex],
                        HeartLoader.skillLinks[heartIdx][link]) < 0) {
                    image = this.lockIcon;
                } else {
                    image = Draw.getIconImage(iconSheet);
                }
                byte iconWidth = Draw.getIconSize(iconSheet)[0];
                byte iconHeight = Draw.getIconSize(iconSheet)[1];
                // Grow the item array by one and append the new entry
                if (this.tierPanel.items == null) {
                    this.tierPanel.items = new SpriteFrame[1];
                } else {
                    SpriteFrame[] grown = new SpriteFrame[this.tierPanel.items.length + 1];
                    System.arraycopy(this.tierPanel.items, 0, grown, 0, this.tierPanel.items.length);
                    this.tierPanel.items = grown;
                }
                this.tierPanel.items[this.tierPanel.items.length - 1] = new SpriteFrame(this.tierPanel,
                        SkillData.skillNames[skillIdx], image,
                        iconWidth,
                        iconHeight,
                        SkillData.skillIcons[skillIdx][1] - 1,
                        SkillData.skillIds[skillIdx], 1, 16777215);
            }
        }
        this.tierPanel.clampSelection();
    }

    private void returnToMenu() {
        // Leaves this screen by handing a new state to the owning ScreenManager.
        this.owner.setState((byte) 9);
    }
}
