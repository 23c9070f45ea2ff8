import javax.microedition.lcdui.Graphics;

    // 用于宠物的帧动画精灵
	public final class PetSprite extends Sprite
	{
	    SpriteSheet sheet;
	    private short animIndex, frameIndex;
	    boolean mirrored;
		
		public final int getAnimIndex(){return animIndex;}
		public final int getAnimCount(){return (sheet != null)? sheet.getFrameCount() : 0;}
		// 根据当前动画索引和帧索引获取帧边框
	    public final short[] getFrameRect(final int type)
	    {
	        if (sheet == null)
	            return null;
	        return sheet.getCollisionBoxes(animIndex, frameIndex, posX, posY, type, mirrored);
	    }
		
		// 取第0组碰撞框，tile 为 0 时取全部，否则只取标记相同的框
		public final short[] getHitBoxes(int type, int tile){
			if (sheet != null){
				
				int index = 0;
				short x = posX;
				short y = posY;
				boolean flip = mirrored;
				
				short[] result = null;
				SpriteSheet spr = sheet;
				int animIdx = index;
				
				// Only animation group 0 is read; no group or no boxes gives null.
				if (spr.collisionX == null || animIdx >= spr.collisionX.length || spr.collisionX[animIdx] == null)
				return null;

				short drawX = x;
				short drawY = y;
				for (int i = 0; i < spr.collisionX[animIdx].length; i++){
					boolean match = false;
					
					if(tile == 0)
					match = true;
					else if (tile == spr.collisionFlags[animIdx][i])
					match = true;
					// The result grows by 4 entries for each matching box, giving x, y, width and
					// height in that order.
					if (match)
					{
						if (result == null)
							result = new short[4];
						else
						{
							short[] newResult = new short[result.length + 4];
							System.arraycopy(result, 0, newResult, 0, result.length);
							result = newResult;
						}

						if (flip)
							result[result.length - 4] = (short)(drawX + (-(spr.collisionX[animIdx][i] + spr.collisionWidths[animIdx][i])));
						else
							result[result.length - 4] = (short)(drawX +spr.collisionX[animIdx][i]);

						result[result.length - 3] = (short)(drawY + spr.collisionY[animIdx][i]);
						result[result.length - 2] = spr.collisionWidths[animIdx][i];
						result[result.length - 1] = spr.collisionHeights[animIdx][i];
					}
				}
			return result;	
			}
			return null;
		}
		
		private short[] getBoxesFor(int index, int tile, int type) {
		if (sheet != null) {
		return sheet.getCollisionBoxes(index, tile, posX, posY, type, mirrored);
		} else {
		return null;
		}
		}

	    public final int getFrameIndex(){return frameIndex;}
	    
	    public final int getCurrentFrameCount(){
			// getTileCount is used as the number of frames in an animation.
			return (animIndex >= 0 && sheet != null) ? sheet.getTileCount(animIndex) : 0;}
			
			public final int getFrameCount(int index){
				return (index >= 0 && sheet != null) ? sheet.getTileCount(index) : 0;
			}
	    
	    public final short[] getRect()
	    {
	        if (!mirrored)
	            return sheet.getBounds();
	        short[] b = sheet.getBounds();
	        // The mirrored bounds are x = -(x+w), with y and the size unchanged.
	        return new short[]{(short)(-(b[0] + b[2])), b[1], b[2], b[3]};
	    }
	    public final void nextFrame(boolean loop)
	    {
	        // Without loop the animation stays on its last frame.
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
	    
	    public final void paintNoFlip(Graphics g, boolean alpha, boolean alpha2)
	    {
	        if (!visible) return;
	        if (sheet != null)
	        {

	            sheet.drawFrameMirrored(g, animIndex, frameIndex, posX, posY, false, true);
	        }
	    }
	    
	    public final void paintAt(Graphics g, int x, int y)
	    {
	        if (visible && sheet != null)
	            sheet.drawFrame(g, animIndex, frameIndex, (short)x, (short)y, mirrored);
	    }
		
		// 按类型绘制碰撞框：类型1红色，类型2蓝色，类型3品红
		public final void renderEffect(Graphics g)
		{
			g.setColor(0xff0000);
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
	        // The row argument is ignored, and 1 is always passed.
	        sheet = ResourceCache.loadSpriteAnim(animPath, null, null, null, null, null, -1, mirrored, false, 1);
			if(sheet != null)
			return true;
			else return false;
	    }
		
		public final boolean loadAnimFileNamed(String animPath, String p)
	    {sheet = ResourceCache.loadSpriteAnim(animPath, p, null, null, null, null, -1, mirrored, false, 0);
			if(sheet != null)
			return true;
			else return false;
	    }
	    public final boolean loadAnimFileIndexed(String spritePrefix, String animSuffix, int row)
	    {
	    	sheet = ResourceCache.loadSpriteAnim(spritePrefix, animSuffix, null, null, null, null, -1, mirrored, false, row);
			if(sheet != null)
			return true;
			else return false;
	    }
			
	    public final boolean loadLayeredAnim(String baseFile, String baseSuffix, String[] layerPrefixes, String[] layerSuffixes, int[] baseFilters, int[] layerFilters, int animRow)
	    {
	        // With no layer suffixes and no layer filters, a single sheet is loaded instead.
	        if (layerSuffixes == null && layerFilters == null)
				return loadAnimFileIndexed(baseFile, baseSuffix, animRow);
			sheet = new SpriteSheet();
	        if (sheet.loadFile(baseFile))
	        {
	            sheet.load(baseSuffix, layerPrefixes, layerSuffixes, baseFilters, layerFilters, -1, mirrored, false, animRow);
	            return true;
	        }
	        return false;
	    }
	    
	    public final void setAnimIndex(int idx)
	    {
			if(idx < 0) return;
	        // An out-of-range index leaves animIndex unchanged, but frameIndex is still clamped to
	        // the current animation.
	        if (idx <= getAnimCount() - 1)
				animIndex = (short)idx;
			if (frameIndex > getFrameCount(animIndex) - 1)
				if ((getFrameCount(animIndex) - 1) >= 0){
					frameIndex = (short)(getFrameCount(animIndex) - 1);
				}
	    }
		
	    public final void setFrameIndex(int idx)
	    {
	        // Indices past the last frame are ignored, but negative indices are not rejected.
	        if (idx <= getFrameCount(animIndex) - 1)
				frameIndex = (short)idx;
	    }
	}
