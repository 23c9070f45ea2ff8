/*
 * Paints full-screen black wipe animations that cover or uncover the screen, advancing one step
 * each time draw is called. setType picks the pattern, startOpen or startClose arms one direction
 * and sets the starting offset, and draw both paints the current frame and advances offset until
 * the pattern ends. isActive stays true while either direction is running. When a closing run
 * ends, draw calls GameScreen.instance.infoScreen.transitionFinished(); an opening run just stops
 * without a callback.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenTransition
{
	private byte type;
	private static byte modeSlide = 0;
	private static byte modeCells = 1;
	private static byte modeColumns = 2;
	private static byte modeClip = 3;
	public static byte modeFade = 4;
	private boolean opening;
	private boolean closing;
	private int offset;
	/**
	 * Edge length in pixels of a square cell and the column width; the cells, columns and clip
	 * modes also base their end checks on it, e.g. cellSize + 6 = 36.
	 */
	private int cellSize = 30;

	public final void setType(int newType)
	{
		type = (byte) newType;
	}

	public final void startOpen()
	{
		opening = true;
		closing = false;

		// Types other than modeSlide and modeCells keep whatever offset they last had when opening.
		if (type == modeSlide)
		{
			offset = 0;
			
		} else if (type == modeCells) {

			offset = cellSize;

		}
	}

	public final void startClose() {

		opening = false;
		closing = true;

		if (type == modeSlide) {

			// Slide closing starts a full screen width to the left, so the covering block enters
			// from the left edge and stops at x 0.
			offset = -GameScreen.instance.getWidth();
		
		} else {
			
			offset = 0;
		}
	}

	public final boolean isActive() {

		return opening || closing;
	
	}

	public final void draw(Graphics g) {
		
		int k, j, i;
		
		g.setColor(0);

		if (type == modeSlide) {

			if (opening) {

				// Four stripes 4, 8, 12 and 16 wide at 20-pixel steps lead a solid block from
				// offset + 80 to the right, so the uncovered area on the left grows as offset
				// rises by 20 per frame.
				g.fillRect(offset, 0, 4,
						GameScreen.instance.getHeight());
				
				g.fillRect(offset + 20, 0, 8,
						GameScreen.instance.getHeight());
				
				g.fillRect(offset + 40, 0, 12,
						GameScreen.instance.getHeight());
				
				g.fillRect(offset + 60, 0, 16,
						GameScreen.instance.getHeight());
				
				g.fillRect(offset + 80, 0, GameScreen.instance.getWidth(),
						GameScreen.instance.getHeight());
				
				offset += 20;

				// Stops once offset passes the width; the frame drawn on this call still shows.
				if (offset > GameScreen.instance.getWidth()) {
					
					opening = false;
				}
				
				return;
			}

			if (closing) {
				// The finish check runs before painting, so the fully covered frame at offset 0 is
				// still drawn on the same call that fires the callback.
				if (offset >= 0) {
					closing = false;
					GameScreen.instance.infoScreen.transitionFinished();
				}

				g.fillRect(offset, 0, 4,
						GameScreen.instance.getHeight());
				
				g.fillRect(offset + 20, 0, 8,
						GameScreen.instance.getHeight());
				
				g.fillRect(offset + 40, 0, 12,
						GameScreen.instance.getHeight());
				
				g.fillRect(offset + 60, 0, 16,
						GameScreen.instance.getHeight());
				
				g.fillRect(offset, 0, GameScreen.instance.getWidth(),
						GameScreen.instance.getHeight());
				
				// These four stripes mirror the leading ones, trailing past the right edge of the
				// solid block with widths 16 down to 4.
				g.fillRect(offset + GameScreen.instance.getWidth() + 20 - 16, 0, 16,
						GameScreen.instance.getHeight());
				
				g.fillRect(offset + GameScreen.instance.getWidth() + 40 - 12, 0, 12,
						GameScreen.instance.getHeight());
				
				g.fillRect(offset + GameScreen.instance.getWidth() + 60 - 8, 0, 8,
						GameScreen.instance.getHeight());
				
				g.fillRect(offset + GameScreen.instance.getWidth() + 80 - 4, 0, 4,
						GameScreen.instance.getHeight());

				// Clamps the last step: on a 176-wide screen offset runs -176, -156, ..., -16; -16
				// + 20 > 0, so offset becomes 0 and the next call finishes. Width 240 instead
				// reaches exactly 0 through the increment.
				if (offset + 20 > 0) {
					
					offset = 0;
					return;
				}
				
				offset += 20;
			}
		} else if (type == modeCells) {

			// One extra cell per axis covers the partial cells at the right and bottom edges;
			// width 176 gives 176 / 30 + 1 = 6 columns.
			i = (byte) (GameScreen.instance.screenWidth / cellSize + 1);
			j = (byte) (GameScreen.instance.screenHeight / cellSize + 1);

			if (opening) {
				for (k = 0; k < i; ++k) {
					for (int m = 0; m < j; ++m) {
						
						g.fillRect(k * cellSize, m * cellSize,
								offset, offset);
					}
				}

				// Squares shrink from 30 by 3 per frame; the size-0 frame is drawn, then offset -3
				// ends the run after 11 frames.
				offset -= 3;
				if (offset < 0) {
					opening = false;
					return;
				}
				
			} else if (closing) {
				
				for (k = 0; k < i; ++k) {
					for (int m = 0; m < j; ++m) {

						g.fillRect(k * cellSize, m * cellSize,
								offset, offset);
					}
				}

				offset += 3;
				// Squares grow 0, 3, ..., 30; after the full 30 frame offset becomes 33, ending
				// the run and resetting offset for the next one.
				if (offset > cellSize) {
					closing = false;

					offset = 0;
					GameScreen.instance.infoScreen.transitionFinished();
				}
			}
		} else if (type == modeColumns) {

			// Column count is the width divided by cellSize, rounded up: width 176 gives 5
			// remainder 26, so 6 columns.
			k = GameScreen.instance.screenWidth;
			i = k / cellSize;
			k %= cellSize;

			if (k != 0) {
				++i;
			}

			if (opening) {
				for (j = 0; j < i; ++j) {
					
					g.fillRect(j * cellSize, 0, cellSize - offset,
							GameScreen.instance.screenHeight);
				}

				offset += 3;

				// Ends at 36, so two frames after full width run with cellSize - offset at -3 and
				// -6; MIDP's fillRect draws nothing for a negative width.
				if (offset >= cellSize + 6) {
					opening = false;
					return;
				}

			} else if (closing) {
				for (j = 0; j < i; ++j) {
					
					g.fillRect(j * cellSize, 0, offset,
							GameScreen.instance.screenHeight);
				}

				offset += 3;

				if (offset >= cellSize + 6) {
					closing = false;
					offset = 0;
					GameScreen.instance.infoScreen.transitionFinished();
				}
			}
			
		} else if (type == modeClip) {

			if (opening) {
				
				i = GameScreen.instance.screenHeight / 8;
				
				for (j = 0; j < i; ++j) {
					
					// Shift binds looser than subtraction, so band j starts at (i - 1 - j) * 8:
					// band 0 is the bottom band and each higher band is one pixel shorter. The
					// clip is set to the same rectangle as the fill.
					g.setClip(0, i - 1 - j << 3, GameScreen.instance.screenWidth,
							cellSize - offset - j);
					
					g.fillRect(0, i - 1 - j << 3, GameScreen.instance.screenWidth,
							cellSize - offset - j);
				}

				offset += 3;
				if (offset >= cellSize + 6) {
					opening = false;
					return;
				}
		
			} else if (closing) {
				
				i = GameScreen.instance.screenHeight / 8;
				
				for (j = 0; j < i; ++j) {
					// Band j sits at y = j * 8 with height offset - j, so each lower band begins
					// to appear one step of offset later than the band above it.
					g.setClip(0, j << 3, GameScreen.instance.screenWidth, offset
							- j);
					
					g.fillRect(0, j << 3, GameScreen.instance.screenWidth, offset
							- j);
				}

				offset += 3;
				if (offset >= cellSize + 6) {
					closing = false;
					offset = 0;
					GameScreen.instance.infoScreen.transitionFinished();
				}
			}
		}
	}
}
