import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 开机logo画面：依次显示 Config2 的logo图片，各按其时间和背景色，然后进入音乐提示或标题菜单 */
public final class LogoScene {
	private int index = -1;
	private Image image;
	private long shownAt;

	public final void paintContent(Graphics g) {
		long now = System.currentTimeMillis();
		// logoTimes are in milliseconds.
		if (index < 0 || now - shownAt >= Config2.logoTimes[index]) {
			// index starts at -1, so the first call always shows logo 0.
			index++;
			image = null;
			// After the last logo, or with none, the next screen is shown; the return skips
			// painting with index past the arrays.
			if (Config2.logoImages == null || index >= Config2.logoImages.length) {
				if (Config.soundSetFirst) {
					Main.self.showSoundSet();
				} else {
					Main.self.showMenu();
				}
				return;
			}
			image = ResourceCache.loadCachedImage(Config2.logoImages[index], -1);
			shownAt = now;
		}
		g.setColor(Config2.logoBgColors[index]);
		g.fillRect(0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);
		if (image != null) {
			// Anchor 3 is HCENTER|VCENTER, centring the logo.
			g.drawImage(image, GameScreen.instance.screenWidth / 2, GameScreen.instance.screenHeight / 2, 3);
		}
	}
}
