/*
 * Shows the bag as five category buttons on the left and, on the right, a FoodGrid of the chosen
 * category's entries, a TextPanel describing the selected entry, and money rows below it.
 * paintContent builds the grid and its detail panel when they are first needed and refills them
 * through refreshGrid, which reads the inherited item, equipment, stuff and mall arrays. onKey
 * works as a small state machine: state 1 moves between categories and state 2 moves inside the
 * grid, but an open quantity dialog or menu takes the key before either. confirmDiscard removes
 * the chosen entry, rebuilds the grid, and returns to state 1 once nothing real is selected.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 背包界面，管理不同类别物品的显示与操作。
 */
public final class BagScreen extends SettingsPage {

    /** 状态：选择类别或物品。 */
    private byte state;
    /** 当前类别索引。 */
    private byte category;
    /** 类别名称列表。 */
    private String[] categoryNames = { "道具", "装备", "材料", "任务", "商城" };

    /** 标题图片。 */
    private Image titleImage;
    /** 屏幕管理器引用。 */
    private ScreenManager owner;
    /** 玩家角色列表。 */
    private Hero[] heroes;
    /** 物品网格。 */
    private FoodGrid grid;

    /** 类别列表 Y 坐标。 */
    private byte listY;
    /** 每个行项目高度。 */
    private byte buttonHeight;
    /** 可见行数。 */
    private byte visibleRows;
    /** 网格高度。 */
    private byte gridHeight;
    /** 网格 Y 坐标。 */
    private short gridY;
    /** 信息面板 Y 坐标。 */
    private short infoY;
    /** 信息面板高度。 */
    private byte infoHeight;
    /** 详情面板 Y 坐标。 */
    private short detailY;
    /** 列表面板 X 坐标。 */
    private byte marginX;
    /** 类别按钮宽度。 */
    private byte labelWidth;
    /** 右侧面板 X 坐标。 */
    private short columnX;
    /** 面板宽度。 */
    private short panelWidth;

    /**
     * 构造背包界面。
     *
     * @param owner 屏幕管理器
     */
    public BagScreen(ScreenManager owner) {
        this.owner = owner;
        // The owner's hero array is held directly, and hero menus list it in the same order, so
        // Draw.menuIndex from such a menu is an index into it.
        this.heroes = this.owner.heroes;
        this.titleImage = Draw.loadImage(this.titleImage, "/sys/uitoptitle04.png");
        this.listY = (byte) (this.topGap + scaleSmallHeight(6));
        this.buttonHeight = (byte) paddedSizeSmall(24, TextUtil.fontHeight);
        this.visibleRows = (byte) scaleHeight(5);
        // Each visible grid row takes 22 pixels, so five rows give a grid 110 pixels high.
        this.gridHeight = (byte) (22 * this.visibleRows);
        // The value is cast to short like the field, so a listY plus offsets above 127 does not
        // wrap negative.
        this.gridY = (short) (this.listY + 6 + scaleSmallHeight(4));
        // The info panel sits below the grid, with the same 6-plus-scaled gap that separates the
        // category list from the grid.
        this.infoY = (short) (this.gridY + this.gridHeight + 6 + scaleSmallHeight(4));
        this.infoHeight = (byte) scaleHeight(60);
        // Centres the money rows in the space left between the info panel and the footer. For
        // example, with infoY 200, infoHeight 60, screenHeight 400, footerHeight 20,
        // doubleRowHeight 30 and a scaled gap of 9, the space is 81, half is 40, and detailY is
        // 300.
        this.detailY = (short) (this.infoY + this.infoHeight + (GameScreen.instance.screenHeight - this.infoY - this.infoHeight - this.footerHeight - this.doubleRowHeight - scaleSmallHeight(9)) / 2);
        this.marginX = 7;
        this.labelWidth = (byte) cappedSize(56, TextUtil.fontWidth << 1);
        // The right panel starts 5 pixels inside the category buttons, so the two overlap. If
        // labelWidth is 56, columnX is 7 + 56 - 5 = 58.
        this.columnX = (short) (this.marginX + this.labelWidth - 5);
        // Leaves a right margin equal to marginX. With a 240-pixel screen and columnX 58, the
        // width is 240 - 7 - 58 = 175.
        this.panelWidth = (short) (GameScreen.instance.screenWidth - this.marginX - this.columnX);
        // Starts in category selection; state 2 is reached only through onKey.
        this.state = 1;
    }

    /**
     * 绘制界面。
     *
     * @param graphics 图形上下文
     */
    public final void paintContent(Graphics graphics) {
        paintFrame(graphics, this.titleImage);
        byte marginX = this.marginX;
        byte listY = this.listY;
        byte labelWidth = this.labelWidth;
        byte rowHeight = this.buttonHeight;
        byte spacing = (byte) scaleHeight(4);
        // The selected category is drawn at marginX and the others 6 pixels further right, so the
        // selection sticks out. Row i is at listY + 4 + (spacing + rowHeight) * i; for example,
        // listY 30, spacing 4 and rowHeight 24 put row 2 at 90.
        for (byte i = 0; i < this.categoryNames.length; i++) {
            boolean selected = false;
            byte x = (byte) (marginX + 6);
            if (i == this.category) {
                selected = true;
                x = (byte) marginX;
            }
            paintButton(graphics, this.categoryNames[i], x, listY + 4 + (spacing + rowHeight) * i, labelWidth, rowHeight, selected);

        }
        paintPanel(graphics, this.columnX, this.listY, this.panelWidth, scaleHeight(240), 6902323, true);
        short columnX = this.columnX;
        short gridY = this.gridY;
        byte visibleRows = this.visibleRows;
        byte gridWidth = (byte) scaleWidth(6);
        // refreshGrid runs only on the first paint or when consumeEmptyFlag returns true, not on
        // every frame.
        if (this.grid == null || this.grid.consumeEmptyFlag()) {
            if (this.grid == null) {
                this.grid = new FoodGrid(columnX + 12, gridY, visibleRows, gridWidth, 8, 16, true);
            }
            refreshGrid();
        }
        // The grid shows its selection as active only while keys are routed into it, which is
        // state 2.
        this.grid.setEnabled(this.state == 2);
        this.grid.paint(graphics);
        short infoX = this.columnX;
        short infoYValue = this.infoY;
        short infoWidth = this.panelWidth;
        byte infoH = this.infoHeight;
        // The detail text is added only when the panel is new or empty, so it is not appended
        // again on every frame.
        if (this.grid.detailPanel == null || this.grid.detailPanel.hasNoItems()) {
            if (this.grid.detailPanel == null) {
                this.grid.detailPanel = new TextPanel(infoX + 4, infoYValue, infoWidth - 8, infoH, 5, (byte) 2, (byte) 1);
            }
            String title = "";
            String description = "";
            // Nothing is described in state 1 or when the selected id is 0 or less, so both
            // strings stay empty.
            if (this.state == 2 && this.grid.getSelectedItemId() > 0) {
                // Categories 0 and 3 both come from itemBag, so both are described through
                // ItemManager.
                if (this.category == 0 || this.category == 3) {
                    title = this.grid.getSelectedLabel() + "x" + this.grid.getSelectedCount();
                    short index;
                    if ((index = ItemManager.findIndex(this.grid.getSelectedItemId())) >= 0) {
                        description = ItemManager.describe(this.grid.getSelectedItemId(), true, true);
                    }
                } else if (this.category == 1) {
                    title = this.grid.getSelectedLabel();
                    short index;
                    if ((index = Equipment.indexOfId(this.grid.getSelectedItemId())) >= 0) {
                        // Several equipment pieces can share one item id, so the piece is found by
                        // matching the stored uid within the equipBag row picked by
                        // Equipment.types for that id.
                        for (int i = 0; this.equipBag != null && this.equipBag[Equipment.types[index]] != null && i < this.equipBag[Equipment.types[index]].length; i++) {
                            if (this.equipBag[Equipment.types[index]][i].uid == this.grid.getSelectedUid()) {
                                description = this.equipBag[Equipment.types[index]][i].describe(null);
                                break;
                            }
                        }
                    }
                } else if (this.category == 2) {
                    // Material entries are described from the Buff tables.
                    title = this.grid.getSelectedLabel() + "x" + this.grid.getSelectedCount();
                    short index;
                    if ((index = Buff.indexOf(this.grid.getSelectedItemId())) >= 0) {
                        description = Buff.descriptions[index];
                    }
                } else if (this.category == 4) {
                    // Mall entries are described from the Cache tables.
                    title = this.grid.getSelectedLabel() + "x" + this.grid.getSelectedCount();
                    short index;
                    if ((index = Cache.indexOf(this.grid.getSelectedItemId())) >= 0) {
                        description = Cache.descriptions[index];
                    }
                }
            }
            // When title is empty, the description is skipped as well, so description is never shown without a
            // name.
            if (title != null && !title.equals("")) {
                this.grid.detailPanel.addWrappedText(title, 20, 16315630);
                // The description is split at each "|" into separate lines.
                this.grid.detailPanel.addSplitText(description, "|", 20, 16315630);
            }
        }
        // The panel is painted on every frame, even when its text was not rebuilt.
        this.grid.detailPanel.paint(graphics);
        paintMoneyRows(graphics, this.columnX + 2, this.detailY, this.panelWidth - 4, new int[] { 1, 2
        });
        paintHint(graphics, "上、下（或2、8键）选择类别，按左软键或中键进行操作");
        // Overlays are painted last so they cover the grid and panels beneath.
        if (Draw.menuVisible) {
            Draw.paintMenu(graphics);
        }
        if (Draw.quantityDialogVisible) {
            Draw.paintQuantityDialog(graphics, this.grid.getSelectedLabel());
        }
    }

    /**
     * 刷新网格数据。
     */
    private void refreshGrid() {
        // Each itemBag, stuffBag and mallBag entry is an id at [0] with a count at [1].
        if (this.category == 0) {
            ItemManager.loadItems();
            for (short i = 0; this.itemBag != null && i < this.itemBag.length; i++) {
                short index;
                // Category 0 takes itemBag entries whose ItemManager category is not 3, and
                // category 3 below takes exactly those that are. Each known item therefore appears
                // under one of the two tabs, while ids that findIndex cannot resolve are left out
                // of both.
                if ((index = ItemManager.findIndex(this.itemBag[i][0])) >= 0 && ItemManager.categories[index] != 3) {
                    this.grid.addItem(ItemManager.itemNames[index], ItemManager.icons[index], this.itemBag[i][0], this.itemBag[i][1], 16777215);
                }
            }
        } else if (this.category == 1) {
            Equipment.loadEquips();
            for (short i = 0; this.equipBag != null && i < this.equipBag.length; i++) {
                for (short j = 0; this.equipBag[i] != null && j < this.equipBag[i].length; j++) {
                    short index;
                    // Each equipment piece becomes one slot with count 1 that carries its uid,
                    // which the detail text and confirmDiscard later match to find that exact
                    // piece.
                    if ((index = Equipment.indexOfId(this.equipBag[i][j].itemId)) >= 0) {
                        this.grid.addStyledItem(Equipment.names[index], Equipment.icons[index], this.equipBag[i][j].itemId, 1, 16777215, this.equipBag[i][j].uid);
                    }
                }
            }
        } else if (this.category == 2) {
            ItemManager.loadItems();
            for (short i = 0; this.stuffBag != null && i < this.stuffBag.length; i++) {
                short id;
                // Stuff ids are resolved through the Buff tables.
                short index = Buff.indexOf(id = this.stuffBag[i][0]);
                this.grid.addItem(Buff.names[index], Buff.icons[index], id, this.stuffBag[i][1], 16777215);
            }
        } else if (this.category == 3) {
            ItemManager.loadItems();
            for (short i = 0; this.itemBag != null && i < this.itemBag.length; i++) {
                short index;
                if ((index = ItemManager.findIndex(this.itemBag[i][0])) >= 0 && ItemManager.categories[index] == 3) {
                    this.grid.addItem(ItemManager.itemNames[index], ItemManager.icons[index], this.itemBag[i][0], this.itemBag[i][1], 16777215);
                }
            }
        } else if (this.category == 4) {
            Cache.load();
            for (short i = 0; this.mallBag != null && i < this.mallBag.length; i++) {
                short index;
                // Mall ids are resolved through the Cache tables, and unknown ids are skipped.
                if ((index = Cache.indexOf(this.mallBag[i][0])) >= 0) {
                    this.grid.addItem(Cache.names[index], Cache.icons[index], this.mallBag[i][0], this.mallBag[i][1], 16777215);
                }
            }

        }
        int used = this.grid.getItemCount();
        Pet.logLine("总格子数 : " + this.bagCapacity);
        Pet.logLine("已占用格子数 : " + used);
        // The remaining capacity is filled with empty slots, so the grid always shows bagCapacity
        // cells when used does not exceed it.
        this.grid.addEmptyItems(this.bagCapacity - used, 16777215);
        this.grid.clampSelection();
    }

    /**
     * 按键处理。
     *
     * @param key 按下的键
     */
    public final void onKey(int key) {
        // The held count of the selected entry is looked up per category and passed to
        // handleQuantityKey with the discard prompt. Category 1 leaves it at 0, because equipment
        // is discarded whole through showChoice instead of this dialog.
        if (Draw.quantityDialogVisible) {
            short amount = 0;
            if (this.category == 0 || this.category == 3) {
                amount = ItemManager.countItem(this.grid.getSelectedItemId());
            } else if (this.category == 2) {
                amount = Buff.countOf(this.grid.getSelectedItemId());
            } else if (this.category == 4) {
                amount = ItemBag2.getCount(this.grid.getSelectedItemId());
            }
            Draw.handleQuantityKey(key, amount, "是否丢弃?", (byte) 1);
            return;
        }
        if (Draw.menuVisible) {
            // Keys extraKeyA and 8 both act as confirm, here and in both states below.
            if (key == KeyMapper.extraKeyA || key == 8) {
                if (this.category == 0) {
                    if (Draw.isMenuChoice("使用")) {
                        short index = ItemManager.findIndex(this.grid.getSelectedItemId());
                        // Only items whose target mode is 2 are used at once, on the hero at the
                        // menu index; any other item first opens hero selection, and its next confirm
                        // reaches the final branch.
                        if (ItemManager.targetModes[index] != 2) {
                            showItemMenu();
                            return;
                        }
                        String[] result = ItemManager.useItem(this.heroes[Draw.menuIndex], this.grid.getSelectedItemId());
                        GameScreen.instance.showMessage(result[1]);
                    } else if (Draw.isMenuChoice("丢弃")) {
                        // Only the quantity is chosen here; the removal itself happens in
                        // confirmDiscard.
                        Draw.openQuantityDialog();
                    } else {
                        // Reached when the open menu is the hero list from showItemMenu, so
                        // menuIndex selects the hero.
                        String[] result = ItemManager.useItem(this.heroes[Draw.menuIndex], this.grid.getSelectedItemId());
                        GameScreen.instance.showMessage(result[1]);
                    }
                } else if (this.category == 1) {
                    if (Draw.isMenuChoice("装备")) {
                        // Returns before handleMenuKey so the hero list that was just shown is not
                        // handled by the same key press.
                        showItemMenu();
                        return;
                    }
                    if (Draw.isMenuChoice("丢弃")) {
                        // A piece whose itemId is 145 is refused. Any other piece gets a yes/no
                        // choice with no quantity, since each equipment slot holds one piece.
                        if (Equipment.findById(this.grid.getSelectedUid()).itemId == 145) {
                            GameScreen.instance.showMessage("无法丢弃此装备");
                        } else {
                            GameScreen.instance.showChoice("是否丢弃?", (byte) 1);
                        }
                    } else {
                        // Reached from the hero list, so the piece with the selected uid is
                        // equipped on the chosen hero.
                        Equipment.equip(this.heroes[Draw.menuIndex], this.grid.getSelectedUid());
                    }
                } else if (this.category == 2) {
                    if (Draw.isMenuChoice("丢弃")) {
                        Draw.openQuantityDialog();
                    }
                } else if (this.category == 4 && Draw.isMenuChoice("丢弃")) {
                    Draw.openQuantityDialog();
                }
                // The grid is cleared after every confirm that did not return early, before
                // handleMenuKey sees the key.
                Draw.clearGrid(this.grid);
            }
            Draw.handleMenuKey(key);
            return;
        }
        if (this.state == 1) {
            if (key == KeyMapper.extraKeyA || key == 8) {
                // The grid is entered only if it holds real entries; otherwise a message naming
                // the category is shown for 500.
                if (this.grid.hasRealItems()) {
                    this.state = 2;
                    return;
                }
                GameScreen.instance.showTimedMessage("包中无" + this.categoryNames[this.category] + "物品", 500);
                return;
            }
            if (key == KeyMapper.extraKeyB) {
                // Back leaves the bag through owner state 9.
                this.owner.setState((byte) 9);
                return;
            }
            if (key == 1 || key == 6) {
                Draw.clearGrid(this.grid);
                // The grid is cleared before the index changes; cycleIndex is given the last
                // index, length - 1 = 4.
                this.category = (byte) Draw.cycleIndex(this.category, this.categoryNames.length - 1, key);
                return;
            }
        } else if (key == KeyMapper.extraKeyA || key == 8) {
            // Empty slots, with an id of 0 or less, open no menu.
            if (this.grid.getSelectedItemId() > 0) {
                if (this.category == 0) {
                    short index = ItemManager.findIndex(this.grid.getSelectedItemId());
                    // Only items whose ItemManager category is 1 offer 使用. Category 3 entries
                    // match none of the branches below and get no menu at all.
                    if (ItemManager.categories[index] != 1) {
                        Draw.showMenu(new String[] { "丢弃"
                        });
                        return;
                    }
                    Draw.showMenu(new String[] { "使用", "丢弃"
                    });
                } else {
                    if (this.category == 1) {
                        Draw.showMenu(new String[] { "装备", "丢弃"
                        });
                        return;
                    }
                    if (this.category == 2) {
                        Draw.showMenu(new String[] { "丢弃"
                        });
                        return;
                    }
                    if (this.category == 4) {
                        Draw.showMenu(new String[] { "丢弃"
                        });
                        return;
                    }

                }
            }
        } else if (key == KeyMapper.extraKeyB) {
            Draw.clearGrid(this.grid);
            // Back clears the grid and returns the keys to the category list.
            this.state = 1;
            return;
        } else if (key == 2 || key == 5 || key == 1 || key == 6) {
            // Keys 2, 5, 1 and 6 move the grid selection.
            this.grid.moveSelection(key, false);
            return;
        }
    }

    /**
     * 显示角色选择菜单。
     */
    private void showItemMenu() {
        // Names are listed in heroes order, so the chosen menu index maps straight to a hero.
        String[] names = new String[this.heroes.length];
        for (byte i = 0; i < this.heroes.length; i++) {
            names[i] = this.heroes[i].name;
        }
        Draw.showMenu(names);
    }

    /**
     * 处理丢弃逻辑。
     */
    public final void confirmDiscard() {
        if (this.category == 1) {
            // Equipment is announced without a count, since each slot is a single piece.
            GameScreen.instance.showMessage("丢弃" + this.grid.getSelectedLabel());
        } else {
            GameScreen.instance.showMessage("丢弃" + this.grid.getSelectedLabel() + "x" + Draw.quantity);
        }
        if (this.category == 0 || this.category == 3) {
            // Both item categories remove the quantity chosen in the dialog through ItemManager.
            ItemManager.removeItem(this.grid.getSelectedItemId(), Draw.quantity);
        } else if (this.category == 1) {
            short index;
            int position = -1;
            // The piece's position in its type row is found by uid, and removeAt's result replaces
            // that row. An unknown id skips the removal.
            if ((index = Equipment.indexOfId(this.grid.getSelectedItemId())) >= 0) {
                for (int i = 0; this.equipBag != null && this.equipBag[Equipment.types[index]] != null && i < this.equipBag[Equipment.types[index]].length; i++) {
                    if (this.equipBag[Equipment.types[index]][i].uid == this.grid.getSelectedUid()) {
                        position = i;
                        break;
                    }
                }
                this.equipBag[Equipment.types[index]] = Equipment.removeAt(this.equipBag[Equipment.types[index]], position);
            }
        } else if (this.category == 2) {
            Buff.consumeStock(this.grid.getSelectedItemId(), Draw.quantity);
        } else if (this.category == 4) {
            ItemBag2.removeItem(this.grid.getSelectedItemId(), Draw.quantity);
        }
        Draw.clearGrid(this.grid);
        // The grid is rebuilt at once rather than on the next paint, so the selection check below
        // sees the new content.
        refreshGrid();
        // Falls back to category selection when the selection now lands on an empty slot, for
        // example after the last entry was discarded.
        if (this.grid == null || this.grid.getSelectedItemId() <= 0) {
            this.state = 1;
        }
    }
}
