/*
 * A selectable list or grid widget drawn with MIDP Graphics. Each constructor picks a layout: 1
 * for text rows, 3 for icon-plus-text rows, 2 for a fixed grid of images. It also derives the cell
 * size and how many rows fit. Items are SpriteFrame entries appended by growing the items array.
 * selectedIndex is moved by moveSelection and brought back into range by clampSelection or
 * resetSelection. paint scrolls firstVisibleRow so the selection stays visible, draws each visible
 * cell and draws a scroll bar when rows overflow. When the selection changes, the text scroller
 * restarts and the detail panel is cleared.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 自定义网格列表控件，可以处理网格列表的各种状态更新以及显示效果。
 */
public final class FoodGrid {
	/** 布局类型 */
	private byte layoutType;
	/** 选中标记类型 */
	public byte markerKind;
	/** 选中标记样式 */
	public byte markerStyle;
	/** 网格列表的列数 */
	public byte columns;
	/** 网格列表的行数 */
	public byte rows;
	/** 单元格宽度 */
	private short cellWidth;
	/** 单元格高度 */
	private short cellHeight;
	/** 是否有滚动条 */
	private boolean showScrollbar;
	/** 滚动条x坐标偏移量 */
	private short scrollbarOffsetX;
	/** 滚动条y坐标偏移量 */
	private short scrollbarOffsetY;
	/** 是否有边框显示 */
	public boolean showFrame;
	/** 网格列表的x坐标 */
	private short originX;
	/** 网格列表的y坐标 */
	private short originY;
	/** 网格列表的宽度 */
	private short width;
	/** 网格列表的高度 */
	private short height;
	/** 列的间距 */
	private byte columnGap;
	/** 行的间距 */
	private byte rowGap;
	/** 标记大小 */
	private byte markerSize;
	/** 是否使用普通字符显示 */
	private boolean useSimpleText;
	/** 当前被选中项索引 */
	public short selectedIndex;
	/** 第一个可见行 */
	private short firstVisibleRow;
	/** 是否空内容标记 */
	private boolean emptyFlag;
	/** 是否显示选中效果 */
	private boolean enabled;
	/** 列表项目集合 */
	public SpriteFrame[] items;
	/** 详情面板 */
	public TextPanel detailPanel;
	/** 文本滚动器 */
	private ScrollingText textScroller;
	
	/**
	 * 构造函数，文本列表类型的网格。
	 * 
	 * @param startXPos x坐标位置。
	 * @param startYPos y坐标位置。
	 * @param listWidth 列表显示宽度。
	 * @param listHeight 列表显示高度。
	 * @param lineSpacing 行间距。
	 * @param simpleText 是否使用普通字符显示。
	 */
	public FoodGrid(int startXPos, int startYPos, int listWidth, int listHeight, 
																				int lineSpacing, boolean simpleText) {
		// 初始化各项参数
		originX = (short) startXPos;
		originY = (short) startYPos;
		width = (short) listWidth;
		height = (short) listHeight;
		useSimpleText = simpleText;
		layoutType = 1;
		rowGap = (byte) lineSpacing;
		cellWidth = (short) listWidth;
		// Each text row is one font line plus the gap, e.g. fontHeight 16 and lineSpacing 4 give
		// cellHeight 20.
		cellHeight = (short) (TextUtil.fontHeight + rowGap);
		columns = 1;
		// One gap is added back because the last row needs no trailing gap, e.g. height 96, gap 4,
		// cell 20 gives (96+4)/20 = 5 rows.
		rows = (byte) ((listHeight + rowGap) / cellHeight);
		firstVisibleRow = 0;
		selectedIndex = 0;
		showScrollbar = true;
		enabled = true;
		emptyFlag = true;
		// Kind 3 draws no cursor; drawSelection instead renders the selected text in a highlighted
		// style.
		markerKind = 3;
		textScroller = new ScrollingText();
	}
	
	/**
	 * 构造函数，图文列表类型的网格。
	 * 
	 * @param startXPos x坐标位置。
	 * @param startYPos y坐标位置。
	 * @param listWidth 列表显示宽度。
	 * @param listHeight 列表显示高度。
	 * @param imageSize 标记大小。
	 */
	public FoodGrid(int startXPos, int startYPos, int listWidth, int listHeight, 
																	int imageSize) {
		// 初始化各项参数
		originX = (short) startXPos;
		originY = (short) startYPos;
		width = (short) listWidth;
		height = (short) listHeight;
		markerSize = (byte) imageSize;
		layoutType = 3;
		// Only icon sizes 16 and 24 get a row gap; any other size leaves rowGap at 0.
		if(markerSize == 16) {
			rowGap = 5;
		} else if(markerSize == 24) {
			rowGap = 12;
		}
		cellWidth = (short) listWidth;
		// A row is as tall as the larger of the font and the icon, plus the gap, e.g. icon 24 and
		// font 16 give 24+12 = 36.
		if(TextUtil.fontHeight > imageSize) {
			cellHeight = (short) (TextUtil.fontHeight + rowGap);
		} else {
			cellHeight = (short) (imageSize + rowGap);
		}
		columns = 1;
		rows = (byte) ((listHeight + rowGap) / cellHeight);
		firstVisibleRow = 0;
		selectedIndex = 0;
		showScrollbar = true;
		enabled = true;
		emptyFlag = true;
		markerStyle = 1;
		markerKind = 1;
		textScroller = new ScrollingText();
	}
	
	/**
	 * 构造函数，指定图片方式显示的网格列表。
	 * 
	 * @param startXPos x坐标位置。
	 * @param startYPos y坐标位置。
	 * @param rowNumber 列表行数。
	 * @param columnNumber 列表列数。
	 * @param spaceBetween 图片之间的间距。
	 * @param imageSize 图片大小。
	 * @param showListFrame 是否显示列表边框。
	 */
	public FoodGrid(int startXPos, int startYPos, int rowNumber, int columnNumber, 
															int spaceBetween, int imageSize, boolean showListFrame) {
		// 初始化各项参数
		originX = (short) startXPos;
		originY = (short) startYPos;
		// Counts n images and n-1 gaps, e.g. 4 columns of 32 px with spacing 4 give 128+12 = 140.
		width = (short) (imageSize * columnNumber + spaceBetween * (columnNumber - 1));
		height = (short) (imageSize * rowNumber + spaceBetween * (rowNumber - 1));
		columnGap = (byte) spaceBetween;
		rowGap = (byte) spaceBetween;
		markerSize = (byte) imageSize;
		layoutType = 2;
		// The gap is folded into each cell, so column index times cellWidth gives each cell's x
		// step.
		cellWidth = (short) (imageSize + columnGap);
		cellHeight = (short) (imageSize + rowGap);
		columns = (byte) columnNumber;
		rows = (byte) rowNumber;
		firstVisibleRow = 0;
		selectedIndex = 0;
		emptyFlag = true;
		enabled = true;
		markerStyle = 1;
		// 判断是否显示边框
		if(showListFrame) {
			showScrollbar = true;
			scrollbarOffsetX = 21;
			scrollbarOffsetY = 6;
			showFrame = true;
			markerKind = 1;
		} else {
			showScrollbar = false;
			markerKind = 4;
		}
	}
	
	/** 获取当前选中项的标签内容。 */
	public final String getSelectedLabel() {
		// An empty list or a selection of -1 gives null here, 0 from the next two getters and -1
		// from getSelectedUid.
		if(selectedIndex >= 0 && items != null && selectedIndex < items.length) {
			return items[selectedIndex].name;
		}
		
		return null;
	}
	
	/** 获取当前选中项的数量。 */
	public final int getSelectedCount() {
		if(selectedIndex >= 0 && items != null && selectedIndex < items.length) {
			return items[selectedIndex].count;
		}
		
		return 0;
	}
	
	/** 获取当前选中项的编号。 */
	public final short getSelectedItemId() {
		if(selectedIndex >= 0 && items != null && 
																	selectedIndex < items.length) {
			return items[selectedIndex].id;
		}
		
		return 0;
	}
	
	/** 获取当前选中项的标记值。 */
	public final int getSelectedUid() {
		if(selectedIndex >= 0 && items != null && selectedIndex < items.length) {
			return items[selectedIndex].uid;
		}
		
		return -1;
	}
	
	/** 确认当前选定项。 */
	public final void clampSelection() {
		// Pulls the index into 0..count-1, e.g. index 7 with 5 items becomes 4; an empty list
		// gives -1.
		if(getItemCount() > 0) {
			if(selectedIndex < 0) {
				selectedIndex = 0;
			} else if(selectedIndex > getItemCount() - 1) {
				selectedIndex = (short) (getItemCount() - 1);
			}
		} else {
			selectedIndex = -1;
		}
	}
	
	/** 将当前选定项设置为第一个元素。 */
	public final void resetSelection() {
		if(getItemCount() > 0) {
			selectedIndex = 0;
		} else {
			selectedIndex = -1;
		}
	}
	
	/** 第一项的编号是否大于0。 */
	public final boolean hasRealItems() {
		// The first item's id decides the answer, so a list that starts with an item whose id is 0
		// or less reports false even when it has items.
		if(getItemCount() > 0 && items[0].id > 0) {
			return true;
		}
		
		return false;
	}
	
	/** 列表的项目数量。 */
	public final int getItemCount() {
		if(items != null) {
			return items.length;
		}
		
		return 0;
	}
	
	/** 创建具有指定数目空项目的列表。 */
	public final void addEmptyItems(int count, int color) {
		for(int i = 0; i < count; i++) {
			// Each blank entry has null text and icon, with id and count both -1.
			addItem(null, null, -1, -1, color);
		}
	}
	
	/** 创建一个列表项目。 */
	public final void addItem(String text, byte[] iconData, int id, 
																int count, int color) {
		addStyledItem(text, iconData, id, count, color, -1);
	}
	
	/** 创建一个带风格的列表项目。 */
	public final void addStyledItem(String text, byte[] iconData, int id, 
								int count, int color, int uid) {
		// The array grows by exactly one slot per add, copying the old entries each time, and
		// stays null until the first add.
		if(items == null) {
			items = new SpriteFrame[1];
		} else {
			SpriteFrame[] grown = new SpriteFrame[items.length + 1];
			System.arraycopy(items, 0, grown, 0, items.length);
			items = grown;
		}
		items[items.length - 1] = new SpriteFrame(this, text, iconData, id, 
																count, color);
		// A negative uid keeps whatever uid the new item was created with.
		if(uid >= 0) {
			SpriteFrame.setUid(items[items.length - 1], uid);
		}
	}
	
	/** 创建一组列表项目。 */
	public final void addItems(String[] texts, int color) {
		if(texts != null) {
			for(byte i = 0; i < texts.length; i++) {
				// Every text entry is added with id 0.
				addTextItem(texts[i], 0, color);
			}
		}
	}
	
	/** 创建一个文本列表项。 */
	public final void addTextItem(String text, int id, int color) {
		if(items == null) {
			items = new SpriteFrame[1];
		} else {
			SpriteFrame[] grown = new SpriteFrame[items.length + 1];
			System.arraycopy(items, 0, grown, 0, items.length);
			items = grown;
		}
		items[items.length - 1] = new SpriteFrame(this, text, id, color);
	}
	
	/** 创建一个图片列表项。 */
	public final void addEntry(String text, Image image, int id, int color) {
		if(items == null) {
			items = new SpriteFrame[1];
		} else {
			SpriteFrame[] grown = new SpriteFrame[items.length + 1];
			System.arraycopy(items, 0, grown, 0, items.length);
			items = grown;
		}
		items[items.length - 1] = new SpriteFrame(this, text, image, id, color);
	}
	
	/** 清除列表中的所有项目。 */
	public final void clear() {
		// Scrolling returns to the top and emptyFlag is re-armed so consumeEmptyFlag reports once
		// more; selectedIndex is left as is until clampSelection or resetSelection runs.
		items = null;
		firstVisibleRow = 0;
		emptyFlag = true;
		if(detailPanel != null) {
			detailPanel.clearItems();
		}
	}
	
	/** 列表为空时仅返回一次 true。 */
	public final boolean consumeEmptyFlag() {
		// Returns true once for an empty list, then false until clear is called again.
		if(items == null && emptyFlag) {
			emptyFlag = false;
			return true;
		}
		
		return false;
	}
	
	/** 设置是否显示选中效果。 */
	public final void setEnabled(boolean state) {
		// Only a real change clears the detail panel, so repeating the same state triggers no redraw.
		if(enabled != state) {
			enabled = state;
			if(detailPanel != null) {
				detailPanel.clearItems();
			}
		}
	}
	
	/** 按方向移动当前选择。 */
	public final void moveSelection(int direction, boolean wrap) {
		// Kept so the end of the method can tell whether the selection actually moved.
		short previousIndex = selectedIndex;
		// Directions 2 and 5 step by one item, 1 and 6 step by a whole row of columns, and wrap
		// jumps to the opposite end when no step is possible.
		if(direction == 2) {
			if(items != null) {
				if(selectedIndex > 0) {
					selectedIndex--;
				} else if(wrap) {
					selectedIndex = (short) (items.length - 1);
				}
			}
		} else if(direction == 5) {
			if(items != null) {
				if(selectedIndex < items.length - 1) {
					selectedIndex++;
				} else if(wrap) {
					selectedIndex = 0;
				}
			}
		} else if(direction == 1) {
			if(items != null) {
				// In the top row the move falls back to one item back, e.g. with 4 columns index 6
				// goes to 2 but index 2 goes to 1.
				if(selectedIndex >= columns) {
					selectedIndex -= columns;
				} else if(selectedIndex > 0) {
					selectedIndex--;
				} else if(wrap) {
					selectedIndex = (short) (items.length - 1);
				}
			}
		} else if(direction == 6 && items != null) {
			// When no full row lies below, the move falls back to one item forward, e.g. 10 items
			// in 4 columns: index 5 goes to 9, index 7 goes to 8.
			if(selectedIndex < items.length - columns) {
				selectedIndex += columns;
			} else if(selectedIndex + 1 <= items.length - 1) {
				selectedIndex++;
			} else if(wrap) {
				selectedIndex = 0;
			}
		}
		
		// The scroller restarts and the detail panel is cleared only when the index actually moved.
		if(previousIndex != selectedIndex) {
			if(textScroller != null) {
				textScroller.resetScroll();
			}
			if(detailPanel != null) {
				detailPanel.clearItems();
			}
		}
	}
	
	/** 渲染显示网格列表。 */
	public final void paint(Graphics g) {
		int paintX;
		int paintY;
		if(getItemCount() > 0) {
			if(showFrame) {
				// The frame extends 8 px left and right and 6 px above and below the grid, drawn
				// as two outlines around a filled box.
				paintX = originX - 8;
				paintY = originY - 6;
				int frameW = width + (8 << 1);
				int frameH = height + (6 << 1);
				g.setColor(6046503);
				Draw.drawBox(g, paintX, paintY, frameW, frameH);
				g.setColor(14596221);
				Draw.drawBox(g, paintX + 1, paintY + 1, frameW - 2, frameH - 2);
				g.setColor(8812375);
				Draw.fillBox(g, paintX + 2, paintY + 2, frameW - 4, frameH - 4);
			}
			
			// Adjusts firstVisibleRow so the selected row lies within it and the next rows-1 rows,
			// e.g. rows 5 and selected row 7 give firstVisibleRow 3; a selection of -1 skips the
			// first loop and counts as row 0 in the second.
			while(selectedIndex >= 0 && selectedIndex / columns < firstVisibleRow) {
				firstVisibleRow = (short) (selectedIndex / columns);
			}
			while(selectedIndex / columns > firstVisibleRow + rows - 1) {
				firstVisibleRow = (short) (selectedIndex / columns - rows + 1);
			}
			// Only items in the visible rows are visited, from firstVisibleRow's first cell up to
			// rows*columns cells on.
			for(int i = firstVisibleRow * columns;
						items != null && i < items.length && i < firstVisibleRow * columns + rows * columns; 
																						i++) {
				// Column comes from i mod columns and row from i relative to the first visible
				// cell, e.g. 4 columns, firstVisibleRow 1, i=6 gives column 2, screen row 0.
				paintX = originX + cellWidth * (i % columns);
				paintY = originY + (i - firstVisibleRow * columns) / columns 
																											* cellHeight;
				// The base box goes under every visible cell, selected or not, before its content.
				if(markerStyle == 1) {
					drawMarker(g, paintX, paintY, 8101245, 2969134, 16745216);
				} else if(markerStyle == 2) {
					drawMarker(g, paintX, paintY, 8799510, 4992512, 16759927);
				}
				// The selected cell gets the cursor and scrolling text only while enabled;
				// otherwise it is drawn like any other cell.
				if(enabled && selectedIndex == i) {
					SpriteFrame item = items[i];
					drawSelection(g, paintX, paintY, item);
				} else {
					SpriteFrame item = items[i];
					if(layoutType == 1) {
						if(useSimpleText) {
							// Anchor 17 is HCENTER|TOP, so simple text is centred in the cell; 20
							// elsewhere is LEFT|TOP.
							paintX += (cellWidth - columnGap) / 2;
							g.setColor(item.color);
							g.drawString(item.name, paintX, paintY, 17);
						} else {
							// The clip is narrowed to the list width minus the scroll bar so long
							// names stop short of it, then the saved x and width are restored.
							int tempClipX = g.getClipX();
							int tempClipWidth = g.getClipWidth();
							int textW = width - Draw.scrollBarWidth;
							g.setClip(paintX, g.getClipY(), textW, g.getClipHeight());
							g.setColor(item.color);
							g.drawString(item.name, paintX, paintY, 20);
							g.setClip(tempClipX, g.getClipY(), tempClipWidth, 
																			g.getClipHeight());
						}
					} else if(layoutType == 2) {
						if(item.image != null) {
							TextUtil.drawFrame(g, item.image, item.width, item.height, 
																		item.iconCell, paintX, paintY, 20, 0);
						}
					} else if(layoutType == 3) {
						if(item.image != null) {
							TextUtil.drawFrame(g, item.image, item.width, item.height, 
																		item.iconCell, paintX, paintY, 20, 0);
						}
						
						int tempClipX = g.getClipX();
						int tempClipWidth = g.getClipWidth();
						// Text starts 4 px right of the icon and its width leaves 8 px plus the
						// scroll bar.
						int textX = paintX + item.width + 4;
						int textW = width - item.width - 8 - Draw.scrollBarWidth;
						g.setClip(textX, g.getClipY(), textW, g.getClipHeight());
						g.setColor(item.color);
						// The text is centred vertically against the icon's height.
						g.drawString(item.name, textX, paintY + (item.height - TextUtil.fontHeight) / 
																						2, 20);
						g.setClip(tempClipX, g.getClipY(), tempClipWidth, 
																			g.getClipHeight());
						Pet.drawDebugBox(g, textX, paintY, textW, TextUtil.fontHeight);
					}
				}
			}
			
			if(showScrollbar && items != null) {
				// Counts rows rounding up, e.g. 10 items in 4 columns give 3 rows.
				int rowCount = items.length / columns;
				if(items.length % columns != 0) {
					rowCount++;
				}
				
				if(rowCount > rows) {
					// Thumb size and position are percentages, e.g. 10 rows with 4 visible give
					// size 40, and firstVisibleRow 3 gives position 100*3/6 = 50.
					byte thumbSize = rowCount > rows ? (byte) (100 * rows / rowCount) : 100;
					byte thumbPos = rowCount - rows != 0 ? (byte) 
							(100 * firstVisibleRow / (rowCount - rows)) : 0;
					// The bar sits at the grid's right edge plus the x offset and spans the
					// visible rows, minus the last gap, plus the y offset at both ends.
					Draw.drawScrollBar(g, originX + width + scrollbarOffsetX - Draw.scrollBarWidth,
								originY - scrollbarOffsetY, rows * cellHeight - 
							rowGap + (scrollbarOffsetY << 1), thumbSize, thumbPos);
				}
			}
		}
		
		Pet.drawDebugBox(g, originX, originY, width, height);
	}
	
	/** 绘制选择列表项选择标识符。 */
	private void drawSelection(Graphics g, int startX, int startY, SpriteFrame item) {
		if(markerKind == 1) {
			Draw.drawCursor(g, startX, startY, markerSize, markerSize);
		} else if(markerKind == 2) {
			// The translucent band is offset by half the difference between item height and font
			// height when the item has a height.
			int bandY = startY + (item.height > 0 ? (item.height - 
																TextUtil.fontHeight) / 2 : 0);
			Draw.fillTranslucentRect(g, startX, bandY, cellWidth - columnGap, 
																cellHeight - rowGap, 9928011, 80);
		} else if(markerKind == 3) {
			// 不画标记，文字以高亮样式绘制
			;
		} else if(markerKind == 4) {
			Draw.drawCursor(g, startX, startY, cellWidth - columnGap, 
																cellHeight - rowGap);
		}
		
		if(layoutType == 1) {
			if(useSimpleText) {
				startX += (cellWidth - columnGap) / 2;
				if(markerKind == 3) {
					TextUtil.drawOutlinedText(g, item.name, startX, startY, 16769628, 
																15626775, 17);
				} else {
					g.drawString(item.name, startX, startY, 17);
				}
			} else {
				// Fancy text is used only for kind 3; the scroller keeps the name scrolling within
				// the list width, restarting whenever moveSelection changes the selection.
				textScroller.setFancyText(markerKind == 3);
				textScroller.drawText(g, item.name, item.color, 
																startX, startY, width - Draw.scrollBarWidth, 20);
			}
		} else if(layoutType == 2) {
			if(item.image != null) {
				TextUtil.drawFrame(g, item.image, item.width, item.height, item.iconCell, 
																startX, startY, 20, 0);
			}
		} else if(layoutType == 3) {
			if(item.image != null) {
				TextUtil.drawFrame(g, item.image, item.width, item.height, item.iconCell, 
																startX, startY, 20, 0);
			}
			
			int textX = startX + item.width + 4;
			int textW = width - item.width - 8 - Draw.scrollBarWidth;
			int textY = startY + (item.height - TextUtil.fontHeight) / 2;
			textScroller.drawText(g, item.name, item.color, 
															textX, textY, textW, 20);
			Pet.drawDebugBox(g, textX, startY, textW, TextUtil.fontHeight);
		}
	}
	
	/** 绘制单元格底框。 */
	private void drawMarker(Graphics g, int x, int y, int fillColor, 
																int innerColor, int outerColor) {
		// Draws a markerSize square, then three outlines 1, 2 and 3 px outside it.
		g.setColor(fillColor);
		g.fillRect(x, y, markerSize, markerSize);
		g.setColor(innerColor);
		Draw.drawBox(g, x - 1, y - 1, markerSize + 2, markerSize + 2);
		g.setColor(outerColor);
		Draw.drawBox(g, x - 2, y - 2, markerSize + 4, markerSize + 4);
		g.setColor(3277056);
		Draw.drawBox(g, x - 3, y - 3, markerSize + 6, markerSize + 6);
	}
}
