/*
 * Draws nine tab buttons stacked along the right screen edge: up and down pick one, confirm opens
 * it, and back closes the tabs. Each button rests mostly off-screen with only its icon frame
 * showing. The selected one slides left 6 pixels per paint into full view with its label, while
 * the one just left slides right until it rests again. onKey stores the outgoing tab and its x in
 * returningIndex and returningX, and paintContent advances both animations on every frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 页面选项卡，显示并处理切换页面的按钮。
 */
public final class PageTabs extends SettingsPage {
    /** 按钮背景图。 */
    private Image buttonImage;
    /** 图标图片。 */
    private Image iconImage;

    /** 文字覆盖图。 */
    private Image labelImage;
    /** 当前选中项索引。 */
    public byte selection;

    /** 正在回退动画的上一选中项索引，-1 表示无。 */
    private byte returningIndex = -1;
    /** 上一选中按钮回退时的 X 坐标。 */
    private short returningX;
    /** 当前选中按钮的 X 坐标。 */
    private short selectedX;
    /** 屏幕管理器引用。 */
    private ScreenManager owner;

    /**
     * 构造页面选项卡。
     *
     * @param owner 屏幕管理器
     */
    public PageTabs(ScreenManager owner) {
        this.owner = owner;
        this.buttonImage = Draw.loadImage(this.buttonImage, "/sys/uibutton06.png");
        this.iconImage = Draw.loadImage(this.iconImage, "/sys/uiicon001.png");
        this.labelImage = Draw.loadImage(this.labelImage, "/sys/uic24.png");
        // The icon sheet holds nine frames side by side. The resting right edge is screenWidth +
        // buttonWidth - iconFrameWidth, so only iconFrameWidth pixels of a resting button are on
        // screen; starting here makes the first selected tab slide in.
        this.selectedX = (short) (GameScreen.instance.screenWidth + (this.buttonImage.getWidth() - this.iconImage.getWidth() / 9));
        this.returningIndex = -1;
    }

    /**
     * 绘制所有选项按钮。
     *
     * @param graphics 图形上下文
     */
    public final void paintContent(Graphics graphics) {
        // The buttons overlap by step pixels; on scaled screens a smaller scaleHeight(9) makes that
        // overlap larger than 9.
        byte step = (byte) (9 + (9 - scaleHeight(9)));
        // Centres the column: nine buttons overlapping by step take 9 * h - 8 * step pixels. For
        // example, a screen height of 320, h 40 and step 9 give startY (320 - 360 + 72) / 2 = 16.
        byte startY = (byte) ((GameScreen.instance.screenHeight - this.buttonImage.getHeight() * 9 + (step << 3)) / 2);
        // Buttons are drawn from the last to the first, so each one paints over the lower
        // neighbour it overlaps.
        for (byte i = 8; i >= 0; --i) {
            if (i == this.selection) {
                // The selected button moves 6 pixels left per paint until its right edge reaches
                // screenWidth.
                if (this.selectedX > GameScreen.instance.screenWidth) {
                    this.selectedX -= 6;
                } else if (this.selectedX < GameScreen.instance.screenWidth - 6) {
                    this.selectedX = GameScreen.instance.screenWidth;
                } else if (this.selectedX < GameScreen.instance.screenWidth) {
                    this.selectedX -= 6;
                }
                // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so x is the button's right edge.
                graphics.drawImage(this.buttonImage, this.selectedX, startY + (this.buttonImage.getHeight() - step) * i, 24);
                TextUtil.drawFrame(graphics, this.iconImage, this.iconImage.getWidth() / 9, this.iconImage.getHeight(), i, this.selectedX - this.buttonImage.getWidth(), startY + (this.buttonImage.getHeight() - step) * i + this.buttonImage.getHeight() / 2, 6, 0);
                // The label sheet stacks its nine frames vertically. A label is drawn only for the
                // selected and the returning buttons.
                TextUtil.drawFrame(graphics, this.labelImage, this.labelImage.getWidth(), this.labelImage.getHeight() / 9, i, this.selectedX - this.buttonImage.getWidth() + this.iconImage.getWidth() / 9, startY + (this.buttonImage.getHeight() - step) * i + this.buttonImage.getHeight() / 2, 6, 0);
            } else if (i == this.returningIndex) {
                // The returning button moves 6 pixels right per paint. Once it is at least 6 past
                // its rest position it snaps back to rest and returningIndex is cleared, so it is
                // then drawn as a plain resting button.
                if (this.returningX < GameScreen.instance.screenWidth + (this.buttonImage.getWidth() - this.iconImage.getWidth() / 9)) {
                    this.returningX += 6;
                } else if (this.returningX >= GameScreen.instance.screenWidth + (this.buttonImage.getWidth() - this.iconImage.getWidth() / 9) + 6) {
                    this.returningX = (short) (GameScreen.instance.screenWidth + (this.buttonImage.getWidth() - this.iconImage.getWidth() / 9));
                    this.returningIndex = -1;
                } else if (this.returningX >= GameScreen.instance.screenWidth + (this.buttonImage.getWidth() - this.iconImage.getWidth() / 9)) {
                    this.returningX += 6;
                }
                graphics.drawImage(this.buttonImage, this.returningX, startY + (this.buttonImage.getHeight() - step) * i, 24);
                TextUtil.drawFrame(graphics, this.iconImage, this.iconImage.getWidth() / 9, this.iconImage.getHeight(), i, this.returningX - this.buttonImage.getWidth(), startY + (this.buttonImage.getHeight() - step) * i + this.buttonImage.getHeight() / 2, 6, 0);
                TextUtil.drawFrame(graphics, this.labelImage, this.labelImage.getWidth(), this.labelImage.getHeight() / 9, i, this.returningX - this.buttonImage.getWidth() + this.iconImage.getWidth() / 9, startY + (this.buttonImage.getHeight() - step) * i + this.buttonImage.getHeight() / 2, 6, 0);
            } else {
                // Resting buttons are drawn at the rest position with only their icon.
                graphics.drawImage(this.buttonImage, GameScreen.instance.screenWidth + (this.buttonImage.getWidth() - this.iconImage.getWidth() / 9), startY + (this.buttonImage.getHeight() - step) * i, 24);
                TextUtil.drawFrame(graphics, this.iconImage, this.iconImage.getWidth() / 9, this.iconImage.getHeight(), i, GameScreen.instance.screenWidth - this.buttonImage.getWidth() + (this.buttonImage.getWidth() - this.iconImage.getWidth() / 9), startY + (this.buttonImage.getHeight() - step) * i + this.buttonImage.getHeight() / 2, 6, 0);
            }
        }
    }

    /**
     * 处理按键事件。
     *
     * @param key 按下的键
     */
    public final void onKey(int key) {
        // 确认跳转到选中标签
        if (key == KeyMapper.extraKeyA || key == 8) {
            // The tab index is passed directly as the owner's state.
            owner.setState(selection);
            return;
        }
        // 上下键切换标签
        if (key == 1 || key == 6) {
            // The outgoing tab keeps its current x, so it slides back from wherever its animation
            // had reached.
            returningIndex = selection;
            returningX = selectedX;
            selection = (byte) Draw.cycleIndex(selection, 8, key);
            // The new selection restarts from rest, so it always slides in from the edge.
            selectedX = (short) (GameScreen.instance.screenWidth + (buttonImage.getWidth() - iconImage.getWidth() / 9));
            return;
        }
        // B 键退出页面
        if (key == KeyMapper.extraKeyB) {
            // Back drops the sub-page, resets and refreshes the info screen, and clears the
            // resource cache only when Config.releaseCache is set.
            GameScreen.instance.infoScreen.subPage = null;
            GameScreen.instance.infoScreen.resetPanels();
            GameScreen.instance.infoScreen.refresh();
            if (Config.releaseCache) {
                ResourceCache.clear();
            }
            GameScreen.instance.infoScreen.rolePanel.setState((byte) 0);
        }

    }

}
