/*
 * Runs a shop screen with two stacked panels: an upper grid of goods for sale and a lower bag grid
 * of what the player holds, split into three categories. The goods lists for item, equipment and
 * material shops are parsed from a resource table into static arrays and looked up by shopId under
 * the current shopType. The state byte moves focus among the shop tab, the goods grid, the bag
 * tab, the category list and the bag grid. onKey changes that state, and paintContent reads it to
 * decide which grid is enabled and what each detail panel shows. confirmTrade applies a confirmed
 * trade to stock and money, then rebuilds the bag grid.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends SettingsPage {
	/**
	 * Rows of the item-shop table. row[0] holds the parsed shop ids, and row[0][0] is matched
	 * against shopId; row[1] holds the goods' item ids. The table is static, so a parse is shared
	 * by every ShopScreen.
	 */
	private static short[][][] itemShops;

	/**
	 * Same row layout as itemShops, but row[1] holds equipment ids that are resolved through
	 * Equipment.indexOfId.
	 */
	private static short[][][] equipShops;

	/**
	 * Same row layout as itemShops, but row[1] holds material ids that are resolved through
	 * Buff.indexOf.
	 */
	private static short[][][] materialShops;

	/**
	 * 1	道具
	 * 2	装备
	 * 3	材料
	 */
	public byte shopType;

	/** 1 商店 2 商品 3 包裹 4 类别 5 物品 */
	private byte state;

	/** 商店id */
	public byte shopId;

	/** 0 道具 1 装备 2 材料*/
	private byte category;

	/**
	 * Indexed by category (0, 1, 2). Its length bounds the category cycling in onKey and the
	 * buttons drawn in drawCategoryPanel.
	 */
	private String[] categoryNames ;

	private Image titleImage;

	/**
	 * Upper grid of goods for sale. paintContent creates it on first paint and refills it from the
	 * shop table.
	 */
	private FoodGrid shopList;

	/**
	 * Lower grid of the player's stock in the current category, filled by fillSellList.
	 */
	private FoodGrid sellList;
	 /**
	  * Layout values are computed once in the constructor. The bag panel reuses the shop panel's y
	  * values, shifted down by bagOffsetY.
	  */
	 private byte gridRows ;
	 private byte gridY;
	 private short gridHeight;
	 private short infoHeight;
	 private short infoY;
	 private byte panelY;
	 private short panelHeight;
	 private short tabY;
	 private byte tabHeight;
	 private short bagOffsetY;
	 private short moneyY;
	 private byte tabX;
	 private byte tabWidth ;
	 private short panelX; 
	 private short panelWidth;
	 
	/**
	 * A new tables parse happens whenever any of the three tables is still null, and it rebuilds
	 * all three. A section that parseTable cannot find leaves its table null.
	 */
	public ShopScreen() {
		if (Config.lowMemory) {
			ResourceCache.clear();
		}
		this.titleImage = Draw.loadImage(this.titleImage, "/sys/uitoptitle08.png");

		if (itemShops == null||equipShops == null||materialShops == null) {

			String text = TextUtil.loadResourceText("/bin/shop.txt", true);

			String[][] rows;
			// Each row needs at least two tab-separated columns: the comma-separated shop ids,
			// then the comma-separated goods ids.
			if ((rows = TextUtil.parseTable(text, "item:", "end", "\t")) != null) {
				itemShops = new short[rows.length][2][];

				for (int i = 0; i < rows.length; ++i) {
					itemShops[i] = new short[2][];
					itemShops[i][0] = TextUtil.splitShorts(rows[i][0], ",");
					itemShops[i][1] = TextUtil.splitShorts(rows[i][1], ",");
				}

			}

			if ((rows = TextUtil.parseTable(text, "equip:", "end", "\t")) != null) {
				equipShops = new short[rows.length][2][];

				for (int i = 0; i < rows.length; ++i) {
					equipShops[i] = new short[2][];
					equipShops[i][0] = TextUtil.splitShorts(rows[i][0], ",");
					equipShops[i][1] = TextUtil.splitShorts(rows[i][1], ",");
				}

			}

			if ((rows = TextUtil.parseTable(text, "mat:", "end", "\t")) != null) {
				materialShops = new short[rows.length][2][];

				for (int i = 0; i < rows.length; ++i) {
					materialShops[i] = new short[2][];
					materialShops[i][0] = TextUtil.splitShorts(rows[i][0], ",");
					materialShops[i][1] = TextUtil.splitShorts(rows[i][1], ",");
				}

			}
		}
		
		categoryNames = new String[]{"道具", "装备", "材料"};
		 gridRows = (byte) scaleHeight(2) ;
		 // The derived layout fields below depend on one another, so this order matters. gridHeight
		 // is twenty times gridRows, for example 40 when gridRows is 2.
		 gridY = (byte) (topGap + scaleSmallHeight(6) + 6 + scaleSmallHeight(4)) ;
		 gridHeight = (short) (20 * gridRows);
		 infoHeight = (short) scaleHeight(45);
		 infoY = (short) (gridY + gridHeight
		+ 6 + scaleSmallHeight(4)) ;
		panelY = (byte) (topGap + scaleSmallHeight(6));
		 panelHeight = (short) ((gridHeight + infoHeight)
		+ (6 + scaleSmallHeight(4)) * 2 + scaleHeight(4)) ;
		 tabY = (short) (panelY + scaleHeight(4)) ;
		 tabHeight = (byte) paddedSizeSmall(24 ,TextUtil.fontHeight) ;
		 // Centres the lower panel, which is panelHeight + singleRowHeight tall, in the space left
		 // below the upper panel and above the footer. Example: screenHeight 320, panelY 30,
		 // panelHeight 120, footerHeight 20 and singleRowHeight 20 leave 320-150-20-140 = 10. Half
		 // of that gives bagOffsetY = 125, so the lower panel starts at y 155, 5 below the upper
		 // panel.
		 bagOffsetY = (short) (panelHeight + ((GameScreen.instance.screenHeight - (panelY + panelHeight) 
				 - footerHeight 
				 - (panelHeight + singleRowHeight)) / 2));
		 moneyY = (short) (infoY + bagOffsetY + infoHeight + scaleSmallHeight(3)) ;
		 tabX = (byte) scaleWidth(7) ;
		 tabWidth = (byte) cappedSize(56 ,TextUtil.fontWidth << 1) ;
		 // The panel starts 5 pixels before the tabs' right edge. panelWidth then leaves a right
		 // margin equal to tabX.
		 panelX = (short) (tabX + tabWidth - 5);
		 panelWidth = (short) (GameScreen.instance.screenWidth - panelX - tabX);
		// Focus starts on the shop tab.
		this.state = 1;


	}

	public final void paintContent(Graphics g) {
		paintFrame(g, this.titleImage);
		// The shop tab is drawn 5 pixels further right whenever focus is in the bag states (3 to
		// 5).
		paintButton(g, "商店", this.tabX + ((this.state <= 2) ? 0 : 5), this.tabY, this.tabWidth, this.tabHeight, this.state <= 2);
		paintPanel(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 5309184, false);
		// The goods grid is rebuilt on the first paint, and again whenever consumeEmptyFlag
		// returns true.
		if (this.shopList == null || this.shopList.consumeEmptyFlag()) {

			if (this.shopList == null) {
				this.shopList = new FoodGrid(this.panelX + 15, this.gridY, this.gridRows, scaleWidth(6), 8, 16, true);
				this.shopList.markerStyle = 2;
				this.shopList.showFrame = false;
			}

			// Finds the table row whose first value equals shopId. A zero or negative id, or
			// no match, leaves row at -1. The fill loops below index with row directly, so
			// shopId must name a shop in the table for the current shopType.

			short row = -1;
			int i;
			if (this.shopType == 1) {
				for(i = 0; shopId > 0 && itemShops != null && i < itemShops.length; ++i) {
					if (itemShops[i][0][0] == shopId) {
						row = (short)i;
						break;
					}

				}

			} else if (this.shopType == 2) {
				i = 0;
				while(shopId > 0 && equipShops != null && i < equipShops.length) {
					if (equipShops[i][0][0] == shopId) {
						row = (short)i;
						break;
					}
					++i;
				}

			} else if (this.shopType == 3) {
				for(i = 0; shopId > 0 && materialShops != null && i < materialShops.length; ++i) {
					if (materialShops[i][0][0] == shopId) {
						row = (short)i;
						break;
					}
				}
			}			

			// Each goods id is turned into a catalogue index, and that index supplies the name,
			// icon and id for a cell with count 1.
			short index;
			if (this.shopType == 1) {
				for(i = 0; itemShops[row][1] != null && i < itemShops[row][1].length; ++i) {
					index = ItemManager.findIndex(itemShops[row][1][i]);
					this.shopList.addItem(ItemManager.itemNames[index], ItemManager.icons[index], ItemManager.itemIds[index], 1, 16315630);
				}

			}  else if (this.shopType == 2) {

				for(i = 0; equipShops[row][1] != null && i < equipShops[row][1].length; ++i) {
					index = Equipment.indexOfId(equipShops[row][1][i]);
					this.shopList.addItem(Equipment.names[index], Equipment.icons[index], Equipment.ids[index], 1, 16315630);
				}


			} else if (this.shopType == 3) {
				for(i = 0; materialShops[row][1] != null && i < materialShops[row][1].length; ++i) {
					index = Buff.indexOf(materialShops[row][1][i]);
					this.shopList.addItem(Buff.names[index], Buff.icons[index], Buff.ids[index], 1, 16315630);
				}
			}

			// 用空格子补满最后一行及剩余的行
			int fullRows = this.shopList.getItemCount() / this.shopList.columns + 1;
			int missing = this.shopList.columns - this.shopList.getItemCount() % this.shopList.columns;			
			int blanks;
			// Worked example with 8 columns, 2 rows and 5 goods: fullRows = 1 and missing = 3, so
			// blanks = (2-1)*8+3 = 11, for 16 cells in all. With exactly 8 goods, missing is 8, so
			// a whole blank row is added.
			if (fullRows < this.shopList.rows) {
				blanks = (this.shopList.rows - fullRows) * this.shopList.columns + missing;
			} else {
				blanks = missing;
			}
			Pet.logLine("当前可填补整行数 : " + fullRows);
			Pet.logLine("组后一行缺少项数量 : " + missing);
			Pet.logLine("添加数量 : " + blanks);
			this.shopList.addEmptyItems(blanks, 16315630);

			this.shopList.clampSelection();
		}

		// Only the goods state (2) lets this grid take focus.
		this.shopList.setEnabled(this.state == 2);
		this.shopList.paint(g);
		StringBuffer info = new StringBuffer();
		short index;
		// The description is built only while the goods grid has focus and the selected cell has a
		// positive id; onKey skips ids of zero or less in the same way.
		if (this.state == 2 && this.shopList.getSelectedItemId() > 0) {
			info.append(this.shopList.getSelectedLabel() + "|");
			if (this.shopType == 1) {
				if ((index = ItemManager.findIndex(this.shopList.getSelectedItemId())) >= 0) {
					// For shopType 1, buyPrices is read as the buy price here, in onKey and in
					// confirmTrade. The three places must stay consistent.
					info.append("售价：" + ItemManager.buyPrices[index] + "两|");
					info.append(ItemManager.describe(this.shopList.getSelectedItemId(), true, true));
				}
			} else if (this.shopType == 2) {
				if ((index = Equipment.indexOfId(this.shopList.getSelectedItemId())) >= 0) {
					info.append("售价：" + Equipment.buyPrices[index] + "两|");
					info.append(Equipment.describeTemplate(index));
				}
			} else if (this.shopType == 3) {
				if ((index = Buff.indexOf(this.shopList.getSelectedItemId())) >= 0) {
					info.append("售价：" + Buff.buyPrices[index] + "两|");
					info.append(Buff.descriptions[index]);
				}
			}
		}


		Draw.fillTranslucentRect(g, this.panelX + 12, this.infoY, this.panelWidth - 24, this.infoHeight, 9534027, 50);
		// Text is added only when the panel is first made or has been emptied, so it is not
		// appended again on every paint.
		if (this.shopList.detailPanel == null||this.shopList.detailPanel.hasNoItems()) {
			if (this.shopList.detailPanel == null) {
				this.shopList.detailPanel = new TextPanel(this.panelX + 12, this.infoY, this.panelWidth - 24, this.infoHeight, 3, (byte)2, (byte)1);
			}

			if (info.length() != 0) {
				this.shopList.detailPanel.addSplitText(info.toString(), "|", 20, 16777215);
			}
		}

		this.shopList.detailPanel.paint(g);


		drawCategoryPanel(g, this.tabX , this.tabY + this.bagOffsetY, this.tabWidth, this.tabHeight);

		// The bag panel is one row taller than the shop panel, matching the height used for
		// bagOffsetY.
		paintPanel(g, this.panelX, this.panelY + this.bagOffsetY,
				this.panelWidth, this.panelHeight + singleRowHeight, 6902323, true);

		if (this.sellList == null||this.sellList.consumeEmptyFlag()) {
			if (this.sellList == null) {
				this.sellList = new FoodGrid(this.panelX + 15, this.gridY + this.bagOffsetY, this.gridRows, scaleWidth(6), 8, 16, true);
			}

			this.fillSellList();
		}

		// Only state 5 lets the bag grid take focus.
		this.sellList.setEnabled(this.state == 5);
		this.sellList.paint(g);
		drawSellInfo(g, this.panelX, this.infoY + this.bagOffsetY, this.panelWidth, this.infoHeight);
		paintMoneyRows(g, this.panelX + 6, this.moneyY,this.panelWidth - 12, new int[]{1});
		paintHint(g, "上、下（按2、8键）选择类别，按左软键或中键进行操作");

		// The dialog is labelled with the selected cell of whichever grid has focus.
		if(Draw.quantityDialogVisible) {
			switch (this.state) {
			case 2:
				Draw.paintQuantityDialog(g, this.shopList.getSelectedLabel());
				break;
			case 5:
				Draw.paintQuantityDialog(g, this.sellList.getSelectedLabel());
				break;

			}

		}
	}

	/**
	 * While the quantity dialog is open, every key goes to it, with an upper limit worked out for
	 * the current trade. Otherwise the key drives the state machine: extraKeyA or 8 confirms,
	 * extraKeyB backs out, and keys 1, 2, 5 and 6 move or switch.
	 */
	public final void onKey(int key) {

		if(Draw.quantityDialogVisible) {
			short maxQuantity = 0;
			if (this.state == 2) {
				short byMoney = 0;
				short bySpace = 0;
				short index;
				if (this.shopType == 1) {
					index = ItemManager.findIndex(this.shopList.getSelectedItemId());
					// Integer division gives the count that money can afford. For example, money
					// 250 and price 30 give 8.
					byMoney = (short)(money / ItemManager.buyPrices[index]);
					// Space limits the buy only when canAdd is false and the bag's kinds already
					// reach bagCapacity; then the result is 0. Otherwise it is byMoney + 1, so the
					// money limit decides.
					bySpace = (short) (!canAdd((byte) 0, this.shopList.getSelectedItemId()) && ItemBag.bagCapacity <= ItemManager.countUsableKinds() ? 0 : byMoney + 1);
				} else if (this.shopType == 2) {
					index = Equipment.indexOfId(this.shopList.getSelectedItemId());
					byMoney = (short)(money / Equipment.buyPrices[index]);
					// Each piece of equipment takes its own slot, so the free slot count is the
					// limit. For example, capacity 20 with 18 pieces held gives 2.
					bySpace = (short) (ItemBag.bagCapacity - Equipment.countEquips());
				} else if (this.shopType == 3) {
					index = Buff.indexOf(this.shopList.getSelectedItemId());
					byMoney = (short)(money / Buff.buyPrices[index]);
					bySpace = (short) (!canAdd((byte) 2, this.shopList.getSelectedItemId()) && ItemBag.bagCapacity <= Buff.kindCount() ? 0 : byMoney + 1);
				}
				Pet.logLine("银两可购买的最大数量 : " + byMoney);
				Pet.logLine("空间可购买的最大数量 : " + bySpace);
				// The smaller of the two limits wins. With byMoney 8 and bySpace 2, at most 2 can
				// be bought.
				maxQuantity = byMoney < bySpace ? byMoney : bySpace;
			} else if (this.state == 5) {
				if (this.category == 0) {
					// Category 1 (equipment) leaves maxQuantity at 0, because equipment is sold
					// through showChoice rather than the quantity dialog.
					maxQuantity = ItemManager.countItem(this.sellList.getSelectedItemId());
				} else if (this.category == 2) {
					maxQuantity = Buff.countOf(this.sellList.getSelectedItemId());
				}
				Pet.logLine("当前选中物品数量 : " + maxQuantity);
			}

			// States 1, 3 and 4 reach this call with a limit of 0.
			Draw.handleQuantityKey(key, maxQuantity, "是否交易?", (byte)5);
			return;
		} 
		switch (this.state) {
		case 1:
			if (key == KeyMapper.extraKeyA || key == 8) {
				this.state = 2;
				return;
			}
			if(key == KeyMapper.extraKeyB) {
				returnToMain();
				GameScreen.instance.infoScreen.menu.setSelected(0);
				return;
			}

			// From the shop tab, key 6 moves focus to the bag tab; key 1 in state 3 moves it back.
			if (key == 6) {
				this.state = 3;
				return;
			}

			break;
		case 2:
			if (key == 2 || key == 5 || key == 1 || key == 6) {
				this.shopList.moveSelection(key, false);
				return;
			}

			if(key == KeyMapper.extraKeyB) {
				this.state = 1;
				return;
			}

			if (key == KeyMapper.extraKeyA || key == 8) {
				// Blank cells, which have an id of zero or less, open no dialog.
				if (this.shopList.getSelectedItemId() <= 0) {
					return;
				}
				short price = 0;
				if (this.shopType == 1) {
					price = ItemManager.buyPrices[ItemManager.findIndex(this.shopList.getSelectedItemId())];
				} else if (this.shopType == 2) {
					price = Equipment.buyPrices[Equipment.indexOfId(this.shopList.getSelectedItemId())];
				} else if (this.shopType == 3) {
					price = Buff.buyPrices[Buff.indexOf(this.shopList.getSelectedItemId())];
				}
				System.out.println("购买 : " + price);
				// The unit price is set before the dialog opens, so the dialog works from this
				// item's price.
				Draw.setUnitPrice(price);
				
				Draw.openQuantityDialog();
				return;
			}
			break;
		case 3:
			if (key == KeyMapper.extraKeyA || key == 8) {
				this.state = 4;
				return;
			}
			if (key == KeyMapper.extraKeyB) {
				returnToMain();
				GameScreen.instance.infoScreen.menu.setSelected(0);
				return;
			}
			if (key == 1) {
				this.state = 1;
				return;
			}
			break;
		case 4:
			if (key == 1 || key == 6) {

				Draw.clearGrid(this.sellList);
				// The grid is cleared before the category changes, so it drops the previous
				// category's entries. cycleIndex keeps the result between 0 and
				// categoryNames.length - 1.
				this.category = (byte)Draw.cycleIndex(this.category, this.categoryNames.length - 1, key);
			}

			if(key == KeyMapper.extraKeyB) {
				this.state = 3;
				return;
			}

			if (key == KeyMapper.extraKeyA || key == 8) {
				// An empty category keeps focus on the category list and shows a short message
				// instead.
				if (this.sellList.hasRealItems()) {
					this.state = 5;

				} else {
					GameScreen.instance.showTimedMessage("包中无" + this.categoryNames[this.category], 500);
				}
				return;
			} 

			break;
		case 5:
			if (key == KeyMapper.extraKeyA || key == 8) {
				if (this.sellList.getSelectedItemId() <= 0) {
					return;
				}
				if (this.category == 0 || this.category == 2) {
					short price = 0;
					if (this.category == 0) {
						// For category 0, sellPrices is read as the sell price. drawSellInfo and
						// confirmTrade read the same field, so all three must stay consistent.
						price = ItemManager.sellPrices[ItemManager.findIndex(this.sellList.getSelectedItemId())];
					} else if (this.category == 2) {
						price = Buff.sellPrices[Buff.indexOf(this.sellList.getSelectedItemId())];
					}
					System.out.println("购买 : " + price);
					Draw.setUnitPrice(price);
					
					Draw.openQuantityDialog();
					return;
				}  else if (this.category == 1) {
					// Equipment is sold one piece at a time through a yes/no choice, so no
					// quantity is asked.
					GameScreen.instance.showChoice("是否交易?", (byte)5);
				}
				return;
			} 
			if(key == KeyMapper.extraKeyB) {
				this.state = 4;
				return;
			} 
			if (key == 2 || key == 5 || key == 1 || key == 6) {
				this.sellList.moveSelection(key, false);
				return;
			}

			break;


		}
	}

	/**
	 * Fills the bag grid from the selected category's stock, then pads it with blanks up to
	 * bagCapacity. Items in category 3 are never offered for sale.
	 */
	private void fillSellList() {
		// Reads itemBag, equipBag, stuffBag and bagCapacity, which are fields of the superclass.
		// Each category's load call runs before its bag is read.
		if (this.category == 0) {
			ItemManager.loadItems();
			for(short i = 0; itemBag != null && i < itemBag.length; ++i) {
				short index = ItemManager.findIndex(itemBag[i][0]);
				if (index >= 0 && ItemManager.categories[index] != 3) {
					this.sellList.addItem(ItemManager.itemNames[index], ItemManager.icons[index], itemBag[i][0],itemBag[i][1], 16777215);
				}
			}
		} else if (this.category == 1) {

			Equipment.loadEquips();
			// equipBag is grouped by equipment type, and each group is walked in slot order.
			for(short type = 0; equipBag != null && type < equipBag.length; ++type) {

				for(short i = 0; equipBag[type] != null && i < equipBag[type].length; ++i) {

					short index;
					if ((index = Equipment.indexOfId((equipBag[type][i].itemId))) >= 0) { //根据id查询装备的索引

						// The uid is stored with the cell so a sale can find this exact piece,
						// even when several pieces share an item id.
						this.sellList.addStyledItem(Equipment.names[index], Equipment.icons[index], equipBag[type][i].itemId, 1, 16777215, equipBag[type][i].uid);
					}
				}
			}
		} 
		else if(this.category == 2) {
			Buff.loadTable();
			for(short i = 0; stuffBag != null && i < stuffBag.length; ++i) {
				short id = stuffBag[i][0];
				short index = Buff.indexOf(id);

				this.sellList.addItem(Buff.names[index], Buff.icons[index], id, stuffBag[i][1], 16777215);
			}

		}

		// The padding makes the grid show bagCapacity cells in total. For example, capacity 24
		// with 7 kinds held adds 17 blanks.
		int used = this.sellList.getItemCount();
		Pet.logLine("总格子数 : " + bagCapacity);
		Pet.logLine("已占用格子数 : " + used);
		this.sellList.addEmptyItems(bagCapacity - used, 16777215);

		this.sellList.clampSelection();
	}

	/**
	 * In state 2, buys Draw.quantity of the selected goods and charges price times quantity. In
	 * state 5, sells from the bag and adds the income.
	 */
	public final void confirmTrade() {

		if(this.state == 2) {
			int cost = 0;

			if(shopType == 1) {
				short index = ItemManager.findIndex(this.shopList.getSelectedItemId());
				// The cost uses the same buyPrices entry that onKey showed and used for its limit.
				cost = ItemManager.buyPrices[index] * Draw.quantity;
				ItemManager.addItem(this.shopList.getSelectedItemId(), Draw.quantity);
			} else if(shopType == 2) {
				short index = Equipment.indexOfId(this.shopList.getSelectedItemId());
				cost = Equipment.buyPrices[index] * Draw.quantity;
				// addEquip is called once per piece, so each piece gets its own bag entry.
				for(byte n = 0; n < Draw.quantity; n++) {
					Equipment.addEquip(this.shopList.getSelectedItemId());
				}
			} else if(shopType == 3) {
				short index = Buff.indexOf(this.shopList.getSelectedItemId());
				cost = Buff.buyPrices[index] * Draw.quantity;
				Buff.addStock(this.shopList.getSelectedItemId(), Draw.quantity);
			}

			money -= cost;

			GameScreen.instance.showMessage("购买成功,消费" + cost + "两，获得" + this.shopList.getSelectedLabel() + "x" + Draw.quantity);
		} else if(this.state == 5) {
			int income = 0;
			if(this.category == 0) {
				short index = ItemManager.findIndex(this.sellList.getSelectedItemId());
				income = ItemManager.sellPrices[index] * Draw.quantity;
				ItemManager.removeItem(this.sellList.getSelectedItemId(), Draw.quantity);
			} else if(this.category == 1) {	

				int slot = -1;
				short index = Equipment.indexOfId((this.sellList.getSelectedItemId()));
				income = Equipment.sellPrices[index];
				if (index >= 0) { //根据id查询装备的索引
					// Searches only the slots for this equipment's type, looking for the entry
					// whose uid matches the selected cell.
					for(int i = 0; equipBag != null && equipBag[Equipment.types[index]] != null && i < equipBag[Equipment.types[index]].length; ++i) {
						if (equipBag[Equipment.types[index]][i].uid == this.sellList.getSelectedUid()) {
							slot = i;
							break;
						}			

					}
					// Removes only that one piece. The income is the single sellPrices value,
					// without multiplying by quantity.
					equipBag[Equipment.types[index]] = Equipment.removeAt(equipBag[Equipment.types[index]], slot);
				}
			}  else if(this.category ==2) {
				short index = Buff.indexOf(this.sellList.getSelectedItemId());
				income = Buff.sellPrices[index] * Draw.quantity;
				Buff.consumeStock(this.sellList.getSelectedItemId(), Draw.quantity);

			}


			money += income;
			GameScreen.instance.showMessage("出售成功,银两+" + income);

		}

		// The bag grid is rebuilt after every trade, buys included, so goods just bought show up
		// in it.
		Draw.clearGrid(this.sellList);
		this.fillSellList();
		// If a sale empties the category, focus goes back to the category list rather than staying
		// on a grid with no items.
		if (!this.sellList.hasRealItems() && this.state == 5) {
			this.state = 4;

		}
	}

	/**
	 * Closes the shop by clearing the info screen's sub-page, then resetting and refreshing that
	 * screen. When memory is low, it also empties the resource cache.
	 */
	private static boolean returnToMain() {
		GameScreen.instance.infoScreen.subPage = null;
		GameScreen.instance.infoScreen.resetPanels();
		GameScreen.instance.infoScreen.refresh();
		if (Config.lowMemory) {
			ResourceCache.clear();
		}
		return true;
	}

	/**
	 * Draws the bag tab and one button per category, stacked below it. When focus is on the
	 * category list or the bag grid, the current category's button is drawn active and 5 pixels
	 * further left than the others.
	 */
	private void drawCategoryPanel(Graphics g, int x, int y, int width, int height) {

		paintButton(g, "包裹", x + ((this.state >= 3) ? 0 : 5), y, width, height, this.state >= 3);


		// Each category button is four fifths of the tab width and right-aligned to it. A width of
		// 60 gives itemWidth 48 and itemX = x + 12.
		int itemWidth = (width << 2) / 5;
		int itemX = x + (width - itemWidth);

		for(byte i = 0; this.categoryNames != null && i < this.categoryNames.length; ++i) {

			if (this.state >= 4 && i == this.category) {
				paintButton(g, this.categoryNames[i], itemX, y + (height + scaleSmallHeight(2)) * (i + 1), itemWidth, height, true);

			} else {
				paintButton(g, this.categoryNames[i], itemX + 5, y + (height + scaleSmallHeight(2)) * (i + 1), itemWidth, height, false);

			}
		}
	}

	/**
	 * Fills the bag grid's detail panel with the selected cell's name, count, unit sell price and
	 * description, but only while the bag grid has focus.
	 */
	private void drawSellInfo(Graphics g, int x, int y, int width, int height) {
		StringBuffer info = new StringBuffer();

		if (this.state == 5 && this.sellList.getSelectedItemId() > 0) {

			short index;
			if (this.category == 0) {
				info.append(this.sellList.getSelectedLabel() + "x" + this.sellList.getSelectedCount() + "|");

				if ((index = ItemManager.findIndex(this.sellList.getSelectedItemId())) >= 0) {
					info.append("出售单价：" + ItemManager.sellPrices[index] + "两|");

					info.append(ItemManager.describe(this.sellList.getSelectedItemId(), true, true));

				}
			 } else if (this.category == 1) {
				info.append(this.sellList.getSelectedLabel() + "|");

				int slot = -1;
				if ((index = Equipment.indexOfId(this.sellList.getSelectedItemId())) >= 0) { //根据id查询装备的索引
					// Finds the bag entry whose uid matches the selected cell, so the text
					// describes that piece itself rather than the catalogue template used on the
					// buy side.
					for(int i = 0; equipBag != null && equipBag[Equipment.types[index]] != null && i < equipBag[Equipment.types[index]].length; ++i) {
						if (equipBag[Equipment.types[index]][i].uid == this.sellList.getSelectedUid()) {
							slot = i;
							break;
						}			

					}
					info.append("出售单价：" + Equipment.sellPrices[index] + "两|");
					info.append(equipBag[Equipment.types[index]][slot].describe(null));
				}

			} else if (this.category == 2) {

				info.append(this.sellList.getSelectedLabel() + "x" + this.sellList.getSelectedCount() + "|");

				if ((index = Buff.indexOf(this.sellList.getSelectedItemId())) >= 0) {
					info.append("出售单价：" + Buff.sellPrices[index] + "两|");

					info.append(Buff.descriptions[index]);

				}
			} 

		}


		// As with the goods panel, text is added only when this panel is first made or has been
		// emptied.
		if (this.sellList.detailPanel == null || this.sellList.detailPanel.hasNoItems()) {
			if (this.sellList.detailPanel == null) {
				this.sellList.detailPanel = new TextPanel(x + 12, y, width - 24, height, 3, (byte)2, (byte)1);
			}

			if (info.length() != 0) {
				this.sellList.detailPanel.addSplitText(info.toString(), "|", 20, 16777215);
			}
		}
		this.sellList.detailPanel.paint(g);
	}
}
