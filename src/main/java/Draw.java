/** Shared UI drawing: image and animation loading, icon tables, the pop-up menu, quantity and progress dialogs, frames, bars, numbers and glyphs. */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Draw {
	// Shared images, loaded by init().
	public static Image iconImage;      // soft-key icons: 2 cells (confirm, back)
	public static Image arrowImage;     // 2 cells: left and right arrow
	public static Image glyphFont;      // label glyphs: square cells in one row
	public static Image digitImage;     // number font: 12 cells (0-9, '-', '+')
	public static Image markerImage;    // option marker drawn before option rows
	// Translucent tiles kept by fillTranslucentRect, dropped when transparency is turned off.
	public static Image translucentTile1, translucentTile2, translucentTile3;
	private static int[] cachedColors = new int[3];
	private static byte nextCached;
	private static Image[] iconSheets;
	public static byte drawMode;

	// Metrics set by init().
	public static short unitSize;       // one glyph cell (glyphs are square)
	public static short digitWidth;     // one digit of the number font
	public static byte scrollBarWidth;
	public static byte screenMargin;
	public static byte extraSpacing;

	// The shared pop-up menu.
	public static boolean menuVisible;
	public static int menuIndex;
	private static String[] menuLabels;

	// The quantity dialog.
	public static boolean quantityDialogVisible;
	public static int quantity;
	private static int unitPrice;

	// The progress / result dialog.
	public static boolean dialogShowing;
	private static boolean dialogRunning;
	private static boolean dialogAbort;
	private static int progress;
	private static String dialogText;

	/**
	 * The glyph font loads before unitSize is taken from it; without it a cell is the text font
	 * height. digitWidth is one twelfth of the number font, so 120 pixels wide gives 10. Margins
	 * scale with the screen: 240 wide gives screenMargin 8, and 320 high gives extraSpacing 4.
	 */
	public static void init() {
		// Each image loads only while its field is null, so calling init again reuses what is
		// there.
		glyphFont = loadImage(glyphFont, "/sys/uifont01.png");
		digitImage = loadImage(digitImage, "/sys/uinum01.png");
		iconImage = loadImage(iconImage, "/sys/uisoftkey01.png");
		arrowImage = loadImage(arrowImage, "/sys/uitoparrow01.png");
		markerImage = loadImage(markerImage, "/sys/uimarker01.png");
		unitSize = (short)(glyphFont != null ? glyphFont.getHeight() : TextUtil.fontHeight);
		digitWidth = (short)(digitImage.getWidth() / 12);
		scrollBarWidth = 5;
		screenMargin = (byte)(GameScreen.instance.screenWidth / 30);
		extraSpacing = (byte)(GameScreen.instance.screenHeight / 80);
	}

	// ---- loading ----

	/** Returns old when it is already loaded, else loads path (cacheId -1 = not cached). */
	public static Image loadImage(Image old, String path, int cacheId) {
		if (old != null) return old;
		return ResourceCache.loadCachedImage(path, cacheId);
	}

	public static Image loadImage(Image old, String path) {
		return loadImage(old, path, 0);
	}

	/** Creates the sprite if null and loads the .av, with its pictures from the "pics" folder beside it. */
	public static PetSprite loadAnim(PetSprite sprite, String avPath) {
		if (sprite == null) sprite = new PetSprite();
		// The pictures folder is the .av file's own folder plus /pics, so /a/b.av gives /a/pics.
		// avPath must contain a '/', or substring throws.
		sprite.loadAnimFileNamed(avPath, avPath.substring(0, avPath.lastIndexOf('/')) + "/pics");
		return sprite;
	}

	/** Icon sheet number sheet (Equipment.iconPaths), loaded on first use. */
	public static Image getIconImage(int sheet) {
		// Equipment.loadEquips runs before iconPaths is read. The sheet array is sized to
		// iconPaths on first use, and each sheet loads once.
		Equipment.loadEquips();
		if (iconSheets == null) iconSheets = new Image[Equipment.iconPaths.length];
		if (iconSheets[sheet] == null) iconSheets[sheet] = ResourceCache.loadCachedImage(Equipment.iconPaths[sheet], 0);
		return iconSheets[sheet];
	}

	/** {cell width, cell height} of icon sheet number sheet. */
	public static byte[] getIconSize(int sheet) {
		return Equipment.iconOffsets[sheet];
	}

	// ---- index, numbers, arrays ----

	/** -1 on up/left/'*', +1 on down/right/'#', wrapping within 0..max. */
	public static int cycleIndex(int cur, int max, int key) {
		// Keys 1, 2 and '*' (42) go back, and 6, 5 and '#' (35) go forward; any other key leaves
		// cur. With max 3, 0 goes back to 3 and 3 goes forward to 0.
		if (key == 1 || key == 2 || key == 42) {
			cur--;
			if (cur < 0) cur = max;
		} else if (key == 6 || key == 5 || key == 35) {
			cur++;
			if (cur > max) cur = 0;
		}
		return cur;
	}

	/** Rows are {from, key, to}: the target for this cursor and key, or -1. */
	public static byte navigate(byte[][] table, int cursor, int key) {
		for (int i = 0; i < table.length; i++) {
			// The first matching row wins.
			if (table[i][0] == cursor && table[i][1] == key) return table[i][2];
		}
		return -1;
	}

	/** value * full / max, at most full. */
	public static int barLength(int value, int max, int full) {
		// A max at or below 0 gives 0 before any division. A value of 30 with max 120 and full 60
		// gives 15.
		if (max <= 0 || value <= 0) return 0;
		if (value >= max) return full;
		return value * full / max;
	}

	/** Play time in milliseconds as h:mm:ss. */
	public static String formatTime(long ms) {
		// Hours do not wrap: 3,725,000 ms gives 1:02:05.
		long s = ms / 1000;
		long m = s / 60 % 60;
		long sec = s % 60;
		return (s / 3600) + ":" + (m < 10 ? "0" : "") + m + ":" + (sec < 10 ? "0" : "") + sec;
	}

	public static PetSprite[] append(PetSprite[] a, PetSprite s) {
		// Always a new array; a null array gives a one-element array.
		PetSprite[] r = new PetSprite[a == null ? 1 : a.length + 1];
		if (a != null) System.arraycopy(a, 0, r, 0, a.length);
		r[r.length - 1] = s;
		return r;
	}

	public static PetSprite[] removeAt(PetSprite[] a, int index) {
		// a must be non-null and index must lie within it. The result is one shorter.
		PetSprite[] r = new PetSprite[a.length - 1];
		System.arraycopy(a, 0, r, 0, index);
		System.arraycopy(a, index + 1, r, index, a.length - index - 1);
		return r;
	}

	/** Empties the grid so that its screen rebuilds it on the next paint. */
	public static void clearGrid(FoodGrid grid) {
		if (grid != null) grid.clear();
	}

	// ---- the pop-up menu ----

	public static void showMenu(String[] labels) {
		menuLabels = labels;
		menuIndex = 0;
		menuVisible = true;
	}

	public static boolean isMenuChoice(String label) {
		// Valid only after showMenu has set the labels.
		return menuLabels[menuIndex].equals(label);
	}

	/** Up/down move, confirm or back closes the menu. */
	public static void handleMenuKey(int key) {
		if (key == 1 || key == 6) {
			menuIndex = cycleIndex(menuIndex, menuLabels.length - 1, key);
		} else if (key == KeyMapper.extraKeyA || key == 8 || key == KeyMapper.extraKeyB) {
			menuVisible = false;
		}
	}

	public static void paintMenu(Graphics g) {
		Font font = g.getFont();
		int w = 0;
		for (int i = 0; i < menuLabels.length; i++) {
			if (font.stringWidth(menuLabels[i]) > w) w = font.stringWidth(menuLabels[i]);
		}
		// Width is the widest label in g's current font plus 16, while rows use
		// TextUtil.fontHeight.
		w += 16;
		int rowH = TextUtil.fontHeight + 4;
		int h = rowH * menuLabels.length + 6;
		int x = 4;
		// The menu's bottom sits 4 pixels above the soft-key bar.
		int y = GameScreen.instance.screenHeight - iconImage.getHeight() - 4 - h;
		g.setColor(4929828);
		drawBox(g, x, y, w, h);
		g.setColor(8812375);
		fillBox(g, x + 1, y + 1, w - 2, h - 2);
		for (int i = 0; i < menuLabels.length; i++) {
			if (i == menuIndex) {
				fillTranslucentRect(g, x + 3, y + 3 + rowH * i, w - 6, rowH, 9928011, 80);
			}
			TextUtil.drawOutlinedText(g, menuLabels[i], x + w / 2, y + 5 + rowH * i, i == menuIndex ? 0xffe25c : 0xffffff, 0, 17);
		}
	}

	// ---- the quantity dialog ----

	public static void openQuantityDialog() {
		quantity = 1;
		quantityDialogVisible = true;
	}

	/** The price per unit shown in the dialog (0 = none). */
	public static void setUnitPrice(int price) {
		unitPrice = price;
	}

	/**
	 * Changes the amount within 1..max; confirm asks prompt as choice choiceId, back closes. With max below 1 (a shop
	 * purchase that the money or the bag's room does not cover) confirm refuses and closes.
	 */
	public static void handleQuantityKey(int key, int max, String prompt, byte choiceId) {
		// Up and right add and down and left subtract. quantity stays at least 1, and at most max
		// whenever max is 1 or more.
		if (key == 1 || key == 5) {
			if (quantity < max) quantity++;
		} else if (key == 6 || key == 2) {
			if (quantity > 1) quantity--;
		} else if ((key == KeyMapper.extraKeyA || key == 8) && max < 1) {
			quantityDialogVisible = false;
			// One unit's price is compared with the money: a price above it is reported as too
			// little money, otherwise as a full bag.
			GameScreen.instance.showTimedMessage(unitPrice > ItemBag.money ? "银两不足" : "包裹已满", 800);
			// Every way out clears unitPrice, so each dialog that shows a price needs setUnitPrice
			// again.
			unitPrice = 0;
		} else if (key == KeyMapper.extraKeyA || key == 8) {
			quantityDialogVisible = false;
			unitPrice = 0;
			GameScreen.instance.showChoice(prompt, choiceId);
		} else if (key == KeyMapper.extraKeyB) {
			quantityDialogVisible = false;
			unitPrice = 0;
		}
	}

	public static void paintQuantityDialog(Graphics g, String itemName) {
		int w = GameScreen.instance.screenWidth * 3 / 4;
		// Three text lines with a price, two without.
		int h = TextUtil.fontHeight * (unitPrice > 0 ? 3 : 2) + 16;
		int x = (GameScreen.instance.screenWidth - w) / 2;
		int y = (GameScreen.instance.screenHeight - h) / 2;
		drawPopup(g, x, y, w, h, itemName);
		TextUtil.drawOutlinedText(g, "数量:" + quantity, x + w / 2, y + 8 + TextUtil.fontHeight, 0xffffff, 0, 17);
		if (unitPrice > 0) {
			TextUtil.drawOutlinedText(g, "总价:" + unitPrice * quantity, x + w / 2, y + 8 + TextUtil.fontHeight * 2, 0xffffff, 0, 17);
		}
		int ay = y + 8 + TextUtil.fontHeight + TextUtil.fontHeight / 2;
		// The two arrows move outward by blinkPhase.
		TextUtil.drawFrame(g, arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0, x + 6 - GameScreen.instance.blinkPhase, ay, 6, 0);
		TextUtil.drawFrame(g, arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight(), 1, x + w - 6 + GameScreen.instance.blinkPhase, ay, 10, 0);
	}

	// ---- the progress / result dialog ----

	/** Starts a progress-bar cycle showing text. */
	public static void startProgress(String text) {
		dialogText = text;
		progress = 0;
		dialogAbort = false;
		dialogRunning = true;
		dialogShowing = true;
	}

	/** Shows msg; with runAnother the next progress cycle starts at once. */
	public static void showProgressResult(String msg, boolean runAnother) {
		startProgress(msg);
		// With runAnother false, the text shows over an empty bar and waits for a key to close it.
		dialogRunning = runAnother;
	}

	/** Back aborts a running cycle; any confirm or back closes a shown result. */
	public static void dialogKeyPressed(int key) {
		if (dialogRunning) {
			// While a cycle runs, confirm is ignored and back only flags the abort, which
			// paintDialog acts on.
			if (key == KeyMapper.extraKeyB) dialogAbort = true;
		} else if (key == KeyMapper.extraKeyA || key == 8 || key == KeyMapper.extraKeyB) {
			dialogShowing = false;
		}
	}

	/** Draws the dialog; returns 2 when a cycle completes, 3 when it was aborted, else 0. */
	public static byte paintDialog(Graphics g) {
		int w = GameScreen.instance.screenWidth * 3 / 4;
		int h = TextUtil.fontHeight * 2 + 20;
		int x = (GameScreen.instance.screenWidth - w) / 2;
		int y = (GameScreen.instance.screenHeight - h) / 2;
		drawPopup(g, x, y, w, h, dialogText);
		g.setColor(0);
		drawFrame(g, x + 8, y + h - 14, w - 16, 8);
		g.setColor(0xffe25c);
		g.fillRect(x + 9, y + h - 13, barLength(progress, 100, w - 18), 6);
		byte result = 0;
		if (dialogRunning) {
			// The abort is handled before the step, so an aborted cycle never also reports 2.
			if (dialogAbort) {
				dialogRunning = false;
				dialogAbort = false;
				result = 3;
			} else if ((progress += 5) >= 100) {
				dialogRunning = false;
				result = 2;
			}
		}
		return result;
	}

	// ---- primitives (colour from g.setColor) ----

	/** Rectangle outline of outer size w x h. */
	public static void drawFrame(Graphics g, int x, int y, int w, int h) {
		// drawRect covers w+1 by h+1 pixels, so 1 is taken off to cover exactly w by h.
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Rectangle outline with cut corners. */
	public static void drawBox(Graphics g, int x, int y, int w, int h) {
		// The four corner pixels are left out.
		g.drawLine(x + 1, y, x + w - 2, y);
		g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
		g.drawLine(x, y + 1, x, y + h - 2);
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
	}

	/** Filled rectangle with cut corners. */
	public static void fillBox(Graphics g, int x, int y, int w, int h) {
		// The two overlapping rectangles cover all but the four corner pixels.
		g.fillRect(x + 1, y, w - 2, h);
		g.fillRect(x, y + 1, w, h - 2);
	}

	/** rgb at alphaPercent over the area; solid when transparency is off. */
	public static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int rgb, int alphaPercent) {
		if (!SettingsPage.transparencyOn) {
			g.setColor(rgb);
			g.fillRect(x, y, w, h);
			return;
		}
		// alphaPercent maps onto 0..255, so 80 gives alpha 204, placed above the 24 colour bits.
		int argb = (alphaPercent * 255 / 100) << 24 | rgb & 0xffffff;
		Image tile;
		// Three tiles are kept by colour. A new colour takes the slots in turn: 0, 1, 2, then 0
		// again.
		if (translucentTile1 != null && cachedColors[0] == argb) {
			tile = translucentTile1;
		} else if (translucentTile2 != null && cachedColors[1] == argb) {
			tile = translucentTile2;
		} else if (translucentTile3 != null && cachedColors[2] == argb) {
			tile = translucentTile3;
		} else {
			int[] pixels = new int[16 * 16];
			for (int i = 0; i < pixels.length; i++) pixels[i] = argb;
			// The 16 by 16 alpha tile is repeated across the area. The clip keeps the last row and
			// column inside it and is restored afterwards.
			tile = Image.createRGBImage(pixels, 16, 16, true);
			cachedColors[nextCached] = argb;
			if (nextCached == 0) translucentTile1 = tile;
			else if (nextCached == 1) translucentTile2 = tile;
			else translucentTile3 = tile;
			nextCached = (byte)((nextCached + 1) % 3);
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += 16) {
			for (int tx = x; tx < x + w; tx += 16) {
				g.drawImage(tile, tx, ty, 20);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
		g.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor);
	}

	/** Repeats img along width w from (x, y). */
	public static void drawTiled(Graphics g, int x, int y, int w, Image img, int anchor) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// Clipped only horizontally; the full screen height stays open so any vertical anchor
		// fits.
		g.clipRect(x, 0, w, GameScreen.instance.screenHeight);
		for (int tx = x; tx < x + w; tx += img.getWidth()) {
			g.drawImage(img, tx, y, anchor);
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** Repeats img over the area. */
	public static void drawTiled(Graphics g, int x, int y, int w, int h, Image img) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += img.getHeight()) {
			for (int tx = x; tx < x + w; tx += img.getWidth()) {
				g.drawImage(img, tx, ty, 20);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** Puts the corner picture img, mirrored to fit, in the four corners of the box (both callers pass false for the flag). */
	public static void drawCorners(Graphics g, Image img, int x, int y, int w, int h, boolean flag) {
		int iw = img.getWidth(), ih = img.getHeight();
		g.drawRegion(img, 0, 0, iw, ih, 0, x, y, 20);
		// Transform 2 mirrors left to right, 1 flips top to bottom, and 3 does both. The anchors
		// place each copy inside its own corner.
		g.drawRegion(img, 0, 0, iw, ih, 2, x + w, y, 24);
		g.drawRegion(img, 0, 0, iw, ih, 1, x, y + h, 36);
		g.drawRegion(img, 0, 0, iw, ih, 3, x + w, y + h, 40);
	}

	/** Selection highlight frame, blinking with GameScreen.blinkPhase. */
	public static void drawCursor(Graphics g, int x, int y, int w, int h) {
		g.setColor(GameScreen.instance.blinkPhase == 0 ? 0xffe25c : 0xffffff);
		// Two nested frames make a 2-pixel outline.
		drawFrame(g, x, y, w, h);
		drawFrame(g, x + 1, y + 1, w - 2, h - 2);
	}

	/** Vertical scroll bar: thumbPct of the track long, at posPct of the free space. */
	public static void drawScrollBar(Graphics g, int x, int y, int h, int thumbPct, int posPct) {
		g.setColor(6046503);
		g.fillRect(x, y, scrollBarWidth, h);
		// A thumbPct of 25 on a 100-pixel track gives a 25-pixel thumb; posPct 100 puts it at
		// offset 75, at the bottom.
		int thumb = h * thumbPct / 100;
		g.setColor(14596221);
		g.fillRect(x + 1, y + (h - thumb) * posPct / 100, scrollBarWidth - 2, thumb);
	}

	/** Panel with a caption line at its top. */
	public static void drawPopup(Graphics g, int x, int y, int w, int h, String caption) {
		g.setColor(4929828);
		drawBox(g, x, y, w, h);
		g.setColor(14202500);
		drawBox(g, x + 1, y + 1, w - 2, h - 2);
		g.setColor(8812375);
		fillBox(g, x + 2, y + 2, w - 4, h - 4);
		if (caption != null) {
			TextUtil.drawOutlinedText(g, caption, x + w / 2, y + 5, 0xffe25c, 0, 17);
		}
	}

	/** Panel frame with a text title bar (TextPanel mode 2). */
	public static void drawTextFrame(Graphics g, int x, int y, int w, int h, String title) {
		drawPopup(g, x, y, w, h, null);
		g.setColor(14202500);
		// The rule under the title sits two pixels below one text line.
		g.drawLine(x + 4, y + 5 + TextUtil.fontHeight + 2, x + w - 5, y + 5 + TextUtil.fontHeight + 2);
		TextUtil.drawOutlinedText(g, title, x + w / 2, y + 4, 0xffe25c, 0, 17);
	}

	/** Panel frame with a glyph title bar (TextPanel mode 2). */
	public static void drawGlyphFrame(Graphics g, int x, int y, int w, int h, short[] glyphs) {
		drawPopup(g, x, y, w, h, null);
		g.setColor(14202500);
		g.drawLine(x + 4, y + 5 + TextUtil.fontHeight + 2, x + w - 5, y + 5 + TextUtil.fontHeight + 2);
		drawIcons(g, glyphs, x + w / 2, y + 4 + TextUtil.fontHeight / 2, 3);
	}

	/** Soft-key icons on the bottom bar; mode 2 shows only the back key. */
	public static void drawSoftKeys(Graphics g, byte mode) {
		int cw = iconImage.getWidth() / 2;
		int y = GameScreen.instance.screenHeight - 2;
		if (mode != 2) {
			// The left cell sits at the bottom-left and the right cell at the bottom-right, each 2
			// pixels in from the edges.
			g.drawRegion(iconImage, 0, 0, cw, iconImage.getHeight(), 0, 2, y, 36);
		}
		g.drawRegion(iconImage, cw, 0, cw, iconImage.getHeight(), 0, GameScreen.instance.screenWidth - 2, y, 40);
	}

	public static void drawSoftKeys(Graphics g) {
		drawSoftKeys(g, (byte)0);
	}

	// ---- glyphs and numbers ----

	/** A word made of glyph cells, placed by anchor. */
	public static void drawIcons(Graphics g, short[] glyphs, int x, int y, int anchor) {
		int w = glyphs.length * unitSize;
		// Anchor bits 1 and 8 centre or right-align horizontally, and 2 and 32 centre or
		// bottom-align vertically; with none of them the anchor is top-left.
		if ((anchor & 1) != 0) x -= w / 2;
		else if ((anchor & 8) != 0) x -= w;
		if ((anchor & 2) != 0) y -= unitSize / 2;
		else if ((anchor & 32) != 0) y -= unitSize;
		for (int i = 0; i < glyphs.length; i++) {
			// Glyph n is the cell n * unitSize pixels from the left of glyphFont.
			g.drawRegion(glyphFont, glyphs[i] * unitSize, 0, unitSize, unitSize, 0, x + i * unitSize, y, 20);
		}
	}

	/** The marker, then glyphs[offset..offset+length) spacing pixels apart, in a row of width w; font null = glyphFont. */
	public static void drawGlyphRow(Graphics g, int offset, int length, int x, int y, int w, short[] glyphs, Image font, int spacing, boolean centered) {
		if (font == null) font = glyphFont;
		int mw = markerImage != null ? markerImage.getWidth() + spacing : 0;
		// Centres the marker and glyphs, whose row is mw + length * (unitSize + spacing) - spacing
		// wide. With w 100, no marker and 3 glyphs of 12 with spacing 2, the row is 40 wide and x
		// moves 30.
		if (centered) x += (w - mw - length * (unitSize + spacing) + spacing) / 2;
		// The marker is vertically centred on the glyph row.
		if (markerImage != null) g.drawImage(markerImage, x, y + unitSize / 2, 6);
		for (int i = 0; i < length; i++) {
			// Another font is read with the same cell size, unitSize.
			g.drawRegion(font, glyphs[offset + i] * unitSize, 0, unitSize, unitSize, 0, x + mw + i * (unitSize + spacing), y, 20);
		}
	}

	/** An option row of a list panel, in colour color. */
	public static void drawOptionText(Graphics g, String text, int x, int y, int anchor, int color) {
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/** A stat label in the text font, placed by anchor. */
	public static void drawLabel(Graphics g, String label, int x, int y, int anchor) {
		if ((anchor & 2) != 0) {
			y -= TextUtil.fontHeight / 2;
			// drawString does not accept VCENTER, so it becomes TOP with y raised by half the font
			// height.
			anchor = anchor & ~2 | 16;
		}
		g.setColor(0xffffff);
		g.drawString(label, x, y, anchor);
	}

	/** value in the digit font. */
	public static void drawNumber(Graphics g, int value, int x, int y, int anchor) {
		TextUtil.drawNumber(g, value, x, y, digitImage, digitWidth, digitImage.getHeight(), anchor);
	}

	/** A change after a value: "+N", or "-N" for a negative delta. */
	public static void drawBonus(Graphics g, int delta, int x, int y, int anchor) {
		if (delta >= 0) {
			// Cell 11 of the number font is the '+' drawn ahead of a zero or positive delta.
			TextUtil.drawFrame(g, digitImage, digitWidth, digitImage.getHeight(), 11, x, y, anchor, 0);
			x += digitWidth;
		}
		drawNumber(g, delta, x, y, anchor);
	}

	/** A bar of width w with label image: value of max; kind 1 HP, 2 MP, 3 EXP colours. */
	public static void drawStatBar(Graphics g, int kind, int x, int y, int w, int value, int max, Image label, int gap) {
		g.drawImage(label, x, y, 20);
		int bx = x + label.getWidth() + gap;
		int bw = w - label.getWidth() - gap;
		int bh = label.getHeight();
		g.setColor(0);
		drawFrame(g, bx, y, bw, bh);
		// Any kind other than 1 or 2 gets the EXP colour.
		g.setColor(kind == 1 ? 0xd02020 : kind == 2 ? 0x2050d0 : 0xe0c020);
		g.fillRect(bx + 1, y + 1, barLength(value, max, bw - 2), bh - 2);
		// The value is centred on the bar (anchor 3).
		drawNumber(g, value, bx + bw / 2, y + bh / 2, 3);
	}
}
