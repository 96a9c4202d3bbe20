package unnamed;

/**
 * Base actor that combines sprite rendering with simple physics,
 * energy handling and bounding-box collision.
 *
 * <p>Actor extends {@link AnimatedSprite} and adds 3-axis velocity
 * and acceleration in fixed-point (12-bit) units, per-tick energy
 * drain, two lists of registered (type, level) slots, axis-aligned
 * bounding-box collision, and empty hooks for subclasses.</p>
 */
public class Actor extends AnimatedSprite {
	/** When {@code true}, energy drain is suppressed. */
	protected boolean frozen;
	/** Set by {@link #enable()}, cleared by {@link #disable()}. */
	protected boolean running;
	protected boolean inert;
	/** When {@code true}, positional updates are suppressed. */
	protected boolean locked;
	protected boolean dead2;
	/** Energy change per second of game time. */
	protected int drainRate;
	/** Current energy level of the actor. */
	protected int energy;
	/** Floor for energy. */
	protected int minEnergy;
	/** Ceiling for energy. */
	protected int maxEnergy;
	protected int bonusLevel;
	protected int bonusCount;
	/** Opaque binary data payload. */
	protected byte[] data;
	/** Registered hotspot (type, level) pairs, up to 27. */
	private int[][] hotspots;
	/** Number of registered hotspots. */
	protected int hotspotCount;
	protected int spareCount;
	/** Registered event (type, level) pairs, up to 27. */
	private int[][] events;
	/** Number of registered events. */
	private int eventCount;
	protected int collisionGroup;
	protected int collisionMask;
	/** Current velocity [x,y,z] in fixed-point (12-bit) units. */
	protected int[] velocity;
	/** Current acceleration [x,y,z] in fixed-point (12-bit) units. */
	protected int[] acceleration;
	/** Isometric-space x-coordinate of the actor reference point. */
	protected int originX;
	/** Isometric-space y-coordinate of the actor reference point. */
	protected int originY;
	/** Isometric-space z-coordinate (vertical / height). */
	protected int originZ;
	/** Axis-aligned bounding-box width, set from frame geometry. */
	private int boundsWidth;
	/** Axis-aligned bounding-box height, set from frame geometry. */
	private int boundsHeight;
	/** Left edge of the actor bounding box. */
	protected int left;
	/** Top edge of the actor bounding box. */
	protected int top;
	/** Right edge of the actor bounding box. */
	protected int right;
	/** Bottom edge of the actor bounding box. */
	protected int bottom;
	/** Scratch buffer for frame point lookups. */
	protected int[] scratch;
	
	/**
	 * Constructs an Actor with the given type identifier.
	 * Pre-allocates hotspot, event, vector, and scratch arrays, and
	 * initializes {@code maxEnergy} to 409600.
	 *
	 * @param typeId numeric type code for sprite classification
	 */
	public Actor(int typeId) {
		// Both slot tables have exactly 27 rows. addHotspot and addEvent drop any registration
		// past that; the tables never grow.
		this.hotspots = new int[27][2];
		this.events = new int[27][2];
		this.velocity = new int[3];
		this.acceleration = new int[3];
		this.scratch = new int[3];
		this.typeId = typeId;
		// 409600 is 100 << 12, so the default ceiling is 100.0 on the 12-bit fixed-point scale.
		this.maxEnergy = 409600;
	}
	
	/**
	 * Replaces the binary data payload with the result of
	 * {@link GameEngine#copyString} for the supplied array.
	 *
	 * @param bytes source byte array
	 */
	public final void setData(byte[] bytes) {
		if (this.data != null) {
			this.data = null;
		}
		// A null array leaves data null; the old payload is not kept.
		if (bytes != null) {
			this.data = GameEngine.copyString(bytes);
		}
	}
	
	/**
	 * Replaces the binary data payload with a buffer of the given
	 * size obtained from {@link GameEngine#getString}.
	 *
	 * @param size number of bytes
	 */
	public final void allocData(int size) {
		if (this.data != null) {
			this.data = null;
		}
		// A size of zero or less leaves data null.
		if (size > 0) {
			this.data = GameEngine.getString(size);
		}
	}
	
	/**
	 * Sets the minimum energy floor and raises energy to this floor
	 * if it is currently below it.
	 * The provided value is ignored; the implementation uses a fixed
	 * minimum.
	 *
	 * @param value unused (see above)
	 */
	public final void setMinEnergy(int value) {
		// The floor is always 2048, half of 4096 (0.5 on the 12-bit scale). While it holds, energy
		// cannot be clamped to 0, so the drain in update cannot disable the actor.
		this.minEnergy = 2048;
		if (this.energy < this.minEnergy) {
			this.energy = this.minEnergy;
		}
	}
	
	/**
	 * Sets the maximum energy ceiling and clamps current energy
	 * to the new limit.
	 *
	 * @param value maximum allowed energy
	 */
	public final void setMaxEnergy(int value) {
		// Energy is only lowered here. It is never raised to minEnergy.
		this.maxEnergy = value;
		if (this.energy > this.maxEnergy) {
			this.energy = this.maxEnergy;
		}
	}
	
	/**
	 * Sets the {@code running} flag.
	 */
	public void enable() {
		this.running = true;
	}
	
	/**
	 * Clears the {@code running} flag.
	 */
	public void disable() {
		this.running = false;
	}
	
	/**
	 * Hook for subclasses; does nothing by default.
	 *
	 * @param dt time value
	 */
	public void onTick(int dt) {
	}
	
	/**
	 * Hook for subclasses; does nothing by default.
	 */
	public void onReset() {
	}
	
	/**
	 * Hook for subclasses; does nothing by default.
	 *
	 * @param type the owner's answer to a deed (1 scold, 3 praise) or a trick (skill id)
	 */
	public void onCommand(int type) {
	}
	
	/**
	 * Registers a hotspot (type, level) pair.
	 * Up to 27 hotspots can be registered.
	 *
	 * @param type  hotspot type code
	 * @param level level for the hotspot
	 */
	public final void addHotspot(int type, int level) {
		// Registrations past the 27th are dropped without notice. Registration order is kept.
		if (this.hotspotCount < 27) {
			this.hotspots[this.hotspotCount][0] = type;
			this.hotspots[this.hotspotCount][1] = level;
			++this.hotspotCount;
		}
	}
	
	/**
	 * Registers an event (type, level) pair.
	 * Up to 27 events can be registered.
	 *
	 * @param type  event type code
	 * @param level level for the event
	 */
	public final void addEvent(int type, int level) {
		if (this.eventCount < 27) {
			this.events[this.eventCount][0] = type;
			this.events[this.eventCount][1] = level;
			++this.eventCount;
		}
	}
	
	/**
	 * Passes the types of all accepted hotspots and events to the
	 * given screen, followed by a terminating -1.
	 *
	 * @param target the screen receiving the slot values
	 */
	public final void fireEvents(GameScreen target) {
		// A null target gets nothing, not even the -1 terminator.
		if (target != null) {
			// Hotspot types go first, then event types. A registered type of -1 would look like
			// the terminator to the receiver.
			for (int i = 0; i < this.hotspotCount; ++i) {
				if (this.acceptsHotspot(this.hotspots[i][0])) {
					target.addTarget(this.hotspots[i][0]);
				}
			}
			for (int i = 0; i < this.eventCount; ++i) {
				if (this.acceptsEvent(this.events[i][0])) {
					target.addTarget(this.events[i][0]);
				}
			}
			target.addTarget(-1);
		}
	}
	
	/**
	 * Determines whether a specific hotspot type should be reported.
	 * Returns {@code true} by default, accepting all hotspot types.
	 * Subclasses can override to filter hotspot types.
	 *
	 * @param type hotspot type code
	 * @return true to accept the hotspot type
	 */
	protected boolean acceptsHotspot(int type) {
		return true;
	}
	
	/**
	 * Determines whether a specific event type should be reported.
	 * Returns {@code true} by default, accepting all events.
	 * Subclasses can override to filter events.
	 *
	 * @param type event type code
	 * @return true to accept the event type
	 */
	protected boolean acceptsEvent(int type) {
		return true;
	}
	
	/**
	 * Sets the three-axis acceleration vector in fixed-point (12-bit)
	 * units.  Acceleration is applied each tick in
	 * {@link #update(int)} to gradually alter velocity.
	 *
	 * @param x x-axis acceleration component
	 * @param y y-axis acceleration component
	 * @param z z-axis acceleration component
	 */
	public final void setAcceleration(int x, int y, int z) {
		this.acceleration[0] = x;
		this.acceleration[1] = y;
		this.acceleration[2] = z;
	}
	
	/**
	 * Sets the three-axis velocity vector, normalizes it to unit
	 * length, and scales by the given factor.
	 *
	 * @param x     x-axis velocity component
	 * @param y     y-axis velocity component
	 * @param z     z-axis velocity component
	 * @param scale scale multiplier applied after normalization
	 */
	public final void setVelocity(int x, int y, int z, int scale) {
		this.velocity[0] = x;
		this.velocity[1] = y;
		this.velocity[2] = z;
		// vel, src and dest all alias velocity, so normalization happens in place. n is computed
		// before any write, and each component is read before it is written, so the aliasing does
		// not change the result.
		int[] vel = this.velocity;
		int[] src = this.velocity;
		int[] dest = vel;
		int i;
		int sum;
		int length;
		// This is the squared length in 12-bit units, with each product widened to long before the
		// shift. Example: (4096, 4096, 0) gives 4096 + 4096 = 8192. A zero vector skips the
		// division, and 4096 (1.0) is already unit length. Components must stay below about
		// 2^21.5, or a squared term no longer fits in int.
		if ((length = (sum = (i = (int) ((long) src[0] * src[0] >> 12)) + (int) ((long) src[1] * src[1] >> 12)) + (int) ((long) src[2] * src[2] >> 12)) != 0 && length != 4096) {
			length = GameEngine.sqrt(length);
			int n = GameEngine.fixedDiv(4096, length);
			dest[0] = (int) ((long) src[0] * n >> 12);
			dest[1] = (int) ((long) src[1] * n >> 12);
			dest[2] = (int) ((long) src[2] * n >> 12);
		}
		// Scaling comes after normalization, so scale sets the resulting length. A zero input
		// stays zero.
		this.velocity[0] = GameEngine.fixedMul(this.velocity[0], scale);
		this.velocity[1] = GameEngine.fixedMul(this.velocity[1], scale);
		this.velocity[2] = GameEngine.fixedMul(this.velocity[2], scale);
	}
	
	/**
	 * Zeros the velocity and acceleration vectors, halting all motion.
	 */
	public final void stop() {
		this.velocity[0] = 0;
		this.velocity[1] = 0;
		this.velocity[2] = 0;
		setAcceleration(0, 0, 0);
	}
	
	/**
	 * Checks whether the actor currently has non-zero velocity or
	 * acceleration.
	 *
	 * @return {@code true} if velocity or acceleration is not zero
	 */
	public final boolean isMoving() {
		// Acceleration alone counts as moving, so update keeps integrating from rest.
		if (this.velocity[0] == 0 && this.velocity[1] == 0 && this.velocity[2] == 0 && this.acceleration[0] == 0 && this.acceleration[1] == 0 && this.acceleration[2] == 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks whether the actor is in use, that is between
	 * {@link #enable()} and {@link #disable()}.
	 *
	 * @return the {@code running} flag
	 */
	public boolean isRunning() {
		return this.running;
	}
	
	/**
	 * Returns the height in pixels of the current sequence's reference
	 * point above the top of the frame, by which the camera is lifted
	 * when it follows this actor.
	 *
	 * @return Y origin of the current sequence, or 0 without one
	 */
	public int getLevel() {
		if (super.currentSequence == null) {
			return 0;
		}
		return this.getFrameOriginY();
	}
	
	/**
	 * Sets the actor's isometric-space position and converts it to
	 * screen coordinates via the parent level's {@code projectView}.
	 * Also updates the depth using the projected right/top corner of
	 * the bounding box.
	 *
	 * @param x isometric-space x-coordinate
	 * @param y isometric-space y-coordinate
	 * @param z isometric-space z-coordinate
	 */
	public final void setPosition(int x, int y, int z) {
		// Without a parent nothing is stored, and the origin keeps its old value. With a parent,
		// it must be a Level or the cast below fails.
		if (super.parentGroup == null) {
			return;
		}
		// Unchanged coordinates skip both projections.
		if (this.originX != x || this.originY != y || this.originZ != z) {
			this.originX = x;
			this.originY = y;
			this.originZ = z;
			Level level = (Level) super.parentGroup;
			int[] proj = level.projectView(this.originX, this.originY);
			// Height is subtracted from the projected y, so a larger z draws the sprite higher on
			// screen.
			this.setPosition(proj[0], proj[1] - this.originZ);
			// Depth uses the right/top corner as last computed by updateBounds. Those edges are
			// not refreshed here.
			this.setDepth(level.projectView(this.right, this.top)[1]);
		}
	}
	
	/**
	 * Re-projects the current isometric position with a height of
	 * zero.  The parameter is unused.
	 *
	 * @param z unused parameter
	 */
	public final void refresh(int z) {
		// x and y are kept but height is forced to 0. Nothing happens when z is already 0.
		this.setPosition(this.originX, this.originY, 0);
	}
	
	/**
	 * Sets the bounding-box width.
	 * Only effective when the actor is attached to a parent.
	 *
	 * @param width new bounding-box width
	 */
	public final void setBoundsWidth(int width) {
		// A detached actor keeps its old width. updateBounds overwrites this value when the frame
		// has two or more points.
		if (super.parentGroup == null) {
			return;
		}
		this.boundsWidth = width;
	}
	
	/**
	 * Sets the bounding-box height.
	 * Only effective when the actor is attached to a parent.
	 *
	 * @param height new bounding-box height
	 */
	public final void setBoundsHeight(int height) {
		if (super.parentGroup == null) {
			return;
		}
		this.boundsHeight = height;
	}
	
	/**
	 * Returns {@code screenX} relative to the parent's x position,
	 * or 0 if the actor has no parent.
	 *
	 * @return screenX minus the parent's x
	 */
	public final int getLeft() {
		if (super.parentGroup != null) {
			return this.screenX - super.parentGroup.x;
		}
		return 0;
	}
	
	/**
	 * Returns {@code screenY} relative to the parent's y position,
	 * or 0 if the actor has no parent.
	 *
	 * @return screenY minus the parent's y
	 */
	public final int getTop() {
		if (super.parentGroup != null) {
			return this.screenY - super.parentGroup.y;
		}
		return 0;
	}
	
	/**
	 * Returns {@code screenRight} relative to the parent's x
	 * position, or 0 if the actor has no parent.
	 *
	 * @return screenRight minus the parent's x
	 */
	public final int getRight() {
		if (super.parentGroup != null) {
			return this.screenRight - super.parentGroup.x;
		}
		return 0;
	}
	
	/**
	 * Returns {@code screenBottom} relative to the parent's y
	 * position, or 0 if the actor has no parent.
	 *
	 * @return screenBottom minus the parent's y
	 */
	public final int getBottom() {
		if (super.parentGroup != null) {
			return this.screenBottom - super.parentGroup.y;
		}
		return 0;
	}
	
	/**
	 * Checks whether this actor has left the given bounds (then
	 * {@link #bounceInside} is called).
	 * Returns {@code false} by default; subclasses override.
	 *
	 * @param bounds bounds rectangle
	 * @return true if the actor is out of the bounds
	 */
	public boolean isOutOfBounds(int[] bounds) {
		return false;
	}
	
	/**
	 * Brings the actor back inside the given bounds.
	 * Does nothing by default; subclasses override.
	 *
	 * @param bounds bounds rectangle
	 */
	public void bounceInside(int[] bounds) {
	}
	
	/**
	 * Checks whether this actor's bounding box intersects the
	 * bounding box of the given actor.
	 *
	 * @param actor actor to test against
	 * @return true if the bounding boxes overlap
	 */
	public final boolean overlaps(Actor actor) {
		// The comparisons are strict, so boxes that only share an edge do not overlap. Both
		// actors' edges come from their last updateBounds.
		if (this.left >= actor.right || this.right <= actor.left || this.top >= actor.bottom || this.bottom <= actor.top) {
			return false;
		}
		return true;
	}
	
	/**
	 * Handles a collision with another actor.
	 * Does nothing by default; subclasses override.
	 *
	 * @param actor the other actor
	 */
	public void onCollision(Actor actor) {
	}
	
	/**
	 * Applies physics (velocity, acceleration, energy drain) and
	 * delegates rendering update to {@link AnimatedSprite#update}.
	 * Position is only modified when {@link #isMoving()} is true and
	 * {@code visible} && {@code !locked}.  Energy is only drained
	 * when {@code !frozen}.
	 *
	 * @param ticks elapsed time since last update, in milliseconds
	 */
	public void update(int ticks) {
		// Hidden or locked actors keep their velocity and acceleration unchanged, so they resume
		// where they left off.
		if (this.isMoving() && super.visible && !this.locked) {
			// ticks << 2 makes the step a * ticks / 1024. Example: a = 4096 over 50 ms adds 4096 *
			// 200 >> 12 = 200 to velocity.
			long scaledTicks = ticks << 2;
			this.velocity[0] += (int) ((long) this.acceleration[0] * scaledTicks >> 12);
			this.velocity[1] += (int) ((long) this.acceleration[1] * scaledTicks >> 12);
			this.velocity[2] += (int) ((long) this.acceleration[2] * scaledTicks >> 12);
			// Velocity is added once per call, not multiplied by ticks, so distance per call does
			// not depend on elapsed time.
			this.setPosition(this.originX + this.velocity[0], this.originY + this.velocity[1], this.originZ + this.velocity[2]);
		}
		if (!this.frozen && this.drainRate != 0) {
			// Integer division truncates toward zero. Example: drainRate 10 over 50 ms gives 500 /
			// 1000 = 0, so slow rates with short ticks change nothing. Negative rates lower energy
			// and positive rates raise it.
			this.energy = this.energy + this.drainRate * ticks / 1000;
			if (this.energy <= this.minEnergy) {
				this.energy = this.minEnergy;
				// The actor is disabled only when the floor itself is 0.
				if (this.energy == 0) {
					this.disable();
				}
			} else if (this.energy > this.maxEnergy) {
				this.energy = this.maxEnergy;
			}
		}
		// The sprite update runs even when movement and drain were skipped.
		super.update(ticks);
	}
	
	/**
	 * Checks whether this actor, projected to the screen, has left
	 * the given bounds (then {@link #bounceInsideView} is called).
	 * Returns {@code false} by default; subclasses override.
	 *
	 * @param bounds bounds rectangle
	 * @return true if the actor is out of the bounds
	 */
	public boolean isOutOfView(int[] bounds) {
		return false;
	}
	
	/**
	 * Brings the actor, projected to the screen, back inside the
	 * given bounds.
	 * Does nothing by default; subclasses override.
	 *
	 * @param bounds bounds rectangle
	 */
	public void bounceInsideView(int[] bounds) {
	}
	
	/**
	 * Refreshes the axis-aligned bounding box around the current
	 * position.  Derives width and height from two sprite frame
	 * points mapped back through the parent level, and computes the
	 * four-edge bounding rectangle centered on the current origin.
	 */
	public final void updateBounds() {
		if (super.parentGroup != null) {
			// With fewer than two frame points, the width and height come from
			// setBoundsWidth/setBoundsHeight or from the previous call.
			if (this.getPointCount() >= 2) {
				Level level = (Level) super.parentGroup;
				int startX = 0;
				int endY = 0;
				int endX = 0;
				int startY = 0;
				this.getFramePoint(1, this.scratch);
				// Mirroring swaps which point supplies the left and right x. y always runs from
				// point 0 to point 1.
				if (super.mirrored) {
					startX = this.scratch[0];
				} else {
					endX = this.scratch[0];
				}
				endY = this.scratch[1];
				this.getFramePoint(0, this.scratch);
				if (super.mirrored) {
					endX = this.scratch[0];
				} else {
					startX = this.scratch[0];
				}
				startY = this.scratch[1];
				int[] corner;
				// Frame points are in pixels. << 12 turns them into fixed point before inverseView
				// maps them into level space, and the extents are the difference of the two mapped
				// corners.
				this.boundsWidth = (corner = level.inverseView(endX << 12, endY << 12))[0];
				this.boundsHeight = corner[1];
				this.boundsWidth -= (corner = level.inverseView(startX << 12, startY << 12))[0];
				this.boundsHeight -= corner[1];
			}
			// Negative extents are clamped to 0 and then replaced by the 20480 default (5 << 12),
			// so the box never has zero size.
			if (this.boundsWidth < 0) {
				this.boundsWidth = 0;
			}
			if (this.boundsHeight < 0) {
				this.boundsHeight = 0;
			}
			if (this.boundsWidth == 0) {
				this.boundsWidth = 20480;
			}
			if (this.boundsHeight == 0) {
				this.boundsHeight = 20480;
			}
			// The box is centred on the origin. Example: width 20480 gives left = originX - 10240
			// and right = originX + 10240.
			this.left = this.originX - (this.boundsWidth >> 1);
			this.top = this.originY - (this.boundsHeight >> 1);
			this.right = this.left + this.boundsWidth;
			this.bottom = this.top + this.boundsHeight;
		}
		// This runs even without a parent.
		super.updateBounds();
	}
}
