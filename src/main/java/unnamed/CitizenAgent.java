package unnamed;

/** The player's pet in the play level ({@code Level.hero}): its needs, skills and mood, and the choices it makes. */
public class CitizenAgent extends Actor {
  /**
   * 100 % in 20.12 fixed point (100 << 12). Needs and skills are clamped to 0..FULL.
   */
  private static final int FULL = 409600;
  /** Need rates per second when nothing acts on the pet. */
  private static final int[] RATES = {-273, -205, -352, -341, -409};
  /** Hidden skills: leaving the misdeed places alone (taught by scolding), good manners (taught by praising). */
  private static final int BAD = 13;
  /**
   * BAD_GOAL below is group 2, bit 3: 2 << 16 | 1 << 3 = 131072 + 8.
   */
  private static final int GOOD = 22;
  /** The goal met once the pet has learned to leave the misdeed places alone (Mover.computeCost, kind 9). */
  private static final int BAD_GOAL = 131080;
  /**
   * The times below are in milliseconds.
   */
  private static final int IDLE_TIME = 3000;
  private static final int USE_TIME = 4000;
  private static final int POSE_TIME = 3000;
  private static final int STEP_TIME = 600;
  private static final int READY_TIME = 8000;
  private static final int OWNER_TIME = 10000;
  /**
   * Units per second. A 50 ms frame moves 245760 * 50 / 1000 = 12288 (3.0). The product stays in
   * int range for dt below about 8.7 s.
   */
  private static final int WALK_SPEED = 245760;

  protected int[] needs = new int[5];
  protected int[] limits = new int[5];
  protected int[] skills = new int[27];
  protected int[] rates = new int[5];
  protected int state;
  protected Mover heldObject;
  protected Mover walkTarget;
  protected boolean isActive;
  protected int lastTarget;
  protected int miniGame;
  protected int waitTimer;
  protected int eventTimer;
  protected boolean inBed;
  protected boolean tempted;
  protected boolean needsRelief;
  protected int desire;
  protected int mood;
  protected boolean busy;
  protected boolean sleeping;
  protected boolean celebrate;
  protected boolean needsHelp;
  protected boolean performing;
  protected boolean throwHit;
  protected int pendingAction;
  protected int thoughtIcon;
  protected int indicatorIcon;
  protected int indicatorBadge;
  protected int gameResult;
  protected int helpCount;
  protected int helpType;
  protected int trainingTarget;
  protected int eventSkill;
  protected int performValue;
  private final Level level;
  private Entity visitor;
  private int messageId;
  private int score;
  private int poseTimer;
  private int needTime;

  public CitizenAgent(Level level) {
    super(0);
    PetGame game = (PetGame) GameEngine.instance;
    this.level = level;
    this.collisionGroup = 1;
    this.collisionMask = 2;
    for (int i = 0; i < 5; i++) {
      this.needs[i] = game.getNeed(i);
      this.rates[i] = RATES[i];
    }

    for (int i = 0; i < 27; i++) {
      this.skills[i] = game.getSkill(i);
    }

    // Only need 0 starts with a target level; the others start at 0, meaning none.
    this.limits[0] = game.getBonus();
    this.score = game.getScore();
    // -1 means none for each of these.
    this.pendingAction = -1;
    this.thoughtIcon = -1;
    this.indicatorIcon = -1;
    this.indicatorBadge = -1;
    this.trainingTarget = -1;
    this.desire = -1;
    this.messageId = -1;
    this.waitTimer = IDLE_TIME;
  }

  public final void setPetName(byte[] name) {
    this.setData(name);
  }

  public final void setNeed(int index, int value) {
    // Clamped to 0..FULL; a negative amount never takes a need below 0.
    this.needs[index] = value < 0 ? 0 : value > FULL ? FULL : value;
  }

  // A level the need moves to (at the speed of its rate), 0 = none.
  public final void setLimit(int index, int value) {
    // Capped at FULL only. Any value of 0 or less means no limit, since updateNeeds tests <= 0.
    this.limits[index] = value > FULL ? FULL : value;
  }

  public final void changeStat(int index, int amount) {
    this.setNeed(index, this.needs[index] + amount);
  }

  // An activity has met need `index`: show it with grade 2 (good) or 3 (great).
  public final void setTarget(int index, int grade) {
    // A negative index is ignored, so no score or indicator is given.
    if (index < 0) {
      return;
    }

    this.setIndicators(index, grade);
    // The score grows by the grade: 2 for good, 3 for great.
    this.score += grade;
    if (grade > 2) {
      this.celebrate = true;
    }

    if (this.desire == index) {
      this.setDesire(-1);
    }
  }

  public final void setRate(int index, int rate) {
    this.rates[index] = rate;
  }

  public final void resetRate(int index) {
    this.rates[index] = RATES[index];
  }

  public final void resetAllRates() {
    for (int i = 0; i < 5; i++) {
      this.resetRate(i);
    }
  }

  public final void resetLimb(int index) {
    this.resetRate(index);
  }

  // Relieves itself at its spot (Mover kind 1 calls it when needsRelief): need 0 heads back to full.
  public final void relieve() {
    this.setLimit(0, FULL);
    // 40960 a second refills need 0 from empty in 10 s.
    this.setRate(0, 40960);
    this.setState(0);
    this.startPose(17, POSE_TIME);
  }

  public final void clampDelay() {
    // Caps the wait at 500 ms, so the next choice comes within half a second.
    if (this.waitTimer > 500) {
      this.waitTimer = 500;
    }
  }

  // What the pet wants: need 0-4, 5 attention, -1 nothing.
  public final void setDesire(int want) {
    this.desire = want;
  }

  public final void setSkill(int index, int value) {
    this.skills[index] = value < 0 ? 0 : value > FULL ? FULL : value;
  }

  public final int getScore() {
    return this.score;
  }

  public final void setState(int state) {
    this.state = state;
    this.sleeping = state == 8;
    this.showPose();
  }

  // Mode 0 goes to the target and uses it, 1 gives up, 2 waits to catch the toy; after `delay` ms.
  public final void changeMode(int mode, int delay, Actor target) {
    Mover old = this.walkTarget;
    // Choosing the current target again, or no target, does nothing, so the timers are not
    // restarted.
    if (mode == 0 && (target == null || target == old)) {
      return;
    }

    this.walkTarget = null;
    // A previous target still running is sent 402 before the pet leaves it.
    if (old != null && old.running) {
      old.handleEvent(402);
    }

    this.stop();
    this.waitTimer = delay;
    if (mode == 0) {
      this.walkTarget = (Mover) target;
      this.setState(9);
    } else if (mode == 2) {
      // Waits the given delay plus 8 s for the toy to be thrown.
      this.waitTimer += READY_TIME;
      this.setState(2);
    } else {
      this.setState(0);
    }
  }

  // 403 drops what the pet holds; a source is a visitor (402 Mover, 407 sprite); none sends the visitor away.
  public final void onEvent(Entity source, int code) {
    if (code == 403 && this.heldObject != null) {
      Mover held = this.heldObject;
      // The field is cleared before the event is sent, and the object is put down at the pet's
      // feet.
      this.heldObject = null;
      held.setPosition(this.originX, this.originY, 0);
      held.handleEvent(402);
    }

    if (source != null) {
      this.visitor = source;
      if (source instanceof Actor) {
        ((Actor) source).setPosition(this.originX, this.originY, 0);
        this.level.moveRandomly((Actor) source);
      } else {
        this.showVisitor();
      }
    } else if (this.visitor != null && !this.needsHelp) {
      this.visitor.visible = false;
      this.visitor.dead = true;
      this.visitor = null;
      this.isActive = false;
    }
  }

  public final void goIdle() {
    if (this.heldObject != null) {
      this.onEvent(null, 403);
    }

    // Need 0 keeps its rate, so a relief or bath under way goes on.
    for (int i = 1; i < 5; i++) {
      this.resetRate(i);
    }

    this.resetPose();
    this.changeMode(1, IDLE_TIME, null);
  }

  // A visitor came (Level.spawnVisitor): the pet is scared, then runs to its owner for help.
  public void onReset() {
    this.needsHelp = true;
    this.helpType = this.lastTarget;
    this.helpCount = 0;
    this.setState(12);
    // After 3 s behave's default branch moves the pet to state 9 and it chooses again.
    this.waitTimer = POSE_TIME;
  }

  // Level.dispatchEvent: 1 scolded / 3 praised (the right answer to the last deed), else a trick (skill id) to do.
  public void onCommand(int type) {
    if (type == 1 || type == 3) {
      this.eventTimer = 0;
      this.tempted = false;
      if (this.eventSkill != 0) {
        // The lesson aims 10 % (40960) above the current skill, capped at FULL. A skill of 200000
        // aims at 240960.
        int target = this.skills[this.eventSkill] + 40960;
        this.trainingTarget = target > FULL ? FULL : target;
      }

      this.startPose(type == 3 ? 3 : 5, POSE_TIME);
      if (type == 3) {
        this.startTraining();
      }
    } else if (type >= 0 && type < 27) {
      if (this.skills[type] < FULL) {
        this.learn(type, this.skills[type] + 102400);
      }

      this.changeStat(1, -8192);
      this.celebrate = true;
      this.pendingAction = type;
      this.startPose(20 + type, POSE_TIME);
    }
  }

  // Teaches the skill of the deed up to the level set by the praise or the scolding.
  public final void startTraining() {
    if (this.trainingTarget >= 0 && this.skills[this.eventSkill] < this.trainingTarget) {
      this.learn(this.eventSkill, this.trainingTarget);
    }
  }

  public final void resetPose() {
    // Taken before performing is cleared; a step of a trick does not send the pet back early.
    boolean step = this.performing;
    this.poseTimer = 0;
    this.performing = false;
    this.pendingAction = -1;
    // Ending a pose ends a lesson: both the target and the skill of the deed are cleared.
    if (this.trainingTarget >= 0) {
      this.trainingTarget = -1;
      this.eventSkill = 0;
    }

    // after a trick or a lesson (not a step of one) the pet goes back to its business
    if (!step && this.walkTarget != null && this.walkTarget.kind == 2 && this.walkTarget.running) {
      this.waitTimer = 0;
    }

    this.showPose();
  }

  public final void wakeUp() {
    this.eventTimer = 0;
    this.eventSkill = 0;
    this.tempted = false;
    // Only a sleeping pet (state 8) is woken into idle.
    if (this.state == 8) {
      this.changeMode(1, 0, null);
    }
  }

  // The owner calls the pet: it comes to the owner (Mover kind 2); helpCount counts its arrivals.
  public final void interact() {
    Mover owner = this.level.findActor(2);
    this.helpCount = 0;
    if (owner != null) {
      // FULL energy works as a one-time signal. behave lowers it and keeps the pet by the owner
      // for 10 s.
      owner.energy = FULL;
      this.changeMode(0, 0, owner);
    }
  }

  public final void setIndicators(int icon, int badge) {
    this.indicatorIcon = icon;
    this.indicatorBadge = badge;
  }

  public final boolean isTired() {
    // Below 25 % of need 1.
    return this.needs[1] < 102400;
  }

  // 1 to 5 by fifths of rest: the width of the aim bar's window, in 8 % steps.
  public final int getStrength() {
    // A rest of 200000 gives 1 + 2 = 3. A full rest gives 6, capped to 5.
    int strength = 1 + this.needs[1] / 81920;
    return strength > 5 ? 5 : strength;
  }

  public final void setMessageId(int id) {
    this.messageId = id;
  }

  // During a deed's window only its answer is listed (1 scold, 3 praise); the tricks are listed at other times.
  protected boolean acceptsEvent(int type) {
    // A BAD deed is answered by scolding (1), any other by praise (3). The answer counts only
    // while the 30 s window is open.
    return this.eventTimer > 0 && type == (this.eventSkill == BAD ? 1 : 3);
  }

  protected boolean acceptsHotspot(int type) {
    return this.eventTimer <= 0;
  }

  public void onCollision(Actor other) {
    if (other == this.walkTarget) {
      // Arriving by contact waits until the target is idle, no pose is playing and no mini-game
      // runs.
      if (!this.walkTarget.running && this.poseTimer <= 0 && this.miniGame == 0) {
        this.arrive();
      }
    } else if (this.state == 2 && this.throwHit && this.heldObject == null
        && other.isMoving() && other == this.level.findActor(0)) {
      this.walkTarget = (Mover) other;
      this.arrive();
      this.celebrate = true;
    }
  }

  public void update(int dt) {
    if (this.eventTimer > 0) {
      this.eventTimer -= dt;
      if (this.eventTimer <= 0) {
        this.eventTimer = 0;
        // A pending lesson keeps eventSkill; resetPose clears it when the pose ends.
        if (this.trainingTarget < 0) {
          this.eventSkill = 0;
        }
      }
    }

    // Needs drift at their rates, or move at that speed to their target level; frames are short, so whole
    // tenths of a second are applied at a time.
    this.needTime += dt;
    if (this.needTime >= 100) {
      this.updateNeeds(this.needTime);
      this.needTime = 0;
    }

    int sum = 0;
    for (int i = 0; i < 5; i++) {
      sum += this.needs[i];
    }

    // Below 20 % (81920) with no refill under way.
    this.needsRelief = this.needs[0] < 81920 && this.limits[0] <= 0;
    // Twice the mean need minus FULL: -FULL when all are empty, 0 when all are at half, FULL when
    // all are full.
    this.mood = (sum << 1) / 5 - FULL;
    if (this.poseTimer > 0) {
      this.poseTimer -= dt;
      if (this.poseTimer <= 0) {
        this.resetPose();
      }
    }

    if (this.performing && this.poseTimer <= 0) {
      // Repeats the step pose every 0.6 s while a trick is performed.
      this.startPose(20 + this.performValue, STEP_TIME);
    }

    // Cleared every frame, so only a focused mini-game reports a result.
    this.gameResult = 0;
    if (this.miniGame > 0) {
      this.stop();
      if (this.sequenceId != 7 && this.poseTimer <= 0) {
        this.setSequence(7, 0, this.mirrored);
      }

      if (this.level.focusSprite == this) {
        this.setRate(2, 4096);
        this.setRate(4, 4096);
        // 3 (great) needs a mood of at least 75 % (307200), else 2 (good).
        this.gameResult = this.mood >= 307200 ? 3 : 2;
      }
    } else if (this.poseTimer <= 0) {
      this.behave(dt);
    }

    this.busy = this.miniGame > 0 || this.trainingTarget >= 0
        || this.state == 4 || this.state == 7 || this.state == 12;
    this.thoughtIcon = this.state == 0 && this.walkTarget == null && this.poseTimer <= 0
        && this.messageId < 0 && this.eventTimer <= 0 && !this.needsHelp ? this.desire : -1;
    super.update(dt);
    // Set after super.update so the carried object follows this frame's position, 4.0 (16384)
    // higher.
    if (this.heldObject != null) {
      this.heldObject.setPosition(this.originX, this.originY, this.originZ + 16384);
    }

    // Sprite visitors are placed over the pet each frame; Actor visitors move on their own.
    if (this.visitor != null && !(this.visitor instanceof Actor)) {
      this.showVisitor();
    }
  }

  private void updateNeeds(int time) {
    for (int i = 0; i < 5; i++) {
      // Truncates toward zero: -273 over 120 ms gives -32 (not -32.76). A larger batch loses less
      // to rounding.
      int step = this.rates[i] * time / 1000;
      if (this.limits[i] <= 0) {
        this.setNeed(i, this.needs[i] + step);
      } else if (this.needs[i] < this.limits[i]) {
        // Adds the absolute step, so the need always rises toward its limit and stops there. A
        // limit already below the need is simply dropped.
        step = this.needs[i] + GameEngine.abs(step);
        this.setNeed(i, step < this.limits[i] ? step : this.limits[i]);
      } else if (i != 3 || this.state != 4) {
        // reached (the meal's level is kept until the meal ends: Mover.disable reads it)
        this.limits[i] = 0;
        this.resetRate(i);
      }
    }
  }

  private void behave(int dt) {
    Mover target = this.walkTarget;
    if (target != null) {
      // The target is free: finish the wait, then walk to it.
      if (!target.running) {
        if (this.waitTimer > 0) {
          this.waitTimer -= dt;
        } else {
          this.walk(target, dt);
        }
        return;
      }

      boolean done;
      // The target is in use. Eating (state 4) ends after the wait and once the meal's level is
      // reached; sleep (state 8) ends at full rest.
      this.waitTimer -= dt;
      if (this.state == 4) {
        done = this.waitTimer <= 0 && (this.limits[3] <= 0 || this.needs[3] >= this.limits[3]);
      } else if (this.state == 8) {
        done = this.needs[1] >= FULL;
      } else {
        // the owner keeps the pet by its side while it pays attention to it
        if (target.kind == 2 && target.energy >= FULL) {
          target.energy = FULL - 4096;
          this.waitTimer = OWNER_TIME;
        }
        done = this.waitTimer <= 0;
      }

      if (done) {
        this.changeMode(1, IDLE_TIME, null);
      }
      return;
    }

    switch (this.state) {
      case 9:
        this.think();
        break;
      case 7:
        break;
      case 2:
        Mover toy = this.level.findActor(0);
        if (toy != null && toy.isMoving()) {
          break;
        }
        // falls through
      default:
        this.waitTimer -= dt;
        if (this.waitTimer <= 0) {
          this.setState(9);
        }
        break;
    }
  }

  private void think() {
    Mover target;
    int want = -1;
    // The lowest need under 30 % (122880) wins. Because the test is strict, ties keep the lower
    // index.
    int low = 122880;
    for (int i = 0; i < 5; i++) {
      if (this.needs[i] < low) {
        low = this.needs[i];
        want = i;
      }
    }

    // With no low need, a negative mood asks for attention (5).
    if (want < 0 && this.mood < 0) {
      want = 5;
    }

    this.setDesire(want);
    this.tempted = false;
    if (this.needsHelp) {
      // The pet goes to the owner until it has arrived once; after that it gives up.
      target = this.helpCount > 0 ? null : this.level.findActor(2);
    } else if (this.needsRelief) {
      target = this.level.findActor(1);
    } else {
      target = (Mover) this.level.findBestTarget();
      if (target == null || target.kind != 9 && target.kind != 12) {
        this.tempted = false;
      }
    }

    if (target == null) {
      this.changeMode(1, IDLE_TIME, null);
      return;
    }

    // The held object is kept only when going to kind 1 or kind 2.
    if (this.heldObject != null && target.kind != 1 && target.kind != 2) {
      this.onEvent(null, 403);
    }

    if (target.kind == 1) {
      this.level.moveRandomly(target);
    }

    this.changeMode(0, 0, target);
  }

  private void walk(Mover target, int dt) {
    int dx = target.originX - this.originX;
    int dy = target.originY - this.originY;
    int step = WALK_SPEED * dt / 1000;
    // Arrives once the distance (|dx| + |dy|) fits in this frame's step, so the pet never
    // overshoots.
    if (GameEngine.abs(dx) + GameEngine.abs(dy) <= step) {
      this.arrive();
      return;
    }

    this.setVelocity(dx >> 8, dy >> 8, 0, step);
    // Faces the mirrored way when dx + dy is positive; the sequence is restarted only when that
    // changes.
    if (this.mirrored != (dx + dy > 0)) {
      this.setSequence(this.sequenceId, 0, dx + dy > 0);
    }
  }

  private void arrive() {
    Mover target = this.walkTarget;
    this.stop();
    this.waitTimer = USE_TIME;
    target.enable();
    target.handleEvent(401);
    switch (target.kind) {
      // Kinds 0 and 3 are picked up and carried; picking up kind 3 counts as good manners.
      case 0:
      case 3:
        this.walkTarget = null;
        this.heldObject = target;
        target.energy = 0;
        target.onTick(0);
        if (target.kind == 3) {
          this.eventSkill = GOOD;
        }
        this.changeMode(1, IDLE_TIME, null);
        break;
      case 1:
        target.handleEvent(402);
        this.walkTarget = null;
        // Waits 3 s at the spot before choosing again.
        this.waitTimer = IDLE_TIME;
        break;
      case 2:
        ++this.helpCount;
        if (this.heldObject != null) {
          this.onEvent(null, 403);
        }
        break;
      case 4:
        // Rest rises at 16384 a second to full: 25 s from empty.
        this.setRate(1, 16384);
        this.setLimit(1, FULL);
        break;
      case 9:
      case 12:
        // Only a tempted pet misbehaves. This opens a 30 s window in which scolding teaches BAD.
        if (this.tempted) {
          this.eventTimer = 30000;
          this.eventSkill = BAD;
          this.waitTimer = 0;
          this.startPose(6, USE_TIME);
        }
        break;
      case 10:
        // a bath: need 0 heads back to full
        this.setRate(0, 40960);
        this.setLimit(0, FULL);
        break;
      case 11:
        this.eventSkill = GOOD;
        break;
      default:
        break;
    }

    this.showPose();
  }

  private void learn(int skill, int value) {
    // The announcement, goal and celebration happen only on the first crossing to FULL.
    boolean known = this.skills[skill] >= FULL;
    this.setSkill(skill, value);
    if (!known && this.skills[skill] >= FULL) {
      PetGame game = (PetGame) GameEngine.instance;
      // Only skills with a trick name in titleTable column 1 (ids 4-11) are announced.
      if (GameData.titleTable[skill][1] > 0) {
        game.announceSkill(skill);
        this.messageId = skill;
      }

      if (skill == BAD) {
        game.completeGoal(BAD_GOAL);
      }
      this.celebrate = true;
    }
  }

  private void startPose(int sequence, int time) {
    this.poseTimer = time;
    this.stop();
    this.setSequence(sequence, 0, this.mirrored);
  }

  // A visitor sprite (a splash, a sick cloud) stays over the pet.
  private void showVisitor() {
    this.visitor.setPosition(this.x, this.y - (this.offsetY >> 1));
    this.visitor.setDepth(this.depth + 4096);
  }

  // Sequences: 0 idle, 1 walk, 2 ready, 3 glad, 4 eat, 5 ashamed, 6 naughty, 7 petted, 10 asleep, 12 scared,
  // 17 relieved, 20 + a skill id its trick.
  private void showPose() {
    int sequence = 0;
    // A timed pose is never replaced until its timer runs out.
    if (this.poseTimer > 0) {
      return;
    }

    switch (this.state) {
      case 2:
      case 4:
      case 7:
      case 12:
        sequence = this.state;
        break;
      case 8:
        sequence = 10;
        break;
      default:
        if (this.miniGame > 0) {
          sequence = 7;
        } else if (this.walkTarget != null && !this.walkTarget.running) {
          sequence = 1;
        }
        break;
    }

    this.setSequence(sequence, 0, this.mirrored);
  }
}
