/*
 * Shows a crafting screen and runs crafting from it. The constructor parses the recipe table into
 * parallel arrays and fixes the layout. paintContent draws the recipe list, the product's
 * description, its materials with owned and needed counts, the crafting experience and a quantity
 * bar. onKey steps through state 1 (choose a recipe), 2 (set the quantity) and 3 (confirm);
 * confirming calls Draw.startProgress, and while Draw.dialogShowing each paint passes the dialog
 * result to finishCrafting. finishCrafting spends materials, rolls for success and returns to
 * state 1 after quantity crafts or a stop.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 合成物品页面：左边为配方列表，右边显示成品描述、所需材料及合成经验，下方为合成数量栏
 */
public final class CraftPage extends SettingsPage {
    
    /**
     * Parallel per-recipe tables, one entry per row of /bin/pill.txt. Every one of them is indexed
     * by recipeIndex.
     */
    private short[] recipeIds;
    private short[][] products;
    private short[][][] ingredientNeeds;
    private short[] requiredExp;
    private short[] expCaps;
    private byte[] successRates;
    /**
     * state is 1, 2 or 3 as handled in onKey; quantity stays between 1 and 127, and doneCount
     * counts crafts finished in the current batch.
     */
    private byte state;
    private byte quantity;
    private byte doneCount;
    /**
     * 当前选中的项(合成配方)
     */
    private short recipeIndex;
    /**
	 * 标记按钮图像是否按原图载入
	 */
	private boolean buttonLoaded;
    private Image titleImage;
    /**
     * 数量栏按钮图像
     */
    private Image buttonImage;
    private FoodGrid recipeList;
    private FoodGrid ingredientList;
    private ScreenManager owner;
    private short barY;
    private byte leftX;
    private byte listWidth;
    private short infoX;
    private short infoWidth;
    private short barX;
    private short barWidth;
    private byte top;
    private short infoHeight;
    private short listHeight;
    private short barHeight;
    
    public CraftPage(ScreenManager owner) {
        this.owner = owner;
        titleImage = Draw.loadImage(titleImage, "/sys/uitoptitle06.png");
        // 载入配方数据
        if (this.recipeIds == null) {
            // Any exception while parsing is printed, and the page goes on with whatever rows were
            // read before it.
            try {
        	    if (this.recipeIds == null) {
        	        String[][] grid;
        	        // Columns per row are the result id, the product as "kind,id", the material
        	        // needs as "id,count|id,count", the required experience, its cap and the
        	        // success rate. ingredientNeeds is sized up front, while the other tables grow
        	        // row by row.
        	        if ((grid = TextUtil.parseTable(TextUtil.loadResourceText("/bin/pill.txt", true), "pill:", "end", "\t")) != null) {
        	            // ingredientNeeds is filled by row index rather than grown, so it needs
        	            // grid.length slots before the loop.
        	            ingredientNeeds = new short[grid.length][][];
        	        }
        	        for (int row = 0; grid != null && row < grid.length; ++row) {
        	            recipeIds = TextUtil.append(recipeIds, TextUtil.parseShort(grid[row][0]));
        	            products = TextUtil.append(products, TextUtil.splitShorts(grid[row][1], ","));
        	            ingredientNeeds[row] = TextUtil.splitShortTable(grid[row][2], "|", ",");
        	            requiredExp = TextUtil.append(requiredExp, TextUtil.parseShort(grid[row][3]));
        	            expCaps = TextUtil.append(expCaps, TextUtil.parseShort(grid[row][4]));
        	            successRates = TextUtil.append(successRates, TextUtil.parseByte(grid[row][5]));
        	        }
        	    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        recipeIndex = 0;
        this.quantity = 1;
        this.listHeight = (short) (26 * this.scaleHeight(7));
        this.top = (byte) (this.topGap + this.scaleSmallHeight(14));
        this.infoHeight = (short) this.scaleHeight(200);
        // The info panel uses infoHeight as its height, so the quantity bar sits just below that
        // panel.
        this.barY = (short) (this.top + this.infoHeight + this.scaleSmallHeight(5));
        this.barHeight = (short) this.paddedSizeSmall(32, TextUtil.fontHeight);
        this.leftX = (byte) this.scaleWidth(8);
        // The recipe column is listWidth wide. infoX starts 2 pixels to
        // its right, so a leftX of 8 gives an infoX of 34.
        this.listWidth = 24;
        this.infoX = (short) (this.leftX + this.listWidth + 2);
        // The info panel fills the rest of the screen width and leaves a leftX margin on the
        // right: a 240-pixel screen with leftX 8 gives 240 - 34 - 8 = 198.
        this.infoWidth = (short) (GameScreen.instance.screenWidth - this.infoX - this.leftX);
        // The quantity bar is inset by scaleWidth(10) from the info panel's left edge and narrowed
        // by the same amount.
        this.barX = (short) (this.infoX + this.scaleWidth(10));
        this.barWidth = (short) (this.infoWidth - this.scaleWidth(10));
        this.state = 1;
    }
    
    @Override
    public final void paintContent(Graphics graphics) {
        this.paintFrame(graphics, this.titleImage);
        byte listWidth = this.listWidth;
        byte x = this.leftX;
        short listHeight = this.listHeight;
        byte panelY = this.top;
        graphics.setColor(9141849);
        Draw.fillBox(graphics, x, panelY, listWidth, listHeight);
        // The recipe list is built on first paint and refilled whenever consumeEmptyFlag returns
        // true. Only kind 1 (ItemManager) and kind 2 (Buff) products are added, so a list position
        // need not match a table row, which is why refreshSelection maps back by recipe id.
        if (this.recipeList == null || this.recipeList.consumeEmptyFlag()) {
            if (this.recipeList == null) {
                this.recipeList = new FoodGrid(x + 5, panelY + this.scaleSmallHeight(3), this.scaleHeight(7), 1, 11, 16, false);
            }
            for (byte row = 0; this.recipeIds != null && row < this.recipeIds.length; ++row) {
                if (this.products[row][0] == 1) {
                    final short index = ItemManager.findIndex(this.products[row][1]);
                    this.recipeList.addItem(ItemManager.itemNames[index], ItemManager.icons[index], this.recipeIds[row], 1, 16315630);
                }
                else if (this.products[row][0] == 2) {
                    final short index = Buff.indexOf(this.products[row][1]);
                    this.recipeList.addItem(Buff.names[index], Buff.icons[index], this.recipeIds[row], 1, 16315630);
                }
            }
            this.recipeList.clampSelection();
        }
        this.recipeList.paint(graphics);
        short infoLeft = this.infoX;
        byte infoTop = this.top;
        short infoW = this.infoWidth;
        short infoHeight = this.infoHeight;
        graphics.setColor(7164729);
        Draw.fillBox(graphics, infoLeft, infoTop, infoW, infoHeight);
        graphics.setColor(14337912);
        Draw.fillBox(graphics, infoLeft + 2, infoTop + 2, infoW - 4, infoHeight - 4);
        short headerY = (short)(infoTop + 2 + this.scaleSmallHeight(2));
        final byte headerHeight = (byte)this.paddedSizeSmall(30, TextUtil.fontHeight);
        short bodyY  = (short)(headerY + headerHeight);
        final byte bodyHeight = (byte)this.scaleHeight(55);
        byte footHeight  = (byte)this.paddedSizeSmall(this.scaleHeight(25), TextUtil.fontHeight);
        // The materials strip takes what is left of infoHeight after the header, description and
        // footer heights and the small gaps between them.
        final byte needsHeight = (byte)(infoHeight - headerHeight - bodyHeight - footHeight - 2 - this.scaleSmallHeight(2) - (2 + this.scaleSmallHeight(2)) - this.scaleSmallHeight(2));
        // The footer is anchored to the bottom of the info panel, inside its 2-pixel border.
        final short footTop = (short)(infoTop + infoHeight - footHeight - this.scaleSmallHeight(2) - 2);
        final short needsTop = (short)(headerY + headerHeight + bodyHeight);
        graphics.setColor(9272411);
        Draw.fillBox(graphics, infoLeft + 4, headerY, infoW - 8, headerHeight);
        graphics.setColor(16777215);
        graphics.drawString(this.recipeList.getSelectedLabel(), infoLeft + 4 + 10, headerY + (headerHeight - TextUtil.fontHeight) / 2, 20);
        // The description panel is kept until it has no items. Kind 1 products use
        // ItemManager.describe, kind 2 the Buff description, any other kind an empty string, split
        // on '|'.
        if (this.recipeList.detailPanel == null || this.recipeList.detailPanel.hasNoItems()) {
            if (this.recipeList.detailPanel == null) {
                this.recipeList.detailPanel = new TextPanel(infoLeft + 4, bodyY, infoW - 8, bodyHeight, 2, (byte)2, (byte)0);
            }
            String description = "";
            if (this.products[this.recipeIndex][0] == 1) {
                description = ItemManager.describe(this.products[this.recipeIndex][1], true, true);
            }
            else if (this.products[this.recipeIndex][0] == 2) {
                description = Buff.descriptions[Buff.indexOf(this.products[this.recipeIndex][1])];
            }
            this.recipeList.detailPanel.addSplitText(description, "|", 20, 3618615);
        }
        this.recipeList.detailPanel.paint(graphics);
        graphics.setColor(11376218);
        Draw.fillBox(graphics, infoLeft + 4, needsTop, infoW - 8, needsHeight);
        Draw.drawIcons(graphics, new short[] { 11, 12 }, infoLeft + 4 + 4, needsTop + 4, 20);
        // Each material row shows owned count over the per-craft need, but its colour compares
        // owned count with need times quantity when the list is built. Example: need 2, quantity
        // 3, owned 5 shows 5/2 in the second colour, since 5 is below 6.
        if (this.ingredientList == null || this.ingredientList.consumeEmptyFlag()) {
            if (this.ingredientList == null) {
                this.ingredientList = new FoodGrid(infoLeft + 4 + 4 + Draw.unitSize * 3, needsTop + 4 + 2, GameScreen.instance.screenWidth - (infoLeft + 4 + 4 + Draw.unitSize * 3) - (Draw.screenMargin << 1), needsHeight - 6, 16);
                this.ingredientList.setEnabled(false);
            }
            final short[][] needs = this.ingredientNeeds[this.recipeIndex];
            for (byte i = 0; needs != null && i < needs.length; ++i) {
                final short index = Buff.indexOf(needs[i][0]);
                final short materialId = needs[i][0];
                final int required = needs[i][1] * this.quantity;
                int color;
                if (Buff.countOf(materialId) >= required) {
                    color = 295425;
                }
                else {
                    color = 12982296;
                }
                this.ingredientList.addItem(Buff.names[index] + "   " + Buff.countOf(needs[i][0]) + "/" + needs[i][1], Buff.icons[index], needs[i][0], 1, color);
            }
        }
        this.ingredientList.paint(graphics);
        graphics.setColor(11376218);
        Draw.fillBox(graphics, infoLeft + 4, footTop, infoW - 8, footHeight);
        Draw.drawIcons(graphics, new short[] { 19, 20, 21, 22, 29, 33, 34, 21, 22 }, infoLeft + 4 + 4, footTop + footHeight / 2, 6);
        // hasEnoughExp compares craftExp with the recipe's required experience, so this colours
        // the experience text, not the materials.
        final int expColor = this.hasEnoughExp() ? 295425 : 12982296;
        TextUtil.drawOutlinedText(graphics, String.valueOf(this.craftExp) + "/" + this.requiredExp[this.recipeIndex], infoLeft + 4 + (infoW - 8) - infoW / 5, footTop + (footHeight - TextUtil.fontHeight) / 2, expColor, 16315630, 20);
        short barLeft = this.barX;
        short barY = this.barY;
        short width = this.barWidth;
        short barHeight = this.barHeight;
        graphics.setColor(7229731);
        Draw.fillBox(graphics, barLeft, barY, width, barHeight);
        graphics.setColor(9272925);
        Draw.fillBox(graphics, barLeft + 1, barY + 1, width - 2, barHeight - 2);
        graphics.setColor(6968887);
        Draw.fillBox(graphics, barLeft + width / 4, barY + 4, width / 2, barHeight - 8);
        // In state 3 the button image is the file as stored; in other states it is a copy
        // recoloured by PaletteUtil. buttonLoaded records which version is held, so each image is
        // created once per switch rather than every frame.
        if (this.state == 3) {
        	if (!this.buttonLoaded) {
        		this.buttonImage = null;
        		this.buttonImage = Draw.loadImage(this.buttonImage, "/sys/uibutton03.png");
        		this.buttonLoaded = true;
        	}
        } else if (this.buttonImage == null || this.buttonLoaded) {
			this.buttonImage = null;
			byte[] rawBytes = ResourceCache.loadBytes("/sys/uibutton03.png", 1);
			byte[] buttonBytes = PaletteUtil.recolor(rawBytes, 100);
			this.buttonImage = Image.createImage(buttonBytes, 0, buttonBytes.length);
			this.buttonLoaded = false;
		}
        graphics.drawImage(this.buttonImage, barLeft, barY + barHeight / 2, 3);
        Draw.drawNumber(graphics, this.quantity, barLeft + width / 2, barY + barHeight / 2, 3);
        // The two arrows appear only while the quantity is being set, and blinkPhase moves them
        // apart as it grows.
        if (this.state == 2) {
            TextUtil.drawFrame(graphics, Draw.arrowImage, Draw.arrowImage.getWidth() / 2, Draw.arrowImage.getHeight(), 0, barLeft + width / 2 - Draw.digitWidth * 3 / 2 - GameScreen.instance.blinkPhase, barY + barHeight / 2, 10, 0);
            TextUtil.drawFrame(graphics, Draw.arrowImage, Draw.arrowImage.getWidth() / 2, Draw.arrowImage.getHeight(), 1, barLeft + width / 2 + Draw.digitWidth * 3 / 2 + GameScreen.instance.blinkPhase, barY + barHeight / 2, 6, 0);
        }
        // finishCrafting acts only on 2 (one craft done) and 3 (stop), so other dialog results
        // pass through with no effect.
        if (Draw.dialogShowing) {
            this.finishCrafting(Draw.paintDialog(graphics));
        }
        paintHint(graphics, "上、下（或2、8键）选择你所要合成的材料或道具，按左软键或中键进行操作");
    }
    
    /**
     * 按键处理
     */
    @Override
    public final void onKey(final int keyCode) {
        // An open dialog takes every key, so no state handling runs until it closes.
        if (Draw.dialogShowing) {
            Draw.dialogKeyPressed(keyCode);
            return;
        }
        if (this.state == 1) {
            // Keys 1 and 6 move the recipe selection; refreshSelection then points recipeIndex at
            // the new recipe and resets the material list and quantity.
            if (keyCode == 1 || keyCode == 6) {
                this.recipeList.moveSelection(keyCode, true);
                this.refreshSelection();
                return;
            }
            if (keyCode == KeyMapper.extraKeyA || keyCode == 8) {
                // The experience check comes first. Materials are then checked for the current
                // quantity, which is always 1 in this mode.
                if (this.hasEnoughExp()) {
                    if (!this.canCraft(this.quantity)) {
                        GameScreen.instance.showTimedMessage("材料不足，无法合成!", 800);
                        return;
                    }
                    this.state = 2;
                    return;
                }
                else {
                    GameScreen.instance.showTimedMessage("合成经验不足，无法合成!", 800);
                }
            }
            else if (keyCode == KeyMapper.extraKeyB) {
                // Leaving from state 1 hands control back to the owner with state 9.
                this.owner.setState((byte)9);
            }
        }
        else if (this.state == 2) {
            if (keyCode == KeyMapper.extraKeyA || keyCode == 8) {
                this.state = 3;
                return;
            }
            if (keyCode == KeyMapper.extraKeyB) {
                // Backing out of the quantity step resets it to 1.
                this.quantity = 1;
                this.state = 1;
                return;
            }
            if (keyCode == 2) {
                if (this.quantity > 1) {
                    --this.quantity;
                }
            }
            else if (keyCode == 5 && this.quantity < Byte.MAX_VALUE && this.canCraft((byte)(this.quantity + 1))) {
                ++this.quantity;
            }
        }
        else if (this.state == 3) {
            if (keyCode == KeyMapper.extraKeyA || keyCode == 8) {
                // Confirming opens the progress dialog; the crafting itself happens in
                // finishCrafting as the dialog reports back.
                Draw.startProgress(null);
                return;
            }
            if (keyCode == KeyMapper.extraKeyB) {
                // Going back from confirmation returns to quantity selection with the chosen
                // quantity kept.
                this.state = 2;
            }
        }
    }
    
    /**
     * 根据列表选中项刷新当前配方，并重置材料列表与合成数量
     */
    private void refreshSelection() {
        final short recipeId = this.recipeList.getSelectedItemId();
        short found = -1;
        // The last row with a matching id wins. With no match, or with a recipeId of 0 or less, the
        // index becomes -1.
        for (short i = 0; recipeId > 0 && this.products != null && i < this.products.length; ++i) {
            if (this.recipeIds[i] == recipeId) {
                found = i;
            }
        }
        this.recipeIndex = found;
        // The material grid is cleared and quantity returns to 1 so both match the newly selected
        // recipe.
        Draw.clearGrid(this.ingredientList);
        this.quantity = 1;
    }
    
    /**
     * 判断合成经验是否达到当前配方的要求
     */
    private boolean hasEnoughExp() {
        return this.craftExp >= this.requiredExp[this.recipeIndex];
    }
    
    /**
     * 完成配方炼制
     * @param mode 炼制方式 2完成一次合成  3终止
     */
    private void finishCrafting(final byte mode) {
        if (mode == 2) {
            String message = "";
            // Materials for one craft are spent before the roll is compared, so a failed craft
            // still uses them.
            final int roll = GameScreen.randomInt(0, 100);
            final short[][] needs = this.ingredientNeeds[this.recipeIndex];
            for (short i = 0; needs != null && i < needs.length; ++i) {
                Buff.consumeStock(needs[i][0], needs[i][1]);
            }
            // A craft succeeds when the roll is at most the recipe's success rate, so with a rate
            // of 60 any roll of 60 or less succeeds.
            if (roll <= this.successRates[this.recipeIndex]) {
                message = "";
                if (this.products[this.recipeIndex][0] == 1) {
                    ItemManager.addItem(this.products[this.recipeIndex][1], 1);
                    message = ItemManager.itemNames[ItemManager.findIndex(this.products[this.recipeIndex][1])];
                }
                else if (this.products[this.recipeIndex][0] == 2) {
                    Buff.addStock(this.products[this.recipeIndex][1], 1);
                    message = Buff.names[Buff.indexOf(this.products[this.recipeIndex][1])];
                }
                // The experience rises by one per success, but only while it is below the recipe's cap.
                if (this.craftExp < this.expCaps[this.recipeIndex]) {
                    ++this.craftExp;
                    message = "合成成功," + "合成经验+1,获得“" + message + "”";
                }
                else {
                    message = "合成成功," + "获得“" + message + "”";
                }
            }
            else {
                message = "合成失败";
            }
            // Only the craft that brings doneCount up to quantity resets to state 1 and passes
            // false to showProgressResult; earlier ones pass true. With quantity 3, the first two
            // pass true and the third passes false.
            ++this.doneCount;
            if (this.doneCount >= this.quantity) {
                this.doneCount = 0;
                this.refreshSelection();
                this.state = 1;
                Draw.showProgressResult(message, false);
            }
            else {
                Draw.showProgressResult(message, true);
            }
        }
        else if (mode == 3) {
            // Stopping drops the rest of the batch: the counter resets, the selection is refreshed
            // and the page returns to state 1.
            this.doneCount = 0;
            this.refreshSelection();
            this.state = 1;
            Draw.showProgressResult("进度终止", false);
        }
    }
    
    /**
     * 判断当前是否可以合成
     * @param count 合成数量
     */
    private boolean canCraft(final byte count) {
        // Every material must be held in at least need times count, and a recipe with no needs
        // always passes.
        final short[][] needs = this.ingredientNeeds[this.recipeIndex];
        for (short i = 0; needs != null && i < needs.length; ++i) {
            if (Buff.countOf(needs[i][0]) < needs[i][1] * count) {
                return false;
            }
        }
        return true;
    }
}
