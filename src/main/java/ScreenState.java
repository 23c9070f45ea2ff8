import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** GameScreen 的对话框：消息(0)、是否选择(1)、定时消息(3) */
public final class ScreenState {
	/** 0 消息，1 是否选择，3 定时消息 */
	private byte type;
	/** 带头像 */
	public boolean withPicture;
	/** 头像图片路径 */
	public String[] picturePaths;
	private Image[] pictures;
	private String[] lines;
	private TextPanel panel;
	/** 选"是"时执行的操作编号 */
	private byte choiceId;
	private int timeout;
	private long openTime;

	public ScreenState(byte type) {
		this.type = type;
	}

	/** Either a text, wrapped to the box, or a prepared panel is shown. */
	public final void setMessage(String text, TextPanel panel) {
		int w = GameScreen.instance.screenWidth - 20;
		if (text != null) {
			// "|" separates the lines of a message, as the chest and reward messages are built.
			lines = TextUtil.wrapText(text, "|", w);
		}
		this.panel = panel;
		if (panel != null) {
			// The panel fills the middle half of the screen height, as the box in paintContent
			// does.
			panel.setBounds(5, GameScreen.instance.screenHeight / 4, GameScreen.instance.screenWidth - 10, GameScreen.instance.screenHeight / 2, 5);
		}
	}

	/** Loads the head pictures. */
	public final void prepare() {
		if (withPicture && picturePaths != null) {
			pictures = new Image[picturePaths.length];
			for (int i = 0; i < picturePaths.length; i++) {
				pictures[i] = ResourceCache.loadCachedImage(picturePaths[i], -1);
			}
		}
	}

	public final void setChoiceId(byte choiceId) {
		this.choiceId = choiceId;
	}

	public final void setTimeout(int ms) {
		timeout = ms;
		openTime = System.currentTimeMillis();
	}

	private void close() {
		// Only clears dialogShowing; this object keeps its state.
		GameScreen.instance.dialogShowing = false;
	}

	public final void onKey(int key) {
		if (type == 0) {
			// With a panel, keys 1 and 6 scroll instead of closing.
			if (panel != null && (key == 1 || key == 6)) {
				panel.scrollByKey(key);
			} else if (key == 8 || key == KeyMapper.extraKeyA || key == KeyMapper.extraKeyB) {
				close();
			}
		} else if (type == 1) {
			if (key == 8 || key == KeyMapper.extraKeyA) {
				// Closed before choose, so dialogShowing is already false when the action runs.
				close();
				choose();
			} else if (key == KeyMapper.extraKeyB) {
				close();
			}
		}
	}

	/** The action the caller of showChoice asked about. */
	private void choose() {
		GameScene scene = GameScreen.instance.infoScreen;
		// Ids without a branch here do nothing.
		if (choiceId == 1) {
			((BagScreen) scene.rolePanel.view).confirmDiscard();
		} else if (choiceId == 2) {
			// Writing over a full save slot.
			((MainMenuScreen) scene.rolePanel.view).overwrite = true;
			// Sends the confirm key again now that overwrite is set.
			scene.rolePanel.handleKey(8);
		} else if (choiceId == 3) {
			((EquipmentPanel) scene.rolePanel.view).discardItem();
		} else if (choiceId == 4) {
			Draw.startProgress(null);
		} else if (choiceId == 5) {
			((ShopScreen) scene.subPage).confirmTrade();
		} else if (choiceId == 6) {
			((PetFeedScreen) scene.rolePanel.view).discardSelected();
		} else if (choiceId == 8) {
			((UpgradeScreen) scene.rolePanel.view).levelUp();
		} else if (choiceId == 10) {
			// Lifting the level limit uses up one mall item 1.
			if (ItemBag2.getCount(1) > 0) {
				ItemBag2.removeItem(1, 1);
				Equipment.releasePendingLimit();
			} else {
				// Shown when no mall item 1 is held; the limit stays.
				GameScreen.instance.showMessage(Cache.names[Cache.indexOf(1)] + "不足");
			}
		}
	}

	public final void paintContent(Graphics g) {
		// Type 3 always times out; others only after setTimeout. Type 3 without setTimeout has
		// timeout and openTime 0, so it closes on its first paint.
		if ((type == 3 || timeout > 0) && System.currentTimeMillis() - openTime >= timeout) {
			close();
			return;
		}
		int sw = GameScreen.instance.screenWidth;
		int sh = GameScreen.instance.screenHeight;
		int boxX = 5;
		int boxW = sw - 10;
		int boxH;
		int boxY;
		if (panel != null) {
			boxY = sh / 4;
			boxH = sh / 2;
		} else {
			int count = lines != null ? lines.length : 0;
			// Lines times fontHeight plus 10 padding, plus a line for the 是/否 row; e.g. 2 lines at
			// 16 px give 42, or 58 for a choice.
			boxH = count * TextUtil.fontHeight + 10;
			if (type == 1) {
				boxH += TextUtil.fontHeight;
			}
			boxY = (sh - boxH) / 2;
		}
		g.setClip(0, 0, sw, sh);
		if (pictures != null) {
			for (int i = 0; i < pictures.length; i++) {
				if (pictures[i] != null) {
					// Each picture's bottom-left sits at the box's top-left, so it stands on the
					// box; later pictures cover earlier ones.
					g.drawImage(pictures[i], boxX, boxY, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}
		g.setColor(0);
		g.fillRect(boxX, boxY, boxW, boxH);
		g.setColor(16777215);
		g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
		if (panel != null) {
			panel.paint(g);
			// The full-screen clip is restored after the panel paints.
			g.setClip(0, 0, sw, sh);
		} else {
			for (int i = 0; lines != null && i < lines.length; i++) {
				g.setColor(16777215);
				g.drawString(lines[i], sw / 2, boxY + 5 + i * TextUtil.fontHeight, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (type == 1) {
			g.setColor(16776960);
			g.drawString("是", boxX + 4, boxY + boxH - 3, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("否", boxX + boxW - 4, boxY + boxH - 3, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
}
