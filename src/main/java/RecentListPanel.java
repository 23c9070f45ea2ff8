/*
 * Plays an emotion animation above an anchor sprite, advancing one frame per render. After the
 * last frame it replays while replayCount is negative. Otherwise it finds itself in the info
 * screen's sprite layer, marks itself removable and advances that screen's script runner by 2.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 在精灵上方播放表情动画，播完后将自身标记为可移除。
 */
public final class RecentListPanel extends Sprite {

	/** 所显示表情 */
	private PetSprite emotion;
	
	/** 重播计数，小于0时从头再播一次 */
	private short replayCount;
	
	/** 跟随的精灵 */
	public Sprite anchor;

	/**
	 * 构造方法
	 * @param anchor 跟随的精灵
	 * @param emotion 所显示表情
	 */
	public RecentListPanel(Sprite anchor, PetSprite emotion) {
		this.anchor = anchor;
		this.emotion = emotion;
	}

	/** 渲染画面 */
	public final void render(Graphics g) {
		// Each frame, the animation is placed 6 px right of the anchor and the anchor's height
		// above its y.
		short x = (short) (anchor.posX + 6);
		short y = (short) (anchor.posY - anchor.height);
		
		emotion.setPosition(x, y);
		emotion.render(g);
		if (emotion.getFrameIndex() < emotion.getCurrentFrameCount() - 1) {
			emotion.nextFrame(false);
		} else if (replayCount < 0) {
			replayCount++;
			emotion.setFrameIndex(0);
		} else {
			// The layer is searched for this exact instance, since only its own entry is marked
			// removable.
			for (short i = 0; GameScreen.instance.infoScreen.spriteLayer != null &&
			GameScreen.instance.infoScreen.spriteLayer.sprites != null &&
			i < GameScreen.instance.infoScreen.spriteLayer.sprites.length; i++) {
				if ((RecentListPanel) GameScreen.instance.infoScreen.spriteLayer.sprites[i] == this) {
					((RecentListPanel) GameScreen.instance.infoScreen.spriteLayer.sprites[i]).removable = true;
					GameScreen.instance.infoScreen.scriptRunner.advanceStep(2);
					Pet.logLine("移除旧表情");
				}
			}
		}
	}

	/** 无矩形区域，返回 null */
	public final short[] getRect() {
		return null;
	}

	/** 无帧区域，返回 null */
	public final short[] getFrameRect(int id) {
		return null;
	}

	/** 无额外效果 */
	public final void renderEffect(Graphics g) {
	}
}
