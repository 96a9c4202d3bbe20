/*
 * Models an in-level object the hero uses: it scores how strongly it draws the hero, applies
 * effects to the hero when it is enabled or disabled, and keeps itself inside a clip rectangle by
 * reflecting and damping its motion. Behaviour differs by kind, chosen in switch statements
 * throughout. The fields timer, pauseTimer and cooldown are counted down only in update.
 * computeCost arms cooldown for kind 9, and disable clears that arming. enable, disable and both
 * bounce methods cast parentGroup to Level and read its hero, so the object must sit inside a
 * Level before they are called.
 */
package unnamed;

public final class Mover extends Actor {
  protected int kind;
  private int minOverride;
  private int maxOverride;
  protected int disableEnergy;
  protected int enableEnergy;
  protected int enableDefault;
  private int[] weights = new int[5];
  private int timer;
  protected int pauseTimer;
  protected int sensitivity;
  private int[] limits = new int[5];
  protected int altDefault;
  protected int savedDefault;
  protected int difficulty;
  private int[] bounds = new int[5];
  private int cooldown;
  private boolean triggered;

  public Mover(int kind, int flags) {
    super(0);
    this.collisionGroup = 2;
    this.kind = kind;
    this.enableEnergy = -1;
    this.disableEnergy = -1;
    this.minEnergy = 0;
    this.maxEnergy = 409600;
    this.minOverride = -1;
    this.maxOverride = -1;
    this.sensitivity = 250;

    // A limit of -1 switches that need slot off, so computeCost adds no weight for it until
    // setLimit gives it a real value.
    for (int i = 0; i < 5; i++) {
      this.limits[i] = -1;
      this.bounds[i] = -1;
    }

    this.cooldown = 0;
  }

  public final void setLimit(int index, int value) {
    this.limits[index] = value;
  }

  public final void setWeight(int index, int value) {
    this.weights[index] = value;
  }

  /**
   * Starts from the current energy and adds weights and kind bonuses, then clamps the sum to
   * minEnergy..maxEnergy. Example: energy 100, limits[2] 500, hero.needs[2] 300 and weights[2] 50
   * give 150; with the default range of 0..409600 that value is returned unchanged.
   */
  public final int computeCost(CitizenAgent hero) {
    int result = this.energy;
    if (hero != null) {
      for (int i = 0; i < 5; i++) {
        if (this.limits[i] > -1 && hero.needs[i] < this.limits[i]) {
          result += this.weights[i];
        }
      }

      PetGame game = (PetGame) GameEngine.instance;
      // Kind 9 works in two phases. The first call only arms cooldown: 30000 for difficulty 0,
      // 60000 for difficulty 1, and nothing for any other difficulty. Once update has drained
      // cooldown to zero, each call adds 307200 and sets hero.tempted. With delta 50, a cooldown
      // of 30000 takes 600 updates.
      if (game.hasGoal(131080)
          && this.kind == 9
          && hero.skills[13] < 409600) {
        if (!this.triggered) {
          if (this.difficulty == 0) {
            this.cooldown = 30000;
            this.triggered = true;
          } else if (this.difficulty == 1) {
            this.cooldown = 60000;
            this.triggered = true;
          }
        } else if (this.triggered && this.cooldown <= 0) {
          result += 307200;
          hero.tempted = true;
        }
      }

      // A visible kind 12 object adds 409600 when the hero's mood is below -40960. That bonus
      // alone reaches the default maxEnergy.
      if (this.kind == 12 && hero.skills[13] < 409600) {
        int mood = hero.mood;
        if (this.visible && mood < -40960) {
          result += 409600;
          hero.tempted = true;
        }
      }
    }

    if (result < this.minEnergy) {
      result = this.minEnergy;
    }

    if (result > this.maxEnergy) {
      result = this.maxEnergy;
    }

    return result;
  }

  /**
   * Event 401 loads timer with 4000 plus sensitivity, which is 4250 with the constructor default,
   * and update counts it down. Event 402 disables the object. The fall-through into default does
   * nothing.
   */
  public final void handleEvent(int type) {
    switch (type) {
      case 401:
        this.timer = 4000 + this.sensitivity;
        return;
      case 402:
        this.disable();
      default:
    }
  }

  /**
   * clip is read as left, top, right, bottom. An axis counts as crossed when exactly one edge is
   * outside: left at or before clip[0] with right inside, or left inside with right at or past
   * clip[2]. An object wider than the clip on both sides is therefore not flagged by that axis.
   */
  public final boolean isOutOfBounds(int[] clip) {
    switch (this.kind) {
      case 0:
      case 3:
      case 10:
      case 11:
        if (this.left <= clip[0] && this.right < clip[2]
            || this.left > clip[0] && this.right >= clip[2]
            || this.top <= clip[1] && this.bottom < clip[3]
            || this.top > clip[1] && this.bottom >= clip[3]) {
          return true;
        }

        // These kinds also count as out of bounds once they drop below height zero.
        if (this.originZ < 0) {
          return true;
        }
        break;
      default:
        if (this.left <= clip[0] && this.right < clip[2]
            || this.left > clip[0] && this.right >= clip[2]
            || this.top <= clip[1] && this.bottom < clip[3]
            || this.top > clip[1] && this.bottom >= clip[3]) {
          return true;
        }

        // Other kinds pass only if their bottom is at or below clip[1] and either stays within
        // clip[3] or their top is above clip[1]. Anything else returns true.
        if (this.bottom >= clip[1] && (this.bottom <= clip[3] || this.top < clip[1])) {
          break;
        }

        return true;
    }

    return false;
  }

  public final void bounceInside(int[] clip) {
    int deltaX = 0;
    int deltaY = 0;
    PetGame game = (PetGame) GameEngine.instance;
    Level level = (Level) this.parentGroup;
    CitizenAgent hero = level.hero;
    // The downward z speed, negated, gives a positive rebound magnitude. It decides both the
    // impact sound and whether the object keeps bouncing.
    int magnitude = -this.velocity[2];
    if ((this.left <= clip[0] && this.right < clip[2])
        || (this.left > clip[0] && this.right >= clip[2])) {
      this.velocity[0] = -this.velocity[0];
      this.acceleration[0] = -this.acceleration[0];
      // The shift puts the edge one unit back inside the clip. Example: left -5 against clip[0] 0
      // gives deltaX 6, so the left edge moves to 1.
      if (this.left <= clip[0]) {
        deltaX = clip[0] - this.left;
        ++deltaX;
      } else {
        deltaX = clip[2] - this.right;
        --deltaX;
      }

      if (magnitude >= 12288) {
        game.playSound(12);
      }
    }

    if ((this.top <= clip[1] && this.bottom < clip[3])
        || (this.top > clip[1] && this.bottom >= clip[3])) {
      this.velocity[1] = -this.velocity[1];
      this.acceleration[1] = -this.acceleration[1];
      if (this.top <= clip[1]) {
        deltaY = clip[1] - this.top;
        ++deltaY;
      } else {
        deltaY = clip[3] - this.bottom;
        --deltaY;
      }

      if (magnitude >= 12288) {
        game.playSound(12);
      }
    }

    // Kind 0 loses one eighth of its planar speed per bounce and the other kinds lose one quarter.
    // Example: velocity 800 becomes 700 or 600. An arithmetic shift on -800 gives -200, so the
    // result is -600.
    if (this.kind != 0) {
      this.velocity[0] -= this.velocity[0] >> 2;
      this.velocity[1] -= this.velocity[1] >> 2;
    } else {
      this.velocity[0] -= this.velocity[0] >> 3;
      this.velocity[1] -= this.velocity[1] >> 3;
    }

    this.setPosition(this.originX + deltaX, this.originY + deltaY, this.originZ);
    // A ground contact, meaning a height below zero while the hero holds nothing, keeps only 3/8
    // of the rebound. Example: 16384 minus 8192 minus 2048 leaves 6144.
    if (hero != null && this.originZ < 0 && hero.heldObject == null) {
      magnitude -= (magnitude >> 1) + (magnitude >> 3);
      // A kind 3 object with low energy is topped up to 409600. The hero changes mode unless its
      // state is 8, and the actor that level.findActor(2) returns, if there is one, gets the same
      // energy.
      if (this.energy < 409600 && this.kind == 3) {
        this.energy = 409600;
        if (hero.state != 8) {
          hero.changeMode(0, 0, this);
        }

        Actor owner = level.findActor(2);
        if (owner != null) {
          owner.energy = 409600;
        }
      }

      // A rebound of 4096 or less ends vertical motion, and so does any contact for kinds 0, 10
      // and 11. Otherwise the magnitude becomes the new upward velocity, so 6144 keeps a kind 3
      // object bouncing.
      if (magnitude <= 4096
          || this.kind == 0
          || this.kind == 10
          || this.kind == 11) {
        this.velocity[2] = 0;
        this.acceleration[2] = 0;
        this.stop();
        // Kinds 10 and 11 come to rest without changing the hero's mode or their own energy.
        if (hero.heldObject == null && this.kind != 10 && this.kind != 11) {
          if (hero.state != 8) {
            hero.changeMode(0, 0, this);
          }

          this.energy = 409600;
        }
      } else {
        this.velocity[2] = magnitude;
        if (magnitude >= 12288) {
          game.playSound(12);
        }
      }

      this.refresh(0);
    }
  }

  /**
   * Only sprites in collision group 1 are told of the contact, with this object as the argument.
   * Contacts with any other group are ignored.
   */
  public final void onCollision(Actor sprite) {
    if (sprite.collisionGroup == 1) {
      sprite.onCollision(this);
    }
  }

  /**
   * onReset reads the stored rate: when it is zero, spareCount is restored from hotspotCount after
   * the base reset.
   */
  public final void onTick(int rate) {
    this.drainRate = rate;
  }

  public final void onReset() {
    super.onReset();
    if (this.drainRate == 0) {
      this.spareCount = this.hotspotCount;
    }
  }

  /**
   * Clears the hero's limits for slots 1 to 4 and keeps slot 0, then applies the effect for this
   * kind. After that, overrides set to -1 leave energy and its range as they are, and super.enable
   * runs last. The limit clear must come first, because kind 5 sets fresh limits afterwards.
   */
  public final void enable() {
    PetGame game = (PetGame) GameEngine.instance;
    Level level = (Level) this.parentGroup;
    CitizenAgent hero = level.hero;
    if (hero != null) {
      for (int i = 0; i < 5; ++i) {
        if (i != 0) {
          hero.setLimit(i, 0);
        }
      }
    }

    if (this.kind == 3 || this.kind == 11) {
      hero.eventTimer = 30000;
    }

    if (level != null) {
      switch (this.kind) {
        // Needs 1 and 3 each drop by 12288 and need 2 rises by 24576.
        case 0:
        case 3:
          this.stop();
          hero.setNeed(1, hero.needs[1] - 12288);
          hero.setNeed(3, hero.needs[3] - 12288);
          hero.setNeed(2, hero.needs[2] + 24576);
          break;
        case 1:
          if (hero.needsRelief) {
            hero.relieve();
          } else if (hero.state != 0) {
            hero.setState(0);
          }
          break;
        case 2:
          if (hero.heldObject != null
              && (hero.heldObject.kind == 3 || hero.heldObject.kind == 0)) {
            hero.resetRate(1);
          }

          hero.waitTimer = 10000;
          break;
        case 4:
          hero.setState(8);
          hero.setPosition(this.originX, this.originY, hero.originZ);
          hero.inBed = true;
          break;
        // Only runs while need 3 is below 327680. Rate 3 starts at 40960; food slots 2 and 3 also
        // set rate 2 to 6144, and slots 4 and 5 lower rate 3 to 6144.
        case 5:
          if (hero.needs[3] < 327680) {
            int slot = level.foodSlot;
            hero.setState(4);
            hero.setPosition(this.originX, this.originY, 0);
            hero.setRate(3, 40960);
            switch (slot) {
              case 2:
              case 3:
                hero.setRate(2, 6144);
                break;
              case 4:
              case 5:
                hero.setRate(3, 6144);
                break;
              default:
                break;
            }

            // Each limit is the current need plus a column of foodEffects[slot]. The column order
            // is not the slot order: limit 3 takes column 0, limit 2 takes column 2 and limit 0
            // takes column 1.
            hero.setLimit(3, hero.needs[3] + GameData.foodEffects[slot][0]);
            hero.setLimit(2, hero.needs[2] + GameData.foodEffects[slot][2]);
            hero.setLimit(0, hero.needs[0] + GameData.foodEffects[slot][1]);
          }
          break;
        case 8:
          hero.waitTimer = 2000;
          level.spawnVisitor();
          break;
        case 11:
          game.playSound(15);
          hero.setNeed(2, hero.needs[2] + 24576);
          break;
        default:
          break;
      }
    }

    if (this.enableEnergy > -1) {
      this.energy = this.enableEnergy;
    }

    this.savedDefault = this.enableDefault;
    if (this.minOverride > -1) {
      this.minEnergy = this.minOverride;
    }

    if (this.maxOverride > -1) {
      this.maxEnergy = this.maxOverride;
    }

    this.timer = 0;
    super.enable();
  }

  /**
   * Mirrors enable. It applies disableEnergy when that is not -1, switches savedDefault to
   * altDefault and clears timer. Per-kind cleanup runs only when both level and hero exist, and
   * super.disable runs last.
   */
  public final void disable() {
    Level level = (Level) this.parentGroup;
    CitizenAgent hero = level.hero;
    if (this.disableEnergy > -1) {
      this.energy = this.disableEnergy;
    }

    this.savedDefault = this.altDefault;
    this.timer = 0;
    if (level != null && hero != null) {
      switch (this.kind) {
        case 0:
          hero.resetAllRates();
          hero.setTarget(2, 2);
          break;
        case 2:
          Actor ball = level.findActor(3);
          Actor toy = level.findActor(0);
          // Rates 1 to 4 are reset unless both the actor with key 3 and the actor with key 0 exist
          // and are running.
          if (ball == null
              || ball != null && !ball.isRunning()
              || toy == null
              || toy != null && !toy.isRunning()) {
            for (int i = 1; i < 5; ++i) {
              hero.resetRate(i);
            }
          }

          // Only one of the two objects is refilled. A visible kind 11 takes priority over a
          // visible kind 10.
          Mover post = level.findActor(11);
          Mover bath = level.findActor(10);
          if (post != null && post.visible) {
            post.energy = 409600;
          } else if (bath != null && bath.visible) {
            bath.energy = 409600;
          }
          break;
        // Cleanup is skipped while the hero holds the actor with key 3.
        case 3:
          if (hero.heldObject != level.findActor(3)) {
            hero.resetAllRates();
            this.energy = 0;
            hero.setTarget(2, 2);
          }
          break;
        case 4:
          if (hero.inBed) {
            hero.inBed = false;
          }

          hero.resetRate(1);
          hero.setTarget(1, 2);
          break;
        // Runs only when the hero's need-3 limit is positive. It hides the level's food, resets
        // all rates and sets a negative rate on need 0.
        case 5:
          Entity food = level.food;
          if (hero.limits[3] > 0) {
            if (food != null) {
              food.visible = false;
            }

            hero.resetAllRates();
            hero.setRate(0, -12288);
            hero.setTarget(3, 3);
          }
          break;
        // Clearing triggered makes the next computeCost call arm the cooldown again.
        case 9:
          this.triggered = false;
          break;
        default:
          break;
      }
    }

    super.disable();
  }

  /**
   * Each countdown stops at zero instead of going negative, and the base update runs after them.
   */
  public final void update(int delta) {
    if (this.timer > 0) {
      this.timer -= delta;
      if (this.timer <= 0) {
        this.timer = 0;
      }
    }

    if (this.pauseTimer > 0) {
      this.pauseTimer -= delta;
      if (this.pauseTimer < 0) {
        this.pauseTimer = 0;
      }
    }

    if (this.cooldown > 0) {
      this.cooldown -= delta;
      if (this.cooldown < 0) {
        this.cooldown = 0;
      }
    }

    super.update(delta);
  }

  /**
   * A horizontal-only version of bounceInside that works in projected view coordinates. The edges
   * are mapped through projectView, and the screen shift is mapped back through inverseView before
   * it moves originX. Damping is always one quarter here.
   */
  public final void bounceInsideView(int[] clip) {
    int deltaX = 0;
    PetGame game = (PetGame) GameEngine.instance;
    Level level = (Level) this.parentGroup;
    CitizenAgent hero = level.hero;
    int magnitude = -this.velocity[2];
    int[] screenEdges = new int[4];
    // Only the x value of each projection is used, so entries 1 and 3 stay zero.
    screenEdges[0] = level.projectView(this.left, this.top)[0];
    screenEdges[2] = level.projectView(this.right, this.bottom)[0];
    if ((screenEdges[0] <= clip[0] && screenEdges[2] < clip[2])
        || (screenEdges[0] > clip[0] && screenEdges[2] >= clip[2])) {
      this.velocity[0] = -this.velocity[0];
      this.acceleration[0] = -this.acceleration[0];
      if (screenEdges[0] <= clip[0]) {
        deltaX = clip[0] - screenEdges[0];
        ++deltaX;
      } else {
        deltaX = clip[2] - screenEdges[2];
        --deltaX;
      }

      if (magnitude >= 12288) {
        game.playSound(12);
      }
    }

    this.velocity[0] -= this.velocity[0] >> 2;
    this.velocity[1] -= this.velocity[1] >> 2;
    int[] shift = level.inverseView(deltaX, 0);
    int shiftX = shift[0];
    this.setPosition(this.originX + shiftX, this.originY, this.originZ);
    if (hero != null && this.originZ < 0 && hero.heldObject == null) {
      // A ground contact keeps half the rebound here, so 16384 becomes 8192. Every kind except 3
      // stops at once.
      magnitude -= magnitude >> 1;
      if (this.kind != 3) {
        this.stop();
      }

      // Unlike bounceInside, the energy top-up here applies to every kind, not only kind 3.
      if (this.energy < 409600) {
        this.energy = 409600;
        if (hero.state != 8) {
          hero.changeMode(0, 0, this);
        }

        Actor owner = level.findActor(2);
        if (owner != null) {
          owner.energy = 409600;
        }
      }

      // Only a rebound of 4096 or less, or kind 0, ends vertical motion in this version.
      if (magnitude <= 4096 || this.kind == 0) {
        this.velocity[2] = 0;
        this.acceleration[2] = 0;
        this.stop();
      } else {
        this.velocity[2] = magnitude;
        if (magnitude >= 12288) {
          game.playSound(12);
        }
      }

      this.refresh(0);
    }
  }

  /**
   * Checks only the horizontal crossing, in projected coordinates, using the same one-edge-outside
   * rule as isOutOfBounds. Kinds 0 and 3 also count as out of view below height zero.
   */
  public final boolean isOutOfView(int[] clip) {
    Level level = (Level) this.parentGroup;
    int[] screenEdges = new int[4];
    screenEdges[0] = level.projectView(this.left, this.top)[0];
    screenEdges[2] = level.projectView(this.right, this.bottom)[0];
    switch (this.kind) {
      case 0:
      case 3:
        if (screenEdges[0] <= clip[0] && screenEdges[2] < clip[2]
            || screenEdges[0] > clip[0] && screenEdges[2] >= clip[2]) {
          return true;
        }

        if (this.originZ < 0) {
          return true;
        }
        break;
      default:
        if (screenEdges[0] <= clip[0] && screenEdges[2] < clip[2]
            || screenEdges[0] > clip[0] && screenEdges[2] >= clip[2]) {
          return true;
        }
        break;
    }

    return false;
  }

  /**
   * setSequence(0, 0, false) is called only when the base load reports success, and the same flag
   * is returned.
   */
  public final boolean loadSheet(int resourceKey) {
    boolean ready = super.loadSheet(resourceKey);
    if (ready) {
      this.setSequence(0, 0, false);
    }

    return ready;
  }
}
