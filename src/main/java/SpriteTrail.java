/*
 * Draws a sprite as one-pixel horizontal strips that slide apart and vanish at random, giving a
 * dissolve. The constructor makes one strip per row and picks a side for each. paint clips to each
 * living strip and draws the whole sprite shifted by offset toward that side, then may kill the
 * strip. update widens offset and hides the effect.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 精灵溶解效果
 *
 * 将精灵按行分段绘制，各段随机向左或向右偏移，
 * 并随机逐段消失
 */
public final class SpriteTrail
{
	/** 是否可见 */
    public boolean visible;
    private Sprite owner;
    /** 段数（精灵高度 / 分段高度） */
    private short stripCount;
    /** 分段高度 */
    private byte rowHeight = 1;
    /**
     * Per strip, 0 shifts it left by offset and 1 shifts it right.
     */
    private byte[] sides;
    /** 每段是否存活（逐段消融） */
    private boolean[] alive;
    /** 当前偏移（逐帧增加） */
    private short offset = 0;

    public SpriteTrail()
    {
    }

    public SpriteTrail(Sprite sprite)
    {
        owner = sprite;
        if(owner != null && owner.animation != null)
        {
            short hitboxValues[];
            // When hitbox data exists, its third value becomes the width used by the clip and by
            // update.
            if((hitboxValues = owner.animation.getHitBoxes(0, 2)) != null)
                owner.width = hitboxValues[2];
            // With rowHeight 1, a 48 pixel tall sprite gets 48 strips. Without an animation the
            // arrays stay null and visible stays false.
            stripCount = (short)(owner.height / rowHeight);
            sides = new byte[stripCount];
            alive = new boolean[stripCount];
            for(short i = 0; i < stripCount; i++)
            {
                sides[i] = (byte)GameScreen.randomInt(0, 1);
                alive[i] = true;
            }
            visible = true;
        }
    }

    public final void paint(Graphics g)
    {
        if(!visible)
            return;
        // The caller's clip is saved because each strip narrows it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if(owner != null)
            Pet.drawDebugBox(g, owner.posX - owner.width / 2, owner.posY - owner.height, owner.width, owner.height);
        for(short i = 0; owner != null && alive != null && i < stripCount; i++)
        {
            if(alive[i])
            {
				int rowY = owner.posY - owner.height+ i * rowHeight;
				Pet.drawDebugBox(g, owner.posX - owner.width / 2, rowY, owner.width, rowHeight);
				// Clipping to one row lets only that row of the shifted sprite show.
				g.setClip(owner.posX - owner.width / 2, rowY, owner.width, rowHeight);
                if(owner.animation != null)
                {
                    if(sides[i] == 0)
                    {
                        owner.animation.setPosition(owner.posX - offset, owner.posY);
                        owner.animation.render(g);
                    } else if(sides[i] == 1)
                    {
                        owner.animation.setPosition(owner.posX + offset, owner.posY);
                        owner.animation.render(g);
                    }
                } else if(sides[i] == 0)
				{
                    // Anchor 33 is HCENTER|BOTTOM, so the image's bottom centre sits at the
                    // shifted posX and at posY.
                    g.drawImage(owner.image, owner.posX - offset, owner.posY, 33);
                } else if(sides[i] == 1)
                    g.drawImage(owner.image, owner.posX + offset, owner.posY, 33);
            }
            // On each paint, a living strip dies when randomInt(0, 100) gives below 16.
            if(alive[i])
                if(GameScreen.randomInt(0, 100) < 16)
					alive[i] = false;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void update()
    {
        if(owner != null)
        {
            // Offset grows by 2 per call, so a sprite 40 wide hides after 10 updates, when offset
            // reaches 20.
            offset += 2;
            if(offset >= owner.width / 2)
                visible = false;
        }
    }
}
