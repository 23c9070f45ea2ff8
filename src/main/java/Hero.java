import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A character: party member, map NPC or battle unit (an enemy has a monster). */
public class Hero extends Sprite {
	// Attribute names by attribute index: 0 max HP, 1 max MP, 2 attack, 3 defense, 4 dodge, 5 crit, 6 speed.
	public static final String[] attributeNames = {"生命", "气力", "攻击", "防御", "回避", "暴击", "速度"};
	/**
	 * Must equal attributeNames.length; stats and growth are indexed by it.
	 */
	public static final int attrCount = 7;
	// stats: 0 level, 1 exp, 2 exp to next level, 3 HP, 4 MP, then the points of each attribute.
	public static final int baseInfoCount = 5 + attrCount;
	public static final byte ANIM_HIT = 1;
	public static final byte ANIM_HURT = 2;
	public static final byte ANIM_DEAD = 3;
	public static final byte DEFAULT_DIR = 0;

	public byte spriteType = 1;
	public short id;
	public String name;
	public byte state;
	public boolean active;
	public boolean inTeam;
	public boolean dirty;
	public int[] stats;
	public int[] growth;
	public int[] animY;
	public int[] animZ;
	public HeartLoader[] hearts;
	public SkillData[] skills;
	public Equipment[] equipment;
	public Monster monster;
	public String path;
	public PetSprite sprite;
	public byte kind;
	private short[] bounds;

	// Battle state
	public boolean ready;
	public byte actionType;
	public byte[] targets;
	public short skillId;
	public boolean critical;
	public boolean dodged;
	public int prevHp;
	public int prevMp;
	public byte[] buffTurns;
	public int[] buffValues;
	public short offsetX;
	public short offsetY;

	// Map state. Directions: 0 down, 1 up, 2 left, 3 right.
	public byte heroType;
	public byte mainFlag;
	public boolean selected;
	public byte savedDirection = -1;
	public Object taskMark;
	public byte flags;
	public byte mode;
	public boolean canTransform;
	public boolean transformed;
	public boolean moving;
	public boolean locked;
	public boolean walkForward = true;
	public boolean stepMode;
	public byte speed = 4;
	private int targetX;
	private int targetY;
	public short z;
	private boolean animated;
	public int animSpeed;
	public boolean animating;
	public byte[] animParams;
	public short[][] trail;

	public Hero(PetSprite sprite) {
		this.kind = 1;
		this.sprite = sprite;
		// An animated role has the flight actions (8-13), so 人变飞 can change it.
		this.canTransform = true;
		if (sprite != null) {
			this.bounds = sprite.getRect();
			this.width = this.bounds[2];
			this.height = this.bounds[3];
		}
	}

	public Hero(Image image) {
		this.image = image;
		this.width = (short) image.getWidth();
		this.height = (short) image.getHeight();
		// Bounds are anchored at the bottom centre, matching BOTTOM|HCENTER in render; e.g. a
		// 32x48 image gives {-16, -48, 32, 48}.
		this.bounds = new short[]{(short) (-this.width / 2), (short) (-this.height), this.width, this.height};
	}

	/**
	 * Stored points plus growth per level above 1, worn equipment and battle buffs.
	 */
	public int getAttribute(byte attr) {
		// Stored points of attribute attr sit after the five base entries.
		int value = this.stats[5 + attr];
		if (this.growth != null) {
			// e.g. growth 3 at level 5 adds 3 * 4 = 12; level 1 adds nothing.
			value += this.growth[attr] * (this.stats[0] - 1);
		}
		for (byte i = 0; this.equipment != null && i < this.equipment.length; i++) {
			if (this.equipment[i] != null) {
				value += this.equipment[i].getTotalAttribute(attr);
			}
		}
		if (this.buffValues != null) {
			// buffValues is indexed by attribute like growth.
			value += this.buffValues[attr];
		}
		return value;
	}

	/** Suit bonuses follow what is worn; HP and MP are kept within their maxima. A role without data is left alone. */
	public void refreshStats() {
		if (this.stats == null) {
			return;
		}
		if (this.equipment != null) {
			// Runs before the clamps, so the maxima read below come after any change it makes.
			Equipment.updateSuitStates(this);
		}
		// Only lowers HP and MP to the maxima; never raises them.
		if (this.stats[3] > getAttribute((byte) 0)) {
			this.stats[3] = getAttribute((byte) 0);
		}
		if (this.stats[4] > getAttribute((byte) 1)) {
			this.stats[4] = getAttribute((byte) 1);
		}
	}

	public void addLevelUpInfo(TextPanel panel, boolean showLevel) {
		if (showLevel) {
			panel.addWrappedText(new StringBuffer().append(this.name).append("升到").append(this.stats[0]).append("级").toString(), 20, 16315630);
		}
		for (byte i = 0; this.growth != null && i < this.growth.length; i++) {
			if (this.growth[i] > 0) {
				panel.addWrappedText(new StringBuffer().append(attributeNames[i]).append("+").append(this.growth[i]).toString(), 20, 16315630);
			}
		}
	}

	public void setMode(int mode) {
		this.mode = (byte) mode;
		refresh(0);
	}

	/** Lands at the spot: ground form. */
	public void setSpot(int x, int y, byte facing) {
		place(x, y, facing, false);
	}

	/** Takes off at the spot: flying form. */
	public void setFlight(int x, int y, byte facing) {
		place(x, y, facing, true);
	}

	private void place(int x, int y, byte facing, boolean flying) {
		setPosition(x, y);
		this.direction = facing;
		// Flight is held in GameScene.aerial, so placing any hero sets it for the whole scene.
		GameScene.aerial = flying;
		setMode(flying ? 1 : 0);
		// Runs after setMode so the stand pose of the new form is shown and the trail is laid at
		// the new spot.
		reset();
	}

	public void setDirection(int dir) {
		this.direction = (byte) dir;
		refresh(this.sprite != null ? this.sprite.getFrameIndex() : 0);
	}

	/** Shows the stand or walk animation of the current form and facing, at the given frame. */
	public void refresh(int frame) {
		// A scripted animation is not interrupted by a pose change.
		if (this.sprite != null && !this.animating) {
			// Index is form base (10 flying) plus 4 when walking on the ground plus direction;
			// e.g. walking left on the ground gives 6, flying right gives 13.
			this.sprite.setAnimIndex((this.mode == 1 ? 10 : 0) + (this.moving && this.mode == 0 ? 4 : 0) + this.direction);
			this.sprite.setFrameIndex(frame);
		}
	}

	/** Stops any walk or scripted animation; the leader's trail is laid at its spot. */
	public void reset() {
		this.moving = false;
		this.walkForward = true;
		this.animating = false;
		if (this.trail != null) {
			for (short i = 0; i < this.trail.length; i++) {
				this.trail[i][0] = this.posX;
				this.trail[i][1] = this.posY;
				this.trail[i][2] = this.z;
			}
		}
		refresh(0);
	}

	/** Walks dist pixels along the facing (backwards when walkForward is off), speed pixels a frame. */
	public void walk(int dist, byte speed) {
		if (dist < 0) {
			// Only the size counts; the way comes from the facing and walkForward.
			dist = -dist;
		}
		int dx = 0;
		int dy = 0;
		if (this.direction == 0) {
			dy = dist;
		} else if (this.direction == 1) {
			dy = -dist;
		} else if (this.direction == 2) {
			dx = -dist;
		} else {
			// Any direction other than 0 to 2 walks right.
			dx = dist;
		}
		if (!this.walkForward) {
			dx = -dx;
			dy = -dy;
		}
		walkTo(this.posX + dx, this.posY + dy, this.z, speed);
	}

	/** Walks to (x, y) on layer z, speed pixels a frame; in stepMode first along x, then along y. */
	public void walkTo(int x, int y, int z, byte speed) {
		this.targetX = x;
		this.targetY = y;
		this.z = (short) z;
		// A speed of 0 or less becomes 1, so every walk reaches its target.
		this.speed = speed > 0 ? speed : 1;
		this.moving = true;
		refresh(0);
	}

	public void setZ(short z) {
		this.z = z;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	/**
	 * One map frame: steps a walk toward its target (turning to face it), plays a scripted animation
	 * once, a frame every animSpeed frames, else steps the walk (or, standing, the idle) animation. The leader lays
	 * its trail as it moves.
	 */
	public void update() {
		if (this.moving) {
			int dx = this.targetX - this.posX;
			int dy = this.targetY - this.posY;
			if (this.stepMode && dx != 0) {
				// In stepMode y waits until x is done, giving an L-shaped path.
				dy = 0;
			}
			if (dx == 0 && dy == 0) {
				this.moving = false;
				this.walkForward = true;
				refresh(0);
			} else {
				// Walking backwards keeps the current facing.
				if (this.walkForward) {
					byte dir = Math.abs(dx) >= Math.abs(dy) ? (byte) (dx < 0 ? 2 : 3) : (byte) (dy < 0 ? 1 : 0);
					if (dir != this.direction) {
						this.direction = dir;
						refresh(0);
					}
				}
				// Each axis moves at most speed pixels and never overshoots; e.g. dx 10 at speed 4
				// moves 4, 4, then 2.
				this.posX += dx > 0 ? Math.min(dx, this.speed) : Math.max(dx, -this.speed);
				this.posY += dy > 0 ? Math.min(dy, this.speed) : Math.max(dy, -this.speed);
				this.animated = true;
				if (this.trail != null) {
					// Shifts the trail one row older, dropping the last row; the newest spot goes
					// in row 0.
					System.arraycopy(this.trail, 0, this.trail, 1, this.trail.length - 1);
					this.trail[0] = new short[]{this.posX, this.posY, this.z};
					RoleManager.updateFollowers();
				}
			}
		}
		if (this.sprite != null) {
			if (this.animating) {
				// An animSpeed of 0 or less advances a frame on every update.
				if (this.animSpeed <= 0 || GameScreen.instance.frameIndex % this.animSpeed == 0) {
					// After the last frame the scripted animation ends and the stand or walk pose
					// returns.
					if (this.sprite.getFrameIndex() < this.sprite.getCurrentFrameCount() - 1) {
						this.sprite.nextFrame(false);
					} else {
						this.animating = false;
						refresh(0);
					}
				}
			} else if (this.animated || !this.moving && GameScreen.instance.frameIndex % ItemBag.animFrameInterval == 0) {
				this.sprite.nextFrame(true);
			}
		}
		// Cleared every frame, so setAnimated(true) affects only the next update.
		this.animated = false;
	}

	/** Lays the leader's trail for the party, all at the leader's spot; followers keep followerSpacing pixels apart. */
	public void initTrail() {
		RoleManager.computeStep(this.speed);
		// Rows are sceneObjects.length * followerStep + 1; e.g. 3 objects at step 4 give 13 rows.
		this.trail = new short[RoleManager.sceneObjects.length * RoleManager.followerStep + 1][];
		for (short i = 0; i < this.trail.length; i++) {
			this.trail[i] = new short[]{this.posX, this.posY, this.z};
		}
	}

	/** Fits the trail to the party size, keeping the rows laid so far. */
	public void updateTrail() {
		short[][] old = this.trail;
		// initTrail replaces this.trail, so the old rows are held in old; a trail must already
		// exist.
		initTrail();
		System.arraycopy(old, 0, this.trail, 0, old.length < this.trail.length ? old.length : this.trail.length);
		for (int i = old.length; i < this.trail.length; i++) {
			// New rows share the array of the oldest old row.
			this.trail[i] = this.trail[old.length - 1];
		}
	}

	public void render(Graphics g) {
		if (!this.visible) {
			return;
		}
		// An animation takes precedence over the sprite, and the sprite over the image.
		if (this.animation != null) {
			this.animation.setPosition(this.posX + this.offsetX, this.posY + this.offsetY);
			this.animation.render(g);
		} else if (this.sprite != null) {
			this.sprite.setPosition(this.posX + this.offsetX, this.posY + this.offsetY);
			this.sprite.render(g);
		} else if (this.image != null) {
			g.drawImage(this.image, this.posX + this.offsetX, this.posY + this.offsetY, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public short[] getRect() {
		return this.bounds;
	}

	public short[] getFrameRect(int rectIndex) {
		if (this.sprite != null) {
			// The sprite is moved first so its hit boxes come out in map coordinates.
			this.sprite.setPosition(this.posX, this.posY);
			return this.sprite.getHitBoxes(0, rectIndex);
		}
		return new short[]{(short) (this.posX + this.bounds[0]), (short) (this.posY + this.bounds[1]), this.bounds[2], this.bounds[3]};
	}

	/** Draws the hit boxes (debug). */
	public void renderEffect(Graphics g) {
		if (this.animation != null) {
			this.animation.renderEffect(g);
		} else if (this.sprite != null) {
			this.sprite.renderEffect(g);
		} else {
			g.drawRect(this.posX + this.bounds[0], this.posY + this.bounds[1], this.bounds[2], this.bounds[3]);
		}
	}
}
