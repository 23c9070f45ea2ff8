import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop screen with two grids: the shop's goods on top and the player's bag below for selling.
 * State runs 1 shop tab, 2 goods grid, 3 bag tab, 4 category column, 5 bag grid.
 */
public final class ShopScreen extends SettingsPage {
	private static short[][][] shopItems2;

	private static short[][][] equipItems;

	private static short[][][] materialItems;

	/**
	 * 1	道具
	 * 2	装备
	 * 3	材料
	 */
	public byte shopType;

	/** 1 商店 2 商品 3 包裹 4 类别 5 物品 */
	private byte state;

	/** 商店id */
	public byte selectedId;

	/** 0 道具 1 装备 2 材料*/
	private byte category;

	private String[] categoryNames ;

	private Image titleImage;

	private FoodGrid shopList;

	private FoodGrid bagList2;
	 private byte listX ;
	 private byte listY;
	 private short cellWidth;
	 private short panelHeight;
	 private short rowY;
	 private byte columnX;
	 private short infoWidth;
	 private short infoY;
	 private byte lineHeight;
	 private short offsetY;
	 private short hintY;
	 private byte labelX2;
	 private byte labelWidth ;
	 private short panelX; 
	 private short panelWidth;
	 
	public ShopScreen() {
		if (Config.lowMemory) {
			ResourceCache.clear();
		}
		this.titleImage = Draw.loadImage(this.titleImage, "/sys/uitoptitle08.png");

		// The three tables are static, so the shop file is parsed once per run and shared by every
		// later instance. Any table still null triggers a reparse of all three.
		if (shopItems2 == null||equipItems == null||materialItems == null) {

			String text = TextUtil.loadResourceText("/bin/shop.txt", true);

			String[][] rows;
			// Each row holds two tab-separated columns: column 0 starts with the shop id that the
			// lookup in paintContent matches, and column 1 lists the goods ids for that shop.
			if ((rows = TextUtil.parseTable(text, "item:", "end", "\t")) != null) {
				shopItems2 = new short[rows.length][2][];

				for (int i = 0; i < rows.length; ++i) {
					shopItems2[i] = new short[2][];
					shopItems2[i][0] = TextUtil.splitShorts(rows[i][0], ",");
					shopItems2[i][1] = TextUtil.splitShorts(rows[i][1], ",");
				}

			}

			if ((rows = TextUtil.parseTable(text, "equip:", "end", "\t")) != null) {
				equipItems = new short[rows.length][2][];

				for (int i = 0; i < rows.length; ++i) {
					equipItems[i] = new short[2][];
					equipItems[i][0] = TextUtil.splitShorts(rows[i][0], ",");
					equipItems[i][1] = TextUtil.splitShorts(rows[i][1], ",");
				}

			}

			if ((rows = TextUtil.parseTable(text, "mat:", "end", "\t")) != null) {
				materialItems = new short[rows.length][2][];

				for (int i = 0; i < rows.length; ++i) {
					materialItems[i] = new short[2][];
					materialItems[i][0] = TextUtil.splitShorts(rows[i][0], ",");
					materialItems[i][1] = TextUtil.splitShorts(rows[i][1], ",");
				}

			}
		}
		
		categoryNames = new String[]{"道具", "装备", "材料"};
		 listX = (byte) scaleHeight(2) ;
		 // The derived layout fields below depend on one another, so this order matters. cellWidth
		 // is twenty times listX, for example 40 when listX is 2.
		 listY = (byte) (topGap + scaleSmallHeight(6) + 6 + scaleSmallHeight(4)) ;
		 cellWidth = (short) (20 * listX);
		 panelHeight = (short) scaleHeight(45);
		 rowY = (short) (listY + cellWidth
		+ 6 + scaleSmallHeight(4)) ;
		columnX = (byte) (topGap + scaleSmallHeight(6));
		 infoWidth = (short) ((cellWidth + panelHeight)
		+ (6 + scaleSmallHeight(4)) * 2 + scaleHeight(4)) ;
		 infoY = (short) (columnX + scaleHeight(4)) ;
		 lineHeight = (byte) paddedSizeSmall(24 ,TextUtil.fontHeight) ;
		 // Places the bag panel below the shop panel, splitting the leftover screen height evenly
		 // above and below it.
		 offsetY = (short) (infoWidth + ((GameScreen.instance.screenHeight - (columnX + infoWidth) 
				 - footerY 
				 - (infoWidth + singleRowHeight)) / 2));
		 hintY = (short) (rowY + offsetY + panelHeight + scaleSmallHeight(3)) ;
		 labelX2 = (byte) scaleWidth(7) ;
		 labelWidth = (byte) cappedSize(56 ,TextUtil.fontWidth << 1) ;
		 panelX = (short) (labelX2 + labelWidth - 5);
		 panelWidth = (short) (GameScreen.instance.screenWidth - panelX - labelX2);
		this.state = 1;


	}

	public final void paintContent(Graphics g) {
		paintFrame(g, this.titleImage);
		paintButton(g, "商店", this.labelX2 + ((this.state <= 2) ? 0 : 5), this.infoY, this.labelWidth, this.lineHeight, this.state <= 2);
		paintPanel(g, this.panelX, this.columnX, this.panelWidth, this.infoWidth, 5309184, false);
		if (this.shopList == null || this.shopList.consumeEmptyFlag()) {

			if (this.shopList == null) {
				this.shopList = new FoodGrid(this.panelX + 15, this.listY, this.listX, scaleWidth(6), 8, 16, true);
				this.shopList.markerStyle = 2;
				this.shopList.showFrame = false;
			}

			// Finds the table row whose first value equals selectedId. A zero or negative id, or
			// no match, leaves row at -1. The fill loops below index with row directly, so
			// selectedId must name a shop in the table for the current shopType.
			int shopId = this.selectedId;

			short row = -1;
			int i;
			if (this.shopType == 1) {
				for(i = 0; shopId > 0 && shopItems2 != null && i < shopItems2.length; ++i) {
					if (shopItems2[i][0][0] == shopId) {
						row = (short)i;
						break;
					}

				}

			} else if (this.shopType == 2) {
				i = 0;
				while(shopId > 0 && equipItems != null && i < equipItems.length) {
					if (equipItems[i][0][0] == shopId) {
						row = (short)i;
						break;
					}
					++i;
				}

			} else if (this.shopType == 3) {
				for(i = 0; shopId > 0 && materialItems != null && i < materialItems.length; ++i) {
					if (materialItems[i][0][0] == shopId) {
						row = (short)i;
						break;
					}
				}
			}			

			short index;
			if (this.shopType == 1) {
				for(i = 0; shopItems2[row][1] != null && i < shopItems2[row][1].length; ++i) {
					// Each goods id must exist in its item table, because a negative index from
					// the lookup is used without a check.
					index = ItemManager.findIndex(shopItems2[row][1][i]);
					this.shopList.addItem(ItemManager.itemNames[index], ItemManager.icons[index], ItemManager.itemIds[index], 1, 16315630);
				}

			}  else if (this.shopType == 2) {

				for(i = 0; equipItems[row][1] != null && i < equipItems[row][1].length; ++i) {
					index = Equipment.indexOfId(equipItems[row][1][i]);
					this.shopList.addItem(Equipment.names[index], Equipment.icons[index], Equipment.ids[index], 1, 16315630);
				}


			} else if (this.shopType == 3) {
				for(i = 0; materialItems[row][1] != null && i < materialItems[row][1].length; ++i) {
					index = Buff.indexOf(materialItems[row][1][i]);
					this.shopList.addItem(Buff.names[index], Buff.recipeData[index], Buff.ids[index], 1, 16315630);
				}
			}

			// 用空格子补满最后一行及剩余的行
			int fullRows = this.shopList.getItemCount() / this.shopList.columns + 1;
			int missing = this.shopList.columns - this.shopList.getItemCount() % this.shopList.columns;			
			int blanks;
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

		this.shopList.setEnabled(this.state == 2);
		this.shopList.paint(g);
		StringBuffer info = new StringBuffer();
		short index;
		// A zero or negative selected id marks a blank cell, so no info text is built for it.
		if (this.state == 2 && this.shopList.getSelectedValue() > 0) {
			info.append(this.shopList.getSelectedLabel() + "|");
			if (this.shopType == 1) {
				if ((index = ItemManager.findIndex(this.shopList.getSelectedValue())) >= 0) {
					// For shopType 1, buyPrices is read as the buy price here, in onKey and in
					// confirmTrade. The three places must stay consistent.
					info.append("售价：" + ItemManager.buyPrices[index] + "两|");
					info.append(ItemManager.describe(this.shopList.getSelectedValue(), true, true));
				}
			} else if (this.shopType == 2) {
				if ((index = Equipment.indexOfId(this.shopList.getSelectedValue())) >= 0) {
					info.append("售价：" + Equipment.prices[index] + "两|");
					info.append(Equipment.describeTemplate(index));
				}
			} else if (this.shopType == 3) {
				if ((index = Buff.indexOf(this.shopList.getSelectedValue())) >= 0) {
					info.append("售价：" + Buff.costs[index] + "两|");
					info.append(Buff.descriptions[index]);
				}
			}
		}


		Draw.fillTranslucentRect(g, this.panelX + 12, this.rowY, this.panelWidth - 24, this.panelHeight, 9534027, 50);
		// The text is only set while the panel asks for it. When info is empty, the panel keeps
		// its previous text.
		if (this.shopList.changeListener == null||this.shopList.changeListener.hasNoItems()) {
			if (this.shopList.changeListener == null) {
				this.shopList.changeListener = new TextPanel(this.panelX + 12, this.rowY, this.panelWidth - 24, this.panelHeight, 3, (byte)2, (byte)1);
			}

			if (info.length() != 0) {
				this.shopList.changeListener.addSplitText(info.toString(), "|", 20, 16777215);
			}
		}

		this.shopList.changeListener.paint(g);


		drawCategoryPanel(g, this.labelX2 , this.infoY + this.offsetY, this.labelWidth, this.lineHeight);

		paintPanel(g, this.panelX, this.columnX + this.offsetY,
				this.panelWidth, this.infoWidth + singleRowHeight, 6902323, true);

		if (this.bagList2 == null||this.bagList2.consumeEmptyFlag()) {
			if (this.bagList2 == null) {
				this.bagList2 = new FoodGrid(this.panelX + 15, this.listY + this.offsetY, this.listX, scaleWidth(6), 8, 16, true);
			}

			this.fillSellList();
		}

		this.bagList2.setEnabled(this.state == 5);
		this.bagList2.paint(g);
		drawSellInfo(g, this.panelX, this.rowY + this.offsetY, this.panelWidth, this.panelHeight);
		paintItemRow(g, this.panelX + 6, this.hintY,this.panelWidth - 12, new int[]{1});
		paintTitle(g, "上、下（按2、8键）选择类别，按左软键或中键进行操作");

		if(Draw.quantityDialogVisible) {
			switch (this.state) {
			case 2:
				Draw.paintQuantityDialog(g, this.shopList.getSelectedLabel());
				break;
			case 5:
				Draw.paintQuantityDialog(g, this.bagList2.getSelectedLabel());
				break;

			}

		}
	}

	public final void onKey(int key) {

		if(Draw.quantityDialogVisible) {
			// The upper limit for the quantity dialog. When buying, it is the smaller of what the
			// money covers and what the bag can hold. For stackable types, the space limit is
			// either 0 or byMoney+1, so only money limits the amount. For equipment, each piece
			// takes one free slot. When selling, the limit is the held count.
			short maxCount = 0;
			if (this.state == 2) {
				short byMoney = 0;
				short bySpace = 0;
				short index;
				if (this.shopType == 1) {
					index = ItemManager.findIndex(this.shopList.getSelectedValue());
					// The price must be nonzero, or this division throws.
					byMoney = (short)(money / ItemManager.buyPrices[index]);
					bySpace = (short) (!canAdd((byte) 0, this.shopList.getSelectedValue()) && ItemBag.bagCapacity <= ItemManager.countUsableKinds() ? 0 : byMoney + 1);
				} else if (this.shopType == 2) {
					index = Equipment.indexOfId(this.shopList.getSelectedValue());
					byMoney = (short)(money / Equipment.prices[index]);
					bySpace = (short) (ItemBag.bagCapacity - Equipment.countEquips());
				} else if (this.shopType == 3) {
					index = Buff.indexOf(this.shopList.getSelectedValue());
					byMoney = (short)(money / Buff.costs[index]);
					bySpace = (short) (!canAdd((byte) 2, this.shopList.getSelectedValue()) && ItemBag.bagCapacity <= Buff.kindCount() ? 0 : byMoney + 1);
				}
				Pet.logLine("银两可购买的最大数量 : " + byMoney);
				Pet.logLine("空间可购买的最大数量 : " + bySpace);
				maxCount = byMoney < bySpace ? byMoney : bySpace;
			} else if (this.state == 5) {
				if (this.category == 0) {
					// Category 1 (equipment) leaves maxCount at 0, because equipment is sold
					// through showChoice rather than the quantity dialog.
					maxCount = ItemManager.countItem(this.bagList2.getSelectedValue());
				} else if (this.category == 2) {
					maxCount = Buff.countOf(this.bagList2.getSelectedValue());
				}
				Pet.logLine("当前选中物品数量 : " + maxCount);
			}

			Draw.handleQuantityKey(key, maxCount, "是否交易?", (byte)5);
			return;
		} 
		switch (this.state) {
		case 1:
			// Key 8 and extraKeyA both confirm. Keys 1 and 6 move between the shop tab and the bag
			// tab.
			if (key == KeyMapper.extraKeyA || key == 8) {
				this.state = 2;
				return;
			}
			if(key == KeyMapper.extraKeyB) {
				returnToMain();
				GameScreen.instance.infoScreen.menu.setSelected(0);
				return;
			}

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
				if (this.shopList.getSelectedValue() <= 0) {
					return;
				}
				short price = 0;
				if (this.shopType == 1) {
					price = ItemManager.buyPrices[ItemManager.findIndex(this.shopList.getSelectedValue())];
				} else if (this.shopType == 2) {
					price = Equipment.prices[Equipment.indexOfId(this.shopList.getSelectedValue())];
				} else if (this.shopType == 3) {
					price = Buff.costs[Buff.indexOf(this.shopList.getSelectedValue())];
				}
				System.out.println("购买 : " + price);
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

				// The bag grid is emptied before the category changes, so the next paint rebuilds
				// it from the new category.
				Draw.clearGrid(this.bagList2);
				this.category = (byte)Draw.cycleIndex(this.category, this.categoryNames.length - 1, key);
			}

			if(key == KeyMapper.extraKeyB) {
				this.state = 3;
				return;
			}

			if (key == KeyMapper.extraKeyA || key == 8) {
				// Blank cells do not count here, so an empty category keeps focus on the category
				// column.
				if (this.bagList2.hasPricedFirst()) {
					this.state = 5;

				} else {
					GameScreen.instance.showTimedMessage("包中无" + this.categoryNames[this.category], 500);
				}
				return;
			} 

			break;
		case 5:
			if (key == KeyMapper.extraKeyA || key == 8) {
				if (this.bagList2.getSelectedValue() <= 0) {
					return;
				}
				if (this.category == 0 || this.category == 2) {
					short price = 0;
					if (this.category == 0) {
						// For category 0, sellPrices is read as the sell price. drawSellInfo and
						// confirmTrade read the same field, so all three must stay consistent.
						price = ItemManager.sellPrices[ItemManager.findIndex(this.bagList2.getSelectedValue())];
					} else if (this.category == 2) {
						price = Buff.limits[Buff.indexOf(this.bagList2.getSelectedValue())];
					}
					System.out.println("购买 : " + price);
					Draw.setUnitPrice(price);
					
					Draw.openQuantityDialog();
					return;
				}  else if (this.category == 1) {
					GameScreen.instance.showChoice("是否交易?", (byte)5);
				}
				return;
			} 
			if(key == KeyMapper.extraKeyB) {
				this.state = 4;
				return;
			} 
			if (key == 2 || key == 5 || key == 1 || key == 6) {
				this.bagList2.moveSelection(key, false);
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
		if (this.category == 0) {
			ItemManager.loadItems();
			for(short i = 0; itemBag != null && i < itemBag.length; ++i) {
				short index = ItemManager.findIndex(itemBag[i][0]);
				if (index >= 0 && ItemManager.categories[index] != 3) {
					this.bagList2.addItem(ItemManager.itemNames[index], ItemManager.icons[index], itemBag[i][0],itemBag[i][1], 16777215);
				}
			}
		} else if (this.category == 1) {

			Equipment.loadEquips();
			for(short type = 0; equipBag != null && type < equipBag.length; ++type) {

				for(short i = 0; equipBag[type] != null && i < equipBag[type].length; ++i) {

					short index;
					if ((index = Equipment.indexOfId((equipBag[type][i].itemId))) >= 0) { //根据id查询装备的索引

						this.bagList2.addStyledItem(Equipment.names[index], Equipment.icons[index], equipBag[type][i].itemId, 1, 16777215, equipBag[type][i].uid);
					}
				}
			}
		} 
		else if(this.category == 2) {
			Buff.loadTable();
			for(short i = 0; stuffBag != null && i < stuffBag.length; ++i) {
				short id = stuffBag[i][0];
				short index = Buff.indexOf(id);

				// Unlike the other branches, this index is not checked, so every buff id in stock
				// must exist in the Buff table.
				this.bagList2.addItem(Buff.names[index], Buff.recipeData[index], id, stuffBag[i][1], 16777215);
			}

		}

		int used = this.bagList2.getItemCount();
		Pet.logLine("总格子数 : " + bagCapacity);
		Pet.logLine("已占用格子数 : " + used);
		this.bagList2.addEmptyItems(bagCapacity - used, 16777215);

		this.bagList2.clampSelection();
	}

	/**
	 * Applies the trade confirmed in the dialog using Draw.quantity, then rebuilds the bag grid.
	 * If the last item was sold, focus falls back to the category column.
	 */
	public final void confirmTrade() {

		if(this.state == 2) {
			int cost = 0;

			if(shopType == 1) {
				short index = ItemManager.findIndex(this.shopList.getSelectedValue());
				cost = ItemManager.buyPrices[index] * Draw.quantity;
				ItemManager.addItem(this.shopList.getSelectedValue(), Draw.quantity);
			} else if(shopType == 2) {
				short index = Equipment.indexOfId(this.shopList.getSelectedValue());
				cost = Equipment.prices[index] * Draw.quantity;
				// Equipment is added one piece at a time, because each piece is a separate stock
				// entry with its own uid.
				for(byte n = 0; n < Draw.quantity; n++) {
					Equipment.addEquip(this.shopList.getSelectedValue());
				}
			} else if(shopType == 3) {
				short index = Buff.indexOf(this.shopList.getSelectedValue());
				cost = Buff.costs[index] * Draw.quantity;
				Buff.addStock(this.shopList.getSelectedValue(), Draw.quantity);
			}

			money -= cost;

			GameScreen.instance.showMessage("购买成功,消费" + cost + "两，获得" + this.shopList.getSelectedLabel() + "x" + Draw.quantity);
		} else if(this.state == 5) {
			int income = 0;
			if(this.category == 0) {
				short index = ItemManager.findIndex(this.bagList2.getSelectedValue());
				income = ItemManager.sellPrices[index] * Draw.quantity;
				ItemManager.removeItem(this.bagList2.getSelectedValue(), Draw.quantity);
			} else if(this.category == 1) {	

				// The sold piece is matched by uid, not by id, so duplicates of the same equipment
				// stay distinct. Only one piece is removed per trade.
				int slot = -1;
				short index = Equipment.indexOfId((this.bagList2.getSelectedValue()));
				income = Equipment.sellPrices[index];
				if (index >= 0) { //根据id查询装备的索引
					for(int i = 0; equipBag != null && equipBag[Equipment.types[index]] != null && i < equipBag[Equipment.types[index]].length; ++i) {
						if (equipBag[Equipment.types[index]][i].uid == this.bagList2.getSelectedKind()) {
							slot = i;
							break;
						}			

					}
					equipBag[Equipment.types[index]] = Equipment.removeAt(equipBag[Equipment.types[index]], slot);
				}
			}  else if(this.category ==2) {
				short index = Buff.indexOf(this.bagList2.getSelectedValue());
				income = Buff.limits[index] * Draw.quantity;
				Buff.consumeStock(this.bagList2.getSelectedValue(), Draw.quantity);

			}


			money += income;
			GameScreen.instance.showMessage("出售成功,银两+" + income);

		}

		Draw.clearGrid(this.bagList2);
		this.fillSellList();
		if (!this.bagList2.hasPricedFirst() && this.state == 5) {
			this.state = 4;

		}
	}

	/**
	 * Closes the shop subscreen and returns to the info menu. The return value is always true.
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

	private void drawCategoryPanel(Graphics g, int x, int y, int width, int height) {

		paintButton(g, "包裹", x + ((this.state >= 3) ? 0 : 5), y, width, height, this.state >= 3);


		// Category buttons are four fifths of the tab width and right-aligned. Unselected buttons
		// are shifted 5 pixels to the right.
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

	private void drawSellInfo(Graphics g, int x, int y, int width, int height) {
		StringBuffer info = new StringBuffer();

		if (this.state == 5 && this.bagList2.getSelectedValue() > 0) {

			short index;
			if (this.category == 0) {
				info.append(this.bagList2.getSelectedLabel() + "x" + this.bagList2.getSelectedId() + "|");

				if ((index = ItemManager.findIndex(this.bagList2.getSelectedValue())) >= 0) {
					info.append("出售单价：" + ItemManager.sellPrices[index] + "两|");

					info.append(ItemManager.describe(this.bagList2.getSelectedValue(), true, true));

				}
			 } else if (this.category == 1) {
				info.append(this.bagList2.getSelectedLabel() + "|");

				// This uses the same uid match as confirmTrade, so the description shown is for
				// the exact piece being sold.
				int excIdx = -1;
				if ((index = Equipment.indexOfId(this.bagList2.getSelectedValue())) >= 0) { //根据id查询装备的索引
					for(int i = 0; equipBag != null && equipBag[Equipment.types[index]] != null && i < equipBag[Equipment.types[index]].length; ++i) {
						if (equipBag[Equipment.types[index]][i].uid == this.bagList2.getSelectedKind()) {
							excIdx = i;
							break;
						}			

					}
					info.append("出售单价：" + Equipment.sellPrices[index] + "两|");
					info.append(equipBag[Equipment.types[index]][excIdx].describe((Hero)null));
				}

			} else if (this.category == 2) {

				info.append(this.bagList2.getSelectedLabel() + "x" + this.bagList2.getSelectedId() + "|");

				if ((index = Buff.indexOf(this.bagList2.getSelectedValue())) >= 0) {
					info.append("出售单价：" + Buff.limits[index] + "两|");

					info.append(Buff.descriptions[index]);

				}
			} 

		}


		if (this.bagList2.changeListener == null || this.bagList2.changeListener.hasNoItems()) {
			if (this.bagList2.changeListener == null) {
				this.bagList2.changeListener = new TextPanel(x + 12, y, width - 24, height, 3, (byte)2, (byte)1);
			}

			if (info.length() != 0) {
				this.bagList2.changeListener.addSplitText(info.toString(), "|", 20, 16777215);
			}
		}
		this.bagList2.changeListener.paint(g);
	}
}
