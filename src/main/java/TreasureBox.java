import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static tables are parallel, with one entry per "box:" section of treasureBox.txt.
 */
public final class TreasureBox extends Sprite {
	public static short[] sceneIds;
	public static short[] boxIds;
	public static byte[] lockTypes;
	public static short[][] positions;
	public static byte[] animatedFlags;
	public static short[][][] contents;
	public static byte[][] itemFlags;
	public static int[][] itemParams;
	private Image boxImage;
	public short boxId;
	public byte state;
	public short silver;
	public short[][] items;
	public short[][] equipment;
	public short[][] materials;
	public byte lockType;
	private short[] bounds;
	private short[] hitRect;
	private byte kind;
	public PetSprite boxAnimation;


	/**
	 * The image holds two frames side by side. bounds are anchored at bottom centre, and hitRect
	 * is the lower half. For example, 32x32 frames give bounds {-16,-32,32,32} and hitRect
	 * {-16,-16,32,16}.
	 */
	public TreasureBox(Image image) {
		this.boxImage = image;
		this.width = (short)(image.getWidth() / 2);
		this.height = (short)image.getHeight();
		this.bounds = new short[]{(short)(-this.width / 2), (short)(-this.height), this.width, this.height};
		this.hitRect = new short[]{(short)(-this.width / 2), (short)(-(this.height / 2)), this.width, (short)(this.height / 2)};
	}

	/**
	 * Bounds and size come from the animation's rectangle.
	 */
	public TreasureBox(PetSprite animation) {
		this.kind = 1;
		this.boxAnimation = animation;
		if (this.boxAnimation != null) {
			this.bounds = this.boxAnimation.getRect();
		}

		this.width = this.bounds[2];
		this.height = this.bounds[3];
	}

	public TreasureBox(int width, int height) {
		// The size is always 16 by 16.
		this.width = 16;
		this.height = 16;
		this.bounds = new short[]{(short)(-this.width / 2), (short)(-this.height), this.width, this.height};
		this.hitRect = new short[]{(short)(-this.width / 2), (short)(-(this.height / 2)), this.width, (short)(this.height / 2)};
	}

	public final void render(Graphics g) {
		if (this.visible) {
			if (this.kind == 0) {
				if (this.boxImage != null) {
					TextUtil.drawFrame(g, this.boxImage, this.width, this.height, this.state, this.posX, this.posY, 33, 0);
				}
			} else if (this.kind == 1) {
				// States 0 and 1 loop. State 2 plays once at half rate, then switches to state 1.
				if (this.state == 0 || this.state == 1) {
					this.boxAnimation.setAnimIndex(this.state);
					this.boxAnimation.render(g);
					if (GameScreen.instance.frameIndex % 2 == 0) {
						//advance every second frame, looping
						this.boxAnimation.nextFrame(true);
					}
				} else if (this.state == 2) {//state 2: opening animation, played once, then state 1
					this.boxAnimation.setAnimIndex(this.state);
					this.boxAnimation.render(g);
					if (this.boxAnimation.getFrameIndex() < this.boxAnimation.getCurrentFrameCount() - 1) {
						if (GameScreen.instance.frameIndex % 2 == 0) {
							this.boxAnimation.nextFrame(false);
						}
					} else {
						this.state = 1;
					}
				}

			}
		}
	}
	//get hit rectangles for target frame Index
	public final short[] getFrameRect(int rectIndex) {
		// Kind 0 returns hitRect moved to the current position. Kind 1 first copies the position
		// to the animation so its hit boxes are in world coordinates.
		if (this.kind == 0) {
			return new short[]{(short)(this.posX + this.hitRect[0]), (short)(this.posY + this.hitRect[1]), this.hitRect[2], this.hitRect[3]};
		} else if (this.kind == 1 && this.boxAnimation != null) {
			this.boxAnimation.posX = this.posX;
			this.boxAnimation.posY = this.posY;
			return this.boxAnimation.getHitBoxes(0, rectIndex);
		} else {
			return null;
		}
	}

	public final short[] getRect() {
		return this.bounds;
	}

	//draws the outline of the box, or delegates to the animation
	public final void renderEffect(Graphics g) {
		if (this.kind == 0) {
			g.drawRect(this.posX + this.hitRect[0], this.posY + this.hitRect[1], this.hitRect[2], this.hitRect[3]);
		} else if (this.kind == 1 && this.boxAnimation != null) {
			this.boxAnimation.renderEffect(g);
		}

	}

	//calculate treasureBoxIndex of the target boxId
	public static short indexOfBoxId(short boxId) {
		// Returns the index of the first row whose boxIds entry equals boxId, or -1 if none
		// matches. Data is loaded on first use.
		short treasureBoxIndex = -1;
		if (boxIds == null) {
			loadBoxData();
		}

		for (short index = 0; index < boxIds.length; ++index) {
			if (boxIds[index] == boxId) {
				treasureBoxIndex = index;
				break;
			}
		}

		return treasureBoxIndex;
	}

	public static void loadBoxData() {
		// Loads only once, guarded by sceneIds. Each row is appended, so the same index addresses
		// every table.
		if (sceneIds == null) {
			String dataText = TextUtil.loadResourceText("/bin/treasureBox.txt", true);
			String[][] boxRows = TextUtil.parseTable(dataText, "box:", "end", "\t");
			//split treasureBox and append to treasureBox lists
			if (boxRows != null) {
				contents = new short[boxRows.length][][];
				itemFlags = new byte[boxRows.length][];
				itemParams = new int[boxRows.length][];

				for (short treasureBoxIndex = 0; treasureBoxIndex < boxRows.length; ++treasureBoxIndex) {
					sceneIds = TextUtil.append(sceneIds, TextUtil.parseShort(boxRows[treasureBoxIndex][0]));
					boxIds = TextUtil.append(boxIds, TextUtil.parseShort(boxRows[treasureBoxIndex][1]));
					lockTypes = TextUtil.append(lockTypes, TextUtil.parseByte(boxRows[treasureBoxIndex][2]));
					positions = TextUtil.append(positions, TextUtil.splitShorts(boxRows[treasureBoxIndex][3], ","));
					animatedFlags = TextUtil.append(animatedFlags, TextUtil.parseByte(boxRows[treasureBoxIndex][4]));
					// "0" means none, and the entry stays null. Columns 6 and 7 are optional and
					// follow the same rule.
					if (!boxRows[treasureBoxIndex][5].equals("0")) {
						contents[treasureBoxIndex] = TextUtil.splitShortTable(boxRows[treasureBoxIndex][5], "|", ",");
					}

					if (boxRows[treasureBoxIndex].length > 6 && !boxRows[treasureBoxIndex][6].equals("0")) {
						itemFlags[treasureBoxIndex] = TextUtil.splitBytes(boxRows[treasureBoxIndex][6], ",");
					}

					if (boxRows[treasureBoxIndex].length > 7 && !boxRows[treasureBoxIndex][7].equals("0")) {
						itemParams[treasureBoxIndex] = TextUtil.parseInts(boxRows[treasureBoxIndex][7], ",");
					}
				}

			}
		}
	}
}
