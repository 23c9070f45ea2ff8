/*
 * Shows one hero's portrait, name, title, three stat bars and four attribute boxes, and lets the
 * player raise stats[0] by one once stats[1] reaches stats[2]. The constructor loads the first
 * hero's images and computes the vertical layout once; paintContent draws from those fields and
 * the current heroIndex. onKey either asks for confirmation through GameScreen, opens a Cache(3)
 * panel while that cache is locked and stats[0] is at least 50, or cycles heroes and reloads their
 * images. levelUp applies the change, shows the gains in a dialog and picks the button image
 * again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UpgradeScreen extends SettingsPage {
	private Image titleImage, charImage, buttonImage, nameImage, hpBarIcon, mpBarIcon, expBarIcon;
	private Hero[] heroes;
	private ScreenManager owner;
	private byte gap, nameHeight, lineHeight;
	private short panelTop, contentHeight, panelHeight, infoRowHeight, infoHeight;
	private short barHeight;
	private short infoTop;
	private byte heroIndex;
	private byte rowGap;
	private short buttonTop;
	private byte barGap;
	private short buttonBlockHeight;

	public UpgradeScreen(ScreenManager screenManager) {
		owner = screenManager;
		heroes = owner.heroes;
		
		titleImage = Draw.loadImage(titleImage, "/sys/uitoptitle01.png");
		hpBarIcon = Draw.loadImage(hpBarIcon, "/sys/uic02.png");
		mpBarIcon = Draw.loadImage(mpBarIcon, "/sys/uic03.png");
		expBarIcon = Draw.loadImage(expBarIcon, "/sys/uic04.png");
		// heroIndex starts at 0, so the first hero's name and portrait are loaded; heroes
		// must be non-empty.
		nameImage = ResourceCache.loadCachedImage(
				"/sys/uiname0" + heroes[heroIndex].id + ".png", 0);
		charImage = ResourceCache.loadCachedImage(
				"/sys/uicha0" + heroes[heroIndex].id + ".png", 0);
		loadButtonImage();

		gap = (byte) scaleSmallHeight( 9);
		panelTop = (short) (topGap + gap);
		nameHeight = (byte) paddedSizeSmall(
				30, nameImage.getHeight());
		lineHeight = (byte)paddedSizeSmall(
				20, TextUtil.fontHeight);
		// The name row, title row and button image set the panel's minimum; scaleSmallHeight(130 -
		// contentHeight) adds the scaled rest of a 130-pixel design height, plus 4.
		contentHeight = (short) (nameHeight + lineHeight + buttonImage.getHeight());
		panelHeight = (short) (contentHeight + scaleSmallHeight( 130 - contentHeight) + 4);

		// Screens under 320 high get the extra spacing in the row gap plus 2; taller screens put
		// it into infoRowHeight instead.
		rowGap = (byte) (GameScreen.instance.screenHeight < 320 ? scaleSmallHeight( 4 + Draw.extraSpacing) + 2
				: scaleSmallHeight( 4));
		infoTop = (short) (panelTop + panelHeight);
		infoRowHeight = (short) (9 + ((GameScreen.instance.screenHeight >= 320) ? Draw.extraSpacing : 0));
		// Three bar rows with two gaps between them.
		infoHeight = (short) (infoRowHeight * 3 + (rowGap << 1));
		barHeight = 18;
		barGap = (byte) scaleSmallHeight( 2);
		// Two 18-pixel attribute rows plus the gap between them.
		buttonBlockHeight = (short) ((barHeight << 1) + barGap);
		// Centers the attribute block in the space between the bars and the footer; e.g. height
		// 320, bars ending at 250, footer 30 and block 38 give 250 + (320 - 250 - 30 - 38) / 2 =
		// 251.
		buttonTop = (short) (infoTop + infoHeight + (GameScreen.instance.screenHeight - (infoTop + infoHeight) - footerHeight - buttonBlockHeight) / 2);
	}
	
	public final void paintContent(Graphics g)
	{
		paintFrame(g, titleImage);

		// Leaves an 8-pixel margin on each side.
		int contentWidth = GameScreen.instance.screenWidth - 8 - 8;
		int itemWidth = scaleWidth(100);
		short nameY = (short) (panelTop + gap);
		short lineY = (short) (nameY + nameHeight + gap);
		// Centers the button vertically between the title row's bottom and the panel's bottom.
		short buttonY = (short) (lineY + lineHeight + (panelTop + panelHeight - (lineY + lineHeight)) / 2);
		
		// 画框
		g.setColor(8813916);
		g.fillRoundRect(8, panelTop, contentWidth, panelHeight, 2, 2);
		// 画人物
		g.drawImage(charImage, 0, panelTop + panelHeight, 36);
		
		// Name and title items start 5 pixels right of the panel's center; stats[0] is shown
		// beside the name image.
		paintIconItem(g,
				8 + contentWidth / 2 + 5,
				nameY, itemWidth, nameHeight,
				new short[] { 23, 24 }, nameImage,
				heroes[heroIndex].stats[0]);
		
		// Only the first hero shows the equipped title, with 无 when equippedTitle equals the empty
		// string.
		if (heroIndex == 0) {
			String subtitle = "无";
			if (!equippedTitle.equals("")) {
				subtitle = equippedTitle;
			}
			paintTextItem(g,
					8 + contentWidth / 2 + 5,
					lineY, itemWidth, lineHeight,
					new short[] { 15, 16 }, subtitle, 16775456);
		}
		
		// Anchor 10 is Graphics.RIGHT | Graphics.VCENTER, putting the button's right edge 7 pixels
		// inside the panel, centered on buttonY.
		g.drawImage(buttonImage, contentWidth + 8 - 7, buttonY, 10);

		// Bars are 24 pixels narrower than the screen: both 8-pixel margins plus 8 more.
		int barWidth = GameScreen.instance.screenWidth - 8 - 8 - 8;
		byte barIndent = (byte) scaleWidth(27);
		byte barStep = (byte) (infoRowHeight + rowGap);
		int barY = infoTop;

		Draw.drawStatBar(
				g, 1, 16, barY, barWidth,
				heroes[heroIndex].stats[3],
				heroes[heroIndex].getAttribute((byte) 0),
				hpBarIcon, 3);

		// The second and third bars are indented by barIndent and narrowed by the same amount so their
		// right edges line up with the first bar.
		Draw.drawStatBar(
				g, 2, 16+barIndent, barY + barStep, barWidth - barIndent,
				heroes[heroIndex].stats[4],
				heroes[heroIndex].getAttribute((byte) 1),
				mpBarIcon, 3);

		Draw.drawStatBar(
				g, 3, 16+barIndent, barY + (barStep << 1),
				barWidth - barIndent,
				heroes[heroIndex].stats[1],
				heroes[heroIndex].stats[2],
				expBarIcon, 3);
		
		// 属性点
		short startX = 10;
		short startY = buttonTop;
		
		// Left boxes sit at x 10; right boxes pass anchor 8, so drawStatButton shifts them left by
		// their width to end 10 pixels from the right edge. The second row is barHeight + barGap
		// lower.
		drawStatButton(g, startX, startY, 2, 0x4);
		drawStatButton(g, GameScreen.instance.screenWidth - startX, startY, 5, 0x8);
		drawStatButton(g, startX, startY + barHeight + barGap, 3, 0x4);
		drawStatButton(g, GameScreen.instance.screenWidth - startX, startY + barHeight + barGap, 4, 0x8);
	
		owner.paintArrows(g, 0, GameScreen.instance.screenWidth, 17, 2);

		paintHint(g, "按左软键或中键进行升级，提升能力");
	}
	
	private void loadButtonImage() {
		// An upgradable hero gets the cached button; otherwise the same PNG's bytes go through
		// PaletteUtil.recolor and are decoded into a new Image.
		if (heroes[heroIndex].stats[1] >= heroes[heroIndex].stats[2]) {
			buttonImage = ResourceCache.loadCachedImage("/sys/uibutton01.png", 0);
		} else {
			byte[] imageData = ResourceCache.loadBytes("/sys/uibutton01.png", 1);
			imageData = PaletteUtil.recolor(imageData, 100);
			buttonImage = Image.createImage(imageData, 0, imageData.length);
		}
	}
	
	public final void onKey(int key) {
		if (key == KeyMapper.extraKeyB) {
			owner.setState((byte) 9);
			return;
		}

		if ((key == KeyMapper.extraKeyA) || (key == 8)) {
			if (heroes[heroIndex].stats[1] >= heroes[heroIndex].stats[2]) {
				// While Cache(3) is locked, a hero with stats[0] of 50 or more opens its panel
				// instead of the confirmation with choice code 8.
				if (!Cache.isUnlocked(3) && heroes[heroIndex].stats[0] >= 50) {
					GameScreen.instance.infoScreen.cachePanel = new Cache(3);
				} else {
					GameScreen.instance.showChoice("当前经验符合升级条件，是否升级？", (byte)8);
				}
			} else {
				GameScreen.instance.showTimedMessage("抱歉，您的经验不足", 500);
			}
		} else if ((key == Canvas.KEY_STAR) || (key == Canvas.KEY_POUND)) {
			if (heroes.length > 1) {
				// Keys 42 and 35 step through heroes; images are reloaded because they are keyed
				// on the hero's id.
				heroIndex = (byte) Draw.cycleIndex(heroIndex, heroes.length - 1, key);

				nameImage = ResourceCache
						.loadCachedImage("/sys/uiname0" + heroes[heroIndex].id + ".png", 0);
				charImage = ResourceCache
						.loadCachedImage("/sys/uicha0" + heroes[heroIndex].id + ".png", 0);
				loadButtonImage();
			}

		}
	}
	
	public final void levelUp() {
		// 升级
		heroes[heroIndex].stats[0]++;
		
		// Surplus experience carries over: with 500 against a threshold of 420, 80 remains.
		heroes[heroIndex].stats[1] = 
				heroes[heroIndex].stats[1] - heroes[heroIndex].stats[2];
		
		// New threshold from the raised stats[0]: reaching 5 gives (5 + 9) * 5 * 6 = 420.
		heroes[heroIndex].stats[2] = 
				(heroes[heroIndex].stats[0] + 9) 
				* heroes[heroIndex].stats[0] * 6;
		
		TextPanel levelInfo = new TextPanel(5, (byte) 1, (byte) 0);
		
		heroes[heroIndex].addLevelUpInfo(levelInfo, true);
		
		GameScreen screen = GameScreen.instance;
		
		// Installs a new dialog holding the filled panel and sets dialogShowing.
		screen.dialog = new ScreenState((byte) 0);
		screen.dialog.setMessage(null, levelInfo);
		screen.dialogShowing = true;

		// The threshold just changed, so the button image is chosen again.
		this.loadButtonImage();
	}

	private void drawStatButton(Graphics g, int x, int y, int statIndex, int anchor) {
		// Each box is 18 high: an outer box, a 1-pixel inset frame, a fill, and a second fill over
		// its lower 7 pixels.
		short width = (short) scaleWidth(100);
		// 锚点含右对齐标志时向左偏移
		if ((anchor & 8) == 8) {
			x -= width;
		}
		g.setColor(8479306);
		Draw.drawBox(g, x, y, width, 18);
		g.setColor(13083770);
		Draw.drawFrame(g, x + 1, y + 1, width - 2, 16);
		g.setColor(12032085);
		g.fillRect(x + 2, y + 2, width - 3, 15);
		g.setColor(9723727);
		g.fillRect(x + 2, y + 2 + 7, width - 3, 7);
		Draw.drawLabel(g, Hero.attributeNames[statIndex], x + 3, y + 2 + 7, 6);
		// The value is drawn two units plus 10 pixels right of the label's x.
		Draw.drawNumber(g, heroes[heroIndex].getAttribute((byte) statIndex),
				x + 3 + (Draw.unitSize << 1) + 10, y + 2 + 7, 6);
	}
}
