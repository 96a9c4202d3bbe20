/*
 * Runs one play area of the game: a staged loader builds the scene from a tile map, and the
 * per-frame update moves sparkles, steers the camera, keeps sprites inside their bounds and
 * dispatches collisions. Objects are tracked in three separate lists: targets the focus can cycle
 * through, sprites that take part in the bounds and collision passes, and actors searched by kind.
 * A free/live pool holds the sparkles. Positions read from the map are in map-pixel fixed point
 * (4096 per unit) and are turned into world coordinates by inverting a rotate-and-squash view
 * matrix built while loading. Event codes arrive through dispatchEvent and handleAction, which
 * show hidden objects, spend pet slot counters, start mini-games and pass the rest to the hero.
 * load must finish its phases before update runs, because the lists, the hero and the kind-2 actor
 * are created there.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The group's own x/y position serves as the camera offset: updateCamera moves it so the focused
 * sprite sits mid-screen.
 */
public final class Level extends SpriteGroup {
  /**
   * The current selection, and the sprite the camera follows. The select methods and setFocus
   * assign only a visible target with hotspots that the hero isn't holding. The select loops may
   * also assign null when they reach a null slot, and update forces the hero here while it holds
   * the kind-3 actor.
   */
  protected Actor focusSprite;
  protected CitizenAgent hero;
  /**
   * Stays -1 until an event from 1300 to 1800 picks slot 0 to 5, and keeps its last value
   * afterwards.
   */
  protected int foodSlot;
  private TileMap tileMap;
  /**
   * Read from tile code 110 in map coordinates, then replaced by world coordinates in load phase
   * 90.
   */
  private int throwTargetX, throwTargetY;


  /**
   * The next tile-map row to scan. It drives load phases 30 to 89 regardless of the phase number
   * passed in.
   */
  private int currentRow;
  /**
   * Created only by tile code 26. dispatchEvent shows it beside the kind-5 actor, and handleAction
   * or removeInactive hide it.
   */
  protected AnimatedSprite food;
  /**
   * Placed on the hero and shown when mini-game 3 starts (event 2300); endMiniGame hides them
   * again.
   */
  private AnimatedSprite leftMarker, rightMarker;

  /**
   * Shared output buffer of projectView and inverseView. Every call overwrites both entries, so a
   * caller must copy the values before the next call.
   */
  private int[] scratchPoint;
  /**
   * Indices 0 and 1 hold the minimum x and y, and 2 and 3 the maximum x and y. worldBounds stays
   * in map coordinates, while the other three are converted to world coordinates in phase 90.
   */
  private int[] worldBounds, scrollBounds, viewBounds, projectedBounds;


  /**
   * Map size in tiles, copied from the tile map in phase 10. mapHeight is the number of rows the
   * loader scans.
   */
  private int mapWidth, mapHeight;
  /**
   * Fixed point with 4096 as 1.0. Projection reads only the upper-left 2x2 block of each matrix.
   */
  private int[][] viewMatrix, inverseMatrix;
  private boolean dirty, firstFrame;
  /**
   * targets feed focus cycling, findBestTarget and removeInactive. sprites feed the bounds and
   * collision passes in update. actors feed findActor. All five lists are null until load phases 0
   * and 5 create them.
   */
  private NodeList targets, sprites, actors, freeSparkles, liveSparkles;

  /**
   * foodSlot -1 means no slot has been chosen yet. firstFrame makes the first updateCamera snap
   * instead of easing.
   */
  public Level() {
    this.worldBounds = new int[6];
    this.scrollBounds = new int[6];
    this.viewBounds = new int[6];
    this.viewMatrix = new int[4][4];
    this.inverseMatrix = new int[4][4];
    this.scratchPoint = new int[4];
    this.projectedBounds = new int[6];
    this.foodSlot = -1;
    this.firstFrame = true;
  }

  public final int getThrowTargetX() {
    return throwTargetX;
  }

  public final int getThrowTargetY() {
    return throwTargetY;
  }

  /**
   * Multiplies (x, y) by the 2x2 part of viewMatrix in 64-bit arithmetic so large fixed-point
   * products don't overflow, then shifts back by 12. After load the matrix is
   * {{2896,-724},{2896,724}}, so x' is about 0.707(x+y) and y' about 0.177(y-x). For example,
   * x=y=4096 gives (5792, 0).
   */
  public final int[] projectView(int x, int y) {
    scratchPoint[0] = (int) ((long) viewMatrix[0][0] * x
                    + (long) viewMatrix[1][0] * y >> 12);
    scratchPoint[1] = (int) ((long) viewMatrix[0][1] * x
                    + (long) viewMatrix[1][1] * y >> 12);
    return scratchPoint;
  }

  /**
   * Same 2x2 product as projectView, but with inverseMatrix. It maps map-pixel coordinates back to
   * world coordinates. If the determinant in load was zero, the matrix stays all zero and every
   * point maps to (0, 0).
   */
  public final int[] inverseView(int x, int y) {
    scratchPoint[0] = (int) ((long) inverseMatrix[0][0] * x
            + (long) inverseMatrix[1][0] * y >> 12);
    scratchPoint[1] = (int) ((long) inverseMatrix[0][1] * x
            + (long) inverseMatrix[1][1] * y >> 12);
    return scratchPoint;
  }

  /**
   * Has no effect before load phase 10 creates the tile map.
   */
  public final void setFloorVisible(boolean visible) {
    if (tileMap != null) {
      tileMap.visible = visible;
    }
  }

  /**
   * Setting firstFrame makes this updateCamera call jump straight to the focus instead of moving
   * at most one step.
   */
  public final void resetCamera() {
    firstFrame = true;
    updateCamera();
  }

  // Moves the actor by a random offset and keeps it inside the scroll bounds.
  public final void moveRandomly(Actor actor) {
    // Each offset is 100 units (409600) plus random%25 units, so 76 to 124 units because Java's
    // remainder keeps the sign. Bit 12 of random picks the sign of the x offset. Shifting right by
    // one more bit gives the y magnitude, and that shifted value's bit 12 gives its sign. Example:
    // random=30 gives 30%25=5, so offsetX=430080; rest=0, so offsetY=409600 and both are positive.
    int random = GameEngine.nextRandom();
    int offsetX = 409600 + (random % 25 << 12);
    int rest = random >> 12;
    if ((rest & 1) != 0) offsetX = -offsetX;
    rest = rest >> 1;
    int offsetY = 409600 + (rest % 25 << 12);
    if (((rest >> 12) & 1) != 0) offsetY = -offsetY;
    int newX = offsetX + actor.originX;
    int newY = offsetY + actor.originY;

    // The clamp is inclusive, so an actor can land exactly on an edge; containsPoint, which is
    // strict, would then report it outside.
    if (newX < scrollBounds[0]) newX = scrollBounds[0];
    if (newX > scrollBounds[2]) newX = scrollBounds[2];
    if (newY > scrollBounds[3]) newY = scrollBounds[3];
    if (newY < scrollBounds[1]) newY = scrollBounds[1];
    actor.setPosition(newX, newY, actor.originZ);
  }

  /**
   * Strict overlap test of the actor's edges against viewBounds. Touching edges count as not
   * visible, and null is never visible.
   */
  public final boolean isVisible(Actor actor) {
    if (actor == null) return false;
    else {
      return (viewBounds[0] < actor.right) && (viewBounds[2] > actor.left)
              && (viewBounds[1] < actor.bottom) && (viewBounds[3] > actor.top);
    }
  }

  /**
   * Strict test of the actor's origin against scrollBounds. A point exactly on an edge counts as
   * outside.
   */
  public final boolean containsPoint(Actor actor) {
    if (actor == null) return false;
    else {
      return (scrollBounds[0] < actor.originX) && (scrollBounds[2] > actor.originX)
              && (scrollBounds[1] < actor.originY) && (scrollBounds[3] > actor.originY);
    }
  }

  /**
   * Pool growth: the new sparkle joins the scene hidden and waits in the free list until
   * addSparkle takes it.
   */
  private final void spawnSparkle() {
    AnimatedSprite sparkle = new AnimatedSprite();
    sparkle.loadSheet(60);
    addChild(sparkle);
    sparkle.visible = false;
    freeSparkles.add(sparkle);
  }

  /**
   * Takes the last free sparkle and moves it to the live list. Does nothing before load phase 5
   * creates the pool lists.
   */
  public final void addSparkle(int x, int y) {
    AnimatedSprite sparkle;

    if ((freeSparkles != null) && (liveSparkles != null)) {
      int free = freeSparkles.count;
      int live = liveSparkles.count;
      // The pool never exceeds 20. With 20 sparkles already live, the request is silently dropped.
      if (free < 1) {
        if ((free + live) < 20) spawnSparkle();
      }

      int index = freeSparkles.count;
      if (index > 0) {
        sparkle = (AnimatedSprite) freeSparkles.items[--index];
        freeSparkles.removeAt(index);
        // flags serves as the remaining lifetime; update subtracts elapsed from it and recycles
        // the sparkle at zero. The depth is 8192000 minus y, and update keeps depth+y at that sum
        // while the sparkle rises.
        sparkle.flags = 3000;
        sparkle.setPosition(x, y);
        sparkle.setDepth(8192000 - y);
        sparkle.visible = true;
        liveSparkles.add(sparkle);
      }
    }
  }

  /**
   * Applies the result of the running mini-game, chosen by hero.miniGame, and always returns the
   * hero to state 9 and idle. hits is expected in 0 to 4. Zero hits skip every reward.
   */
  public final void endMiniGame(int hits) {
    PetGame pet = (PetGame) GameEngine.instance;
    int amount, stat, trick;

    amount = 0; stat = -1; trick = -1;
    switch (hero.miniGame) {
      case 1:
        amount = 307200;
        stat = 2;
        break;
      case 2:
        amount = 81920;
        stat = 4;
        trick = 131074;
        break;
      case 3:
        amount = 327680;
        stat = 4;
        trick = 131076;
        if (leftMarker != null) leftMarker.visible = false;
        if (rightMarker != null) rightMarker.visible = false;
        break;
    }

    if (hits > 0) {
      if (stat > -1) {
        // hits<<10 is hits/4 in 4096 fixed point, so the reward scales linearly up to the full
        // amount at 4 hits. Example: mini-game 1 with 2 hits gives 307200*2048/4096 = 153600.
        amount = GameEngine.fixedMul(amount, hits << 10);
        hero.changeStat(stat, amount);
      }
      // Example: mini-game 2 with 3 hits scales 81920 to 61440. Because stat is 4 and the amount
      // is at most 81920, setTarget(4, 2) is called rather than setTarget(4, 3).
      if (hits <= 2) hero.setTarget(stat, 2);
      else {
        if ((stat == 4) && (amount <= 81920))
          hero.setTarget(4, 2);
        else hero.setTarget(stat, 3);
      }
      // Only a perfect score of 4 completes the goal, and only for mini-games 2 and 3, which set
      // trick.
      if ((hits == 4) && (trick > -1)) pet.completeGoal(trick);
    }

    // Clears the mini-game so later events don't reuse it. setState runs only when the state
    // differs, so an existing state 9 isn't restarted.
    hero.miniGame = 0;
    if (hero.state != 9) hero.setState(9);
    hero.goIdle();
  }

  /**
   * Gives a mover an initial velocity toward (dx, dy) and a constant acceleration. Kind 0 gets a
   * quarter of the distance, 8 times the speed and a weak downward pull (-5018). Every other kind
   * gets the full distance, 10 times the speed, a strong downward pull (-40140) and horizontal
   * drag. Null movers are ignored.
   */
  public static void launchActor(Mover mover, int dx, int dy, int dist, int speed) {
    int accelX, accelY, accelZ;

    accelX = 0; accelY = 0; accelZ = -40140;
    if (mover != null) {
      if (mover.kind == 0) {
        mover.setVelocity(dx, dy, dist >> 2,
                GameEngine.abs(GameEngine.fixedMul(32768, speed)));
        accelZ = -5018;
      } else {
        mover.setVelocity(dx, dy, dist,
                GameEngine.abs(GameEngine.fixedMul(40960, speed)));
        // Each horizontal acceleration opposes the sign of that velocity component and stays zero
        // when the component is zero.
        if (mover.velocity[0] < 0) accelX = 2048;
        else if (mover.velocity[0] > 0) accelX = -2048;
        if (mover.velocity[1] < 0) accelY = 2048;
        else if (mover.velocity[1] > 0) accelY = -2048;
      }
      // One tick runs before the acceleration is set, so the first step uses the acceleration left
      // from before this launch.
      mover.onTick(1);
      mover.setAcceleration(accelX, accelY, accelZ);
    }
  }

  /**
   * Flags that the focus changed. Only the focus-changing methods call it.
   */
  private final void markDirty() {
    if (!dirty) dirty = true;
  }

  /**
   * Adds the actor only if it is not already listed. Unlike the other two register methods, the
   * sprites list must already exist (load phase 0).
   */
  private void registerSprite(Actor actor) {
    if (actor != null) {
      int index = sprites.indexOf(actor, 0);
      if (index == -1) sprites.add(actor);
    }
  }

  /**
   * Duplicate-free add; it does nothing before load phase 0 or for null.
   */
  private void registerTarget(Actor actor) {
    int index;
    if ((targets != null) && (actor != null)) {
      index = targets.indexOf(actor, 0);
      if (index < 0) targets.add(actor);
    }
  }

  /**
   * Duplicate-free add to the kind lookup list. Because findActor searches from the end, a later
   * registration of the same kind hides earlier ones.
   */
  private void registerActor(Mover mover) {
    if ((actors != null) && (mover != null)) {
      int index = actors.indexOf(mover, 0);
      if (index < 0) actors.add(mover);
    }
  }

  /**
   * Removes every target that is both visible and inert, from targets and sprites. If the hero was
   * walking to it, the walk is cancelled; if the hero was holding it, the object is hidden and the
   * hero goes idle. Afterwards the food is hidden, the focus is cleared and reselected, and the
   * hero goes to state 9. The hero must exist even when the lists do not.
   */
  public final void removeInactive() {
    Actor actor = null;

    if ((targets != null) && (sprites != null)) {
      for (int i = 0; i < targets.count; i++) {
        actor = (Actor) targets.items[i];
        if (actor != null) {
          if (actor.visible && actor.inert) {
            if (hero != null) {
              if (actor == hero.walkTarget) hero.changeMode(1, 0, null);
              if (actor == hero.heldObject) {
                hero.heldObject.visible = false;
                hero.goIdle();
              }
            }
            actor.visible = false;
            targets.removeAt(i);
            sprites.remove(actor);
            // removeAt shifts the later entries down, so the index is stepped back to examine the
            // entry that moved into slot i.
            i--;
          }
        }
      }
      if (food != null) food.visible = false;
      focusSprite = null;
      selectNextTarget();
    }
    hero.setState(9);
  }

  /**
   * Removes only the focused sprite, if it is visible, from targets and sprites, and hides it.
   * Then picks the next target as focus.
   */
  private void clearFocus() {
    Actor actor = null;

    if ((targets != null) && (sprites != null)) {
      for (int i = 0; i < targets.count; i++) {
        actor = (Actor) targets.items[i];
        if (actor != null) {
          if (actor.visible && actor == focusSprite) {
            actor.visible = false;
            targets.removeAt(i);
            sprites.remove(actor);
            i--;
          }
        }
      }
      focusSprite = null;
      selectNextTarget();
    }
    return;

  }

  /**
   * Moves the focus forward from the current focus, wrapping at the end. It starts at index 0 when
   * there is no focus or the focus is not listed, because indexOf then gives -1. It skips hidden
   * targets, targets without hotspots and the held object. Returns false only when the target list
   * is missing or empty.
   */
  private boolean selectNextTarget() {

    Actor candidate;
    int i;

    if ((targets != null) && (targets.count > 0)) {
      i = -1;
      if (focusSprite != null) {
        i = targets.indexOf(focusSprite, 0);
      }
      // The loop stops only at an eligible target or a null slot, and a null slot leaves the focus
      // null. The hero, registered in phase 20 with hotspots, qualifies while it is visible and
      // not held.
      while (true) {
        i++;
        if (i >= targets.count) i = 0;
        candidate = (Actor) targets.items[i];
        if (candidate != null) {
          if (!candidate.visible) continue;
          if (candidate.hotspotCount > 0) {
            if (candidate == hero.heldObject) continue;
            else break;
          } else continue;
        } else break;
      }
      focusSprite = candidate;
      markDirty();
      return true;
    }
    return false;
  }

  // Same as selectNextTarget, but walks the target list backwards.
  private void selectPreviousTarget() {

    // Backward counterpart of selectNextTarget with the same eligibility rule; it likewise stops
    // at a null slot.
    Actor candidate;
    int i;

    if ((targets != null) && (targets.count > 0)) {
      i = -1;
      if (focusSprite != null) {
        i = targets.indexOf(focusSprite, 0);
      }
      while (true) {
        // With no focus, i is -1, so the first decrement wraps straight to the last entry.
        // Example: focus at index 0 moves on to index count-1.
        if (--i < 0) i = targets.count - 1;
        candidate = (Actor) targets.items[i];
        if (candidate == null
                || (candidate.visible && candidate.hotspotCount > 0 && candidate != hero.heldObject)) {
          focusSprite = candidate;
          markDirty();
          break;
        }
      }
    }
  }

  /**
   * Returns true only when the focus actually changes to target. The target must be in targets,
   * visible, have hotspots and not be held by the hero. targets must exist, since only target
   * itself is null-checked.
   */
  public final boolean setFocus(Actor target) {

    int index;

    boolean result = false;
    if (target != null) {
      index = targets.indexOf(target, 0);
      if (index > -1) {
        if (target.visible) {
          if (target.hotspotCount > 0) {
            if (target != hero.heldObject) {
              focusSprite = target;
              markDirty();
              result = true;
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Throws target, which must be a Mover, from the kind-2 actor's position toward (x, y) at
   * seven-eighths of vel. It does nothing if no kind-2 actor exists.
   */
  public final void shootAt(Actor target, int x, int y, int vel) {
    Mover mover;
    Actor owner;
    int speed, dx, dy, dist;

    mover = (Mover) target;
    owner = findActor(2);
    if (owner == null) return;
    // A held object can't take the focus, so the hero is sent event 403 instead.
    if (hero.heldObject != mover) setFocus(target);
    else hero.onEvent(null, 403);
    // Starts the throw 32 units (131072) above the kind-2 actor's origin.
    mover.setPosition(owner.originX, owner.originY, owner.originZ + 131072);
    // vel - vel/8: for example vel=8192 gives speed 7168.
    speed = vel - (vel >> 3);
    dx = x - owner.originX;
    dy = y - owner.originY;
    // Euclidean distance in fixed point from fixedMul squares and GameEngine.sqrt. The zero check
    // avoids calling sqrt when the target equals the start point.
    dist = GameEngine.fixedMul(dx, dx) + GameEngine.fixedMul(dy, dy);
    if (dist != 0) dist = GameEngine.sqrt(dist);
    launchActor(mover, dx, dy, dist, speed);
    hero.clampDelay();
  }

  /**
   * Returns the most recently registered actor of that kind, since the search runs from the end,
   * or null when there is none or the list is missing.
   */
  public final Mover findActor(int kind) {

    Mover mover = null;

    if ((actors != null)) {
      for (int i = actors.count - 1; i >= 0; i--) {
        mover = (Mover) actors.items[i];
        if (mover != null) {
          if (mover.kind == kind) {
            return mover;
          }
        }
      }
    }
    return null;
  }

  /**
   * Centres the group's position on the focused sprite. After the first frame it moves at most 9
   * units (36864) per axis per call, whatever the elapsed time. Does nothing without a focus.
   */
  private void updateCamera() {

    if (focusSprite != null) {
      GameEngine engine = GameEngine.instance;
      int maxStep = 36864;
      int targetX = this.focusSprite.x;
      int targetY = this.focusSprite.y;

      if (this.focusSprite == this.hero && this.isVisible(this.hero)) {
        // A visible hero in focus is framed higher by getLevel()<<10, that is a quarter unit per
        // level.
        targetY -= focusSprite.getLevel() << 10;
      }
      // Half the screen size converted to fixed point. Example: a 176-pixel-wide screen subtracts
      // 88<<12 = 360448.
      int newX = targetX - (engine.screenWidth << 12 >> 1);
      int newY = targetY - (engine.screenHeight << 12 >> 1);

      if (this.firstFrame) {
        this.firstFrame = false;
      } else {
        // Example: camera at x=0 with desired x=100000 moves to 36864 this call; the rest follows
        // on later calls.
        int distX = GameEngine.abs(newX - this.x);
        int distY = GameEngine.abs(newY - this.y);
        // Limit how far the camera moves per frame.
        if (distX > maxStep) {
          newX = this.x + (newX - this.x > 0 ? maxStep : -maxStep);
        }
        if (distY > maxStep) {
          newY = this.y + (newY - this.y > 0 ? maxStep : -maxStep);
        }
      }
      this.setPosition(newX, newY);
    }
    return;

  }

  /**
   * Asks every target except the hero for computeCost(hero) and returns the one with the highest
   * positive value. Ties keep the earlier entry because the comparison is strict. Returns null
   * when no cost is above zero. Every non-hero target must be a Mover for the cast to succeed.
   */
  public final Actor findBestTarget() {

    Actor candidate, best = null;
    int cost;

    int bestCost = 0;
    if ((targets != null) && (targets.count > 0)) {
      for (int i = 0; i < targets.count; i++) {
        candidate = (Actor) targets.items[i];
        if (candidate != hero) {
          cost = ((Mover) candidate).computeCost(hero);
          if (cost > bestCost) {
            if (cost > 0) {
              bestCost = cost;
              best = candidate;
            }
          }
        }
      }
    }
    return best;
  }

  /**
   * With a one-in-four chance, adds a visitor: a Mover for choice 0 or 1, or a plain animated
   * sprite for choice 2 or 3. It then alerts the hero and records the choice in hero.lastTarget.
   * Nothing happens while the kind-3 or kind-0 actor is visible.
   */
  public final void spawnVisitor() {
    PetGame pet = (PetGame) GameEngine.instance;

    Mover mover = null;
    AnimatedSprite sprite = null;
    // Masking the sign bit keeps the later shift and remainder non-negative.
    int random = GameEngine.nextRandom() & 0x7fffffff;
    int choice;

    Entity ball = findActor(3);
    Entity toy = findActor(0);
    if ((ball != null && ball.visible) || (toy != null && toy.visible)) {
      return;
    }
    if ((random & 3) == 1) {
      // A goal that hasGoal reports takes priority, in the order 196610, 196612, 196616, over a
      // random choice.
      if (pet.hasGoal(196610)) choice = 0;
      else if (pet.hasGoal(196612)) choice = 2;
      else if (pet.hasGoal(196616)) choice = 3;
      else {
        // Example: random=9 passes the &3 test and gives (9>>2)%4 = 2. Unless goal 196612 is
        // completed, that falls back to choice 1.
        choice = (random >> 2) % 4;
        if ((!pet.isGoalCompleted(196610) && choice == 0)
                || (!pet.isGoalCompleted(196612) && choice == 2)
                || (!pet.isGoalCompleted(196616) && choice == 3)) {
          choice = 1;
        }
      }
      switch (choice) {
        case 0:
          mover = new Mover(13, 0);
          mover.loadSheet(55);
          break;
        case 1:
          mover = new Mover(13, 0);
          mover.loadSheet(54);
          break;
        case 2:
          sprite = new AnimatedSprite();
          sprite.loadSheet(61);
          break;
        case 3:
          sprite = new AnimatedSprite();
          sprite.loadSheet(62);
          break;
        default:
          break;
      }
      // Visitor movers join only the actor list, not targets or sprites, so they are never
      // focused, bounded or collided. Sprite visitors join no list at all.
      if (mover != null) {
        addChild(mover);
        registerActor(mover);
        hero.onEvent(mover, 402);
      }
      if (sprite != null) {
        addChild(sprite);
        hero.onEvent(sprite, 407);
      }
      sortChildren();
      // Assumes the kind-2 actor from load phase 25 exists; there is no null check here.
      Mover owner = findActor(2);
      owner.energy = 409600;
      hero.isActive = true;
      hero.lastTarget = choice;
      hero.onReset();
    }
  }

  /**
   * Brings out a hidden object for an action code and places it at the kind-2 actor's position.
   * For code 23 it uses the hero's position instead. An object that is already visible is left
   * alone.
   */
  public final void handleAction(int code) {
    PetGame pet = (PetGame) GameEngine.instance;
    Mover mover;
    int posX, posY;

    posX = 0; posY = 0;
    // Codes outside the switch below leave mover as this kind-2 actor, so the block at the end
    // also runs on it.
    mover = findActor(2);
    if (mover != null) {
      posX = mover.originX;
      posY = mover.originY;
    }
    switch (code) {
      case 8:
      case 9:
        mover = findActor(5);
        if (mover != null) {
          // A visible object is already in play, so clearing mover skips the whole placement
          // block.
          if (mover.visible) mover = null;
        }
        break;
      case 10:
        mover = findActor(11);
        if (mover != null) {
          if (mover.visible) mover = null;
        }
        break;
      case 15:
        mover = findActor(3);
        if (mover != null) {
          if (mover.visible) mover = null;
          else pet.queueHint(-2147483520);
        }
        break;
      case 16:
        mover = findActor(0);
        if (mover != null) {
          if (mover.visible) mover = null;
          else pet.queueHint(-2147483392);
        }
        break;
      case 17:
        mover = findActor(10);
        if (mover != null) {
          if (mover.visible) mover = null;
        }
        break;
      case 23:
        mover = findActor(7);
        if (mover != null) {
          if (mover.visible) mover = null;
          else { posX = hero.originX; posY = hero.originY; }
        }
        if (pet.getLocation() != 1) pet.queueHint(536870912);
        break;
      default:
        break;
    }
    // Codes 8 and 9 come from the food path in dispatchEvent, which shows the food right after
    // this call, so the food stays visible only for them.
    if ((code != 8) && (code != 9)) {
      if (food != null) food.visible = false;
    }

    // removeInactive runs while mover is still hidden, so it clears the previously shown inert
    // objects without removing this one. Only then is mover shown and registered. focusSprite must
    // be non-null after selectPreviousTarget, because stop() is called on it.
    if (mover != null) {
      removeInactive();
      selectPreviousTarget();
      mover.visible = true;
      // When the focus lands on the kind-3 actor, it is ticked and refreshed once with 0 before
      // being stopped.
      if (focusSprite == findActor(3)) {
        focusSprite.onTick(0);
        focusSprite.refresh(0);
      }
      focusSprite.stop();
      registerTarget(mover);
      registerSprite(mover);
      mover.setPosition(posX, posY, mover.originZ);
      // Code 16 (the kind-0 actor) also sends the kind-1 follower to it, but only while the hero
      // is visible.
      if (code == 16) {
        setFocus(mover);
        if (isVisible(hero)) {
          Actor follower = findActor(1);
          if (follower != null) {
            hero.changeMode(0, 0, follower);
            follower.energy = 409600;
          }
        }
      } else {
        if (code == 15) setFocus(mover);
      }
    }
    return;

  }

  /**
   * Handles an event code. The first switch records which slot a food code uses, and the second
   * acts on the code. Codes it doesn't list go to the hero's onCommand; 1100 and 2100 do nothing.
   */
  public final void dispatchEvent(int type) {
    PetGame pet = (PetGame) GameEngine.instance;
    Mover mover;

    // Maps 1300 to 1800 onto slots 0 to 5, that is type/100 - 13; for example 1500 selects slot 2.
    switch (type) {
      case 1300:
        foodSlot = 0;
        break;
      case 1400:
        foodSlot = 1;
        break;
      case 1500:
        foodSlot = 2;
        break;
      case 1600:
        foodSlot = 3;
        break;
      case 1700:
        foodSlot = 4;
        break;
      case 1800:
        foodSlot = 5;
        break;
      default:
        break;
    }
    switch (type) {
      case 0:
        mover = findActor(2);
        mover.energy = 409600;
        hero.miniGame = 1;
        pet.queueHint(32);
        pet.queueHint(128);
        // The desire reset runs only when hero.desire is at least 5.
        if (hero.desire < 5) break;
        hero.setDesire(-1);
        break;
      case 1100:
        break;
      case 1200:
        // Assumes the focused sprite is a Mover. A null focus still reaches changeMode, with null.
        mover = (Mover) focusSprite;
        if (mover != null) mover.energy = 409600;
        hero.changeMode(0, 0, mover);
        hero.clampDelay();
        break;
      case 1300:
      case 1400:
      case 1500:
      case 1600:
      case 1700:
      case 1800:
        // Shows the kind-5 actor via handleAction(8) if it is hidden. If the chosen slot holds any
        // units, it spends one and shows the food sprite beside the actor. The food field must
        // exist, which needs tile code 26 on the map.
        mover = findActor(5);
        if (mover != null) {
          if (!mover.visible) handleAction(8);
          if (foodSlot != -1) {
            if (pet.getSlot(foodSlot) > 0) {
              // The item flag from GameData.ITEMS[9][4] selects sequence 1 instead of 0 on the
              // kind-5 actor.
              if (pet.hasItemFlag(GameData.ITEMS[9][4])) mover.setSequence(1, 0, true);
              else mover.setSequence(0, 0, true);
              pet.setSlot(foodSlot, pet.getSlot(foodSlot) - 1);
              food.visible = true;
              food.setPosition(mover.x, mover.screenY);
              // The food sits at the actor's depth plus 4096 so sorting keeps it next to the
              // actor.
              food.setDepth(mover.depth + 4096);
              // In hero state 8 the hero is not redirected to the food, but clampDelay still runs.
              if (hero.state != 8) {
                mover.energy = 409600;
                hero.changeMode(0, 0, mover);
              }
              hero.clampDelay();
            }
          }
        }
        break;
      case 1900:
        mover = findActor(7);
        // Both 1900 and 2000 drop the current focus, but only when the kind-7 actor exists. 1900
        // is also the hotspot code given to that actor in phase 20.
        if (mover != null) clearFocus();
        break;
      case 2000:
        mover = findActor(7);
        if (mover != null) clearFocus();
        break;
      case 2100:
        break;
      case 2200:
        mover = findActor(2);
        mover.energy = 409600;
        hero.miniGame = 2;
        pet.queueHint(-2147482624);
        pet.queueHint(-2147481600);
        break;
      case 2300:
        // Slot 7 is decremented only when positive, but mini-game 3 starts even when the slot is
        // empty.
        if (pet.getSlot(7) > 0) pet.setSlot(7, pet.getSlot(7) - 1);
        mover = findActor(2);
        mover.energy = 409600;
        hero.miniGame = 3;
        pet.queueHint(-2147479552);
        pet.queueHint(-2147475456);
        hero.setState(7);
        int heroX = hero.x, heroY = hero.y, heroDepth = hero.depth;
        if (leftMarker != null) {
          leftMarker.setPosition(heroX, heroY);
          // The markers share the hero's position, with depths 409600 above and below the hero's,
          // so sorting puts one on each side of it.
          leftMarker.setDepth(heroDepth + 409600);
          leftMarker.visible = true;
        }
        if (rightMarker != null) {
          rightMarker.setPosition(heroX, heroY);
          rightMarker.setDepth(heroDepth - 409600);
          rightMarker.visible = true;
        }
        break;
      case 2400:
        mover = findActor(10);
        if (mover != null) {
          // Shows the kind-10 actor if needed. It is energised only when slot 6 has a unit to
          // spend.
          if (!mover.visible) handleAction(17);
          if (pet.getSlot(6) > 0){
            pet.setSlot(6, pet.getSlot(6) - 1);
            mover.energy = 409600;
            hero.clampDelay();
          }
        }
        break;
      case 2500:
        mover = findActor(11);
        if (mover != null) {
          // Unlike 2400, the kind-11 actor is energised without spending a slot.
          if (!mover.visible) handleAction(10);
          mover.energy = 409600;
          hero.clampDelay();
        }
        break;
      default:
        hero.onCommand(type);
        break;
    }
    return;

  }

  /**
   * Incremental loader: each call does one step and returns the next phase. The caller feeds the
   * result back in. The order is 0, 5, 10, 15, 20, 25, then phases 30 to 89 for the map rows, then
   * 90, 92, 95 and 96. From 96 on each call only adds one. Steps rely on earlier ones: for
   * example, phase 90 needs the bounds read from the rows and the kind-2 actor from phase 25.
   */
  public final int load(int phase) {

    PetGame pet = (PetGame) GameEngine.instance;
    Mover mover;
    AnimatedSprite sprite;

    switch (phase) {
      case 0:
        // Creates the three object lists that every register method and most queries need.
        super.load(phase);
        this.sprites = new NodeList();
        this.targets = new NodeList();
        this.actors = new NodeList();
        phase = 5;
        break;
      case 5:
        this.freeSparkles = new NodeList();
        this.liveSparkles = new NodeList();
        phase = 10;
        break;
      case 10: {
        // The map is chosen from GameData.LOCATIONS for the pet's current location. The level
        // copies the map's offsets so the group lines up with the floor.
        this.tileMap = new TileMap(GameData.LOCATIONS[pet.getLocation()][2], GameData.LOCATIONS[pet.getLocation()][3]);
        if (this.tileMap != null) {
          this.tileMap.fill(0);
          // Integer.MIN_VALUE is the extreme depth, so child sorting keeps the floor at one end of
          // the draw order.
          this.tileMap.setDepth(Integer.MIN_VALUE);
          this.addChild(this.tileMap);
          this.offsetX = this.tileMap.offsetX;
          this.offsetY = this.tileMap.offsetY;
        }
        this.mapHeight = this.tileMap.height;
        this.mapWidth = this.tileMap.width;

        // View matrix = 45 degree rotation combined with a vertical squash.
        int[][] rotation = {{2896, -2896, 0, 0}, {2896, 2896, 0, 0},
                            {0, 0, 4096, 0}, {0, 0, 0, 4096}};
        // The scale squashes the y axis to a quarter (1024 of 4096).
        int[][] scale = {{4096, 0, 0, 0}, {0, 1024, 0, 0},
                         {0, 0, 4096, 0}, {0, 0, 0, 4096}};
        // Computes viewMatrix = rotation x scale in fixed point. Because scale is diagonal, each
        // column of rotation is scaled by its diagonal entry, giving {{2896,-724},{2896,724}} in
        // the upper-left block.
        for (int col = 0; col < 4; col++) {
          for (int row = 0; row < 4; row++) {
            this.viewMatrix[row][col] = 0;
            for (int i = 0; i < 4; i++) {
              this.viewMatrix[row][col] += GameEngine.fixedMul(scale[i][col], rotation[row][i]);
            }
          }
        }

        // Invert the view matrix by cofactors.
        int[] pair = new int[12];
        // Flattens the matrix row-major so m[4*row+col] is viewMatrix[row][col].
        int[] m = new int[16];
        int[] inv = new int[16];
        for (int row = 0; row < 4; row++) {
          for (int col = 0; col < 4; col++) {
            m[(row << 2) + col] = this.viewMatrix[row][col];
          }
        }
        // Cofactor inversion: the pair values are the 2x2 products of rows 2 and 3, which build
        // the cofactors for rows 0 and 1 of the adjugate.
        pair[0] = GameEngine.fixedMul(m[10], m[15]);
        pair[1] = GameEngine.fixedMul(m[11], m[14]);
        pair[2] = GameEngine.fixedMul(m[9], m[15]);
        pair[3] = GameEngine.fixedMul(m[11], m[13]);
        pair[4] = GameEngine.fixedMul(m[9], m[14]);
        pair[5] = GameEngine.fixedMul(m[10], m[13]);
        pair[6] = GameEngine.fixedMul(m[8], m[15]);
        pair[7] = GameEngine.fixedMul(m[11], m[12]);
        pair[8] = GameEngine.fixedMul(m[8], m[14]);
        pair[9] = GameEngine.fixedMul(m[10], m[12]);
        pair[10] = GameEngine.fixedMul(m[8], m[13]);
        pair[11] = GameEngine.fixedMul(m[9], m[12]);
        inv[0] = GameEngine.fixedMul(pair[0], m[5]) + GameEngine.fixedMul(pair[3], m[6]) + GameEngine.fixedMul(pair[4], m[7]);
        inv[0] -= GameEngine.fixedMul(pair[1], m[5]) + GameEngine.fixedMul(pair[2], m[6]) + GameEngine.fixedMul(pair[5], m[7]);
        inv[1] = GameEngine.fixedMul(pair[1], m[4]) + GameEngine.fixedMul(pair[6], m[6]) + GameEngine.fixedMul(pair[9], m[7]);
        inv[1] -= GameEngine.fixedMul(pair[0], m[4]) + GameEngine.fixedMul(pair[7], m[6]) + GameEngine.fixedMul(pair[8], m[7]);
        inv[2] = GameEngine.fixedMul(pair[2], m[4]) + GameEngine.fixedMul(pair[7], m[5]) + GameEngine.fixedMul(pair[10], m[7]);
        inv[2] -= GameEngine.fixedMul(pair[3], m[4]) + GameEngine.fixedMul(pair[6], m[5]) + GameEngine.fixedMul(pair[11], m[7]);
        inv[3] = GameEngine.fixedMul(pair[5], m[4]) + GameEngine.fixedMul(pair[8], m[5]) + GameEngine.fixedMul(pair[11], m[6]);
        inv[3] -= GameEngine.fixedMul(pair[4], m[4]) + GameEngine.fixedMul(pair[9], m[5]) + GameEngine.fixedMul(pair[10], m[6]);
        inv[4] = GameEngine.fixedMul(pair[1], m[1]) + GameEngine.fixedMul(pair[2], m[2]) + GameEngine.fixedMul(pair[5], m[3]);
        inv[4] -= GameEngine.fixedMul(pair[0], m[1]) + GameEngine.fixedMul(pair[3], m[2]) + GameEngine.fixedMul(pair[4], m[3]);
        inv[5] = GameEngine.fixedMul(pair[0], m[0]) + GameEngine.fixedMul(pair[7], m[2]) + GameEngine.fixedMul(pair[8], m[3]);
        inv[5] -= GameEngine.fixedMul(pair[1], m[0]) + GameEngine.fixedMul(pair[6], m[2]) + GameEngine.fixedMul(pair[9], m[3]);
        inv[6] = GameEngine.fixedMul(pair[3], m[0]) + GameEngine.fixedMul(pair[6], m[1]) + GameEngine.fixedMul(pair[11], m[3]);
        inv[6] -= GameEngine.fixedMul(pair[2], m[0]) + GameEngine.fixedMul(pair[7], m[1]) + GameEngine.fixedMul(pair[10], m[3]);
        inv[7] = GameEngine.fixedMul(pair[4], m[0]) + GameEngine.fixedMul(pair[9], m[1]) + GameEngine.fixedMul(pair[10], m[2]);
        inv[7] -= GameEngine.fixedMul(pair[5], m[0]) + GameEngine.fixedMul(pair[8], m[1]) + GameEngine.fixedMul(pair[11], m[2]);
        // The same scheme with the products of rows 0 and 1, giving the cofactors inv[8] to
        // inv[15].
        pair[0] = GameEngine.fixedMul(m[2], m[7]);
        pair[1] = GameEngine.fixedMul(m[3], m[6]);
        pair[2] = GameEngine.fixedMul(m[1], m[7]);
        pair[3] = GameEngine.fixedMul(m[3], m[5]);
        pair[4] = GameEngine.fixedMul(m[1], m[6]);
        pair[5] = GameEngine.fixedMul(m[2], m[5]);
        pair[6] = GameEngine.fixedMul(m[0], m[7]);
        pair[7] = GameEngine.fixedMul(m[3], m[4]);
        pair[8] = GameEngine.fixedMul(m[0], m[6]);
        pair[9] = GameEngine.fixedMul(m[2], m[4]);
        pair[10] = GameEngine.fixedMul(m[0], m[5]);
        pair[11] = GameEngine.fixedMul(m[1], m[4]);
        inv[8] = GameEngine.fixedMul(pair[0], m[13]) + GameEngine.fixedMul(pair[3], m[14]) + GameEngine.fixedMul(pair[4], m[15]);
        inv[8] -= GameEngine.fixedMul(pair[1], m[13]) + GameEngine.fixedMul(pair[2], m[14]) + GameEngine.fixedMul(pair[5], m[15]);
        inv[9] = GameEngine.fixedMul(pair[1], m[12]) + GameEngine.fixedMul(pair[6], m[14]) + GameEngine.fixedMul(pair[9], m[15]);
        inv[9] -= GameEngine.fixedMul(pair[0], m[12]) + GameEngine.fixedMul(pair[7], m[14]) + GameEngine.fixedMul(pair[8], m[15]);
        inv[10] = GameEngine.fixedMul(pair[2], m[12]) + GameEngine.fixedMul(pair[7], m[13]) + GameEngine.fixedMul(pair[10], m[15]);
        inv[10] -= GameEngine.fixedMul(pair[3], m[12]) + GameEngine.fixedMul(pair[6], m[13]) + GameEngine.fixedMul(pair[11], m[15]);
        inv[11] = GameEngine.fixedMul(pair[5], m[12]) + GameEngine.fixedMul(pair[8], m[13]) + GameEngine.fixedMul(pair[11], m[14]);
        inv[11] -= GameEngine.fixedMul(pair[4], m[12]) + GameEngine.fixedMul(pair[9], m[13]) + GameEngine.fixedMul(pair[10], m[14]);
        inv[12] = GameEngine.fixedMul(pair[2], m[10]) + GameEngine.fixedMul(pair[5], m[11]) + GameEngine.fixedMul(pair[1], m[9]);
        inv[12] -= GameEngine.fixedMul(pair[4], m[11]) + GameEngine.fixedMul(pair[0], m[9]) + GameEngine.fixedMul(pair[3], m[10]);
        inv[13] = GameEngine.fixedMul(pair[8], m[11]) + GameEngine.fixedMul(pair[0], m[8]) + GameEngine.fixedMul(pair[7], m[10]);
        inv[13] -= GameEngine.fixedMul(pair[6], m[10]) + GameEngine.fixedMul(pair[9], m[11]) + GameEngine.fixedMul(pair[1], m[8]);
        inv[14] = GameEngine.fixedMul(pair[6], m[9]) + GameEngine.fixedMul(pair[11], m[11]) + GameEngine.fixedMul(pair[3], m[8]);
        inv[14] -= GameEngine.fixedMul(pair[10], m[11]) + GameEngine.fixedMul(pair[2], m[8]) + GameEngine.fixedMul(pair[7], m[9]);
        inv[15] = GameEngine.fixedMul(pair[10], m[10]) + GameEngine.fixedMul(pair[4], m[8]) + GameEngine.fixedMul(pair[9], m[9]);
        inv[15] -= GameEngine.fixedMul(pair[8], m[9]) + GameEngine.fixedMul(pair[11], m[10]) + GameEngine.fixedMul(pair[5], m[8]);
        // The determinant is the first row of m dotted with its cofactors. When it is zero,
        // inverseMatrix keeps its all-zero initial contents.
        int det = GameEngine.fixedMul(m[0], inv[0]) + GameEngine.fixedMul(m[1], inv[1])
                + GameEngine.fixedMul(m[2], inv[2]) + GameEngine.fixedMul(m[3], inv[3]);
        if (det != 0) {
          int factor = GameEngine.fixedDiv(4096, det);
          for (int i = 0; i < 16; i++) inv[i] = GameEngine.fixedMul(inv[i], factor);
          for (int row = 0; row < 4; row++) {
            // Reading inv column-major stores the transpose of the cofactor layout, which is the
            // adjugate divided by the determinant.
            for (int col = 0; col < 4; col++) this.inverseMatrix[row][col] = inv[row + (col << 2)];
          }
        }
        phase = 15;
        break;
      }
      case 15:
        // Kind-1 actor, later used as the hero's follower. It is configured with bounds, offsets,
        // defaults, energy limits and timers, then disabled. It is registered as actor, target and
        // sprite before any map row is read, so tile code 7 can position it.
        mover = new Mover(1, 0);
        this.addChild(mover);
        this.registerActor(mover);
        mover.setBoundsWidth(40960);
        mover.setBoundsHeight(40960);
        mover.offsetX = 4096;
        mover.offsetY = 4096;
        mover.savedDefault = -12288;
        mover.altDefault = 4096;
        mover.enableEnergy = -1;
        mover.disableEnergy = -1;
        mover.setMaxEnergy(307200);
        mover.setMinEnergy(2048);
        mover.sensitivity = 250;
        mover.pauseTimer = 2000;
        mover.disable();
        this.registerTarget(mover);
        this.registerSprite(mover);
        phase = 20;
        break;
      case 20:
        // Creates the hero before the map rows so tile code 7 can place it. Its appearance comes
        // from petLookTable using the pet's two look values, and all 27 skills are copied in;
        // close writes them back.
        this.hero = new CitizenAgent(this);
        if (this.hero != null) {
          int bank = pet.getPetLook(0);
          int variant = pet.getPetLook(1);
          this.hero.bankIndex = GameData.petLookTable[bank][variant + 2][0];
          this.hero.loadSheet(GameData.petLookTable[bank][0][0]);
          for (int i = 0; i < 27; i++) this.hero.setSkill(i, pet.getSkill(i));
          this.hero.dead2 = false;
          this.addChild(this.hero);
          this.registerTarget(this.hero);
          this.registerSprite(this.hero);
          // Hidden, inert kind-7 actor with hotspot 1900, the event that clears the focus.
          // handleAction code 23 brings it out.
          mover = new Mover(7, 0);
          mover.loadSheet(52);
          mover.visible = false;
          mover.inert = true;
          this.addChild(mover);
          this.registerActor(mover);
          this.registerTarget(mover);
          mover.addHotspot(1900, 117);
          if (pet.getPetName() != null) this.hero.setPetName(pet.getPetName());
          CitizenAgent agent = this.hero;
          // Both tables end at the first row whose first entry is negative; each row before that
          // adds a hotspot or an event to the hero.
          for (int i = 0; GameData.spawnTable[i][0] >= 0; i++) {
            agent.addHotspot(GameData.spawnTable[i][0], GameData.spawnTable[i][1]);
          }
          for (int i = 0; GameData.eventTable[i][0] >= 0; i++) {
            agent.addEvent(GameData.eventTable[i][0], GameData.eventTable[i][1]);
          }
          agent.addHotspot(2600, 0);
          agent.visible = true;
        }
        phase = 25;
        break;
      case 25:
        // Kind-2 actor: the launch point for shootAt, the placement point for handleAction, and
        // the actor energised by several events. Phase 90 moves it to the centre of the view
        // bounds.
        mover = new Mover(2, 0);
        this.addChild(mover);
        this.registerActor(mover);
        mover.setBoundsWidth(40960);
        mover.setBoundsHeight(40960);
        mover.offsetX = 4096;
        mover.offsetY = 4096;
        this.registerTarget(mover);
        mover.disableEnergy = 0;
        this.registerSprite(mover);
        phase = 30;
        break;
      case 90: {
        // Convert the bounds read from the tile map into world coordinates.
        scratchPoint[0] = worldBounds[0] + worldBounds[2] >> 1;
        scratchPoint[1] = worldBounds[3];
        inverseView(scratchPoint[0], scratchPoint[1]);
        // projectedBounds gets its bottom from the bottom-middle point of worldBounds and its top
        // from the top-middle point. Each pair is copied out right away, because the next
        // inverseView overwrites scratchPoint.
        projectedBounds[0] = scratchPoint[0];
        projectedBounds[3] = scratchPoint[1];
        scratchPoint[0] = worldBounds[0] + worldBounds[2] >> 1;
        scratchPoint[1] = worldBounds[1];
        inverseView(scratchPoint[0], scratchPoint[1]);
        projectedBounds[2] = scratchPoint[0];
        projectedBounds[1] = scratchPoint[1];
        // scrollBounds, viewBounds and the throw target are converted in place. After this they
        // are world coordinates, the same space the actors use.
        inverseView(scrollBounds[0], scrollBounds[1]);
        scrollBounds[0] = scratchPoint[0];
        scrollBounds[1] = scratchPoint[1];
        inverseView(scrollBounds[2], scrollBounds[3]);
        scrollBounds[2] = scratchPoint[0];
        scrollBounds[3] = scratchPoint[1];
        inverseView(viewBounds[0], viewBounds[1]);
        viewBounds[0] = scratchPoint[0];
        viewBounds[1] = scratchPoint[1];
        inverseView(viewBounds[2], viewBounds[3]);
        viewBounds[2] = scratchPoint[0];
        viewBounds[3] = scratchPoint[1];
        inverseView(throwTargetX, throwTargetY);
        throwTargetX = scratchPoint[0];
        throwTargetY = scratchPoint[1];
        // The kind-2 actor is placed at the centre of the converted view bounds, at height 0.
        Actor owner = findActor(2);
        if (owner != null) {
          owner.setPosition(viewBounds[0] + viewBounds[2] >> 1, viewBounds[3] + viewBounds[1] >> 1, 0);
        }
        phase = 92;
        break;
      }
      case 92:
        // Only location 0 gets the hidden, inert kind-10 and kind-11 actors that events 2400 and
        // 2500 bring out.
        if (pet.getLocation() == 0) {
          mover = new Mover(10, 0);
          mover.loadSheet(56);
          this.addChild(mover);
          this.registerSprite(mover);
          this.registerTarget(mover);
          this.registerActor(mover);
          mover.disableEnergy = 0;
          mover.visible = false;
          mover.inert = true;
          mover = new Mover(11, 0);
          mover.loadSheet(58);
          this.addChild(mover);
          this.registerSprite(mover);
          this.registerTarget(mover);
          this.registerActor(mover);
          mover.disableEnergy = 0;
          mover.visible = false;
          mover.inert = true;
        }
        phase = 95;
        break;
      case 95:
        // Picks the first focus now that all targets exist, then creates both mini-game markers
        // hidden, on sequences 0 and 1 of the same sheet.
        selectNextTarget();
        leftMarker = new AnimatedSprite();
        if (leftMarker != null) {
          leftMarker.loadSheet(53);
          this.addChild(leftMarker);
          leftMarker.setSequence(0, 0, false);
          leftMarker.visible = false;
        }
        rightMarker = new AnimatedSprite();
        if (rightMarker != null) {
          rightMarker.loadSheet(53);
          this.addChild(rightMarker);
          rightMarker.setSequence(1, 0, false);
          rightMarker.visible = false;
        }
        phase = 96;
        break;
      default:
        // Phases 30 to 89 scan one map row per call. Once currentRow reaches mapHeight, the next
        // call returns 90, and a map with no rows goes there immediately.
        if (30 <= phase && phase < 90) {
          if (this.currentRow >= this.mapHeight) {
            phase = 90;
            break;
          }
          // Spawn the objects of one tile map row per call.
          for (int column = 0; column < this.mapWidth; column++) {
            int index = this.currentRow * this.tileMap.width + column;
            // Object codes are read as unsigned bytes 0 to 255. A map without object codes spawns
            // nothing.
            int code = this.tileMap.objectCodes != null ? this.tileMap.objectCodes[index] & 0xff : 0;
            if (code > 0) {
              // Centre of a 16-pixel tile in fixed point: (column*16+8)<<12. Example: column 2
              // gives 40<<12 = 163840. Movers use the inverse-projected world point, and
              // decorations use this map point.
              int tileX = ((index % this.tileMap.width) << 4) + 8 << 12;
              int tileY = ((index / this.tileMap.width) << 4) + 8 << 12;
              this.inverseView(tileX, tileY);
              int worldX = this.scratchPoint[0];
              int worldY = this.scratchPoint[1];
              switch (code) {
                case 1:
                  // Codes 1 and 2 mark the corners of worldBounds, pushed out half a tile (32768)
                  // from the tile centres so the marking tiles lie inside. Codes 101/102 and
                  // 201/202 do the same for scrollBounds and viewBounds.
                  this.worldBounds[0] = tileX - 32768;
                  this.worldBounds[1] = tileY - 32768;
                  break;
                case 2:
                  this.worldBounds[2] = tileX + 32768;
                  this.worldBounds[3] = tileY + 32768;
                  break;
                case 3:
                  // Kind-4 actor, visible only at location 0, where an item flag picks its
                  // sequence. It is registered as actor, target and sprite.
                  mover = new Mover(4, 0);
                  mover.loadSheet(48);
                  this.addChild(mover);
                  this.registerActor(mover);
                  mover.setPosition(worldX, worldY, 0);
                  if (pet.getLocation() == 0) {
                    if (pet.hasItemFlag(GameData.ITEMS[7][4])) {
                      mover.setSequence(1, 0, false);
                    } else {
                      mover.setSequence(0, 0, false);
                    }
                    mover.visible = true;
                  }
                  mover.allocData(44);
                  mover.setLimit(1, 40960);
                  mover.setWeight(1, 409600);
                  mover.disableEnergy = 0;
                  mover.enableEnergy = 409600;
                  this.registerTarget(mover);
                  this.registerSprite(mover);
                  break;
                case 4:
                  mover = new Mover(5, 0);
                  mover.loadSheet(49);
                  this.addChild(mover);
                  this.registerActor(mover);
                  mover.setPosition(worldX, worldY, 0);
                  mover.visible = false;
                  mover.allocData(29);
                  mover.disableEnergy = 0;
                  mover.enableEnergy = 409600;
                  mover.inert = true;
                  mover.addHotspot(1000, 220);
                  break;
                case 7: {
                  // Code 7 is the start tile. The hero and the kind-1 follower both start there at
                  // height 0.
                  if (this.hero != null) this.hero.setPosition(worldX, worldY, 0);
                  Actor follower = findActor(1);
                  if (follower != null) follower.setPosition(worldX, worldY, 0);
                  break;
                }
                case 8:
                  mover = new Mover(3, 0);
                  mover.loadSheet(50);
                  this.addChild(mover);
                  this.registerActor(mover);
                  mover.setPosition(worldX, worldY, 0);
                  mover.visible = false;
                  mover.allocData(56);
                  mover.disableEnergy = 0;
                  mover.inert = true;
                  mover.addHotspot(1100, 24);
                  mover.addHotspot(1000, 220);
                  break;
                case 9:
                  mover = new Mover(0, 0);
                  mover.loadSheet(51);
                  this.addChild(mover);
                  this.registerActor(mover);
                  mover.setPosition(worldX, worldY, 0);
                  mover.visible = false;
                  mover.allocData(57);
                  mover.disableEnergy = 0;
                  mover.inert = true;
                  mover.addHotspot(2100, 119);
                  mover.addHotspot(1000, 220);
                  break;
                case 10:
                case 11:
                  sprite = new AnimatedSprite();
                  sprite.loadSheet(15);
                  this.addChild(sprite);
                  sprite.setSequence(code - 10, 0, false);
                  sprite.setPosition(tileX, tileY);
                  // Decorations take a depth just past the floor's Integer.MIN_VALUE, offset by
                  // their screen bottom, so they sort next to the floor and among themselves by
                  // how low they reach.
                  sprite.setDepth(Integer.MIN_VALUE + sprite.screenBottom);
                  break;
                case 12:
                case 13:
                case 14:
                  sprite = new AnimatedSprite();
                  sprite.loadSheet(14);
                  this.addChild(sprite);
                  sprite.setSequence(code - 12, 0, false);
                  sprite.setPosition(tileX, tileY);
                  sprite.setDepth(Integer.MIN_VALUE + sprite.screenBottom);
                  break;
                case 15:
                case 16:
                case 17:
                case 18:
                  mover = new Mover(8, 0);
                  mover.loadSheet(16);
                  mover.setSequence(code - 15, 0, false);
                  this.addChild(mover);
                  this.registerActor(mover);
                  this.registerSprite(mover);
                  mover.setPosition(worldX, worldY, 0);
                  mover.disableEnergy = 0;
                  break;
                case 19:
                case 20:
                  sprite = new AnimatedSprite();
                  sprite.loadSheet(17);
                  this.addChild(sprite);
                  sprite.setSequence(code - 19, 0, false);
                  sprite.setPosition(tileX, tileY);
                  sprite.setDepth(Integer.MIN_VALUE + sprite.screenBottom);
                  break;
                case 22:
                  sprite = new AnimatedSprite();
                  sprite.loadSheet(18);
                  this.addChild(sprite);
                  sprite.setPosition(tileX, tileY);
                  sprite.setDepth(Integer.MIN_VALUE + sprite.screenBottom);
                  break;
                case 24:
                  mover = new Mover(9, 0);
                  mover.loadSheet(20);
                  this.addChild(mover);
                  this.registerSprite(mover);
                  this.registerTarget(mover);
                  this.registerActor(mover);
                  mover.setPosition(worldX, worldY, 0);
                  mover.difficulty = pet.getLocation();
                  break;
                case 25:
                  sprite = new AnimatedSprite();
                  sprite.loadSheet(19);
                  this.addChild(sprite);
                  sprite.setPosition(tileX, tileY);
                  sprite.setDepth(Integer.MIN_VALUE + sprite.screenBottom);
                  break;
                case 26:
                  // Code 26 only creates the hidden food sprite. Its position is set when
                  // dispatchEvent shows it.
                  this.food = new AnimatedSprite();
                  if (this.food != null) {
                    this.food.loadSheet(57);
                    this.addChild(this.food);
                    this.food.visible = false;
                  }
                  break;
                case 27:
                  mover = new Mover(12, 0);
                  mover.loadSheet(59);
                  this.addChild(mover);
                  this.registerSprite(mover);
                  this.registerTarget(mover);
                  this.registerActor(mover);
                  mover.setPosition(worldX, worldY, 0);
                  break;
                case 101:
                  this.scrollBounds[0] = tileX - 32768;
                  this.scrollBounds[1] = tileY - 32768;
                  break;
                case 102:
                  this.scrollBounds[2] = tileX + 32768;
                  this.scrollBounds[3] = tileY + 32768;
                  break;
                case 110:
                  // Code 110 uses the tile centre plus half a tile on both axes, not the centre
                  // itself.
                  this.throwTargetX = tileX + 32768;
                  this.throwTargetY = tileY + 32768;
                  break;
                case 201:
                  this.viewBounds[0] = tileX - 32768;
                  this.viewBounds[1] = tileY - 32768;
                  break;
                case 202:
                  this.viewBounds[2] = tileX + 32768;
                  this.viewBounds[3] = tileY + 32768;
                  break;
                default:
                  break;
              }
            }
          }
          this.currentRow++;
          // Phase reports progress from 30 to 89. Example: mapHeight 20 after row 10 gives 30 +
          // 600/20 = 60. After the last row the phase is left unchanged, so the next call takes
          // the end branch.
          if (this.currentRow < this.mapHeight) phase = 30 + this.currentRow * 60 / this.mapHeight;
          break;
        }
        // Phases 96 and above only count upward. Values below 30 that match no case, and 90 to 95,
        // come back unchanged.
        if (phase >= 96) phase++;
        break;
    }
    return phase;
  }

  /**
   * One frame: age the sparkles, update the children, move the camera, re-sort, keep each sprite
   * inside its bounds, then test every pair of sprites for collisions. Needs load to have created
   * the lists and the hero.
   */
  public final void update(int elapsed) {
    if (freeSparkles != null && liveSparkles != null) {
      int free = freeSparkles.count;
      int live = liveSparkles.count;
      // Adds one sparkle per frame until the pool reaches 16; addSparkle can grow it further, up
      // to 20.
      if (free + live < 16) {
        if (free + live < 20) spawnSparkle();
      }
      if (live > 0) {
        // Rise per frame is elapsed*60 in fixed point. Example: elapsed 50 gives 3000, so a
        // sparkle with lifetime 3000 lasts 60 such frames.
        int step = elapsed * 61440 >> 10;
        int i = live;
        // Move live sparkles upwards and recycle the expired ones.
        while (--i >= 0) {
          AnimatedSprite sparkle = (AnimatedSprite) liveSparkles.items[i];
          if (sparkle != null) {
            int remaining = sparkle.flags - elapsed;
            if (remaining > 0) {
              sparkle.flags = remaining;
              sparkle.setPosition(sparkle.x, sparkle.y - step);
              // Depth rises by exactly the distance y falls, keeping depth+y at the 8192000 set in
              // addSparkle.
              sparkle.setDepth(sparkle.depth + step);
            } else {
              liveSparkles.removeAt(i);
              sparkle.visible = false;
              freeSparkles.add(sparkle);
            }
          } else liveSparkles.removeAt(i);
        }
      }
    }
    // The children update first so the camera and the sort see positions from this frame.
    super.update(elapsed);
    this.updateCamera();
    this.sortChildren();
    Actor first;
    Actor second;
    int count = sprites.count;
    for (int i = 0; i < count; i++)  {
      first = (Actor) sprites.items[i];
      if (first != null) {
        // Each sprite is first pushed back inside projectedBounds, then inside worldBounds.
        if (first.isOutOfBounds(this.projectedBounds)) first.bounceInside(this.projectedBounds);
        if (first.isOutOfView(this.worldBounds)) first.bounceInsideView(this.worldBounds);
      }
    }
    for (int j = 0; j < count; j++) {
      first = (Actor) sprites.items[j];
      if (first != null) {
        for (int k = j + 1; k < count; k++) {
          second = (Actor) sprites.items[k];
          // Each pair gets at most one callback. If first's group matches second's mask, second is
          // told about first. Otherwise first is told about second when first's mask matches
          // second's group. Example: first group 1, mask 0 and second group 2, mask 1 give 1&1 !=
          // 0, so second.onCollision(first) runs if they overlap.
          if ((first.collisionGroup & second.collisionMask) == 0) {
            if ((first.collisionMask & second.collisionGroup) != 0) {
              if (first.overlaps(second)) first.onCollision(second);
            }
          } else {
            if (second.overlaps(first)) second.onCollision(first);
          }
        }
      }
    }
    // While the hero holds the kind-3 actor, the focus is forced onto the hero, overriding any
    // selection made this frame.
    if (hero.heldObject == findActor(3)) {
      if (hero.heldObject != null) {
        if (focusSprite != hero) focusSprite = hero;
      }
    }
    return;

  }

  /**
   * Copies the hero's bonus (limits[0]), score, 5 needs and 27 skills back into the game before
   * the group closes, mirroring the skills loaded in phase 20.
   */
  public final int close() {

    PetGame pet = (PetGame) GameEngine.instance;
    int i;

    pet.setBonus(hero.limits[0]);
    pet.setScore(hero.getScore());
    for (i = 0; i < 5; i++) pet.setNeed(i, hero.needs[i]);
    for (i = 0; i < 27; i++) pet.setSkill(i, hero.skills[i]);
    return super.close();
  }

  /**
   * Re-applies the current clip rectangle, queues a fixed set of hints, then opens the group.
   */
  public final int open() {

    PetGame pet = (PetGame) GameEngine.instance;
    int[] bounds;

    bounds = getClip();
    setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
    pet.queueHint(-2147467264);
    pet.queueHint(-2147450880);
    pet.queueHint(-2147418112);
    pet.queueHint(-2147352576);
    pet.queueHint(-2147221504);
    pet.queueHint(-2146959360);
    pet.queueHint(-2146435072);
    pet.queueHint(-2145386496);
    pet.queueHint(1);
    pet.queueHint(65536);
    return super.open();
  }

  /**
   * Clears the group's clip area to colour 0, converting fixed point to pixels with >>12, before
   * the children draw over it.
   */
  public final void paintChildren(Graphics gfx) {


    gfx.setClip(clip[0] >> 12, clip[1] >> 12,
              width >> 12, height >> 12);
    gfx.setColor(0);
    gfx.fillRect(clip[0] >> 12, clip[1] >> 12,
              width >> 12, height >> 12);
    super.paintChildren(gfx);
  }
}
