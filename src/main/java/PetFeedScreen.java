/*
 * Shows the pet belonging to the selected hero and lets the player feed it from a grid of food
 * items. paintContent draws the pet's level, four stats, experience bar and looping animation.
 * Below these it draws a grid of category-4 items from itemBag, with a detail panel under the
 * grid. The grid is built on first paint and refilled whenever it reports that it was emptied.
 * onKey sends keys to the quantity dialog first, then to the action menu, and otherwise uses them
 * for grid movement, going back or switching pets. petIndex picks the hero, and Pet.indexOfId
 * turns that hero's id into the pet slot used for both painting and feeding.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 宠物喂食界面
// 复用 Draw 的菜单绘制和输入处理
public final class PetFeedScreen extends SettingsPage
{
    /**
     * This is the owner's hero array, and petIndex is an index into it.
     */
    private Hero[] heroes;
    private byte petIndex;

    /**
     * Created lazily by paintContent rather than in the constructor.
     */
    private FoodGrid feedGrid;

    // 图片资源
    private Image titleImage;
    private Image panelImage;
    private Image petNameImage;
    private Image arrowImage;
    
    // 宠物动画
    private PetSprite petSprite;
    
    /**
     * Supplies the hero array, draws the title arrows, and takes the state change on Back.
     */
    private ScreenManager owner;
    
	// Layout configs
	private short panelY; // 属性区域的Y坐标
     private short statsHeight;
     private short panelHeight; // 属性区域的高度
     // 布局参数
	private byte rowSpacing;
    private int portraitWidth;
	private byte nameOffset; // 名字偏移值
    private byte barInset;
	private byte gapY;
	  private short feedPanelY;// 喂食面板Y坐标
	private short feedPanelBaseHeight;// 喂食面板基础高度
	private short feedPanelHeight;// 喂食面板高度
	private byte panelX;// 面板左边距
    /**
     * Order matters here: panelImage and petNameImage must be loaded before the layout values,
     * because nameOffset and feedPanelY read their heights. loadPetSprite comes last because it
     * uses panelX, portraitWidth, panelY, panelHeight and nameOffset.
     */
    public PetFeedScreen(ScreenManager owner)
    {
        this.owner = owner;
        heroes = owner.heroes;
		// 加载图片
        titleImage = Draw.loadImage(titleImage, "/sys/uitoptitle10.png");
        panelImage = Draw.loadImage(panelImage, "/sys/uic04.png");
        arrowImage = Draw.loadImage(arrowImage, "/sys/arrow05.png");
		// petIndex is still 0 here, so the first pet's name image is loaded; heroes must have at
		// least one entry or this throws.
		petNameImage = ResourceCache.loadCachedImage("/sys/petname0" + heroes[petIndex].id + ".png", 0);
		
		
		// 初始化布局参数
		 rowSpacing = (byte) scaleSmallHeight(6);
		// 属性区域的Y坐标：顶部间距 + 行间距
		panelY = (short) (topGap + rowSpacing);
		// unitSize << 2 is four units, so with unitSize 12 and rowSpacing 6 this is 48 and
		// panelHeight becomes 48 + 30 = 78.
		statsHeight = (short) (Draw.unitSize << 2); // 4个单位高度
		// 区域高度为4个单位高度加上5个行间距
		panelHeight = (short) (statsHeight + rowSpacing * 5);
	     // 计算宠物立绘的宽度
         portraitWidth = scaleWidth(100);
		// 名字偏移值
		nameOffset = (byte) paddedSizeSmall(30, petNameImage.getHeight());
	        // 进度条偏移值
		barInset = (byte) scaleWidth(35);
		// gapY adds three gaps to the feed panel height and is part of the grid's vertical margin.
		gapY = (byte) scaleSmallHeight(4);
		// 喂食面板Y坐标
		feedPanelY = (short) (panelY + panelHeight + scaleHeight(panelImage.getHeight() + 3));
		// 喂食面板基础高度
		feedPanelBaseHeight = (short) scaleHeight(126);
		// 喂食面板高度
		feedPanelHeight = (short) (feedPanelBaseHeight + gapY * 3);
		// 面板左边距
    	panelX = (byte) scaleWidth(7);
		// 加载宠物动画
		loadPetSprite();
     }
     
	// 加载宠物帧动画
	private void loadPetSprite()
	{
	    // The sprite is centred under the portrait, so with panelX 7 and portraitWidth 100 the x
	    // position is 7 + 3 + 50 = 60. setAnimIndex ignores 6 when the sheet has fewer than seven
	    // actions.
	    petSprite = Draw.loadAnim(petSprite, "/sys/petani0" + heroes[petIndex].id + ".av");
	    // 设置宠物动画的位置
	    // X坐标：面板左边距 + 3px偏移 + 宠物立绘宽度的一半（中心点）
	    // Y坐标：属性区域的Y坐标 + 属性区域高度 - 名字偏移值
	    petSprite.setPosition(panelX + 3 + portraitWidth / 2, panelY + panelHeight - nameOffset);
        // 设置宠物动作的动画索引
        petSprite.setAnimIndex(6);
        // 设置宠物动画的帧索引
        petSprite.setFrameIndex(0);
    }
    
    // 绘制
    public final void paintContent(Graphics graphics)
    {
        // 绘制标题图片
        paintFrame(graphics, titleImage);
        // 绘制宠物信息区域
        graphics.setColor(9141339);
        // The box spans the screen width minus panelX on each side.
        Draw.fillBox(graphics, panelX, panelY, GameScreen.instance.screenWidth - (panelX << 1), panelHeight);
         // Pet.indexOfId maps the hero's id to a slot in Pet.pets; the same lookup is
         // repeated for the level, the bar and the attributes.
         paintIconItem(graphics, panelX + 3, panelY + panelHeight - nameOffset, portraitWidth, nameOffset, new short[] {23, 24}, petNameImage, Pet.pets[Pet.indexOfId(heroes[petIndex].id)].level);
		// 绘制标题栏
		owner.paintArrows(graphics, 0, GameScreen.instance.screenWidth, 17, 2);
         // 列出所有属性
        paintAttributes(graphics, panelX, panelY, GameScreen.instance.screenWidth - (panelX << 1), rowSpacing);
		// 绘制宠物经验条
		Draw.drawStatBar(graphics, 3, panelX + barInset, panelY + panelHeight + panelImage.getHeight() - 9, GameScreen.instance.screenWidth - (panelX << 1) - barInset, Pet.pets[Pet.indexOfId(heroes[petIndex].id)].exp, Pet.pets[Pet.indexOfId(heroes[petIndex].id)].expToNext, panelImage, 3);
		// 绘制宠物帧动画
		petSprite.render(graphics);
		// 控制宠物动画计数器行为
		if (GameScreen.instance.frameIndex % 3 == 0) petSprite.nextFrame(true);	
		
		// 绘制喂食面板
		int feedX = panelX;
		// The feed panel starts below the stats box and the experience bar and uses the same side
		// margins.
		int feedY = feedPanelY;
		// 喂食面板尺寸
		int feedWidth = GameScreen.instance.screenWidth - (panelX << 1);
         int feedHeight = feedPanelHeight;
         // 格子行列数
         byte gridRows = (byte) scaleHeight(2);
         byte gridColumns = (byte) scaleWidth(8);
         // This is the top margin of the grid and also the amount taken off the height of the
         // detail panel.
         byte vOffset = (byte) (gapY + 6);
         // The grid and the detail panel are drawn over this panel.
         paintPanel(graphics, feedX, feedY, feedWidth, feedHeight, 6770995, true);
         // grid: 用 FoodGrid 包装，若 feedGrid==null 则创建
         if (feedGrid == null ||feedGrid.consumeEmptyFlag())
         {
			// The || short-circuits, so consumeEmptyFlag is only called on a grid that already
			// exists. The grid is centred in the top half using 16 per row and 8 between rows.
			// With feedHeight 140, vOffset 10 and 2 rows: (70 - (20 + 32 + 8)) / 2 + 10 = 15 below
			// feedY.
			if (feedGrid == null) {
             // 格子区域在面板上半部居中，信息面板占下半部
                feedGrid = new FoodGrid(feedX + 10, feedY + (feedHeight / 2 - ((vOffset << 1) + gridRows * 16 + (8) * (gridRows -1))) / 2 + vOffset, gridRows, gridColumns,8, 16, true);
          // The detail panel fills the lower half, inset 4 px on each side ((10 - 6) << 1 = 8
          // narrower in total) and vOffset shorter than half the height.
          feedGrid.detailPanel = new TextPanel(feedX + (10 - 6), feedY + feedHeight / 2, (feedWidth - ((10 - 6) << 1)), (feedHeight / 2 - vOffset), scaleSmallHeight(5),  (byte)2, (byte)1);
			}
             // Fills the grid when it is first created and again each time the empty flag is
             // consumed.
             fillFeedGrid();
         }
         // 信息面板为空或已显示完时，追加选中物品的名称、数量和描述
         if(feedGrid.detailPanel == null ||feedGrid.detailPanel.hasNoItems()){
		 	// Text is added only while the panel has no items, so it is not appended again on
		 	// every frame. An id of 0 or less gets no text.
		 	if(feedGrid.getSelectedItemId() > 0){
		 		short idx = ItemManager.findIndex(feedGrid.getSelectedItemId());
		 		// The line reads as name, then "x", then the current count held, for example name
		 		// x3.
		 		feedGrid.detailPanel.addWrappedText(ItemManager.itemNames[idx] + "x" + ItemManager.countItem(feedGrid.getSelectedItemId()), 20, 16315630);
				feedGrid.detailPanel.addWrappedText(ItemManager.descriptions[idx], 20, 16315630);
		 	}
		 }
         // The grid and panel are drawn before the dialog and the menu, so those two appear on
         // top.
         feedGrid.paint(graphics);
		 feedGrid.detailPanel.paint(graphics);

        // 喂食界面：底部任务栏提示
        paintHint(graphics, "按左软键或中键对宠物饲料进行操作");

        // 绘制弹窗
        if (Draw.quantityDialogVisible)
            Draw.paintQuantityDialog(graphics, feedGrid.getSelectedLabel());

        // 绘制动作菜单
        if (Draw.menuVisible)
            Draw.paintMenu(graphics);
    }

    // 绘制四项属性名、当前值及所选饲料的加成
    private void paintAttributes(Graphics graphics, byte x, short y, int width, byte spacing)
    {
        // bonuses come from the selected food, and only entries 0 to 3 are shown next to the four
        // rows. Row y is y + spacing*(row+1) + unitSize/2 + unitSize*row. With spacing 6 and
        // unitSize 12, row 0 sits at y+12 and row 1 at y+30.
        short[] bonuses = getFoodBonuses();
        short petSlot = Pet.indexOfId(heroes[petIndex].id);
        for (byte row = 0; row < 4; row++)
        {
            Draw.drawLabel(graphics, Hero.attributeNames[row], x + width / 2 + 15, y + spacing * (row + 1) + Draw.unitSize / 2 + Draw.unitSize * row, 6);
            Draw.drawNumber(graphics, Pet.pets[petSlot].stats[row], x + width / 2 + 15 + (Draw.unitSize << 1) + 10,
                    y + spacing * (row + 1) + Draw.unitSize / 2 + Draw.unitSize * row, 6);
            // A bonus is drawn only when it is positive and hideBonus is off. It is placed right
            // after the value, shifted by the value's digit count times digitWidth.
            if (bonuses[row] > 0 && !GameScreen.instance.hideBonus)
            {
                Draw.drawBonus(graphics, bonuses[row], x + width / 2 + 15 + (Draw.unitSize << 1) + 10 + TextUtil.digitCount(Pet.pets[petSlot].stats[row]) * Draw.digitWidth,
                        y + spacing * (row + 1) + Draw.unitSize / 2 + Draw.unitSize * row, 6);
            }
        }
    }

    // 按键处理
    public final void onKey(int key)
    {
         // While the quantity dialog is open it takes every key. Its upper bound is the number
         // held of the selected item.
         if (Draw.quantityDialogVisible)
         {
             Draw.handleQuantityKey(key, ItemManager.countItem(feedGrid.getSelectedItemId()), "是否丢弃?", (byte) 6);
             return;
         }

         // 菜单弹窗输入
         if (Draw.menuVisible)
        {
            // The confirm keys are extraKeyA and 8, which is the value of Canvas.FIRE.
            if (key == KeyMapper.extraKeyA || key == 8)
            {
                if(Draw.isMenuChoice("喂食"))
                {
                    // Feeding removes one item first, then applies that item's bonuses to the pet
                    // in this slot.
                    short petSlot = Pet.indexOfId(heroes[petIndex].id);
                    // 减少选中的物品
                    ItemManager.removeItem(feedGrid.getSelectedItemId(), 1);
                    // 读取食物对各项属性和经验的加成
                    short[] bonuses = getFoodBonuses();
                    // 使用StringBuffer合并所有提示信息
                 StringBuffer msgBuffer = new StringBuffer();
                 msgBuffer.append("喂食成功");
                  // An index below the stats length adds to that stat, and any higher index adds
                  // to exp. The message builds up as, for example, 喂食成功，<name>+5，经验+20.
                  for( byte i = 0; i < bonuses.length; i++)
                 {
                     if( bonuses[i] > 0)
                    {
                         if( i < Pet.pets[petSlot].stats.length)
                        {// 添加属性
                             Pet.pets[petSlot].stats[i] += bonuses[i];
                           msgBuffer.append("，").append(Hero.attributeNames[i]).append("+").append(bonuses[i]);
                         }
                        else
                      {// 否则增加经验值
                          Pet.pets[petSlot].exp += bonuses[i];
            				msgBuffer.append("，经验+").append(bonuses[i]);
		}
                    }
                 }
                 // 经验足够时连续升级，等级上限为人物等级+5
				 while(Pet.pets[petSlot].level < heroes[petIndex].stats[0] + 5 && Pet.pets[petSlot].exp >= Pet.pets[petSlot].expToNext)
				 {
					 // Levels up repeatedly while exp covers expToNext and the level is below hero
					 // stats[0] + 5. For example, exp 130 and expToNext 100 leaves exp 30 at the
					 // next level, and expToNext is then recomputed by expRequired.
					 Pet.pets[petSlot].exp -= Pet.pets[petSlot].expToNext;
					 Pet.pets[petSlot].level++;
					 // 更新经验值需求
            		Pet.pets[petSlot].expToNext = Pet.pets[petSlot].expRequired();
					// 更新属性
            		Pet.pets[petSlot].stats[0] += Pet.hpRange[petSlot];
            		// Stat growth per level is read from per-slot arrays indexed by petSlot, not
            		// by level.
            		Pet.pets[petSlot].stats[1] += Pet.attackRange[petSlot];
            		Pet.pets[petSlot].stats[2] += Pet.defenseRange[petSlot];
            		Pet.pets[petSlot].stats[3] += Pet.speedRange[petSlot];
				 }
				 msgBuffer.append("！");
				 // Exp still at least expToNext after the loop means only the level cap stopped
				 // the loop, so the cap notice is added.
				 if( Pet.pets[petSlot].exp >= Pet.pets[petSlot].expToNext)
				 msgBuffer.append("宠物等级已达当前人物等级的上限(不超过人物等级5级)！");
                 // The grid is emptied here, and unlike discardSelected this path does not call
                 // fillFeedGrid itself.
                 Draw.clearGrid(feedGrid);
                 // 一次性显示合并后的所有信息
	         GameScreen.instance.showMessage(msgBuffer.toString());
                }
                else if(Draw.isMenuChoice("丢弃"))
                {
                    // The dialog's result is handled by Draw.handleQuantityKey on later key
                    // presses.
                    Draw.openQuantityDialog();
                }              
            }

			// Runs for every key while the menu is open, after any choice has been acted on.
			Draw.handleMenuKey(key);
           return;
         }

        // Outside the menu, confirm opens the action menu only when a real item (id above 0) is
        // selected.
        if (key == KeyMapper.extraKeyA || key == 8)
        {
                 if (feedGrid.getSelectedItemId() > 0)
                 {
                     Draw.showMenu(new String[]
                     { "喂食", "丢弃" });
                     return;
                 }
        }
        else if (key == Canvas.LEFT || key == Canvas.RIGHT || key == Canvas.UP || key == Canvas.DOWN)
        {
            // Arrow keys move the grid selection, but only once the grid exists.
            if (feedGrid != null)
            { 
				feedGrid.moveSelection(key, false);
				return;
            }
        }
		// 返回
        else if (key == KeyMapper.extraKeyB)
        {
			// Back sets the owner to state 9.
			owner.setState((byte) 9);
			return;
        }
		// 切换宠物
		else if ((key == Canvas.KEY_STAR || key == Canvas.KEY_POUND) && heroes.length > 1)
        {
                // Cycles petIndex through 0 to length-1 with the star and pound keys, then reloads
                // the name image and the animation for the new pet. This only happens when there
                // is more than one hero.
                petIndex = (byte) Draw.cycleIndex(petIndex, (heroes.length - 1), key);
				petNameImage = ResourceCache.loadCachedImage("/sys/petname0" + heroes[petIndex].id + ".png", 0);
				// 切换宠物时加载新宠物的动画
				loadPetSprite();
        }
    }

    // 丢弃选中物品
    public final void discardSelected()
    {
        // Draw.quantity is the quantity chosen in the discard dialog and is used both for the
        // message and the removal.
        GameScreen.instance.showMessage("丢弃" + feedGrid.getSelectedLabel() + "x" + Draw.quantity);
        // The message is shown before the items are removed, and both use the same label and
        // Draw.quantity.
        ItemManager.removeItem(feedGrid.getSelectedItemId(), Draw.quantity);
         // 清除格子里所有物品
         Draw.clearGrid(feedGrid);
        // 立即填充空格子
	fillFeedGrid();
     }

    // ===== 填充食物背包 =====
     private void fillFeedGrid()
     {
         // 填充食物格子（只显示 category==4 的物品）
         for (int i = 0; itemBag != null && i < itemBag.length; i++)
         {
             // itemBag rows hold item id then count.
             short idx = ItemManager.findIndex(itemBag[i][0]);
             // Only rows whose item category is 4 become food cells.
             if (ItemManager.categories[idx] != 4)
                 continue;
             feedGrid.addItem(ItemManager.itemNames[idx], ItemManager.icons[idx],
                          itemBag[i][0], itemBag[i][1], 16315630);
         }
		 
		// 计算需要补充的空格子数量
		int fullRows = feedGrid.getItemCount() /  feedGrid.columns + 1;
		  // When the count is an exact multiple of columns, missing is a whole row. For example, 8
		  // items in 4 columns gives missing 4.
		  int missing = feedGrid.columns - (feedGrid.getItemCount() % feedGrid.columns);
		  int blanks = 0;
		  // Padding fills the remaining rows plus the gap in the last row. With 8 rows, 4 columns
		  // and 5 items: fullRows is 2 and missing is 3, so (8-2)*4+3 = 27 cells are
		  // added.
		  if( fullRows < feedGrid.rows)
			   blanks = (feedGrid.rows - fullRows)* feedGrid.columns + missing;
		  else 
		       blanks = missing;
		  Pet.logLine("当前可填补整行数 : " + fullRows); Pet.logLine("最后一行缺少项数量 : " + missing); Pet.logLine("添加数量 : " + blanks);
		  // Blank cells are added first, and clampSelection runs after padding.
		  feedGrid.addEmptyItems(blanks,16315630);
         feedGrid.clampSelection();
	 }
	 
	 // 获取选中食物对每个属性的增长值（成对存储：属性下标, 增长值）
	 private short[] getFoodBonuses()
	 {
		// With no grid or no real item selected, all five bonuses are zero.
		if(feedGrid == null || feedGrid.getSelectedItemId() <= 0) return new short[]
		{0,0,0,0,0};
		
		short idx = ItemManager.findIndex(feedGrid.getSelectedItemId());
		
		// Slots 0 to 3 match the shown attribute rows, and later slots fall to experience in the
		// feed handler.
		short[] bonuses = new short[5];
		
		// effects is read as (index, amount) pairs: {1,5,4,20} gives bonuses[1]=5 and
		// bonuses[4]=20. A later pair for the same index overwrites an earlier one.
		for(byte i = 0; i < ItemManager.effects[idx].length; i+=2)
		{
			bonuses[ItemManager.effects[idx][i]] = ItemManager.effects[idx][i + 1];
		}
		return bonuses;
	 }
}
