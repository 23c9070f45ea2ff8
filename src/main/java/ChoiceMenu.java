import javax.microedition.lcdui.Graphics;

/** 脚本"选择"命令的选项菜单：上下键移动，确定键记下所选项并关闭 */
public final class ChoiceMenu {

    private String[] options;
    private int selected;

    public ChoiceMenu(String[] options) {
        this.options = options;
    }

    public final void setSelected(int index) {
        selected = index;
    }

    public final void handleKey(int key) {
        // With no options every key is ignored, which also keeps the modulo below from dividing by
        // zero.
        if (options == null || options.length == 0) {
            return;
        }
        if (key == 1) {
            // Adding length - 1 steps back one without going negative: with 3 options, 0 goes to
            // 2.
            selected = (selected + options.length - 1) % options.length;
        } else if (key == 6) {
            selected = (selected + 1) % options.length;
        } else if (key == 8 || key == KeyMapper.extraKeyA) {
            // The choice is recorded at the script's current depth; closing the menu lets the
            // scene move the waiting script on.
            GameScreen.instance.infoScreen.scriptRunner.recordSelection(options[selected]);
            GameScreen.instance.infoScreen.menuActive = false;
        }
    }

    /** 屏幕下方居中的选项框，选中项为黄色 */
    public final void paint(Graphics g) {
        if (options == null) {
            return;
        }
        int rowHeight = TextUtil.fontHeight + 4;
        int width = GameScreen.instance.getWidth() * 2 / 3;
        // The box grows with the option count, and its bottom sits 8 pixels above the screen's
        // bottom.
        int height = options.length * rowHeight + 4;
        int x = (GameScreen.instance.getWidth() - width) / 2;
        int y = GameScreen.instance.getHeight() - height - 8;
        g.setColor(0x202040);
        g.fillRect(x, y, width, height);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width - 1, height - 1);
        for (int i = 0; i < options.length; i++) {
            g.setColor(i == selected ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(options[i], x + width / 2, y + 4 + i * rowHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
