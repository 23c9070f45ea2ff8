/*
 * Holds a scrollable list of rows for one panel and draws them inside a clipped area. Each row
 * keeps its content in itemContents and an int[] in itemAttributes at the same index; the first
 * int is a type code and the last is the row height, which is summed into contentHeight. Each
 * paint call moves the scroll animation one step, draws the rows that are near the visible band,
 * and then draws the decoration for the style. scrollByKey, startScroll and resetScroll only set a
 * speed and a remaining distance, and paint uses them up frame by frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPanel {
	/**
	 * 1 fills a translucent background, 2 draws a frame from the raw bounds around the text or
	 * glyphs.
	 */
	private byte mode;
	/**
	 * 1 adds a scroll bar, 2 scrolls by itself, 3 draws every row as option text plus a down
	 * arrow.
	 */
	private byte style;
	private int x;
	public int y;
	public int width;
	public int height;
	public int contentHeight;
	private byte itemCount = 0;
	public byte padding;
	/**
	 * Parallel to itemContents: index i in both vectors describes the same row.
	 */
	private Vector itemAttributes = new Vector();
	private Vector itemContents = new Vector();
	private boolean scrollUp;
	private byte scrollSpeed;
	/**
	 * Pixels still to move in the current scroll; paint subtracts scrollSpeed each frame and stops
	 * at 0.
	 */
	private short scrollRemaining;
	/**
	 * Zero or negative: content is shifted up by its size, down to -(contentHeight - height).
	 */
	private int scrollOffset; //offset y-axis
	/**
	 * In style 2, counts frames waiting at the top up to 20, then counts them down again at the
	 * bottom.
	 */
	private byte idleFrames;

	/**
	 * Outer bounds kept only for the mode 2 frame; the inner x, y, width and height are derived
	 * from them.
	 */
	private int rawX;
	private int rawY;
	private int rawWidth;
	private int rawHeight;
	private String text;
	private short[] glyphs;

	/**
	 * The arguments are not read: the panel gets padding 5, zero bounds, style 1 and mode 0 until
	 * setBounds or resize gives it a size.
	 */
	public TextPanel(int padding, byte styleHint, byte modeHint) {
		this.padding = 5;
		this.x = 0;
		this.y = 0;
		this.width = 0;
		this.height = 0;
		this.style = 1;
		this.mode = 0;
	}

	/**
	 * Leaves room for the frame border and a title line. With fontHeight 12, bounds 0,0,200,150
	 * give x 9, y 25, width 182 and height 117, and style 1 then takes the scroll bar width off
	 * the width.
	 */
	public TextPanel(int x, int y, int width, int height, byte style) {
		this.rawX = x;
		this.rawY = y;
		this.rawWidth = width;
		this.rawHeight = height;
		this.padding = 5;
		this.x = x + 4 + this.padding;
		this.y = y + (5 + TextUtil.fontHeight + 3) + this.padding;
		this.width = width - 8 - (this.padding << 1);
		this.height = height - (5 + TextUtil.fontHeight + 6) - (this.padding << 1);
		this.style = style;
		if (this.style == 1) {
			this.width -= Draw.scrollBarWidth;
		}

		this.mode = 2;
	}

	/**
	 * Padding is taken off every side, for example padding 4 turns width 100 into 92.
	 */
	public TextPanel(int x, int y, int width, int height, int padding, byte style, byte mode) {
		this.padding = (byte)padding;
		this.x = x + this.padding;
		this.y = y + this.padding;
		this.width = width - (this.padding << 1);
		this.height = height - (this.padding << 1);
		this.style = style;
		this.mode = mode;
	}

	public final void setGlyphs(short[] glyphs) {
		this.setContent(null, glyphs);
	}

	public final void setText(String text) {
		this.setContent(text, null);
	}

	/**
	 * Setting one value clears the other, so mode 2 draws one kind of frame.
	 */
	private void setContent(String text, short[] glyphs) {
		this.text = text;
		this.glyphs = glyphs;
	}

	public final void clearItems() {
		this.itemContents.removeAllElements();
		this.itemAttributes.removeAllElements();
		this.itemCount = 0;
		this.contentHeight = 0;
		this.scrollSpeed = 0;
		this.scrollRemaining = 0;
		this.idleFrames = 0;
		this.scrollOffset = 0;
	}

	/**
	 * True if either vector is empty.
	 */
	public final boolean hasNoItems() {
		return this.itemContents.isEmpty() || this.itemAttributes.isEmpty();
	}

	public final void addImageItem(byte[] iconData, int anchor, String text, int color) {
		Image image = Draw.getIconImage(iconData[0]);
		byte[] iconSize = Draw.getIconSize(iconData[0]);
		if (this.itemContents != null) {
			this.itemContents.addElement(image);
		}

		if (this.itemAttributes != null) {
			// Stored directly without addItem, so the image counts neither in itemCount nor in
			// contentHeight. Its last value 0 keeps rowY still, and the text added next is drawn
			// on the same line.
			this.itemAttributes.addElement(new int[]{4, iconSize[0], iconSize[1], iconData[1] - 1, 20, 0});
		}

		// A five-value type 1 row: paint draws it at the x stored here, just right of the icon,
		// and the row is as tall as the font or the icon, whichever is taller.
		this.addItem(text, new int[]{1, 20, color, this.x + iconSize[0] + 2, TextUtil.fontHeight > iconSize[1] ? TextUtil.fontHeight : iconSize[1]});
	}

	public final void addTitle(String title, int color, int outlineColor, int anchor) {
		// Stored as a five-value type 3 row with fixed colours and anchor 20, so paint draws it at
		// the left edge.
		this.addItem(title, new int[]{3, 16769628, 15626775, 20, TextUtil.fontHeight});
	}

	public final void addWrappedText(String text, int anchor, int color) {
		if (text != null && !text.equals("")) {
			// Each wrapped line becomes a four-value type 1 row one fontHeight tall. paint draws
			// these only for anchor 20, at the left edge, or anchor 17, centred.
			String[] lines = TextUtil.wrapText(text, null, this.width);

			for (byte lineIndex = 0; lines != null && lineIndex < lines.length; ++lineIndex) {
				this.addItem(lines[lineIndex], new int[]{1, anchor, color, TextUtil.fontHeight});
			}

		}
	}

	public final void addSplitText(String text, String split, int anchor, int color) {
		// Nothing is added for empty text, a null split or a panel with no width.
		if (text != null && !text.equals("") && split != null && this.width > 0) {
			String[] lines = TextUtil.wrapText(text, split, this.width);

			for (byte lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
				this.addItem(lines[lineIndex], new int[]{1, anchor, color, TextUtil.fontHeight});
			}

		}
	}

	private void addItem(String content, int[] attributes) {
		// Null content is dropped without touching the height or the count.
		if (content != null) {
			if (this.itemContents != null) {
				this.itemContents.addElement(content);
			}

			if (this.itemAttributes != null) {
				this.itemAttributes.addElement(attributes);
			}

			this.contentHeight += attributes[attributes.length - 1];
			++this.itemCount;
		}

	}

	public final void addGlyphRow(short[] glyphs, int offset, int length, int spacing, boolean centered) {
		if (this.itemContents != null) {
			this.itemContents.addElement(glyphs);
		}

		if (this.itemAttributes != null) {
			// Type 2 row: glyph offset, length, the value 3 and a centred flag, with a stored
			// height of unitSize + 2.
			this.itemAttributes.addElement(new int[]{2, offset, length, 3, centered ? 1 : 0, Draw.unitSize + 2});
		}

		// contentHeight grows by fontHeight, or by unitSize + 2 when a glyph font exists, and
		// by at least the marker image height. The stored row height stays unitSize + 2.
		byte rowHeight = (byte)TextUtil.fontHeight;
		if (Draw.glyphFont != null) {
			rowHeight = (byte)(Draw.unitSize + 2);
		}

		if (Draw.markerImage != null && rowHeight < Draw.markerImage.getHeight()) {
			rowHeight = (byte)Draw.markerImage.getHeight();
		}

		this.contentHeight += rowHeight;
		++this.itemCount;
	}

	/**
	 * The scroll step runs inside paint, so scrolling only moves while the panel is being painted.
	 */
	public final void paint(Graphics g) {
		if (this.mode == 1) {
			Draw.fillTranslucentRect(g, this.x - this.padding, this.y - this.padding, this.width + (this.padding << 1), this.height + (this.padding << 1), 9534027, 50);
		} else if (this.mode == 2) {
			if (this.text != null) {
				Draw.drawTextFrame(g, this.rawX, this.rawY, this.rawWidth, this.rawHeight, this.text);
			} else if (this.glyphs != null) {
				Draw.drawGlyphFrame(g, this.rawX, this.rawY, this.rawWidth, this.rawHeight, this.glyphs);
			}
		}

		if (this.contentHeight > 0) {
			Pet.drawDebugBox(g, this.x, this.y, this.width, this.height);
			//update scroll offset if scroll in progress
			if (this.scrollRemaining > 0) {//scroll in progress
				if (this.scrollUp) {//scrolling up
					this.scrollOffset += this.scrollSpeed;
					// Scrolling up stops at the top. For example offset -4 with speed 6 becomes 2,
					// is clamped to 0, and the scroll ends.
					if (this.scrollOffset > 0) {
						this.scrollOffset = 0;
						this.scrollRemaining = 0;
					} else {
						this.scrollRemaining -= this.scrollSpeed;
						this.scrollRemaining = this.scrollRemaining > 0 ? this.scrollRemaining : 0;
					}
				} else {//scrolling down
					this.scrollOffset -= this.scrollSpeed;
					// The lowest offset shows the last rows. With contentHeight 300 and height
					// 100, the offset stops at -200.
					if (this.scrollOffset < -(this.contentHeight - this.height)) {
						this.scrollOffset = -(this.contentHeight - this.height);
						this.scrollRemaining = 0;
					} else {
						this.scrollRemaining -= this.scrollSpeed;
						this.scrollRemaining = this.scrollRemaining > 0 ? this.scrollRemaining : 0;
					}
				}
			}

			// Drawing is limited to the panel's rows across the full screen width.
			g.setClip(0, this.y, GameScreen.instance.screenWidth, this.height);
			if (this.contentHeight > this.height) {
				// The shift is applied only when the content is taller than the panel, and it is
				// undone after the loop under the same test.
				g.translate(0, this.scrollOffset);
			}

			int rowY = 0;
			//render each item of this text panel that lies in the visible area
			for (int itemIndex = 0; itemIndex < this.itemAttributes.size(); ++itemIndex) {
				int[] attributes = (int[])this.itemAttributes.elementAt(itemIndex);
				// The test uses rowY plus scrollOffset, measured from the panel top, and allows
				// one fontHeight of slack on each side. With height 100 and fontHeight 12, rows
				// starting from -12 up to 112 are drawn.
				if (rowY + this.scrollOffset + TextUtil.fontHeight >= 0 && this.height - (rowY + this.scrollOffset - TextUtil.fontHeight) >= 0) {
					// Style 3 treats every row's content as a String, whatever its type code.
					if (this.style == 3) {
						Draw.drawOptionText(g, (String)this.itemContents.elementAt(itemIndex), this.x, this.y + rowY, attributes[1], attributes[2]);
					//item type 1: single line text
					} else if (attributes[0] == 1) {
						g.setColor(attributes[2]);
						if (attributes.length == 5) {
							g.drawString((String)this.itemContents.elementAt(itemIndex), attributes[3], this.y + rowY, attributes[1]);
						} else if (attributes.length == 4) {
							if (attributes[1] == 20) {
								g.drawString((String)this.itemContents.elementAt(itemIndex), this.x, this.y + rowY, attributes[1]);
							} else if (attributes[1] == 17) {
								g.drawString((String)this.itemContents.elementAt(itemIndex), this.x + this.width / 2, this.y + rowY, attributes[1]);
							}
						}
					} else if (attributes[0] == 2) {
						Draw.drawGlyphRow(g, attributes[1], attributes[2], this.x, this.y + rowY, this.width, (short[])this.itemContents.elementAt(itemIndex), null, attributes[3], attributes[4] == 1);
					} else if (attributes[0] == 3) {//item type 3: single line text drawn in two colors
						if (attributes.length == 6) {
							// A six-value row carries its own x in attributes[4]; titles have five
							// values and use the anchor in attributes[3].
							TextUtil.drawOutlinedText(g, (String)this.itemContents.elementAt(itemIndex), attributes[4], this.y + rowY, attributes[1], attributes[2], attributes[3]);
						} else if (attributes.length == 5) {
							if (attributes[3] == 17) {
								TextUtil.drawOutlinedText(g, (String)this.itemContents.elementAt(itemIndex), this.x + this.width / 2, this.y + rowY, attributes[1], attributes[2], attributes[3]);
							} else if (attributes[3] == 20) {
								TextUtil.drawOutlinedText(g, (String)this.itemContents.elementAt(itemIndex), this.x, this.y + rowY, attributes[1], attributes[2], attributes[3]);
							}
						}
					} else if (attributes[0] == 4) {
						// The image is centred vertically on a text line: a 16-pixel icon with
						// fontHeight 12 is drawn 2 pixels above the row.
						TextUtil.drawFrame(g, (Image)this.itemContents.elementAt(itemIndex), attributes[1], attributes[2], attributes[3], this.x, this.y + (TextUtil.fontHeight - attributes[2]) / 2 + rowY, attributes[4], 0);
					}
				}

				// Image rows add 0 here, so the next row starts at the same y.
				rowY += attributes[attributes.length - 1];
			}

			//restore translation offset
			if (this.contentHeight > this.height) {
				g.translate(0, -this.scrollOffset);
			}

			g.setClip(0, 0, GameScreen.instance.screenWidth, GameScreen.instance.screenHeight);
			//render menu scroller decorations
			//mode: scroll bar
			if (this.style == 1) {
				if (this.contentHeight > this.height) {//scroll needed
					// Passes the visible share and the position as percents. With height 100,
					// contentHeight 400 and offset -150, these are 25 and 50.
					Draw.drawScrollBar(g, this.x + this.width, this.y, this.height, this.height * 100 / this.contentHeight, Math.abs(this.scrollOffset) * 100 / (this.contentHeight - this.height));
				}
			//mode: automatic scrolling
			} else if (this.style == 2) {
				if (this.contentHeight > this.height && this.scrollRemaining == 0) {//scrollable, but idle currently
					if (this.scrollOffset == 0) {//at top of scroll page, wait 20 frames, then start scrolling down
						if (this.idleFrames < 20) {
							++this.idleFrames;
							return;
						}
						//start scrolling down
						this.scrollRemaining = (short)this.contentHeight;
						this.scrollSpeed = 1;
						this.scrollUp = false;
					} else if (this.scrollOffset <= -(this.contentHeight - this.height)) {//at end of scroll page, wait until the idle counter runs out, then jump back to the top
						// idleFrames is 20 from the wait at the top, so the panel pauses for the
						// same 20 frames at the bottom before jumping back.
						if (this.idleFrames > 0) {
							--this.idleFrames;
							return;
						}

						this.scrollOffset = 0;
					}
				}
			//renders the down arrow
			} else if (this.style == 3) {
				// Uses the left half of Draw.arrowImage, near the right edge of the panel at the
				// bottom of the screen, moving with blinkPhase.
				Draw.drawRegion(g, Draw.arrowImage, 0, 0, Draw.arrowImage.getWidth() / 2, Draw.arrowImage.getHeight(), 7, this.x + this.width - Draw.arrowImage.getWidth() / 2, GameScreen.instance.screenHeight + GameScreen.instance.blinkPhase, 33);
			}

		}
	}

	/**
	 * Key 1 scrolls up; keys 6, 8 and extraKeyA scroll down. Each press schedules half the panel
	 * height. A press in the same direction during a scroll adds 2 to the speed (3, 5, 7), and a
	 * press in the other direction resets the speed to 3. With height 100, each press moves 50
	 * pixels.
	 */
	public final void scrollByKey(int key) {
		if (this.scrollRemaining <= 0) {
			if (key == 1) {
				this.scrollSpeed = 3;
				this.scrollRemaining = (short)(this.height / 2);
				this.scrollUp = true;
			} else if (key == 6 || key == 8 || key == KeyMapper.extraKeyA) {
				this.scrollSpeed = 3;
				this.scrollRemaining = (short)(this.height / 2);
				this.scrollUp = false;
			}
		} else if (key == 1) {
			if (!this.scrollUp) {
				this.scrollRemaining = (short)(this.height / 2);
				this.scrollSpeed = 3;
				this.scrollUp = true;
			} else {
				this.scrollRemaining = (short)(this.height / 2);
				this.scrollSpeed += 2;
			}
		} else if (key == 6 || key == 8 || key == KeyMapper.extraKeyA) {
			if (this.scrollUp) {
				this.scrollRemaining = (short)(this.height / 2);
				this.scrollSpeed = 3;
				this.scrollUp = false;
			} else {
				this.scrollRemaining = (short)(this.height / 2);
				this.scrollSpeed += 2;
			}
		}

	}

	/**
	 * Moves one line at speed 2 for key 1 (up) or key 6 (down), and only when no scroll is
	 * running, so presses during a scroll are ignored.
	 */
	public final void startScroll(int key) {
		if (this.scrollRemaining == 0) {
			if (key == 1) {
				this.scrollSpeed = 2;
				this.scrollRemaining = TextUtil.fontHeight;
				this.scrollUp = true;
			} else if (key == 6) {
				this.scrollSpeed = 2;
				this.scrollRemaining = TextUtil.fontHeight;
				this.scrollUp = false;
			}
		}

	}

	/**
	 * Only the size changes; x and y keep their values.
	 */
	public final void resize(int newWidth, int newHeight) {
		this.width = newWidth - (this.padding << 1);
		this.height = newHeight - (this.padding << 1);
	}

	/**
	 * The raw fields are not updated, so a mode 2 frame keeps its earlier bounds.
	 */
	public final void setBounds(int rawX, int rawY, int rawWidth, int rawHeight, int padding) {
		this.padding = (byte)padding;
		this.x = rawX + this.padding;
		this.y = rawY + this.padding;
		this.width = rawWidth - (this.padding << 1);
		this.height = rawHeight - (this.padding << 1);
	}

	public final boolean isScrolledToEnd() {
		// Also true when the content fits. With contentHeight 80 and height 100, the limit is 20
		// and offset 0 passes.
		return this.scrollOffset <= -(this.contentHeight - this.height);
	}

	public final void resetScroll() {
		// Starts a downward scroll of one panel height from the current offset.
		this.scrollSpeed = 3;
		this.scrollRemaining = (short)this.height;
		this.scrollUp = false;
	}
}
