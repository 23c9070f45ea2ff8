/*
 * Shows one sub-screen at a time for a shared array of heroes, choosing it from a state byte in
 * setState. The constructor may first run garbage collection and a short pause, then opens state 9
 * and optionally clears the resource cache. paint and handleKey pass calls on to the current view
 * only once the constructor has finished. Views receive this manager, so they can call setState or
 * paintArrows themselves.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenManager {
	public byte state;
	public Hero[] heroes;
	private boolean ready;
	public Image arrowImage;
	public SettingsPage view;

	public ScreenManager(Hero[] heroes) {
		this.heroes = heroes;
		if (Config.gcOnOpen) {
			try {
				System.gc();
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// The state field still holds its default 0 here, so the PageTabs view opened at startup
		// gets selection 0.
		this.setState((byte)9);
		if (Config.clearCacheOnOpen) {
			ResourceCache.clear();
		}

		// Set last so that paint and handleKey ignore calls until a view exists.
		this.ready = true;
	}

	public final void paint(Graphics g) {
		if (this.ready) {
			this.view.paintContent(g);
			Pet.drawDebugBox(g, 0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);
		}
	}

	public final void paintArrows(Graphics g, int left, int right, int y, int anchor) {
		// The cached field is passed back in and the result stored again, so the image path is
		// only given here.
		this.arrowImage = Draw.loadImage(this.arrowImage, "/sys/uitoparrow01.png");
		if (this.arrowImage != null) {
			// The image holds both arrows side by side. The left half is drawn from left moved
			// inward by blinkPhase, and the right half from right moved inward by the same amount,
			// so both arrows pulse together.
			Draw.drawRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), 0, left + GameScreen.instance.blinkPhase, y, Graphics.LEFT | anchor);
			Draw.drawRegion(g, this.arrowImage, this.arrowImage.getWidth() / 2, 0, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight(), 0, right - GameScreen.instance.blinkPhase, y, Graphics.RIGHT | anchor);
		}

	}

	public final void handleKey(int key) {
		if (this.ready) {
			this.view.onKey(key);
		}

	}

	public final void setState(byte newState) {
		byte previousState = this.state;
		// State 5 is refused unless BattleData.normalAllowed is set. A message is shown, and both state
		// and view stay unchanged.
		if (newState == 5 && !BattleData.normalAllowed) {
			GameScreen.instance.showTimedMessage("抱歉，此功能尚未开启！", 500);
		} else {
			this.state = newState;
			if (this.state == 0) {
				this.view = new UpgradeScreen(this);
			} else if (this.state == 1) {
				this.view = new PetFeedScreen(this);
			} else if (this.state == 2) {
				this.view = new UpgradeScreen2(this);
			} else if (this.state == 3) {
				this.view = new EquipmentPanel(this);
			} else if (this.state == 4) {
				this.view = new BagScreen(this);
			} else if (this.state == 5) {
				this.view = new TitlePage(this);
			} else if (this.state == 6) {
				this.view = new TaskScreen(this);
			} else if (this.state == 7) {
				this.view = new CraftPage(this);
			} else if (this.state == 8) {
				this.view = new MainMenuScreen(this);
			} else if (this.state == 9) {
				this.view = new PageTabs(this);
				((PageTabs)this.view).selection = previousState;
			}

		}
	}
}
