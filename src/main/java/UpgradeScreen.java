import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hero upgrade page: shows the selected hero's portrait, name, level, stat bars and four stat
 * boxes, and asks to confirm a level-up when stats[1] has reached stats[2].
 */
public final class UpgradeScreen extends SettingsPage {
	private Image titleImage, charImage, buttonImage, nameImage, actionImage1, actionImage2, actionImage3;
	private Hero[] heroes;
	private ScreenManager manager;
	private byte gap, nameHeight, lineHeight;
	private short panelTop, contentHeight, panelHeight, rowHeight2, infoHeight;
	private short barHeight;
	private short infoTop;
	private byte selectedIndex2;
	private byte rowGap;
	private short buttonTop;
	private byte barGap;
	private short rowSpacing2;

	public UpgradeScreen(ScreenManager paramScreenManager) {
		manager = paramScreenManager;
		heroes = manager.elements;
		
		titleImage = Draw.loadImage(titleImage, "/sys/uitoptitle01.png");
		actionImage1 = Draw.loadImage(actionImage1, "/sys/uic02.png");
		actionImage2 = Draw.loadImage(actionImage2, "/sys/uic03.png");
		actionImage3 = Draw.loadImage(actionImage3, "/sys/uic04.png");
		// selectedIndex2 starts at 0, so the first hero's name and portrait are loaded; heroes
		// must be non-empty.
		nameImage = ResourceCache.loadCachedImage(
				"/sys/uiname0" + heroes[selectedIndex2].id + ".png", 0);
		charImage = ResourceCache.loadCachedImage(
				"/sys/uicha0" + heroes[selectedIndex2].id + ".png", 0);
		loadButtonImage();

		gap = (byte) scaleSmallHeight( 9);
		panelTop = (short) (topGap + gap);
		nameHeight = (byte) paddedSizeSmall(
				30, nameImage.getHeight());
		lineHeight = (byte)paddedSizeSmall(
				20, TextUtil.fontHeight);
		contentHeight = (short) (nameHeight + lineHeight + buttonImage.getHeight());
		// Pads the panel toward a nominal 130-unit height, scaled; if contentHeight already
		// exceeds 130 the scaled term goes negative and the panel shrinks below content plus 4.
		panelHeight = (short) (contentHeight + scaleSmallHeight( 130 - contentHeight) + 4);

		// Screens under 320 high get the extra spacing in the row gap plus 2; taller screens put
		// it into rowHeight2 instead.
		rowGap = (byte) (GameScreen.instance.screenHeight < 320 ? scaleSmallHeight( 4 + Draw.extraSpacing) + 2
				: scaleSmallHeight( 4));
		infoTop = (short) (panelTop + panelHeight);
		rowHeight2 = (short) (9 + ((GameScreen.instance.screenHeight >= 320) ? Draw.extraSpacing : 0));
		// Three info rows with two gaps between them, matching the three stat bars drawn in
		// paintContent.
		infoHeight = (short) (rowHeight2 * 3 + (rowGap << 1));
		barHeight = 18;
		barGap = (byte) scaleSmallHeight( 2);
		rowSpacing2 = (short) ((barHeight << 1) + barGap);
		// Centers the two rows of stat buttons (two 18-high bars plus barGap) in the space between
		// the info rows and the footer.
		buttonTop = (short) (infoTop + infoHeight + (GameScreen.instance.screenHeight - (infoTop + infoHeight) - footerY - rowSpacing2) / 2);
	}
	
	public final void paintContent(Graphics paramGraphics)
	{
		paintFrame(paramGraphics, titleImage);

		UpgradeScreen local2 = this;

		int contentWidth = GameScreen.instance.screenWidth - 8 - 8;
		int itemWidth = scaleWidth(100);
		short nameY = (short) (panelTop + gap);
		short lineY = (short) (nameY + nameHeight + gap);
		// Vertically centers the button image in what remains of the panel below the subtitle
		// line.
		short buttonY = (short) (lineY + lineHeight + (panelTop + panelHeight - (lineY + lineHeight)) / 2);
		
		// 画框
		paramGraphics.setColor(8813916);
		paramGraphics.fillRoundRect(8, panelTop, contentWidth, panelHeight, 2, 2);
		// 画人物
		paramGraphics.drawImage(local2.charImage, 0, panelTop + panelHeight, 36);
		
		local2.paintIconItem(paramGraphics,
				8 + contentWidth / 2 + 5,
				nameY, itemWidth, nameHeight,
				new short[] { 23, 24 }, local2.nameImage,
				heroes[selectedIndex2].stats[0]);
		
		// Only the first hero shows the subtitle line, with "无" when subtitle is empty.
		if (selectedIndex2 == 0) {
			String str = "无";
			if (!equippedTitle.equals("")) {
				str = equippedTitle;
			}
			local2.paintTextItem(paramGraphics,
					8 + contentWidth / 2 + 5,
					lineY, itemWidth, lineHeight,
					new short[] { 15, 16 }, str, 16775456);
		}
		
		// Anchor 10 is RIGHT|VCENTER: the button hugs the panel's right edge, 7 px inside.
		paramGraphics.drawImage(buttonImage, contentWidth + 8 - 7, buttonY, 10);

		int widthPadded = GameScreen.instance.screenWidth - 8 - 8 - 8;
		byte s13 = (byte) scaleWidth(27);
		byte s14 = (byte) (rowHeight2 + rowGap);
		int i12 = infoTop;

		Draw.drawStatBar(
				paramGraphics, 1, 16, i12, widthPadded,
				local2.heroes[local2.selectedIndex2].stats[3],
				local2.heroes[local2.selectedIndex2].getAttribute((byte) 0),
				local2.actionImage1, 3);

		// The second and third bars are indented by s13 and narrowed by the same amount so their
		// right edges line up with the first bar.
		Draw.drawStatBar(
				paramGraphics, 2, 16+s13, i12 + s14, widthPadded - s13,
				local2.heroes[local2.selectedIndex2].stats[4],
				local2.heroes[local2.selectedIndex2].getAttribute((byte) 1),
				local2.actionImage2, 3);

		// This bar compares stats[1] against stats[2], the same pair that decides whether a
		// level-up is allowed.
		Draw.drawStatBar(
				paramGraphics, 3, 16+s13, i12 + (s14 << 1),
				widthPadded - s13,
				local2.heroes[local2.selectedIndex2].stats[1],
				local2.heroes[local2.selectedIndex2].stats[2],
				local2.actionImage3, 3);
		
		// 属性点
		short startX = (short)10;
		short startY = buttonTop;
		
		local2.drawStatButton(paramGraphics, startX, startY, 2, 0x4);
		local2.drawStatButton(paramGraphics, GameScreen.instance.screenWidth - startX, startY, 5, 0x8);
		local2.drawStatButton(paramGraphics, startX, startY + barHeight + barGap, 3, 0x4);
		local2.drawStatButton(paramGraphics, GameScreen.instance.screenWidth - startX, startY + barHeight + barGap, 4, 0x8);
	
		manager.paintArrows(paramGraphics, 0, GameScreen.instance.screenWidth, 17, 2);

		paintTitle(paramGraphics, "按左软键或中键进行升级，提升能力");
		return;
	}
	
	/**
	 * Uses the plain button when stats[1] >= stats[2]; otherwise decodes a recolored copy from raw
	 * bytes. Must be re-run whenever the hero or these stats change.
	 */
	private void loadButtonImage() {
		if (heroes[selectedIndex2].stats[1] >= heroes[selectedIndex2].stats[2]) {
			buttonImage = ResourceCache.loadCachedImage("/sys/uibutton01.png", 0);
		} else {
			byte[] arrayOfByte = ResourceCache.loadBytes("/sys/uibutton01.png", 1);
			arrayOfByte = PaletteUtil.recolor(arrayOfByte, 100);
			buttonImage = Image.createImage(arrayOfByte, 0, arrayOfByte.length);
		}
	}
	
	public final void onKey(int paramInt) {
		UpgradeScreen local3;
		if (paramInt == KeyMapper.extraKeyB) {
			local3 = this;
			local3.manager.setState((byte) 9);
			return;
		}

		if ((paramInt == KeyMapper.extraKeyA) || (paramInt == 8)) {
			if (heroes[selectedIndex2].stats[1] >= heroes[selectedIndex2].stats[2]) {
				// Once stats[0] reaches 50 and event 3 has not fired, that popup is shown instead
				// of the confirmation.
				if (!Cache.isUnlocked(3) && heroes[selectedIndex2].stats[0] >= 50) {
					GameScreen.instance.infoScreen.cachePanel = new Cache(3);
				} else {
					GameScreen.instance.showChoice("当前经验符合升级条件，是否升级？", (byte)8);
				}
			} else {
				GameScreen.instance.showTimedMessage("抱歉，您的经验不足", 500);
			}
		} else if ((paramInt == 42) || (paramInt == 35)) {
			if (heroes.length > 1) {
				// Keys 42 and 35 step through heroes; images are reloaded because they are keyed
				// on the hero's id.
				selectedIndex2 = (byte) Draw.cycleIndex(selectedIndex2, heroes.length - 1, paramInt);

				local3 = this;
				local3.nameImage = ResourceCache
						.loadCachedImage("/sys/uiname0" + heroes[selectedIndex2].id + ".png", 0);
				local3.charImage = ResourceCache
						.loadCachedImage("/sys/uicha0" + heroes[selectedIndex2].id + ".png", 0);
				local3.loadButtonImage();
			}

		}
	}
	
	public final void levelUp() {
		// 升级
		heroes[selectedIndex2].stats[0]++;
		
		// Surplus stats[1] carries over to the next level instead of being reset to zero.
		heroes[selectedIndex2].stats[1] = 
				heroes[selectedIndex2].stats[1] - heroes[selectedIndex2].stats[2];
		
		// Next threshold is (L + 9) * L * 6 for the new level L; e.g. L = 2 gives 11 * 2 * 6 =
		// 132.
		heroes[selectedIndex2].stats[2] = 
				(heroes[selectedIndex2].stats[0] + 9) 
				* heroes[selectedIndex2].stats[0] * 6;
		
		TextPanel local2 = new TextPanel(5, (byte) 1, (byte) 0);
		
		heroes[selectedIndex2].addLevelUpInfo(local2, true);
		
		GameScreen lbs = GameScreen.instance;
		
		lbs.dialog = new ScreenState((byte) 0);
		lbs.dialog.setMessage(null, local2);
		lbs.dialogShowing = true;

		// The threshold just changed, so the button look has to be chosen again.
		this.loadButtonImage();
	}

	private void drawStatButton(Graphics paramGraphics, int x, int y, int statIndex, int anchor) {
		short width = (short) scaleWidth(100);
		// 锚点含右对齐标志时向左偏移
		if ((anchor & 8) == 8) {
			x -= width;
		}
		paramGraphics.setColor(8479306);
		Draw.drawBox(paramGraphics, x, y, width, 18);
		paramGraphics.setColor(13083770);
		Draw.drawFrame(paramGraphics, x + 1, y + 1, width - 2, 16);
		paramGraphics.setColor(12032085);
		paramGraphics.fillRect(x + 2, y + 2, width - 3, 15);
		paramGraphics.setColor(9723727);
		paramGraphics.fillRect(x + 2, y + 2 + 7, width - 3, 7);
		// Label and value share the lower 7-px band; anchor 6 is VCENTER|LEFT.
		Draw.drawLabel(paramGraphics, Hero.attributeNames[statIndex], x + 3, y + 2 + 7, 6);
		Draw.drawNumber(paramGraphics, heroes[selectedIndex2].getAttribute((byte) statIndex),
				x + 3 + (Draw.unitSize << 1) + 10, y + 2 + 7, 6);
	}
}
