/*
 * Drives the equipment strengthening page: one equipment slot, three material slots and a charm
 * slot above a 强化 button, with a popup list for filling a slot. In mode 1 the cursor moves over
 * the slots. Modes 2, 3 and 4 show itemList, which refreshItemList fills with equipment, matching
 * materials or usable charms. confirmSelection then takes the chosen item out of its bag and puts
 * it in the slot. Confirming on the button asks about the cost, and paintContent applies the
 * dialog's answer by charging money and using up the slotted items. Leaving the page gives every
 * slotted item back through returnEquipment.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnhanceScreen extends SettingsPage
{
	/**
	 * 1 shows the slots; 2, 3 and 4 show the popup list of equipment, materials or charms.
	 */
	private byte mode;//模式
	/**
	 * 0 is the equipment slot, 1 to 3 the material slots, 4 the charm slot and 5 the 强化 button,
	 * matching the highlight positions in paintContent.
	 */
	private byte cursor;//游标
	/**
	 * Holds cursor values 0 to 4 only, so the button cannot be reached through this table.
	 */
	private byte[][] navTableMain = { { 1, 1, 0 }, { 2, 1, 0 }, { 3, 1, 0 },
	{ 4, 1, 1 }, { 0, 6, 1 }, { 1, 6, 4 }, { 2, 6, 4 },
	{ 3, 6, 4 }, { 1, 5, 2 }, { 2, 5, 3 }, { 2, 2, 1 },
	{ 3, 2, 2 } };
	/**
	 * Used only when navTableMain gives no move and isFullyEquipped is true; the button value 5
	 * appears only in this table.
	 */
	private byte[][] navTableAlt =
	{ { 0, 1, 5 }, { 5, 1, 4 }, { 4, 6, 5 }, { 5, 6, 0 } };

	/**
	 * Fallback used while some slot is empty; it links only the equipment slot 0 and the charm
	 * slot 4.
	 */
	private byte[][] navTableSingle = { { 0, 1, 4 }, { 4, 6, 0 } };
	/**
	 * 1, 2 or 3, set in confirmSelection from the equipment type; selects which material kind the
	 * bag list shows and indexes materialNames as materialKind - 1.
	 */
	private byte materialKind;
	/**
	 * Indexed by materialKind - 1 for the empty-bag message, e.g. kind 2 gives "皮革".
	 */
	private final String[] materialNames =
	{ "矿石", "皮革", "宝石" };
	/**
	 * While in the slot the piece is removed from equipBag; returnEquipment, or reaching level 5,
	 * puts it back.
	 */
	private Equipment equipment;
	/**
	 * Item ids placed in the three material slots, 0 meaning empty; each was taken out of stock
	 * when placed.
	 */
	private short[] materials = { 0, 0, 0 };
	/**
	 * Item id of the placed charm, 0 meaning empty.
	 */
	private short charm;
	private Image titleImage;
	private Image slotImage;
	private FoodGrid itemList;
	private byte panelMargin;
	private byte panelY;
	private short panelHeight;
	private byte buttonHeight;
	private short buttonY;
	private byte paddingX;
	private short innerWidth;
	private byte buttonWidth;

	public EnhanceScreen()
	{
		// On low-memory devices the resource cache is dropped before the item tables and images
		// are loaded.
		if (Config.lowMemory)
		{
			ResourceCache.clear();
		}
		ItemManager.loadItems();
		this.titleImage = Draw.loadImage(this.titleImage, "/sys/uitoptitle11.png");
		this.slotImage = Draw.loadImage(this.slotImage, "/sys/uiK03.png");
		this.panelMargin = ((byte) scaleSmallHeight(36));
		this.panelY = ((byte) (topGap + scaleSmallHeight(6)));
		// Panel holds a top margin of panelMargin, three 22px slot rows with 18px gaps, two margins
		// and the footer row.
		this.panelHeight = ((short) ((this.panelMargin << 1) + singleRowHeight + 2
				+ 66 + 36));

		this.buttonHeight = ((byte) paddedSizeSmall(24, TextUtil.fontHeight));
		// Centres the button in the gap between the panel bottom and the footer, e.g. panel bottom
		// 200, screen 320, footer 20, button 24 gives 200 + (320-200-20-24)/2 = 238.
		this.buttonY = ((short) (this.panelY + this.panelHeight + (GameScreen.instance.screenHeight
				- (this.panelY + this.panelHeight) - footerHeight - this.buttonHeight) / 2));

		this.paddingX = ((byte) scaleWidth(8));
		this.innerWidth = ((short) (GameScreen.instance.screenWidth - (this.paddingX << 1)));
		this.buttonWidth = ((byte) cappedSize(56, TextUtil.fontWidth << 1));
		this.mode = 1;
		this.cursor = 0;
	}

	public final void paintContent(Graphics g)
	{
		paintFrame(g, this.titleImage);
		byte paddingX = this.paddingX;
		byte panelY = this.panelY;
		short innerWidth = this.innerWidth;
		short panelHeight = this.panelHeight;
		byte panelMargin = this.panelMargin;

		byte slotGap = (byte) scaleWidth(12); // 槽位与面板左边距
		byte slotSpacing = (byte) scaleWidth(9); // 槽位间距
		byte textGap = (byte) scaleWidth(12); // 槽位与文本间距
		short slotX = (short) (paddingX + slotGap);
		short row1Y, row2Y, row3Y;
		row1Y = (short) (panelY + panelMargin);
		row2Y = (short) (row1Y + 22 + 18);
		row3Y = (short) (row2Y + 22 + 18);

		paintPanel(g, paddingX, panelY, innerWidth, panelHeight, 8086861,
				false);
		String equipTip = "请放入需要强化的装备";
		String materialTip = "需要的材料";
		String charmTip = "需要的强化符";
		g.setColor(5260842);
		Draw.fillBox(g, slotX, row1Y, 22, 22);
		g.setColor(0);
		Draw.drawFrame(g, slotX + 2, row1Y + 2, 18, 18);
		// The plus sits 9 px below the slot, in the middle of the 18 px gap between rows.
		drawPlus(g, slotX + 11, row1Y + 22 + 9);
		short equipIdx;
		if (this.equipment != null
				&& (equipIdx = Equipment
						.indexOfId(this.equipment.itemId)) >= 0)
		{
			byte iconIdx;
			Image img;
			// The second icon value is reduced by one before being passed as the frame to draw.
			if ((img = Draw
					.getIconImage(iconIdx = Equipment.icons[equipIdx][0])) != null)
			{
				TextUtil.drawFrame(
						g,
						img,
						Draw.getIconSize(iconIdx)[0],
						Draw.getIconSize(iconIdx)[1],
						(short) (Equipment.icons[equipIdx][1] - 1),
						slotX + 11, row1Y + 11, 3, 0);
			}
			// The tip becomes the equipment name with its level, e.g. name followed by "+3".
			equipTip = Equipment.names[equipIdx] + "+"
					+ this.equipment.strengthenLevel;
		}
		TextUtil.drawOutlinedText(g, equipTip, slotX + 22 + textGap, row1Y
				+ (22 - TextUtil.fontHeight) / 2, 16777215, 0, 20);
		for (byte slot = 0; slot < 3; slot++)
		{
			// Slots step by slotSpacing + 22, e.g. slotX 20 and spacing 9 place them at 20, 51 and
			// 82.
			int slotPosX = slotX + (slotSpacing + 22) * slot;

			g.setColor(4070403);
			Draw.fillBox(g, slotPosX + 2, row2Y + 2, 18, 18);
			g.setColor(16445922);
			Draw.fillBox(g, slotPosX + 1, row2Y + 1, 20, 19);
			g.setColor(11111804);
			g.drawLine(slotPosX, row2Y + 22 - 2, slotPosX + 20, row2Y + 22 - 2);
			g.setColor(4929552);
			Draw.drawFrame(g, slotPosX, row2Y, 22, 22);

			g.drawImage(this.slotImage, slotPosX, row2Y, 20);
			Draw.drawRegion(g, this.slotImage, 0, 0,
					this.slotImage.getWidth(),
					this.slotImage.getHeight(), 2, slotPosX + 22, row2Y,
					24);
			if (slot < 2)
			{
				int barH = 9;
				int barY = row2Y + 9;
				// Each bar starts at the right edge of slot 0 or 1, joining it to the next slot,
				// so two bars are drawn.
				int barX = slotX + 22 + (slotSpacing + 22) * slot;
				g.setColor(1769472);
				Draw.fillBox(g, barX, barY, 9, 4);
				g.setColor(16756224);
				g.drawLine(barX, barY + 1, barX - 1 + 9, barY + 1);
				g.setColor(15233024);
				g.drawLine(barX, barY + 2, barX - 1 + 9, barY + 2);
			}
		}
		drawPlus(g, slotX + 11, row2Y + 22 + 9);
		for (byte materialIdx = 0; materialIdx < this.materials.length; materialIdx++)
		{
			short matIndex;
			if (this.materials[materialIdx] > 0
					&& (matIndex = Buff.indexOf(this.materials[materialIdx])) >= 0)
			{
				byte matIcon;
				Image img;
				if ((img = Draw.getIconImage(matIcon = Buff.icons[matIndex][0])) != null)
				{
					TextUtil.drawFrame(g, img, Draw.getIconSize(matIcon)[0],
							Draw.getIconSize(matIcon)[1],
							(short) (Buff.icons[matIndex][1] - 1), slotX + 11 + materialIdx * (slotSpacing + 22), row2Y + 11, 3, 0);
				}
				// The tip changes only once an icon has drawn and no material slot holds 0.
				if (!TextUtil.contains(this.materials, 0))
				{
					materialTip = "材料充足";
				}
			}
		}
		TextUtil.drawOutlinedText(
				g,
				materialTip,
				slotX + 22 + ((slotSpacing + 22) << 1) + textGap,
				row2Y + (22 - TextUtil.fontHeight) / 2, 16777215, 0, 20);
		g.setColor(4207141);
		short charmIndex;
		Draw.fillBox(g, slotX, row3Y, 22, 22);
		if (this.charm > 0
				&& (charmIndex = Buff.indexOf(this.charm)) >= 0)
		{
			byte charmIcon;
			Image img;
			if ((img = Draw.getIconImage(charmIcon = Buff.icons[charmIndex][0])) != null)
			{
				TextUtil.drawFrame(g, img, Draw.getIconSize(charmIcon)[0],
						Draw.getIconSize(charmIcon)[1],
						(short) (Buff.icons[charmIndex][1] - 1), slotX + 11,
						row3Y + 11, 3, 0);
			}
			charmTip = Buff.names[charmIndex];
		}
		TextUtil.drawOutlinedText(g, charmTip, slotX + 22 + textGap, row3Y
				+ (22 - TextUtil.fontHeight) / 2, 16777215, 0, 20);
		int hlX = 0;
		short hlY = 0;
		// Cursor 5 is on the button, which shows its own highlight, so no slot frame is drawn.
		if (this.cursor != 5)
		{
			if (this.cursor == 0)
			{
				hlX = slotX;
				hlY = row1Y;
			} else if (this.cursor > 0 && this.cursor <= 3)
			{
				hlX = slotX + (slotSpacing + 22) * (this.cursor - 1);
				hlY = row2Y;
			} else if (this.cursor == 4)
			{
				hlX = slotX;
				hlY = row3Y;
			}
			Draw.drawCursor(g, hlX, hlY, 22, 22);
		}
		// Money row sits one row height above the panel bottom, inset 6 px on each side.
		this.paintMoneyRows(g, paddingX + 6, panelY + panelHeight
				- singleRowHeight, innerWidth - 12, new int[]
		{ 1 });
		short buttonY = this.buttonY;
		byte buttonWidth = this.buttonWidth;
		byte buttonHeight = this.buttonHeight;
		paintButton(g, "强化", GameScreen.instance.screenWidth / 2 - buttonWidth
				/ 2, buttonY, buttonWidth, buttonHeight, this.cursor == 5);
		paintHint(g, "按左软键或中键进行操作");
		if (Draw.dialogShowing)
		{
			byte clickAction = Draw.paintDialog(g);
			if (clickAction == 2)
			{
				// Cost is charged before strengthen and before the slots are cleared, because
				// calcStrengthenCost reads materials.
				money -= this.equipment.calcStrengthenCost(this.materialKind, this.materials);
				String resultText = this.equipment.strengthen(this.materials);

				// No addStock here: these items left stock when they were placed, so strengthening
				// uses them up.
				this.materials[2] = 0;
				this.materials[1] = 0;
				this.materials[0] = 0;
				this.charm = 0;
				// At level 5 or more the piece goes back to its bag and the slot empties;
				// refreshItemList also offers only pieces below 5.
				if (this.equipment.strengthenLevel >= 5)
				{
					equipBag[Equipment.getType(this.equipment.itemId)] = Equipment
							.append(
									equipBag[Equipment
											.getType(this.equipment.itemId)],
									this.equipment);
					this.equipment = null;
					this.cursor = 0;
				} else
				{
					// The piece stays, so the cursor moves to the first material slot for the next
					// round.
					this.cursor = 1;
				}
				Draw.showProgressResult(resultText, false);
			} else if (clickAction == 3)
			{
				// On cancel, the cursor stays on the button so the player can confirm again.
				this.cursor = 5;
				Draw.showProgressResult("进度终止", false);
			}
		}
		if (mode != 1)
		{
			// Centres the 158x154 popup, e.g. a 240 px wide screen gives x = 41.
			short popX = (short) ((GameScreen.instance.screenWidth - 158) / 2);
			short popY = (short) ((GameScreen.instance.screenHeight - 154) / 2);
			// itemList is built once and reused; it is refilled when new or when consumeEmptyFlag
			// reports true.
			if (this.itemList == null || this.itemList.consumeEmptyFlag())
			{
				if (this.itemList == null)
				{
					this.itemList = new FoodGrid(popX + 15, popY + 3 + 7, 2, 5,
							8, 16, true);
					this.itemList.detailPanel = new TextPanel(popX + 10, popY + 65,
							138, 80, 5, (byte) 2, (byte) 1);
				}
				this.refreshItemList();
			}
			// Detail text is built only while the panel is empty and a real item (id > 0) is
			// selected, so it is not added again every frame.
			if ((this.itemList.detailPanel == null || this.itemList.detailPanel.hasNoItems())
					&& this.itemList.getSelectedItemId() > 0)
			{
				StringBuffer buffer = new StringBuffer();
				if (this.mode == 2)
				{
					Equipment equip = Equipment.findById(this.itemList.getSelectedUid());
					buffer.append(equip.name + "|");
					buffer.append(equip.describe(null));
				} else if (this.mode == 3)
				{
					short recordId = Buff.indexOf(this.itemList.getSelectedItemId());
					buffer.append(this.itemList.getSelectedLabel() + "|");
					buffer.append("强化加成" + Buff.values[recordId] + "%|");
					buffer.append(Buff.descriptions[recordId]);
				} else if (this.mode == 4)
				{
					short recordId = Buff.indexOf(this.itemList.getSelectedItemId());
					buffer.append(this.itemList.getSelectedLabel() + "|");
					buffer.append(Buff.descriptions[recordId]);
				}
				this.itemList.detailPanel.addSplitText(buffer.toString(), "|", 20, 16315630);
			}
			// When refreshItemList found nothing, it has already set mode back to 1, and the popup
			// is skipped.
			if (this.itemList.hasRealItems())
			{
				String helpText = "";
				if (this.mode == 2)
				{
					helpText = "请选择装备";
				} else if (this.mode == 3)
				{
					helpText = "请选择材料";
				} else if (this.mode == 4)
				{
					helpText = "请选择强化符";
				}
				Draw.drawPopup(g, popX, popY, 158, 154, helpText);
				this.itemList.paint(g);
				this.itemList.detailPanel.paint(g);
			}
		}
	}

	private void refreshItemList()
	{
		String emptyMsg = "";
		if (this.mode == 2)
		{
			// Only pieces below level 5 are offered, the level at which a piece leaves the slot.
			for (short i = 0; equipBag != null && i < equipBag.length; i++)
			{
				for (short j = 0; equipBag[i] != null && j < equipBag[i].length; j++)
				{
					short idx;
					if ((idx = Equipment
							.indexOfId(equipBag[i][j].itemId)) >= 0
							&& equipBag[i][j].strengthenLevel < 5)
					{
						// The uid is passed so confirmSelection can pick this exact piece among
						// pieces sharing an itemId.
						this.itemList.addStyledItem(equipBag[i][j].name + "+"
								+ equipBag[i][j].strengthenLevel,
								Equipment.icons[idx], equipBag[i][j].itemId,
								1, 16777215, equipBag[i][j].uid);
					}
				}
			}
			emptyMsg = "包中无可强化装备";
		} else if (this.mode == 3)
		{
			// Lists only materials whose kind matches materialKind, e.g. materialKind 2 shows kind 2
			// materials.
			for (byte i = 0; stuffBag != null && i < stuffBag.length; i++)
			{
				short idx = Buff.indexOf(stuffBag[i][0]);
				if (Buff.types[idx] == this.materialKind)
				{
					this.itemList.addItem(Buff.names[idx] + "x" + stuffBag[i][1],
							Buff.icons[idx], stuffBag[i][0],
							stuffBag[i][1], 16777215);
				}
			}
			emptyMsg = "包中无" + this.materialNames[this.materialKind - 1];
		} else if (this.mode == 4)
		{
			for (byte i = 0; stuffBag != null && i < stuffBag.length; i++)
			{
				short idx = Buff.indexOf(stuffBag[i][0]);
				// A charm is listed only if its value is above the current level, e.g. a level 2
				// piece shows charms of value 3 or more.
				if (Buff.types[idx] == 4
						&& Buff.values[idx] > this.equipment.strengthenLevel)
				{
					Pet.logLine("强化符强化等级限制 : " + Buff.values[idx]);
					Pet.logLine("装备当前强化等级 : " + this.equipment.strengthenLevel);
					this.itemList.addItem(Buff.names[idx] + "x" + stuffBag[i][1],
							Buff.icons[idx], stuffBag[i][0],
							stuffBag[i][1], 16777215);
				}
			}
			emptyMsg = "包中无可用強化符";
		}
		int count = this.itemList.getItemCount();
		Pet.logLine("总格子数 : " + bagCapacity);
		Pet.logLine("已占用格子数 : " + count);
		// Pads the grid with blank cells up to bagCapacity so every page has the same size.
		this.itemList.addEmptyItems(bagCapacity - count, 16777215);
		if (this.itemList.hasRealItems())
		{
			this.itemList.clampSelection();
			return;
		}
		// With nothing to pick, a short message is shown and the page returns to the slot view.
		GameScreen.instance.showTimedMessage(emptyMsg, 500);
		this.mode = 1;
	}

	public final void onKey(int key)
	{
		// While a dialog is open every key goes to it, so cursor and mode cannot change
		// underneath.
		if (Draw.dialogShowing)
		{
			Draw.dialogKeyPressed(key);
			return;
		}
		if (this.mode == 1)
		{
			// Key values 8 and 1, 6, 2, 5 equal the MIDP Canvas game actions FIRE, UP, DOWN, LEFT
			// and RIGHT.
			if (key == KeyMapper.extraKeyA || key == 8)
			{
				if (this.cursor == 5)
				{
					if (this.equipment.strengthenLevel < Equipment.maxStrengthenLevel)
					{
						short cost = this.equipment.calcStrengthenCost(this.materialKind,
								this.materials);
						if (money < cost)
						{
							GameScreen.instance.showMessage("银两不足");
						} else
						{
							// Only asks here; money and items are taken in paintContent when
							// Draw.paintDialog returns 2.
							GameScreen.instance.showChoice(
									"强化该装备需花费银两" + cost + "，是否强化？",
									(byte) 4);
						}
					}
				} else
				{
					// The equipment slot can always be opened; the other slots need equipment
					// first, because material kind and charm limit depend on it.
					if (this.cursor == 0)
					{
						this.mode = 2;
					} else if (this.equipment != null)
					{
						if (this.cursor > 0 && this.cursor <= 3)
						{
							this.mode = 3;
						} else if (this.cursor == 4)
						{
							this.mode = 4;
						}
					} else
					{
						GameScreen.instance.showTimedMessage("请先选择要强化的装备！", 500);
					}
					Draw.clearGrid(this.itemList);
				}
			} else if (key == KeyMapper.extraKeyB)
			{
				// Everything slotted is handed back before the page closes, so nothing placed is
				// lost.
				returnEquipment();
				GameScreen.instance.infoScreen.subPage = null;
				GameScreen.instance.infoScreen.resetPanels();
				GameScreen.instance.infoScreen.refresh();
				if (Config.lowMemory)
				{
					ResourceCache.clear();
				}
				GameScreen.instance.infoScreen.menu.setSelected(0);
			} else if (key == 1 || key == 6 || key == 2 || key == 5)
			{
				byte nextIdx;
				// A negative result from navTableMain falls back to navTableAlt with a full set,
				// else navTableSingle; a negative fallback leaves the cursor unchanged.
				if ((nextIdx = Draw.navigate(this.navTableMain, this.cursor, key)) < 0)
				{
					if (isFullyEquipped())
					{
						byte nextAlt;
						if ((nextAlt = Draw.navigate(this.navTableAlt, this.cursor,
								key)) >= 0)
						{
							this.cursor = Draw
									.navigate(this.navTableAlt, this.cursor, key);
						}
					} else
					{
						byte nextSingle;
						if ((nextSingle = Draw.navigate(this.navTableSingle,
								this.cursor, key)) >= 0)
						{
							this.cursor = Draw.navigate(this.navTableSingle,
									this.cursor, key);
						}
					}
				} else
				{
					this.cursor = Draw.navigate(this.navTableMain, this.cursor, key);
					return;
				}
			}
		} else if (this.itemList != null)
		{
			if (key == KeyMapper.extraKeyA || key == 8)
			{
				// Blank padding cells have no positive item id, so confirming on them does
				// nothing.
				if (this.itemList.getSelectedItemId() > 0)
				{
					confirmSelection();
				}
			} else if (key == KeyMapper.extraKeyB)
			{
				Draw.clearGrid(this.itemList);
				this.mode = 1;
			} else if (key == 1 || key == 6 || key == 2 || key == 5)
			{
				this.itemList.moveSelection(key, false);
			}
		}
	}

	/**
	 * Returns everything placed in the slots to the bags and empties the slots; addStock is also
	 * called for empty material slots.
	 */
	private void returnEquipment()
	{
		if (this.equipment != null)
		{
			equipBag[Equipment.getType(this.equipment.itemId)] = Equipment
					.append(
							equipBag[Equipment
									.getType(this.equipment.itemId)],
							this.equipment);

			this.equipment = null;
		}
		for (byte i = 0; this.materials != null && i < this.materials.length; i++)
		{
			Buff.addStock(this.materials[i], 1);
			this.materials[i] = 0;
		}
		if (this.charm > 0)
		{
			Buff.addStock(this.charm, 1);
			this.charm = 0;
		}
	}

	private void confirmSelection()
	{
		if (this.mode == 2)
		{
			short itemId;
			byte type = Equipment.getType(itemId = this.itemList.getSelectedItemId());
			if (equipBag != null && equipBag[type] != null)
			{
				// The old piece and all materials and charm go back first, so items picked for the
				// old piece's kind do not stay in the slots.
				returnEquipment();
				for (int i = 0; i < equipBag[type].length; i++)
				{
					// Matching on uid takes the exact listed piece out of its bag row.
					if (equipBag[type][i].uid == this.itemList.getSelectedUid())
					{
						this.equipment = equipBag[type][i];
						equipBag[type] = Equipment.removeAt(equipBag[type], i);
						break;
					}
				}
				if (this.equipment != null)
				{
					// Equipment type picks the material kind: 0 gives 1, types 1 to 3 and 6 give
					// 2, types 4, 5 and 7 give 3; other types keep the old kind.
					if (Equipment.getType(itemId) == 0)
					{
						this.materialKind = 1;
					} else if (Equipment.getType(itemId) > 0
							&& Equipment.getType(itemId) <= 3
							|| Equipment.getType(itemId) == 6)
					{
						this.materialKind = 2;
					} else if (Equipment.getType(itemId) >= 4
							&& Equipment.getType(itemId) <= 7
							&& Equipment.getType(itemId) != 6)
					{
						this.materialKind = 3;
					}
				}
			}
		} else if (this.mode == 3)
		{
			// Cursor 1 to 3 maps to material slot 0 to 2.
			byte slot = (byte) (this.cursor - 1);
			if (this.materials[slot] <= 0)
			{
				this.materials[slot] = this.itemList.getSelectedItemId();
				Buff.consumeStock(this.materials[slot], 1);
			} else if (stuffBag != null)
			{
				// Swap takes one of the new item and returns one of the old, so picking the same
				// id again leaves stock unchanged.
				short oldMaterial = this.materials[slot];
				this.materials[slot] = this.itemList.getSelectedItemId();
				Buff.consumeStock(this.materials[slot], 1);
				Buff.addStock(oldMaterial, 1);
			}
		} else if (this.mode == 4)
		{
			if (this.charm <= 0)
			{
				this.charm = this.itemList.getSelectedItemId();
				Buff.consumeStock(this.charm, 1);
			} else
			{
				short oldCharm = this.charm;
				this.charm = this.itemList.getSelectedItemId();
				Buff.consumeStock(this.charm, 1);
				Buff.addStock(oldCharm, 1);
			}
		}
		Draw.clearGrid(this.itemList);
		this.mode = 1;
		// The cursor advances after each pick, e.g. 0 to 1 after equipment and 3 to 4 after the
		// last material; from the charm slot it reaches the button only with a full set.
		if (this.cursor != 4 || this.cursor == 4 && isFullyEquipped())
		{
			this.cursor++;
		}
	}

	/**
	 * Decides which fallback navigation table applies and whether the cursor may step from the
	 * charm slot to the button.
	 */
	private boolean isFullyEquipped()
	{
		if (this.equipment != null && this.materials[0] != 0
				&& this.materials[1] != 0 && this.materials[2] != 0
				&& this.charm != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Draws a plus centred on (x, y): dark 9x3 and 3x9 bars form the outline, and lighter 7 px
	 * lines fill its core.
	 */
	private static void drawPlus(Graphics graphics, int x, int y)
	{
		graphics.setColor(15233024);
		Draw.fillBox(graphics, x - 4, y - 1, 9, 3);
		Draw.fillBox(graphics, x - 1, y - 4, 3, 9);
		graphics.setColor(16756224);
		graphics.drawLine(x - 3, y, x + 3, y);
		graphics.drawLine(x, y - 3, x, y + 3);
	}
}
