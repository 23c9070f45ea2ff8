/*
 * Shows one hero's attributes, equipped items and the bag items for the selected slot, and lets
 * the player equip, unequip, swap or discard. The constructor loads images and works out the
 * layout. paintContent draws the attributes with a preview of the change a pending action would
 * make, and rebuilds equipList and bagList when they are missing or report themselves emptied.
 * onKey changes mode, selection and hero, and after any change it calls Draw.clearGrid so the next
 * paint refills the lists. A discard asks for confirmation through showChoice, and discardItem
 * then removes the item chosen by the current mode and selection.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Equipment screen for one hero at a time. mode 1 moves through the hero's equipped slots
 * (equipList); mode 2 moves through bag items for the selected slot (bagList). selectedSlot is
 * both the equipped-list row and the slot index into hero.equipment and equipBag, so it must
 * stay within range of both.
 */
public final class EquipmentPanel extends SettingsPage {
    /**
     * 0 until the constructor finishes, then 1 for the equipped list or 2 for the bag list.
     * Previews, key handling and the description box all branch on this value.
     */
    private byte mode = 0;
    private byte selectedSlot = 0;
    /**
     * Index into heroes. The '*' and '#' keys cycle it, and every hero-specific image and list is
     * rebuilt from it.
     */
    private byte heroIndex = 0;
    private Image titleImage;
    private Image heroNameImage;
    /**
     * A strip of eight equal frames; frame n is drawn over equipped slot n.
     */
    private Image slotImage;

    /**
     * Created once, then reloaded in place by refreshRole for each hero.
     */
    private PetSprite rolePortrait;
    private FoodGrid equipList;
    private FoodGrid bagList;

    private ScreenManager owner;
    /**
     * The array reference held by owner at construction time; hero changes read from it directly.
     */
    private Hero[] heroes;
    private byte lineSpacing;
    private byte titleY;
    private short statBoxHeight;
    private short bagListHeight;
    private byte bottomMargin;
    private short equipListY;
    private short equipListHeight;
    private byte panelGap;
    private byte leftMargin;
    private short descBoxX;
    private short descBoxWidth;
    private short totalWidth;
    private short lowerPanelY;
    private byte bagColumnWidth;

    public EquipmentPanel(ScreenManager owner) {
        this.owner = owner;
        this.heroes = this.owner.heroes;
        this.titleImage = Draw.loadImage(this.titleImage, "/sys/uitoptitle03.png");
        this.slotImage = Draw.loadImage(this.slotImage, "/sys/uic09.png");
        Equipment.loadEquips();

        this.selectedSlot = 0;
        // The name image path is built from id, so it has to be reloaded whenever heroIndex
        // changes, as onKey does.
        this.heroNameImage = ResourceCache.loadCachedImage("/sys/uiname0" + this.heroes[this.heroIndex].id + ".png", 0);
        this.owner.arrowImage = Draw.loadImage(this.owner.arrowImage, "/sys/uitoparrow01.png");
        this.lineSpacing = (byte)scaleSmallHeight(6);
        this.titleY = (byte)(topGap + scaleSmallHeight(5));
        // Room for the stat rows plus one spare spacing, e.g. lineSpacing 6 and unitSize 16 give
        // 30 + 64 = 94.
        this.statBoxHeight = (short)(this.lineSpacing * 5 + (Draw.unitSize << 2));
        this.bottomMargin = (byte)scaleSmallHeight(2);
        this.equipListY = (short)(this.titleY + this.statBoxHeight + this.bottomMargin);
        this.equipListHeight = (short)paddedSizeSmall(35, Draw.unitSize + 16 - 5);
        this.panelGap = (byte)scaleSmallHeight(10);
        // 26 pixels for each of the scaleHeight(4) entries; the same count is passed to the bag
        // grid's constructor.
        this.bagListHeight = (short)(26 * scaleHeight(4));
        // lower panel is centred in the space left below the equipped list
        this.lowerPanelY = (short)(this.equipListY + this.equipListHeight + (GameScreen.instance.screenHeight - (this.equipListY + this.equipListHeight) - this.panelGap - (this.bagListHeight + scaleHeight(14)) - footerHeight) / 2);
        this.leftMargin = (byte)scaleWidth(7);
        this.bagColumnWidth = 24;
        // Start of the description box: left margin, a 1px border, the bag column width and a
        // 2px gap.
        this.descBoxX = (short)(this.leftMargin + 1 + this.bagColumnWidth + 2);
        this.descBoxWidth = (short)(GameScreen.instance.screenWidth - this.descBoxX - this.leftMargin);
        this.totalWidth = (short)(GameScreen.instance.screenWidth - (this.leftMargin << 1));
        this.nameStripWidth = (short)scaleWidth(100);
        // Computed once from the first hero's name image; a hero change does not recompute it.
        this.nameStripHeight = (byte)paddedSizeSmall(30, this.heroNameImage.getHeight());
        // refreshRole places the portrait using nameStripHeight, titleY and statBoxHeight, so it must run
        // after they are set.
        this.refreshRole();
        // The lists are built lazily on the first paint, so only the mode needs setting here.
        this.mode = 1;
    }

    private short nameStripWidth;
    private byte nameStripHeight;

    /**
     * Loads the current hero's role animation into the shared portrait and places it at the name
     * strip's top edge.
     */
    private void refreshRole() {
        if (this.rolePortrait == null) {
            this.rolePortrait = new PetSprite();
        }

        String path;
        // Bare file names from roleFiles get the "/role/" prefix; names that already contain a
        // slash are used as they are.
        if ((path = GameData.roleFiles[GameData.findRoleIndex(this.heroes[this.heroIndex].id)]) != null && path.indexOf("/") < 0) {
            path = "/role/" + path;
        }

        this.rolePortrait = Draw.loadAnim(this.rolePortrait, path);
        // x is the midpoint between half the arrow width and the left stat column (leftMargin +
        // totalWidth/5). E.g. arrow 20, margin 7, width 226 gives 10 + (52-10)/2 = 31.
        this.rolePortrait.setPosition(this.owner.arrowImage.getWidth() / 2 + (this.leftMargin + this.totalWidth / 5 - this.owner.arrowImage.getWidth() / 2) / 2, this.titleY + this.statBoxHeight - this.nameStripHeight);
        this.rolePortrait.setAnimIndex(4);
        this.rolePortrait.setFrameIndex(0);
    }

    /**
     * Draws the stat box, the preview deltas, the name strip and portrait, both lists, the
     * description box, the hint and, last, any open menu so it sits on top.
     */
    public final void paintContent(Graphics g) {
        this.paintFrame(g, this.titleImage);
        g.setColor(9141339);
        Draw.fillBox(g, this.leftMargin, this.titleY, this.totalWidth, this.statBoxHeight);
        Hero hero = this.heroes[this.heroIndex];
        // Indexed by attribute; the loops below read entries 0 to 5, so attrCount must be at
        // least 6.
        short[] delta = new short[Hero.attrCount];
        short[] before = new short[Hero.attrCount];
        short[] after = new short[Hero.attrCount];
        byte i;
        // In mode 1 a preview appears only while the menu highlights the unequip ("卸下") or discard
        // ("丢弃") choice on a filled slot. before gets the item's totals and after stays zero apart
        // from suit changes, so each delta shows the loss.
        if (this.mode == 1) {
            if (Draw.menuVisible && (Draw.isMenuChoice("卸下") || Draw.isMenuChoice("丢弃")) && hero.equipment[this.selectedSlot] != null) {
                for(i = 0; i < before.length; ++i) {
                    before[i] = (short)hero.equipment[this.selectedSlot].getTotalAttribute(i);
                }

                // newItem is null, so only the removal half of applyStatBonus runs.
                after = applyStatBonus(after, hero, null, hero.equipment[this.selectedSlot]);
            }
        } else if (this.mode == 2 && (!Draw.menuVisible || Draw.menuVisible && Draw.isMenuChoice("装备"))) {
            // The grid stores uids, so the candidate is found by matching uid within the selected
            // slot's bag row.
            int selectedUid = this.bagList.getSelectedUid();
            short found = -1;
            if (this.equipBag != null && this.equipBag[this.selectedSlot] != null) {
                for(short position = 0; position < this.equipBag[this.selectedSlot].length; ++position) {
                    if (this.equipBag[this.selectedSlot][position].uid == selectedUid) {
                        found = position;
                        break;
                    }
                }

                if (found >= 0 && this.equipBag[this.selectedSlot][found] != null) {
                    Equipment candidate = this.equipBag[this.selectedSlot][found];

                    // An empty slot leaves before at zero. E.g. worn value 5 and candidate value 8
                    // give a delta of +3.
                    for(i = 0; i < before.length; ++i) {
                        if (hero.equipment[this.selectedSlot] != null) {
                            before[i] = (short)hero.equipment[this.selectedSlot].getAttributeValue(i);
                        }

                        after[i] = (short)candidate.getAttributeValue(i);
                    }

                    after = applyStatBonus(after, hero, candidate, hero.equipment[this.selectedSlot]);
                }
            }
        }

        // With no preview, both arrays are zero and every delta is 0, so no bonus is drawn.
        for(i = 0; i < delta.length; ++i) {
            delta[i] = (short)(after[i] - before[i]);
        }

        // Left column: attributes 0 and 1. Row i sits at titleY + lineSpacing*(i+1) + unitSize/2 +
        // unitSize*i, e.g. titleY 20, spacing 6, unit 16 give 34 and 56.
        for(i = 0; i < 2; ++i) {
            Draw.drawLabel(g, Hero.attributeNames[i], this.leftMargin + this.totalWidth / 5, this.titleY + this.lineSpacing * (i + 1) + Draw.unitSize / 2 + Draw.unitSize * i, 6);
            Draw.drawNumber(g, hero.getAttribute(i), this.leftMargin + this.totalWidth / 5 + Draw.unitSize + 10, this.titleY + this.lineSpacing * (i + 1) + Draw.unitSize / 2 + Draw.unitSize * i, 6);
            if (delta[i] != 0) {
                // The bonus starts just past the current value's digits, found from digitCount
                // times digitWidth.
                Draw.drawBonus(g, delta[i], this.leftMargin + this.totalWidth / 5 + Draw.unitSize + 10 + TextUtil.digitCount(hero.getAttribute(i)) * Draw.digitWidth, this.titleY + this.lineSpacing * (i + 1) + Draw.unitSize / 2 + Draw.unitSize * i, 6);
            }
        }

        // Right column: attributes 2 to 5 at the midpoint of the box, with the same row formula.
        for(i = 0; i < 4; ++i) {
            byte attr = (byte)(i + 2);
            Draw.drawLabel(g, Hero.attributeNames[attr], this.leftMargin + this.totalWidth / 2 + 15, this.titleY + this.lineSpacing * (i + 1) + Draw.unitSize / 2 + Draw.unitSize * i, 6);
            Draw.drawNumber(g, hero.getAttribute(attr), this.leftMargin + this.totalWidth / 2 + 15 + (Draw.unitSize << 1) + 10, this.titleY + this.lineSpacing * (i + 1) + Draw.unitSize / 2 + Draw.unitSize * i, 6);
            if (delta[attr] != 0) {
                Draw.drawBonus(g, delta[attr], this.leftMargin + this.totalWidth / 2 + 15 + (Draw.unitSize << 1) + 10 + TextUtil.digitCount(hero.getAttribute(attr)) * Draw.digitWidth, this.titleY + this.lineSpacing * (i + 1) + Draw.unitSize / 2 + Draw.unitSize * i, 6);
            }
        }

        this.paintIconItem(g, this.leftMargin + 3, this.titleY + this.statBoxHeight - this.nameStripHeight, this.nameStripWidth, this.nameStripHeight, new short[]{23, 24}, this.heroNameImage, this.heroes[this.heroIndex].stats[0]);
        this.rolePortrait.render(g);
        // The portrait advances on every second screen frame, running at half the frame rate.
        if (GameScreen.instance.frameIndex % 2 == 0) {
            this.rolePortrait.nextFrame(true);
        }

        this.owner.paintArrows(g, 0, GameScreen.instance.screenWidth, 17, 2);
        byte listX = this.leftMargin;
        short listY = this.equipListY;
        byte slotOffset = (byte)scaleWidth(6);
        byte slotStep = (byte)scaleWidth(28);
        // slotStep is the spacing between slot icons; each grid cell is 16 narrower than that.
        byte cellWidth = (byte)(slotStep - 16);
        g.setColor(9141339);
        Draw.fillBox(g, listX, listY, GameScreen.instance.screenWidth - (this.leftMargin << 1), this.equipListHeight);
        // consumeEmptyFlag is called only on an existing grid, because of the short-circuit.
        if (this.equipList == null || this.equipList.consumeEmptyFlag()) {
            if (this.equipList == null) {
                this.equipList = new FoodGrid(listX + slotOffset + 3, listY + 1 + this.slotImage.getHeight(), 1, 8, cellWidth, 16, false);
                this.equipList.markerStyle = 2;
            }

            // One row per equipment slot. Filled slots use the table name and icon with the item
            // uid; empty slots show the category name plus "(无)" with value 0.
            for(short slot = 0; this.heroes[this.heroIndex].equipment != null && slot < this.heroes[this.heroIndex].equipment.length; ++slot) {
                if (this.heroes[this.heroIndex].equipment[slot] != null) {
                    short index = Equipment.indexOfId(this.heroes[this.heroIndex].equipment[slot].itemId);
                    this.equipList.addStyledItem(Equipment.names[index], Equipment.icons[index], this.heroes[this.heroIndex].equipment[slot].uid, 1, 16777215, this.heroes[this.heroIndex].equipment[slot].uid);
                } else {
                    String emptyName = Equipment.categoryNames[slot] + "(无)";
                    this.equipList.addItem(emptyName, null, 0, 0, 16777215);
                }
            }

            // Keeps selectedSlot on a real row when the list is shorter than before.
            if (this.selectedSlot >= this.equipList.getItemCount()) {
                this.selectedSlot = (byte)(this.equipList.getItemCount() - 1);
            }

            // The grid was refilled, so the selection is pushed back into it.
            this.equipList.selectedIndex = this.selectedSlot;
        }

        // Only the grid for the current mode takes focus.
        this.equipList.setEnabled(this.mode == 1);
        this.equipList.paint(g);

        for(byte slot = 0; slot < this.heroes[this.heroIndex].equipment.length; ++slot) {
            // Slot n uses frame n and sits at listX + 1 + slotStep*n, e.g. slot 2 at listX + 57
            // when slotStep is 28.
            TextUtil.drawFrame(g, this.slotImage, this.slotImage.getWidth() / 8, this.slotImage.getHeight(), slot, listX + 1 + slotStep * slot, listY + 1, 20, 0);
        }

        int bagX = this.leftMargin + 1;
        short bagY = this.lowerPanelY;
        g.setColor(9141339);
        Draw.fillBox(g, bagX, bagY, this.bagColumnWidth, this.bagListHeight);
        // The bag contents depend on selectedSlot, so moving the slot clears this grid and the
        // refill happens here.
        if (this.bagList == null || this.bagList.consumeEmptyFlag()) {
            if (this.bagList == null) {
                this.bagList = new FoodGrid(bagX + 4, bagY + 5, scaleHeight(4), 1, 11, 16, false);
            }

            this.refreshBagList();
        }

        this.bagList.setEnabled(this.mode == 2);
        this.bagList.paint(g);
        // The height matches the lower-panel height used to centre lowerPanelY.
        this.drawItemBox(g, this.descBoxX, this.lowerPanelY, this.descBoxWidth, this.bagListHeight + scaleHeight(14));
        this.paintHint(g, "按左软键或中键对装备进行操作");
        if (Draw.menuVisible) {
            Draw.paintMenu(g);
        }
    }

    /**
     * Fills bagList with the bag row for selectedSlot, skipping entries whose itemId is not in the
     * Equipment table.
     */
    private void refreshBagList() {
        short position = 0;

        while(this.equipBag != null && this.equipBag[this.selectedSlot] != null && position < this.equipBag[this.selectedSlot].length) {
            short index;
            if ((index = Equipment.indexOfId(this.equipBag[this.selectedSlot][position].itemId)) >= 0) {
                int color = 16777215;
                // Items that fail canEquip are drawn grey; the rest stay white.
                if (!Equipment.canEquip(this.heroes[this.heroIndex], this.equipBag[this.selectedSlot][position], false)) {
                    color = 6710886;
                }

                // The item id is the row value and the uid is the last argument; getSelectedUid
                // later relies on the uid.
                this.bagList.addStyledItem(Equipment.names[index], Equipment.icons[index], this.equipBag[this.selectedSlot][position].itemId, 1, color, this.equipBag[this.selectedSlot][position].uid);
            }

            ++position;
        }

        // The refill can shrink the list, so the old selection is pulled back into range.
        this.bagList.clampSelection();
    }

    /**
     * With no menu open, keys move selections, open menus or switch heroes. With a menu open, the
     * confirm key acts on the highlighted choice, and every key then goes to Draw.handleMenuKey.
     */
    public final void onKey(int key) {
        if (!Draw.menuVisible) {
            if (this.mode == 1) {
                // extraKeyA and key 8 both act as confirm.
                if (key != KeyMapper.extraKeyA && key != 8) {
                    if (key == KeyMapper.extraKeyB) {
                        // extraKeyB leaves this screen by setting the owner to state 9.
                        this.owner.setState((byte)9);
                    } else if (key == 2 || key == 5) {
                        if (this.equipList != null) {
                            this.equipList.moveSelection(key, true);
                            this.selectedSlot = (byte)this.equipList.selectedIndex;
                        }

                        // The bag row belongs to the old slot, so the grid is cleared to be
                        // refilled on the next paint.
                        Draw.clearGrid(this.bagList);
                    }
                } else if (this.heroes[this.heroIndex].equipment[this.selectedSlot] != null && this.heroes[this.heroIndex].equipment[this.selectedSlot].itemId > 0) {
                    Draw.showMenu(new String[]{"换装", "卸下", "丢弃"});
                } else if (this.bagList.hasRealItems()) {
                    this.mode = 2;
                } else {
                    GameScreen.instance.showTimedMessage("包中无" + Equipment.categoryNames[this.selectedSlot], 500);
                }
            } else if (this.mode == 2) {
                if (key != KeyMapper.extraKeyA && key != 8) {
                    if (key == KeyMapper.extraKeyB) {
                        this.mode = 1;
                    } else if (key == 1 || key == 6) {
                        this.bagList.moveSelection(key, true);
                    }
                } else if (this.bagList.hasRealItems()) {
                    Draw.showMenu(new String[]{"装备", "丢弃"});
                }
            }

            // '*' and '#' switch between heroes
            if ((key == 42 || key == 35) && this.heroes.length > 1) {
                // Draw.cycleIndex wraps between 0 and heroes.length - 1 in the direction the key
                // selects.
                this.heroIndex = (byte)Draw.cycleIndex(this.heroIndex, this.heroes.length - 1, key);
                this.heroNameImage = ResourceCache.loadCachedImage("/sys/uiname0" + this.heroes[this.heroIndex].id + ".png", 0);
                this.refreshRole();
                Draw.clearGrid(this.equipList);
                Draw.clearGrid(this.bagList);
                // Slot and mode reset so the indices start in range for the new hero.
                this.selectedSlot = 0;
                this.mode = 1;
            }
        } else {
            if (key == KeyMapper.extraKeyA || key == 8) {
                if (this.mode == 1) {
                    if (Draw.isMenuChoice("卸下")) {
                        // After unequipping, both grids are cleared because the item moves between
                        // the lists.
                        Equipment.unequip(this.heroes[this.heroIndex], this.selectedSlot);
                        Draw.clearGrid(this.equipList);
                        Draw.clearGrid(this.bagList);
                    } else if (Draw.isMenuChoice("换装")) {
                        if (this.bagList.hasRealItems()) {
                            this.mode = 2;
                        } else {
                            GameScreen.instance.showTimedMessage("包中无" + Equipment.categoryNames[this.selectedSlot], 500);
                        }
                    } else if (Draw.isMenuChoice("丢弃")) {
                        // An item with itemId 145 cannot be discarded. Any other item goes to a
                        // confirmation choice of type 3.
                        if (this.heroes[this.heroIndex].equipment[this.selectedSlot].itemId == 145) {
                            GameScreen.instance.showMessage("无法丢弃此装备");
                        } else {
                            GameScreen.instance.showChoice("是否丢弃该装备？", (byte)3);
                        }
                    }
                } else if (this.mode == 2) {
                    if (Draw.isMenuChoice("装备")) {
                        // The lists are rebuilt and focus returns to the equipped list only when
                        // equip returns true.
                        if (Equipment.equip(this.heroes[this.heroIndex], this.bagList.getSelectedUid())) {
                            Draw.clearGrid(this.equipList);
                            Draw.clearGrid(this.bagList);
                            this.mode = 1;
                        }
                    } else if (Draw.isMenuChoice("丢弃")) {
                        if (Equipment.findById(this.bagList.getSelectedUid()).itemId == 145) {
                            GameScreen.instance.showMessage("无法丢弃此装备");
                        } else {
                            GameScreen.instance.showChoice("是否丢弃该装备？", (byte)3);
                        }
                    }
                }
            }

            // Runs for every key while the menu is open, including the confirm key just handled.
            Draw.handleMenuKey(key);
        }

    }

    /**
     * Removes the item chosen by mode and selection, from the hero in mode 1 or from the bag in
     * mode 2, and clears the affected grids.
     */
    public final void discardItem() {
        if (this.mode == 1) {
            GameScreen.instance.showMessage("丢弃" + this.heroes[this.heroIndex].equipment[this.selectedSlot].name);
            this.heroes[this.heroIndex].equipment[this.selectedSlot] = null;
            Draw.clearGrid(this.equipList);
            // Suit states are recomputed because the hero lost an equipped piece.
            Equipment.updateSuitStates(this.heroes[this.heroIndex]);
        } else if (this.mode == 2) {
            int slot = findBagSlot(this.bagList.getSelectedUid());
            GameScreen.instance.showMessage("丢弃" + this.equipBag[this.selectedSlot][slot].name);
            // removeAt returns the new row; a null result means the row is empty, and the check
            // below then returns focus to the equipped list.
            this.equipBag[this.selectedSlot] = Equipment.removeAt(this.equipBag[this.selectedSlot], slot);
            Draw.clearGrid(this.equipList);
            Draw.clearGrid(this.bagList);
            // Focus is set directly: the bag grid keeps it only while it still holds items.
            this.bagList.setEnabled(this.bagList.hasRealItems());
            this.equipList.setEnabled(!this.bagList.hasRealItems());
            if (this.equipBag[this.selectedSlot] == null) {
                this.mode = 1;
            }
        }

    }

    /**
     * Linear search of the selected slot's bag row by uid; returns -1 when nothing matches or the
     * row is absent.
     */
    private int findBagSlot(int uid) {
        int result = -1;

        for(int i = 0; this.equipBag != null && this.equipBag[this.selectedSlot] != null && i < this.equipBag[this.selectedSlot].length; ++i) {
            if (this.equipBag[this.selectedSlot][i].uid == uid) {
                result = i;
                break;
            }
        }

        return result;
    }

    // Adds the suit bonuses gained by putting on newItem and removes those lost by taking off oldItem.
    private static short[] applyStatBonus(short[] stats, Hero hero, Equipment newItem, Equipment oldItem) {
        byte newCount;
        byte oldCount;
        if (newItem != null && newItem.suitAttrIndex >= 0 && (newCount = Equipment.countSuitPieces(hero, newItem)) > 0) {
            stats[newItem.suitAttrIndex] += newItem.suitAttrBonus;
            // When countSuitPieces reports exactly 1, the first worn piece of the same suit and a
            // different type also adds its bonus; the loop stops after one match.
            if (newCount == 1) {
                for(byte slot = 0; slot < hero.equipment.length; ++slot) {
                    if (hero.equipment[slot] != null && hero.equipment[slot].suitId == newItem.suitId && hero.equipment[slot].type != newItem.type) {
                        stats[hero.equipment[slot].suitAttrIndex] += hero.equipment[slot].suitAttrBonus;
                        break;
                    }
                }
            }
        }

        if (oldItem != null && oldItem.suitAttrIndex >= 0 && (oldCount = Equipment.countSuitPieces(hero, oldItem)) > 0) {
            stats[oldItem.suitAttrIndex] -= oldItem.suitAttrBonus;
            // Same rule in reverse: one matching piece of another type gives up its bonus as well.
            if (oldCount == 1) {
                for(byte slot = 0; slot < hero.equipment.length; ++slot) {
                    if (hero.equipment[slot] != null && hero.equipment[slot].suitId == oldItem.suitId && oldItem.type != hero.equipment[slot].type) {
                        stats[hero.equipment[slot].suitAttrIndex] -= hero.equipment[slot].suitAttrBonus;
                        break;
                    }
                }
            }
        }

        return stats;
    }

    /**
     * Fills the title and description from the selected equipped item (mode 1) or bag item (mode
     * 2), then draws a bordered box with a header and a text panel.
     */
    private void drawItemBox(Graphics g, int x, int y, int width, int height) {
        String title = "";
        int titleColor = 0;
        String description = "";
        if (this.mode == 1) {
            if (this.heroes[this.heroIndex].equipment[this.selectedSlot] != null) {
                short index = Equipment.indexOfId(this.heroes[this.heroIndex].equipment[this.selectedSlot].itemId);
                title = Equipment.names[index];
                titleColor = Equipment.getTierColor(this.heroes[this.heroIndex].equipment[this.selectedSlot].itemId);
                description = this.heroes[this.heroIndex].equipment[this.selectedSlot].describe(this.heroes[this.heroIndex]);
            } else {
                title = Equipment.categoryNames[this.selectedSlot] + "(无)";
                description = "未装备" + Equipment.categoryNames[this.selectedSlot];
            }
        } else if (this.mode == 2 && this.bagList.hasRealItems()) {
            int selectedUid = this.bagList.getSelectedUid();
            short found = -1;

            for(short position = 0; this.equipBag != null && this.equipBag[this.selectedSlot] != null && position < this.equipBag[this.selectedSlot].length; ++position) {
                if (this.equipBag[this.selectedSlot][position].uid == selectedUid) {
                    found = position;
                    break;
                }
            }

            short index = Equipment.indexOfId(this.equipBag[this.selectedSlot][found].itemId);
            title = Equipment.names[index];
            titleColor = Equipment.getTierColor(this.equipBag[this.selectedSlot][found].itemId);
            if (this.equipBag[this.selectedSlot][found] != null) {
                description = this.equipBag[this.selectedSlot][found].describe(this.heroes[this.heroIndex]);
            }
        }

        // The header is the font height with padding; the title is centred vertically inside it.
        byte headerHeight = (byte)paddedSizeSmall(30, TextUtil.fontHeight);
        g.setColor(7164729);
        // Three layers: the outer border, an inner fill inset by 2, and a header bar inset by 4.
        Draw.fillBox(g, x, y, width, height);
        g.setColor(14337912);
        Draw.fillBox(g, x + 2, y + 2, width - 4, height - 4);
        g.setColor(11245400);
        Draw.fillBox(g, x + 2 + 2, y + 2 + 2, width - 4 - 4, headerHeight);
        TextUtil.drawOutlinedText(g, title, x + 2 + 2 + 10, y + 2 + 2 + (headerHeight - TextUtil.fontHeight) / 2, titleColor, 16777215, 20);
        if (this.mode == 1) {
            // Each grid keeps its own detail panel. Text is added only when the panel is new or
            // reports no items, so a description stays until the panel is emptied.
            if (this.equipList.detailPanel == null || this.equipList.detailPanel.hasNoItems()) {
                if (this.equipList.detailPanel == null) {
                    this.equipList.detailPanel = new TextPanel(x + 2 + 2, y + 2 + 2 + headerHeight, width - 4 - 4, height - 4 - 4 - headerHeight, 2, (byte)2, (byte)0);
                }

                // The description is split into lines at each "|".
                this.equipList.detailPanel.addSplitText(description, "|", 17, 3618615);
            }

            this.equipList.detailPanel.paint(g);
        } else if (this.mode == 2) {
            if (this.bagList.detailPanel == null || this.bagList.detailPanel.hasNoItems()) {
                if (this.bagList.detailPanel == null) {
                    this.bagList.detailPanel = new TextPanel(x + 2 + 2, y + 2 + 2 + headerHeight, width - 4 - 4, height - 4 - 4 - headerHeight, 2, (byte)2, (byte)0);
                }

                this.bagList.detailPanel.addSplitText(description, "|", 17, 3618615);
            }

            this.bagList.detailPanel.paint(g);
        }

    }
}
