/*
 * A frame-animation sprite drawn from one SpriteSheet. It keeps the current action index, frame
 * index and a mirror flag, and passes drawing and collision-box queries to the sheet along with
 * the sprite's position. The load methods replace the sheet, either through ResourceCache or with
 * a new SpriteSheet. The index setters and stepping methods check against the sheet's action and
 * frame counts. Many queries return null or 0 while no sheet is set.
 */
import javax.microedition.lcdui.Graphics;

    // 用于宠物的帧动画精灵
	public final class PetSprite extends Sprite
	{
	    /**
	     * The sheet is null until a load method assigns one.
	     */
	    SpriteSheet sheet;
	    /**
	     * Both indices start at 0 and are bounded by the sheet's counts through the setters.
	     */
	    private short animIndex, frameIndex;
	    boolean mirrored;
		
		public final int getAnimIndex(){return animIndex;}
		public final int getAnimCount(){return (sheet != null)? sheet.getActionCount() : 0;}
		// 根据当前动画索引和帧索引获取帧边框
	    public final short[] getFrameRect(final int type)
	    {
	        if (sheet == null)
	            return null;
	        // Unlike getHitBoxes, this uses the current action and frame.
	        return sheet.getCollisionBoxes(animIndex, frameIndex, posX, posY, type, mirrored);
	    }
		
		// 取第0组碰撞框，flag 为 0 时取全部，否则只取标记相同的框
		public final short[] getHitBoxes(int type, int flag){
			// Reads only collision group 0, whatever the current action or frame. Flag 0 matches
			// every box; any other flag matches only boxes with that exact flag. Each match adds
			// x, y, w, h to the result. When mirrored, x becomes posX - (cx + w), so posX 100 with
			// box x 10 and w 20 gives 70 instead of 110. The result is null when nothing matches.
			if (sheet != null){
				
				boolean flip = mirrored;
				
				short[] result = null;
				SpriteSheet spr = sheet;
				int group = 0;
				
				if (spr.collisionX == null || group >= spr.collisionX.length || spr.collisionX[group] == null)
				return null;

				short drawX = posX;
				short drawY = posY;
				for (int i = 0; i < spr.collisionX[group].length; i++){
					boolean match = false;
					
					if(flag == 0)
					match = true;
					else if (flag == spr.collisionFlags[group][i])
					match = true;
					if (match)
					{
						if (result == null)
							result = new short[4];
						else
						{
							// The array grows by one box (4 shorts) for each match, copying the
							// old contents.
							short[] grown = new short[result.length + 4];
							System.arraycopy(result, 0, grown, 0, result.length);
							result = grown;
						}

						if (flip)
							result[result.length - 4] = (short)(drawX + (-(spr.collisionX[group][i] + spr.collisionWidths[group][i])));
						else
							result[result.length - 4] = (short)(drawX +spr.collisionX[group][i]);

						result[result.length - 3] = (short)(drawY + spr.collisionY[group][i]);
						result[result.length - 2] = spr.collisionWidths[group][i];
						result[result.length - 1] = spr.collisionHeights[group][i];
					}
				}
			return result;	
			}
			return null;
		}
		
		private short[] getBoxesFor(int anim, int frame, int type) {
		if (sheet != null) {
		return sheet.getCollisionBoxes(anim, frame, posX, posY, type, mirrored);
		} else {
		return null;
		}
		}

	    public final int getFrameIndex(){return frameIndex;}
	    
	    public final int getCurrentFrameCount(){
			// getFrameCount is used as the number of frames in an animation.
			return (animIndex >= 0 && sheet != null) ? sheet.getFrameCount(animIndex) : 0;}
			
			public final int getFrameCount(int index){
				return (index >= 0 && sheet != null) ? sheet.getFrameCount(index) : 0;
			}
	    
	    /**
	     * Mirroring reflects the bounds around x = 0: x -8 with width 30 becomes -22.
	     */
	    public final short[] getRect()
	    {
	        if (!mirrored)
	            return sheet.getBounds();
	        short[] b = sheet.getBounds();
	        return new short[]{(short)(-(b[0] + b[2])), b[1], b[2], b[3]};
	    }
	    /**
	     * Steps forward until the last frame, then wraps to 0 only when loop is true; otherwise it
	     * stays on the last frame.
	     */
	    public final void nextFrame(boolean loop)
	    {
	        if (frameIndex < getFrameCount(animIndex) - 1)
				frameIndex++;
			else
			if (loop)
				frameIndex = 0;
	    }
		 
	    public final void render(Graphics g)
	    {
	        if (visible && sheet != null)
	            sheet.drawFrame(g, animIndex, frameIndex, posX, posY, mirrored);
	    }
	    
	    /**
	     * Draws through drawFrameMirrored with the flags false, true, regardless of this sprite's
	     * mirrored field.
	     */
	    public final void paintUpsideDown(Graphics g, boolean alpha, boolean alpha2)
	    {
	        if (!visible) return;
	        if (sheet != null)
	        {

	            sheet.drawFrameMirrored(g, animIndex, frameIndex, posX, posY, false, true);
	        }
	    }
	    
	    /**
	     * Draws at the given point without changing posX or posY. The coordinates are cast to
	     * short.
	     */
	    public final void paintAt(Graphics g, int x, int y)
	    {
	        if (visible && sheet != null)
	            sheet.drawFrame(g, animIndex, frameIndex, (short)x, (short)y, mirrored);
	    }
		
		// 按类型绘制碰撞框：类型1红色，类型2蓝色，类型3品红
		public final void renderEffect(Graphics g)
		{
			g.setColor(0xff0000);
			// A null result skips the loop, so a missing box type draws nothing.
			short[] outRect = getBoxesFor(animIndex, frameIndex, 1);
				// 绘制矩形
			for (int i = 0; outRect != null && i < outRect.length; i += 4)
			g.drawRect(outRect[i], outRect[i + 1], outRect[i + 2], outRect[i + 3]);
		

			outRect = getBoxesFor(animIndex, frameIndex, 2);
				// 绘制矩形
			g.setColor(0x0000ff);
			for (int i = 0; outRect != null && i < outRect.length; i += 4)
			g.drawRect(outRect[i], outRect[i + 1], outRect[i + 2], outRect[i + 3]);
		

			outRect = getBoxesFor(animIndex, frameIndex, 3);
				// 绘制矩形
			g.setColor(0xff00ff);
			for (int i = 0; outRect != null && i < outRect.length; i += 4)
			g.drawRect(outRect[i], outRect[i + 1], outRect[i + 2], outRect[i + 3]);
		}
		
		
		public final boolean loadAnimFile(String animPath, int row)
	    {
	        // A failed load leaves sheet null, so render and paintAt stop drawing.
	        sheet = ResourceCache.loadSpriteAnim(animPath, null, null, null, null, null, -1, mirrored, false, 1);
			if(sheet != null)
			return true;
			else return false;
	    }
		
		public final boolean loadAnimFileNamed(String animPath, String picsDir)
	    {sheet = ResourceCache.loadSpriteAnim(animPath, picsDir, null, null, null, null, -1, mirrored, false, 0);
			if(sheet != null)
			return true;
			else return false;
	    }
	    public final boolean loadAnimFileIndexed(String animPath, String picsDir, int cacheId)
	    {
	    	sheet = ResourceCache.loadSpriteAnim(animPath, picsDir, null, null, null, null, -1, mirrored, false, cacheId);
			if(sheet != null)
			return true;
			else return false;
	    }
			
	    /**
	     * With neither target files nor target colours, this loads through the indexed path.
	     * Otherwise sheet is replaced before loadFile runs, so a false result still leaves the new
	     * sheet assigned.
	     */
	    public final boolean loadLayeredAnim(String animPath, String picsDir, String[] sourceFiles, String[] targetFiles, int[] colorsFrom, int[] colorsTo, int cacheId)
	    {
	        // With no target files and no target colours, a single sheet is loaded instead.
	        if (targetFiles == null && colorsTo == null)
				return loadAnimFileIndexed(animPath, picsDir, cacheId);
			sheet = new SpriteSheet();
	        if (sheet.loadFile(animPath))
	        {
	            sheet.load(picsDir, sourceFiles, targetFiles, colorsFrom, colorsTo, -1, mirrored, false, cacheId);
	            return true;
	        }
	        return false;
	    }
	    
	    /**
	     * Negative values and values above the last action are ignored. The frame index is then
	     * pulled down to the last frame of the current action, for example 5 becomes 2 when that
	     * action has 3 frames, unless the action has no frames.
	     */
	    public final void setAnimIndex(int idx)
	    {
			if(idx < 0) return;
	        if (idx <= getAnimCount() - 1)
				animIndex = (short)idx;
			if (frameIndex > getFrameCount(animIndex) - 1)
				if ((getFrameCount(animIndex) - 1) >= 0){
					frameIndex = (short)(getFrameCount(animIndex) - 1);
				}
	    }
		
	    /**
	     * A value above the last frame of the current action leaves frameIndex unchanged.
	     */
	    public final void setFrameIndex(int idx)
	    {
	        if (idx <= getFrameCount(animIndex) - 1)
				frameIndex = (short)idx;
	    }
	}
