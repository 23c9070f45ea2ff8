/*
 * Draws one line of text inside a box of a given width, scrolling it sideways over successive
 * calls when it is too wide. scrollOffset and pauseTicks carry the animation between calls, so
 * each instance should serve one line, and resetScroll restarts the animation.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingText 
{
	private short scrollOffset=0;
	private byte pauseTicks=0;
	private boolean fancyText;

	public final void setFancyText(boolean fancy)
	{
		fancyText=fancy;
	}

	//绘制文字
	public final void drawText(Graphics g, String str, int hexColor, int x, int y, int width, int anchor)
	{
		if(str!=null)
		{
			if(TextUtil.font.stringWidth(str)>width) //如果超出指定宽度
			{
				//剪切绘制
				g.setClip(x, 0, width, GameScreen.instance.screenHeight);
				if(fancyText)
					TextUtil.drawOutlinedText(g, str, x-scrollOffset, y, 0xffe25c, 0xee7217, Graphics.LEFT|Graphics.TOP);
				else
				{
					g.setColor(hexColor);
					g.drawString(str, x-scrollOffset, y, Graphics.LEFT|Graphics.TOP);
				}
				g.setClip(0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);

				// For text 100 px wide in a 60 px box, the cycle is 20 calls of pause, 40 calls
				// scrolling one pixel each, and 20 calls holding at the end, then a jump back to
				// 0.
				if(scrollOffset<TextUtil.font.stringWidth(str)-width)
				{
					if(pauseTicks<20)
						pauseTicks++;
					else
						scrollOffset++;
				}
				else if(pauseTicks>0)
					pauseTicks--;
				else
					scrollOffset=0;
			}
			else
			{
				g.setColor(hexColor);
				// Text that fits honours only the LEFT or HCENTER anchor, and any other anchor
				// draws nothing. Fancy text uses fixed colours instead of hexColor.
				if((anchor&Graphics.LEFT)==Graphics.LEFT)
				{
					if(fancyText)
						TextUtil.drawOutlinedText(g, str, x, y, 0xffe25c, 0xee7217, anchor);
					else
						g.drawString(str, x, y, anchor);
				}
				else if((anchor&Graphics.HCENTER)==Graphics.HCENTER)
				{
					if(fancyText)
						TextUtil.drawOutlinedText(g, str, x+width/2, y, 0xffe25c, 0xee7217, anchor);
					else
						g.drawString(str, x+width/2, y, anchor);
				}
			}
		}
	}

	//重置为文字初始位置
	public final void resetScroll()
	{
		scrollOffset=0;
		pauseTicks=0;
	}
}
