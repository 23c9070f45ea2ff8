import javax.microedition.lcdui.Graphics;

/** 载入画面：在后台线程中载入开始场景或战斗的资源，并显示进度条 */
public final class LoadingScreen implements Runnable {
	/** 载入进度 0..100 */
	public int progress;
	/** 是否显示 */
	public boolean visible;

	/**
	 * The title menu (GameScreen.optionsScreen) or, without it, the battle of the game scene
	 * (infoScreen.battleInfo, which must already be set) is loaded on a new thread.
	 */
	public final void start() {
		progress = 0;
		visible = true;
		// Loading runs on its own thread; paint reads progress while it runs.
		new Thread(this).start();
	}

	public final void run() {
		if (GameScreen.instance.optionsScreen != null) {
			GameScreen.instance.optionsScreen.loadResources();
		} else {
			GameScreen.instance.infoScreen.battleInfo.finishLoad();
		}
	}

	public final void paint(Graphics g) {
		int w = GameScreen.instance.screenWidth;
		int h = GameScreen.instance.screenHeight;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		int barWidth = w * 2 / 3;
		int x = (w - barWidth) / 2;
		int y = h / 2;
		g.setColor(16777215);
		g.drawString("载入中...", w / 2, y - 2, 33);
		g.drawRect(x, y, barWidth, 6);
		// The fill is 3 pixels narrower than the frame; e.g. width 240 gives a 160 frame and a 157
		// fill at 100.
		g.fillRect(x + 2, y + 2, (barWidth - 3) * progress / 100, 3);
	}
}
