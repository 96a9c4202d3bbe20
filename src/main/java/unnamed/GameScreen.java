/*
 * Runs the main play screen. acceptSprite binds HUD widgets by typeId, load builds the level, HUD
 * and owner avatar in stages, and open sets the pet that update and handleInput rely on. One state
 * field drives the screen: handleInput and update both switch on it, and setState keeps the
 * softkeys and idle auto-play in step with it. Panels include a root menu with item and skill
 * lists, choice rows, an arrow-key mini game, training arrows, aim and throw gauges, a message
 * overlay and timed speech bubbles. Pet events suspend open panels, and update reopens them once
 * the pet is free.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Menu
{
    private AnimatedSprite moodIcon;
    private StyledShape throwGauge;
    private StyledShape aimBar;
    private AnimatedSprite aimMarker;
    private StyledShape countdownBar;
    private Entity avatarFrame;
    private Entity bubbleFrame;
    private AnimatedSprite bubbleIcon;
    private TextField bubbleText;
    private TextField moneyText;
    /**
     * Owner avatar built at load step 98. Index 0 is the body, whose sequence also serves as the
     * face frame that update sets from mood and expressions. Index 1 is the head, placed at the
     * body's depth plus 4096.
     */
    private AnimatedSprite[] avatarSprites = new AnimatedSprite[2];
    private TextField nameText;
    private TextField messageText;
    private NodeList messageNodes;
    private AnimatedSprite pointer;
    private AnimatedSprite thoughtBubble;
    private AnimatedSprite thoughtIcon;
    private AnimatedSprite sideIndicator;
    private AnimatedSprite mainIndicator;
    private TextField indicatorText;
    private StyledShape indicatorShape;
    private Level level;
    private CitizenAgent pet;
    private int scrollSpeedX;
    private int scrollSpeedY;
    /**
     * Play-area rectangle as left, top, right, bottom, taken from the element with typeId 2002.
     * Thought bubbles, indicators, the pointer and the name label are all clamped into it.
     */
    private int[] bounds = new int[4];
    /**
     * Copy of bounds made in open. The free pointer rectangle in pointerBounds is never moved
     * outside it.
     */
    private int[] scrollBounds = new int[4];
    /**
     * Free pointer rectangle, starting at the pointer element's screen edges. Held keys move it in
     * update, and outside state 7 the pointer is drawn at its top-left corner unless a sprite has
     * focus.
     */
    private int[] pointerBounds = new int[4];
    /**
     * Countdown until the pointer hides. Zero means no timeout, which is how state 11 and most
     * other states leave it.
     */
    private int pointerTimer;
    /**
     * While positive and the pointer is visible, update adds a sparkle at the pointer each time
     * 200 runs out. It is zeroed when the pointer is hidden.
     */
    private int sparkleTimer;
    /**
     * Speech bubble countdown, set to 3000 by showBubble. While it is positive, update counts it
     * down and returns before the per-state step. When it expires, pendingSkill is acted on.
     */
    private int bubbleTimer;
    /**
     * Action to run when the bubble expires: a skill to train when weakSkill is set, 2 to wake the
     * pet, or any other value for level.dispatchEvent. -1 means none.
     */
    private int pendingSkill;
    /**
     * Marker phase in state 5, raised by 2 per dt and folded back to -4096 once it passes 4096.
     */
    private int aimPhase;
    private int faceTimer;
    /**
     * Temporary avatar face set by update's triggers, or -1 for none. It is held for faceTimer
     * before the avatar falls back to the mood frame.
     */
    private int faceExpression;
    /**
     * State restored when the message overlay, state 18, is dismissed.
     */
    private int stateBeforeMessage;
    /**
     * Time spent in auto-play. After 30000 the pet is sent to actor 8 and the count restarts.
     */
    private int idleTime;
    private boolean autoPlay;
    /**
     * Set once the pet asks for help. Nothing clears it, so from then on updateAutoPlay never
     * turns auto-play on.
     */
    private boolean idleDisabled;
    /**
     * Set when an event is answered with the non-praise choice. State 11 consumes it to call
     * pet.startTraining exactly once.
     */
    private boolean trainingStarted;
    /**
     * One-shot flags from answering an event. Update turns each into a 4000 face expression and
     * clears it the same frame.
     */
    private boolean praised;
    private boolean scolded;
    /**
     * Set by onInterrupt when this screen returns as the transition scene. Update then calls
     * game.showHelp every frame until it returns true.
     */
    private boolean resumed;
    /**
     * True while showHelp has taken over. The next onHide only clears it, instead of closing
     * panels or aborting games.
     */
    private boolean closing;
    private boolean loaded;
    /**
     * Progress of the HUD load run by super.load during step 80. paintLoading uses it to advance
     * the bar between 80 and 98.
     */
    private int loadStep;
    /**
     * Screen state. 0 is free play, 2 the root menu, 3 the item list, 4 the skill list, 5 aiming
     * at the toy and 6 throwing the ball. 7 is the arrow mini game, 8 training arrows, 9 handling
     * a help request and 10 waiting for a chosen skill. 11 shows an answered event or a training
     * run, 15 is the two-choice row, 16 the skill rows, 17 the wrong-arrow pause and 18 the
     * message overlay.
     */
    private int state;
    private TextField leftSoftkeyText;
    private TextField rightSoftkeyText;
    /**
     * Five need meters. Frames get style 6, and the bars in statBars get style 1 and are refilled
     * from pet.needs every frame.
     */
    private StyledShape[] statFrames = new StyledShape[5];
    private StyledShape[] statBars = new StyledShape[5];
    /**
     * Toy or ball being aimed at in states 5 and 6. It is cleared by aimAt(null).
     */
    private Actor aimedObject;
    /**
     * Display time left for the pet's badge and icon indicators. It starts at 3000 when the pet
     * sets either one and the timer is idle.
     */
    private int indicatorTimer;
    private int heldKeys;
    /**
     * heldKeys collects the keys held since the last frame without any of them. holdTime grows by
     * dt/8 per frame while they stay held, and drives pointer acceleration.
     */
    private int holdTime;
    /**
     * 27 hidden labels created in open. Their flags fields store the tags gathered through
     * addTarget while pet.fireEvents(this) runs.
     */
    private TextField[] targetLabels = new TextField[27];
    private int targetCount;
    private AnimatedSprite[] choiceIcons = new AnimatedSprite[4];
    private AnimatedSprite[] choiceFrames = new AnimatedSprite[4];
    private AnimatedSprite[][] skillIcons = new AnimatedSprite[2][10];
    private AnimatedSprite[][] skillFrames = new AnimatedSprite[2][10];
    private Entity[] skillArrowsPrev = new Entity[2];
    private Entity[] skillArrowsNext = new Entity[2];
    private AnimatedSprite choiceCursor;
    /**
     * Visible slots per skill row, equal to the highest bound icon or frame index plus one.
     */
    private int[] skillSlots = new int[2];
    /**
     * Skills listed in each row. Row 0 holds mastered skills (at least 409600) and row 1 the rest;
     * skillCounts gives how many are filled.
     */
    private int[][] skillIds = new int[2][32];
    private int[] skillCounts = new int[2];
    private int choiceIndex;
    private int skillRow;
    /**
     * Scroll offset of each row into skillIds, so slot i shows skill skillOffsets + i.
     */
    private int[] skillOffsets = new int[2];
    /**
     * During a pet event, highlightedChoice is the choice under the cursor (2 or 3) and
     * activeChoice the one matching the event's tag. Answering with a mismatch sets pendingSkill
     * to 2; hideChoices resets activeChoice to -1.
     */
    private int highlightedChoice;
    private int activeChoice;
    private AnimatedSprite[] arrowIcons = new AnimatedSprite[5];
    private int arrowsX;
    private int arrowsY;
    /**
     * Arrow sequence ended by a negative entry. Values 0 to 3 pick the icon sequence and the
     * expected key, and pressArrow moves the pointer to the pet's top, right, bottom or left side
     * for 0, 1, 2 and 3.
     */
    private int[] arrowDirections = new int[5];
    /**
     * Per-step value for training arrows: pet.performValue on each correct press, and on the final
     * press the value dispatched, which is the skill itself.
     */
    private int[] arrowValues = new int[5];
    private int arrowIndex;
    private int arrowTimer;
    /**
     * True when the chosen skill came from row 1, the unmastered row. Bubble expiry then builds a
     * training arrow sequence instead of dispatching the skill.
     */
    private boolean weakSkill;
    /**
     * Correct presses so far in the mini game. level.endMiniGame receives this count when the game
     * fails or is cancelled.
     */
    private int arrowHits;
    private StyledShape menuBackground;
    private TextField menuTitle;
    private Entity menuCursor;
    private Entity menuScrollUp;
    private Entity menuScrollDown;
    private Entity variantPrev;
    private Entity variantNext;
    private AnimatedSprite[] menuIcons = new AnimatedSprite[10];
    private StyledShape[] menuFrames = new StyledShape[10];
    private TextField[] menuCounts = new TextField[10];
    private int menuSlots;
    /**
     * Entries of the open menu: [0] is the title text page, [1] the icon sequence, [2] the id
     * acted on when selected, and [3] the count shown beside it, or -1 for none.
     */
    private int[][] menuEntries = new int[32][4];
    private int menuEntryCount;
    /**
     * Cursor slot, scroll offset, id and type kept per menu depth, so returning from a submenu
     * finds the parent as it was.
     */
    private int[] menuCursorIndex = new int[4];
    private int[] menuScroll = new int[4];
    private int[] menuIds = new int[4];
    private int[] menuTypes = new int[4];
    private int menuDepth;
    /**
     * Variant choice per entry of the 112 menu. That menu adds exactly one entry per category, so
     * entry index and category index coincide. buildMenu shows the variantIndex-th owned item, and
     * arrows appear when variantCount is above 1.
     */
    private int[] variantIndex = new int[32];
    private int[] variantCount = new int[32];
    private StyledShape itemBackground;
    private Entity itemCursor;
    private Entity itemScrollUp;
    private Entity itemScrollDown;
    private AnimatedSprite[] itemIcons = new AnimatedSprite[10];
    private StyledShape[] itemFrames = new StyledShape[10];
    private TextField[] itemTexts = new TextField[10];
    private StyledShape[] itemBars = new StyledShape[10];
    private int itemSlots;
    /**
     * Same column layout as menuEntries, shared by the item list (state 3) and the skill list
     * (state 4). The two are never open together.
     */
    private int[][] itemEntries = new int[32][4];
    private int itemEntryCount;
    private int itemCursorIndex;
    private int itemScroll;
    /**
     * Panel state (2, 3 or 4) closed by suspendMenus and reopened by update once the pet is free.
     * Zero means nothing to reopen.
     */
    private int reopenMenu;
    /**
     * Debug render mode cycling 0 to 3. Bit 0 set hides the HUD and bit 1 set hides the level
     * floor; drawHud caches the first bit.
     */
    private int renderMode;
    private boolean drawHud;

    /**
     * Registers debug options 1 to 15 with the same numbers that onOption switches on.
     */
    public GameScreen()
    {
        super(72);
        // -1 means the pointer scroll speed has not been computed yet. Update fills it from the
        // screen width on first use, when sizes are known.
        scrollSpeedX = -1;
        scrollSpeedY = -1;
        super.clipped = false;
        pendingSkill = -1;
        faceTimer = 0;
        faceExpression = -1;
        renderMode = 0;
        drawHud = (renderMode & 1) == 0;

        addSlot(1, GameData.OPTION_DEBUG_INFO);
        addSlot(2, GameData.OPTION_MAX_SKILLS);
        addSlot(3, GameData.OPTION_HALVE_STAT_3);
        addSlot(4, GameData.OPTION_HALVE_STAT_0);
        addSlot(5, GameData.OPTION_HALVE_STAT_1);
        addSlot(6, GameData.OPTION_HALVE_STAT_2);
        addSlot(7, GameData.OPTION_HALVE_STAT_4);
        addSlot(8, GameData.OPTION_FILL_STAT_3);
        addSlot(9, GameData.OPTION_FILL_STAT_0);
        addSlot(10, GameData.OPTION_FILL_STAT_1);
        addSlot(11, GameData.OPTION_FILL_STAT_2);
        addSlot(12, GameData.OPTION_FILL_STAT_4);
        addSlot(13, GameData.OPTION_RENDER_MODE);
        addSlot(14, GameData.OPTION_ADD_ITEMS);
        addSlot(15, GameData.OPTION_RESET);
    }

    /**
     * Auto-play idles the pet only when the caller allows it, no help request has disabled it, the
     * game is at location 1, and neither actor 0 nor actor 3 is visible. In every other case it is
     * switched off.
     */
    private final void updateAutoPlay(boolean enabled)
    {
        PetGame game = (PetGame)GameEngine.instance;

        if (enabled && !idleDisabled && game.getLocation() == 1)
        {
            autoPlay = true;

            Mover toy = level.findActor(0);
            Mover ball = level.findActor(3);
            if (toy != null && toy.visible || ball != null && ball.visible) {
                autoPlay = false;
                return;
            }
        }
        else
        {
            autoPlay = false;
        }
    }

    /**
     * Sets the state and relabels both softkeys. loadPage picks their text, and a null
     * leftSoftkeyLabel hides the left one. The root menu, item and skill lists and the default
     * states count as attentive and may enable auto-play; every other state disables it. The
     * pointer is hidden on every change.
     */
    private void setState(int newState)
    {
        PetGame game = (PetGame)GameEngine.instance;
        boolean attentive = false;

        state = newState;

        // Before open has cached the softkey text fields, only the state changes; auto-play and
        // the pointer are still updated below.
        if (leftSoftkeyText != null && rightSoftkeyText != null)
        {
            leftSoftkeyLabel = leftSoftkeyText;
            rightSoftkeyLabel = rightSoftkeyText;

            switch (state)
            {
                case 2:
                    game.queueHint(131072);
                    leftSoftkeyText.loadPage(166);
                    rightSoftkeyText.loadPage(14);
                    attentive = true;
                    break;

                case 3:
                    leftSoftkeyText.loadPage(166);
                    rightSoftkeyText.loadPage(14);
                    attentive = true;
                    break;

                case 4:
                    leftSoftkeyLabel = null;
                    rightSoftkeyText.loadPage(14);
                    attentive = true;
                    break;

                case 5:
                    // State 5 queues an extra hint, then shares state 6's softkeys.
                    game.queueHint(-2147483136);
                    // falls through
                case 6:
                    leftSoftkeyLabel = null;
                    rightSoftkeyText.loadPage(9);
                    break;

                case 7:
                case 8:
                    leftSoftkeyLabel = null;
                    rightSoftkeyText.loadPage(9);
                    break;

                case 9:
                case 10:
                case 11:
                    leftSoftkeyLabel = null;
                    rightSoftkeyText.loadPage(35);
                    break;

                case 15:
                case 16:
                    if (state == 16) {
                        game.queueHint(8);
                        game.queueHint(16);
                    } else if (state == 15) {
                        game.queueHint(4);
                        game.queueHint(2);
                    }

                    leftSoftkeyText.loadPage(166);
                    rightSoftkeyText.loadPage(9);
                    break;

                case 18:
                    leftSoftkeyText.loadPage(13);
                    rightSoftkeyText.loadPage(35);
                    break;

                default:
                    // The left softkey is hidden while the pet is busy, asleep, has a pending
                    // action or event, or a panel waits to reopen. Update's state-0 step restores
                    // it when all of these clear.
                    if (pet.eventTimer > 0 || reopenMenu > 0 || pet.busy || pet.pendingAction != -1 || pet.sleeping)
                        leftSoftkeyLabel = null;
                    leftSoftkeyText.loadPage(158);
                    rightSoftkeyText.loadPage(35);
                    attentive = true;
                    break;
            }
        }

        updateAutoPlay(attentive);

        if (!attentive && autoPlay)
            idleTime = 0;

        showPointer(false);
    }

    /**
     * Showing the pointer in state 0 starts a 5000 auto-hide and resets it to sequence 0. State 11
     * resets the sequence with no timeout, and other states only make it visible. Hiding always
     * clears the timer.
     */
    private void showPointer(boolean show)
    {
        if (pointer == null)
            return;

        if (show)
        {
            pointerTimer = 0;
            switch (state)
            {
                case 0:
                    pointerTimer = 5000;
                    // falls through
                case 11:
                    if (pointer.sequenceId != 0)
                        pointer.setSequence(0, 0, false);
                    break;

                default:
                    break;
            }
            pointer.visible = true;
            return;
        }

        pointerTimer = 0;
        pointer.visible = false;
    }

    /**
     * A negative icon hides the thought bubble. Otherwise the bubble goes beside the pet's right
     * edge and top, offset by half its size, and is clamped into bounds. The icon is drawn at the
     * same point.
     */
    private void showThought(int icon)
    {
        if (thoughtBubble == null || thoughtIcon == null)
            return;

        if (icon < 0)
        {
            thoughtBubble.visible = false;
            thoughtIcon.visible = false;
            return;
        }

        if (icon != thoughtIcon.sequenceId)
            thoughtIcon.setSequence(icon, 0, false);

        thoughtBubble.visible = true;
        thoughtIcon.visible = true;
        int x = pet.getRight() + (thoughtBubble.offsetX >> 1);
        int y = pet.getTop() - (thoughtBubble.offsetY >> 1);
        // The bubble is placed once so its screen edges can be checked against bounds; x and y are
        // then moved by any overshoot. For example, a top bound of 10 and a bubble top of 4 moves
        // it down 6.
        thoughtBubble.setPosition(x, y);

        // keep the bubble inside the play area
        if (thoughtBubble.screenY < bounds[1])
            y += bounds[1] - thoughtBubble.screenY;
        else if (thoughtBubble.screenBottom > bounds[3])
            y += bounds[3] - thoughtBubble.screenBottom;

        if (thoughtBubble.screenRight > bounds[2])
            x += bounds[2] - thoughtBubble.screenRight;
        else if (thoughtBubble.screenX < bounds[0])
            x += bounds[0] - thoughtBubble.screenX;

        thoughtBubble.setPosition(x, y);
        thoughtIcon.setPosition(x, y);
    }

    /**
     * Both indices must be non-negative for the indicators to show; any negative value hides them.
     * The main indicator is centred over the pet with the side one at its right edge. Only the top
     * is clamped vertically. Horizontally the pair moves as a unit so that the side indicator's
     * right edge, or else the main one's left edge, stays inside bounds.
     */
    private void showIndicators(int main, int side)
    {
        if (sideIndicator == null || mainIndicator == null)
            return;

        if (side >= 0 && main >= 0)
        {
            if (side != sideIndicator.sequenceId)
                sideIndicator.setSequence(side, 0, false);

            if (main != mainIndicator.sequenceId)
                mainIndicator.setSequence(main, 0, false);

            sideIndicator.visible = true;
            mainIndicator.visible = true;
            // Shift binds looser than +, so this is the midpoint of the pet's left and right
            // edges.
            int x = pet.getRight() + pet.getLeft() >> 1;
            int y = pet.getTop() - (mainIndicator.offsetY >> 1);
            mainIndicator.setPosition(x, y);
            sideIndicator.setPosition(mainIndicator.screenRight, y);

            if (mainIndicator.screenY < bounds[1])
                y += bounds[1] - mainIndicator.screenY;

            if (sideIndicator.screenRight > bounds[2])
                x += bounds[2] - sideIndicator.screenRight;
            else if (mainIndicator.screenX < bounds[0])
                x += bounds[0] - mainIndicator.screenX;

            mainIndicator.setPosition(x, y);
            sideIndicator.setPosition(mainIndicator.screenRight, y);
            return;
        }

        sideIndicator.visible = false;
        mainIndicator.visible = false;
    }

    /**
     * Shows the bubble icon with its text hidden, for 3000. When that runs out, update acts on
     * pendingSkill. Nothing happens if no icon element was bound.
     */
    private void showBubble(int icon)
    {
        if (bubbleIcon == null)
            return;

        bubbleIcon.setSequence(icon, 0, false);
        bubbleIcon.visible = true;

        if (bubbleFrame != null)
            bubbleFrame.visible = true;

        if (bubbleText != null)
            bubbleText.visible = false;

        bubbleTimer = 3000;
    }

    /**
     * Shows the focused sprite's data bytes as its name, or text page -1 when no sprite has focus.
     */
    private void showSelectedName()
    {
        if (level.focusSprite != null)
        {
            byte[] name = level.focusSprite.data;

            if (nameText != null)
            {
                nameText.setText(name, false);
                nameText.measure();
            }
            return;
        }

        setNameText(-1);
    }

    private void setNameText(int textId)
    {
        if (nameText != null)
        {
            nameText.loadPage(textId);
            nameText.measure();
        }
    }

    /**
     * Pops the next message and opens the overlay. It reveals every node in messageNodes,
     * remembers the current state for dismissal and enters state 18. Nothing happens without a
     * message or without a bound message field.
     */
    private void checkMessage()
    {
        PetGame game = (PetGame)GameEngine.instance;
        byte[] message;

        if ((message = game.popPositive()) != null && messageText != null)
        {
            messageText.setText(message, true);
            int count = messageNodes.count;

            while (--count >= 0)
                ((Entity)messageNodes.items[count]).visible = true;

            stateBeforeMessage = state;
            setState(18);
        }
    }

    /**
     * Targeting actor 3, the ball, shows the throw gauge from 0 and enters state 6. Targeting
     * actor 0, the toy, while the pet is inside the level shows the aim bar sized by pet strength,
     * fills actor 2's energy, changes pet mode and enters state 5. Any other actor only gets
     * focus. Null hides both gauges, resets the aim phase and returns to state 0.
     */
    private void aimAt(Actor target)
    {
        if (target != null)
        {
            if (level != null)
                level.setFocus(target);

            if (target == level.findActor(3))
            {
                throwGauge.visible = true;
                throwGauge.level = 0;
                aimedObject = target;
                setState(6);
                return;
            }

            if (target == level.findActor(0) && level.containsPoint(pet))
            {
                aimBar.visible = true;
                aimBar.level = pet.getStrength();
                aimMarker.visible = true;
                aimedObject = target;
                level.findActor(2).energy = 405504;
                pet.changeMode(2, 0, null);
                setState(5);
                return;
            }
        }
        else
        {
            throwGauge.visible = false;
            aimBar.visible = false;
            aimMarker.visible = false;
            aimedObject = null;
            aimPhase = 0;
            setState(0);
            showPointer(false);
        }
    }

    /**
     * Appends one tag into the next target label's flags. Only 27 tags are kept and further calls
     * are ignored. The count still advances before open creates the labels. Callers zero
     * targetCount, call pet.fireEvents(this) and then read the flags.
     */
    public final void addTarget(int tag)
    {
        if (targetCount < 27)
        {
            if (targetLabels[targetCount] != null)
                targetLabels[targetCount].flags = tag;

            targetCount++;
        }
    }

    /**
     * Hides the four choice icons, their frames and the cursor, zeroes the energy of actor 3 if it
     * is visible, and clears activeChoice. The state is left alone; closeChoices also returns to
     * state 0.
     */
    private void hideChoices()
    {
        for (int i = 0; i < 4; i++)
        {
            if (choiceIcons[i] != null)
                choiceIcons[i].visible = false;

            if (choiceFrames[i] != null)
                choiceFrames[i].visible = false;
        }

        if (choiceCursor != null)
            choiceCursor.visible = false;

        Mover ball;
        if ((ball = level.findActor(3)) != null && ball.visible)
            ball.energy = 0;

        activeChoice = -1;
    }

    private void closeChoices()
    {
        hideChoices();
        setState(0);
    }

    /**
     * Hides every slot and page arrow in both skill rows and the cursor, then returns to state 0.
     */
    private void closeSkills()
    {
        for (int row = 0; row < 2; row++)
        {
            for (int i = 0; i < skillSlots[row]; i++)
            {
                if (skillIcons[row][i] != null)
                    skillIcons[row][i].visible = false;

                if (skillFrames[row][i] != null)
                    skillFrames[row][i].visible = false;
            }

            if (skillArrowsPrev[row] != null)
                skillArrowsPrev[row].visible = false;

            if (skillArrowsNext[row] != null)
                skillArrowsNext[row].visible = false;
        }

        if (choiceCursor != null)
            choiceCursor.visible = false;

        setState(0);
    }

    /**
     * Fills each row's visible slots from skillIds starting at skillOffsets. The icon sequence
     * comes from SKILL_ICONS and the skill id is kept in typeId. Slots past the row's count are
     * hidden. For example, 7 skills in 5 slots at offset 2 show skills 2 to 6.
     */
    private void layoutSkills()
    {
        for (int row = 0; row < 2; row++)
        {
            for (int i = 0; i < skillSlots[row]; i++)
            {
                if (skillIcons[row][i] == null)
                    continue;

                if (skillOffsets[row] + i < skillCounts[row])
                {
                    int skill = skillIds[row][skillOffsets[row] + i];
                    skillIcons[row][i].setSequence(GameData.SKILL_ICONS[skill][0], 0, false);
                    skillIcons[row][i].typeId = skill;
                    skillIcons[row][i].visible = true;
                    if (skillFrames[row][i] != null)
                        skillFrames[row][i].visible = true;
                }
                else
                {
                    skillIcons[row][i].visible = false;
                    if (skillFrames[row][i] != null)
                        skillFrames[row][i].visible = false;
                }
            }
        }
    }

    /**
     * Puts the shared choice cursor on the selected slot in the current row. Nothing happens if
     * that slot has no icon.
     */
    private void moveSkillCursor()
    {
        AnimatedSprite icon;

        if ((icon = skillIcons[skillRow][choiceIndex]) != null && choiceCursor != null)
        {
            choiceCursor.setPosition(icon.x, icon.y);
            choiceCursor.visible = true;
        }
    }

    /**
     * The right key advances the training sequence. A non-final step hides its arrow and sets the
     * pet performing with that step's value, and state 8 then ignores keys until the pet stops.
     * The final step dispatches its value, which is the skill, and returns to state 0 with the
     * left softkey hidden.
     */
    private void pressTrainingArrow(int direction)
    {
        if (direction == arrowDirections[arrowIndex])
        {
            if (arrowDirections[arrowIndex + 1] < 0)
            {
                hideArrows();
                level.dispatchEvent(arrowValues[arrowIndex]);
                setState(0);
                leftSoftkeyLabel = null;
                return;
            }

            pet.performing = true;
            pet.performValue = arrowValues[arrowIndex];
            if (arrowIcons[arrowIndex] != null)
                arrowIcons[arrowIndex].visible = false;

            arrowIndex++;
            return;
        }

        // -1 and any wrong key each queue a hint. Key 4 cancels outright: arrows hidden, pet idle,
        // state 0.
        if (direction == -1)
        {
            ((PetGame)GameEngine.instance).queueHint(256);
        }
        else
        {
            if (direction == 4)
            {
                hideArrows();
                pet.goIdle();
                setState(0);
                return;
            }

            ((PetGame)GameEngine.instance).queueHint(4096);
        }

        // show the wrong-arrow frame
        if (arrowIcons[arrowIndex] != null)
            arrowIcons[arrowIndex].setSequence(arrowIcons[arrowIndex].sequenceId + 4, 0, false);

        // State is set directly so the softkeys stay as they were. Update's state-17 step ends
        // training after 750.
        arrowTimer = 750;
        state = 17;
    }

    private void hideArrows()
    {
        for (int i = 0; i < 5; i++)
        {
            if (arrowIcons[i] != null)
                arrowIcons[i].visible = false;
        }

        if (countdownBar != null)
            countdownBar.visible = false;
    }

    /**
     * Picks four arrows from eight slots, two per direction, so no direction appears more than
     * twice. Each arrow takes three bits of a random seed as a slot and steps forward to the next
     * unused slot. For example, bits 5, 5, 0 and 7 give slots 5, 6, 0 and 7, which are directions
     * 2, 1, 3 and 1. The row is centred on arrowsX and 5000 is allowed before timeout.
     */
    private void startArrowGame()
    {
        int x = arrowsX;
        int y = arrowsY;
        int seed = GameEngine.nextRandom();

        int[] remaining = new int[8];
        for (int i = 0; i < 8; i++)
            remaining[i] = 1;

        arrowIndex = -1;
        arrowHits = 0;
        // arrowIndex is -1 and the first direction is -1 while the row is built, so a key handled
        // in between cannot match an arrow.
        arrowDirections[0] = -1;

        for (int i = 0; i < 4; i++)
        {
            int slot = seed & 7;
            seed >>= 3;

            while (remaining[slot] == 0)
            {
                if (++slot >= 8)
                    slot = 0;
            }

            remaining[slot]--;

            switch (slot)
            {
                case 0:
                case 1:
                    arrowDirections[i] = 3;
                    break;

                case 2:
                case 3:
                    arrowDirections[i] = 0;
                    break;

                case 4:
                case 5:
                    arrowDirections[i] = 2;
                    break;

                case 6:
                case 7:
                    arrowDirections[i] = 1;
                    break;

                default:
                    break;
            }
        }

        arrowDirections[4] = -1;
        // Starts 1.5 spacings left of centre, so the four arrows sit at -153600, -51200, +51200
        // and +153600 from arrowsX.
        int arrowX = x - (3 * 102400 >> 1);

        for (int i = 0; i < 4; i++)
        {
            if (arrowIcons[i] != null)
            {
                arrowIcons[i].setSequence(arrowDirections[i], 0, false);
                arrowIcons[i].setPosition(arrowX, y);
                arrowIcons[i].visible = true;
            }

            arrowX += 102400;
        }

        arrowIndex = 0;
        arrowTimer = 5000;
        setState(7);

        if (pointer != null)
            pointer.setPosition(pet.getLeft() + (pet.offsetX >> 1), pet.getTop());
    }

    /**
     * A correct key hides that arrow, counts a hit and moves the pointer to the matching side of
     * the pet. Matching the last arrow ends the game with level.endMiniGame(4). Any wrong key, a
     * timeout (-1) or a cancel (4) ends it with the hits so far; timeout and wrong keys also queue
     * hints.
     */
    private void pressArrow(int direction)
    {
        PetGame game = (PetGame)GameEngine.instance;

        if (direction == arrowDirections[arrowIndex])
        {
            if (arrowDirections[arrowIndex + 1] < 0)
            {
                game.queueHint(512);
                hideArrows();
                level.endMiniGame(4);
                setState(0);
                return;
            }

            if (arrowIcons[arrowIndex] != null)
                arrowIcons[arrowIndex].visible = false;

            arrowIndex++;
            arrowHits++;
            if (pointer != null)
            {
                int x = pointer.x;
                int y = pointer.y;

                switch (direction)
                {
                    case 0:
                        x = pet.getLeft() + (pet.offsetX >> 1);
                        y = pet.getTop();
                        break;

                    case 1:
                        x = pet.getRight();
                        y = pet.getTop() + (pet.offsetY >> 1);
                        break;

                    case 2:
                        x = pet.getLeft() + (pet.offsetX >> 1);
                        y = pet.getBottom();
                        break;

                    case 3:
                        x = pet.getLeft();
                        y = pet.getTop() + (pet.offsetY >> 1);
                        break;

                    default:
                        break;
                }

                pointer.setPosition(x, y);
                showPointer(true);
            }
        }
        else
        {
            if (direction == -1)
                game.queueHint(256);
            else if (direction != 4)
                game.queueHint(4096);

            hideArrows();
            level.endMiniGame(arrowHits);
            setState(0);
        }
    }

    /**
     * Rebuilds the entries for the current depth's menu type, relays the slots, and then either
     * moves the cursor or blanks the cursor and shows title page 167 when the menu is empty. Entry
     * order matters: openMenu and update's reopen step place the cursor by fixed slot numbers.
     */
    private final void buildMenu()
    {
        PetGame game = (PetGame)GameEngine.instance;

        menuEntryCount = 0;

        switch (menuTypes[menuDepth])
        {
            // One entry per category. It shows the variantIndex-th owned item: flag items count if
            // their flag is owned, stock items if their slot count is positive. When the category
            // has no such item, its placeholder entry is shown, whose id is the category's own
            // value.
            case 112:
                for (int category = 0; category < 4; category++)
                {
                    int seen = 0;
                    boolean found = false;
                    for (int item = 0; item < 23; item++)
                    {
                        if (GameData.ITEMS[item][1] != GameData.CATEGORIES[category][1])
                            continue;

                        if (GameData.ITEMS[item][4] != 0)
                        {
                            if (game.hasItemFlag(GameData.ITEMS[item][4]))
                            {
                                if (seen == variantIndex[category])
                                {
                                    addMenuEntry(findCategoryIcon(GameData.ITEMS[item][1]), GameData.ITEMS[item][0], item, -1);
                                    found = true;
                                    break;
                                }
                                seen++;
                            }
                        }
                        else
                        {
                            int count;
                            if ((count = game.getSlot(GameData.ITEMS[item][5])) > 0)
                            {
                                if (seen == variantIndex[category])
                                {
                                    addMenuEntry(findCategoryIcon(GameData.ITEMS[item][1]), GameData.ITEMS[item][0], item, count);
                                    found = true;
                                    break;
                                }
                                seen++;
                            }
                        }
                    }

                    if (!found)
                    {
                        addMenuEntry(GameData.CATEGORIES[category][0], GameData.CATEGORIES[category][1], GameData.CATEGORIES[category][1], -1);
                    }
                }
                break;

            case 122:
                // Lists every skill with its level shifted right by 12 as the count; the SKILLS
                // table ends at a negative id.
                for (int i = 0; GameData.SKILLS[i][0] >= 0; i++)
                {
                    int skillLevel = pet.skills[GameData.SKILLS[i][0]];
                    addMenuEntry(0, GameData.SKILLS[i][1], 0, skillLevel >> 12);
                }
                break;

            // Root menu: entry 91, one entry per location other than the current one, then 112,
            // 169 and 122. At location 0 or 1 exactly one location entry is added, so slot 2 is
            // the 112 entry and slot 4 the 122 entry.
            case 158:
                addMenuEntry(2, 91, 91, -1);

                for (int i = 0; i < 2; i++)
                {
                    if (game.getLocation() != i)
                        addMenuEntry(GameData.LOCATIONS[i][0], GameData.LOCATIONS[i][1], GameData.LOCATIONS[i][1], -1);
                }

                addMenuEntry(1, 112, 112, -1);
                addMenuEntry(6, 169, 169, -1);
                addMenuEntry(0, 99, 122, -1);
                break;

            case 173:
                for (int i = 0; i < 2; i++)
                {
                    if (game.getLocation() != i)
                        addMenuEntry(GameData.LOCATIONS[i][0], GameData.LOCATIONS[i][1], GameData.LOCATIONS[i][1], -1);
                }
                break;

            default:
                break;
        }

        layoutMenu();

        if (menuEntryCount > 0)
        {
            moveMenuCursor();
        }
        else
        {
            if (menuCursor != null)
                menuCursor.visible = false;

            if (menuTitle != null)
                menuTitle.loadPage(167);
        }

        updateVariantArrows();
    }

    /**
     * Shows the window of entries starting at this depth's scroll offset in the bound slots.
     * Negative counts hide the count label. Slots past the end are hidden, and both scroll arrows
     * show whenever the menu has entries.
     */
    private final void layoutMenu()
    {
        for (int i = 0; i < menuSlots; i++)
        {
            if (menuIcons[i] == null)
                continue;

            if (menuScroll[menuDepth] + i < menuEntryCount)
            {
                int[] entry = menuEntries[menuScroll[menuDepth] + i];
                menuIcons[i].setSequence(entry[1], 0, false);
                menuIcons[i].typeId = entry[2];
                menuIcons[i].visible = true;
                if (menuCounts[i] != null)
                {
                    int count;
                    if ((count = entry[3]) >= 0)
                    {
                        menuCounts[i].setNumber(count, false);
                        menuCounts[i].visible = true;
                    }
                    else
                    {
                        menuCounts[i].visible = false;
                    }
                }

                if (menuFrames[i] != null)
                    menuFrames[i].visible = true;
            }
            else
            {
                menuIcons[i].visible = false;
                if (menuCounts[i] != null)
                    menuCounts[i].visible = false;

                if (menuFrames[i] != null)
                    menuFrames[i].visible = false;
            }
        }

        if (menuEntryCount > 0)
        {
            if (menuScrollUp != null)
                menuScrollUp.visible = true;

            if (menuScrollDown != null)
                menuScrollDown.visible = true;
        }
    }

    /**
     * Moves the cursor onto the selected slot and loads that entry's text page into the title. The
     * entry index is the slot plus the scroll offset.
     */
    private final void moveMenuCursor()
    {
        AnimatedSprite icon;

        if ((icon = menuIcons[menuCursorIndex[menuDepth]]) != null)
        {
            if (menuCursor != null)
            {
                menuCursor.setPosition(icon.x, icon.y);
                menuCursor.visible = true;
            }

            if (menuTitle != null)
            {
                int entry = menuCursorIndex[menuDepth] + menuScroll[menuDepth];
                menuTitle.loadPage(menuEntries[entry][0]);
            }
        }
    }

    /**
     * Hides both variant arrows, then in the 112 menu shows them either side of the selected
     * frame. Each sits 4096 beyond the frame edge, offset by half its own size, at the frame's
     * vertical centre, when that entry has more than one variant.
     */
    private final void updateVariantArrows()
    {
        if (variantPrev != null)
            variantPrev.visible = false;

        if (variantNext != null)
            variantNext.visible = false;

        if (menuTypes[menuDepth] == 112)
        {
            int entry = menuCursorIndex[menuDepth] + menuScroll[menuDepth];
            StyledShape frame;
            if (variantCount[entry] > 1 && (frame = menuFrames[menuCursorIndex[menuDepth]]) != null)
            {
                int centerY = frame.screenY + frame.screenBottom >> 1;
                if (variantPrev != null)
                {
                    int x = frame.screenX - 4096 - (variantPrev.offsetX >> 1);
                    variantPrev.setPosition(x, centerY);
                    variantPrev.visible = true;
                }

                if (variantNext != null)
                {
                    int x = frame.screenRight + 4096 + (variantNext.offsetX >> 1);
                    variantNext.setPosition(x, centerY);
                    variantNext.visible = true;
                }
            }
        }
    }

    /**
     * Opens the root menu (type 158) at depth 0, scrolled to the top, with the cursor on slot 2.
     * Nothing happens if the menu is already open.
     */
    private final void openMenu()
    {
        if (state == 2) {
            return;
        }
        menuDepth = 0;
        menuCursorIndex[menuDepth] = 2;
        menuScroll[menuDepth] = 0;
        menuIds[menuDepth] = 158;
        menuTypes[menuDepth] = 158;
        buildMenu();

        if (menuBackground != null)
            menuBackground.visible = true;

        if (menuTitle != null)
            menuTitle.visible = true;

        setState(2);
    }

    /**
     * Hides every root-menu widget and returns to state 0. Item-list widgets are not touched, so
     * callers closing both call closeItems first.
     */
    private final void closeMenu()
    {
        if (menuScrollUp != null)
            menuScrollUp.visible = false;

        if (menuScrollDown != null)
            menuScrollDown.visible = false;

        if (variantPrev != null)
            variantPrev.visible = false;

        if (variantNext != null)
            variantNext.visible = false;

        if (menuBackground != null)
            menuBackground.visible = false;

        if (menuTitle != null)
            menuTitle.visible = false;

        if (menuCursor != null)
            menuCursor.visible = false;

        for (int i = 0; i < menuSlots; i++)
        {
            if (menuIcons[i] != null)
                menuIcons[i].visible = false;

            if (menuCounts[i] != null)
                menuCounts[i].visible = false;

            if (menuFrames[i] != null)
                menuFrames[i].visible = false;
        }

        setState(0);
    }

    /**
     * Arguments come as icon, label, id, count, but the label is stored first. Entries past 32 are
     * silently dropped.
     */
    private final void addMenuEntry(int icon, int label, int id, int count)
    {
        if (menuEntryCount >= 32)
            return;

        menuEntries[menuEntryCount][0] = label;
        menuEntries[menuEntryCount][1] = icon;
        menuEntries[menuEntryCount][2] = id;
        menuEntries[menuEntryCount][3] = count;

        menuEntryCount++;
    }

    /**
     * Closes an open menu, item list or skill list before a pet event and remembers which one in
     * reopenMenu. closeItems passes through state 2 and closeMenu then leaves state 0.
     */
    private final void suspendMenus()
    {
        switch (state)
        {
            case 2:
            case 3:
            case 4:
                reopenMenu = state;
                closeItems();
                closeMenu();
                break;

            default:
                break;
        }
    }

    private final void addItemEntry(int icon, int label, int id, int count)
    {
        if (itemEntryCount >= 32)
            return;

        itemEntries[itemEntryCount][0] = label;
        itemEntries[itemEntryCount][1] = icon;
        itemEntries[itemEntryCount][2] = id;
        itemEntries[itemEntryCount][3] = count;

        itemEntryCount++;
    }

    /**
     * Hides every item-list widget and returns to state 2, leaving the root menu active. Callers
     * that close everything follow with closeMenu.
     */
    private final void closeItems()
    {
        if (itemScrollUp != null)
            itemScrollUp.visible = false;

        if (itemScrollDown != null)
            itemScrollDown.visible = false;

        if (itemBackground != null)
            itemBackground.visible = false;

        if (itemCursor != null)
            itemCursor.visible = false;

        for (int i = 0; i < itemSlots; i++)
        {
            if (itemIcons[i] != null)
                itemIcons[i].visible = false;

            if (itemTexts[i] != null)
                itemTexts[i].visible = false;

            if (itemBars[i] != null)
                itemBars[i].visible = false;

            if (itemFrames[i] != null)
                itemFrames[i].visible = false;
        }

        setState(2);
    }

    private final void moveItemCursor()
    {
        AnimatedSprite icon;
        if ((icon = itemIcons[itemCursorIndex]) != null && itemCursor != null)
        {
            itemCursor.setPosition(icon.x, icon.y);
            itemCursor.visible = true;
        }
    }

    /**
     * Returns the icon of the category whose value matches. It scans at most 4 entries, stops at a
     * -1 sentinel, and returns -1 when nothing matches.
     */
    private static int findCategoryIcon(int category)
    {
        for (int i = 0; i < 4 && GameData.CATEGORIES[i][1] != -1; i++)
        {
            if (GameData.CATEGORIES[i][1] == category)
                return GameData.CATEGORIES[i][0];
        }

        return -1;
    }

    /**
     * Lists the items of one category that are enabled (column 3 non-zero) and allowed at the
     * current location. Column 6 of -1 means any location; otherwise bit 1 allows location 0 and
     * bit 2 location 1. Flag items need their flag, stock items a positive count, except item 0,
     * which is always listed. Nothing is added once the list is open, or for a category without an
     * icon.
     */
    private final void addItems(int category)
    {
        if (state == 3) {
            return;
        }
        PetGame game = (PetGame)GameEngine.instance;

        int icon;
        if ((icon = findCategoryIcon(category)) < 0)
        {
            return;
        }

        int characterMask;
        switch (game.getLocation())
        {
            case 0:
                characterMask = 1;
                break;

            case 1:
                characterMask = 2;
                break;

            default:
                characterMask = 0;
                break;
        }

        for (int item = 0; item < 23; item++)
        {
            int mask;
            if (GameData.ITEMS[item][1] == category && GameData.ITEMS[item][3] != 0
                    && ((mask = GameData.ITEMS[item][6]) == -1 || (characterMask & mask) != 0))
            {
                if (GameData.ITEMS[item][4] != 0)
                {
                    if (game.hasItemFlag(GameData.ITEMS[item][4]))
                        addItemEntry(icon, GameData.ITEMS[item][0], item, -1);
                }
                else
                {
                    int count;
                    // Item 0 is listed even at count 0; selecting it then shows notice 97.
                    if ((count = game.getSlot(GameData.ITEMS[item][5])) > 0 || item == 0)
                        addItemEntry(icon, GameData.ITEMS[item][0], item, count);
                }
            }
        }
    }

    /**
     * Like layoutMenu for the item list. A count of 0 or more is formatted into the label with
     * game.formatCount; -1 loads the label page as it is.
     */
    private final void layoutItems()
    {
        PetGame game = (PetGame)GameEngine.instance;

        for (int i = 0; i < itemSlots; i++)
        {
            if (itemIcons[i] == null) {
                continue;
            }

            if (itemScroll + i < itemEntryCount)
            {
                int[] entry = itemEntries[itemScroll + i];
                itemIcons[i].setSequence(entry[1], 0, false);
                itemIcons[i].typeId = entry[2];
                itemIcons[i].visible = true;

                if (itemTexts[i] != null)
                {
                    int label = entry[0];
                    int count;
                    if ((count = entry[3]) >= 0)
                        itemTexts[i].setText(game.formatCount(label, count), true);
                    else
                        itemTexts[i].loadPage(label);
                    itemTexts[i].visible = true;
                }

                if (itemFrames[i] != null)
                    itemFrames[i].visible = true;
            }
            else
            {
                itemIcons[i].visible = false;
                if (itemTexts[i] != null)
                    itemTexts[i].visible = false;

                if (itemFrames[i] != null)
                    itemFrames[i].visible = false;
            }
        }

        if (itemEntryCount > 0)
        {
            if (itemScrollUp != null)
                itemScrollUp.visible = true;

            if (itemScrollDown != null)
                itemScrollDown.visible = true;
        }
    }

    /**
     * Opens the item list at the top and fills it from four categories in a fixed order, followed
     * by the close entry. Nothing happens if it is already open.
     */
    private final void openItems()
    {
        if (state == 3) {
            return;
        }

        itemCursorIndex = 0;
        itemScroll = 0;

        for (int i = 0; i < itemSlots; i++)
        {
            // Widens each label to run from its left edge to the right edge of its bar. This class
            // uses offsetX as an element's width.
            if (itemTexts[i] != null && itemBars[i] != null)
                itemTexts[i].offsetX = itemBars[i].screenRight - itemTexts[i].screenX;
        }

        itemEntryCount = 0;
        addItems(163);
        addItems(206);
        addItems(164);
        addItems(165);
        // Fixed last entry with id 1000. handleInput treats it as putting everything away and
        // refocusing the pet.
        addItemEntry(9, 152, 1000, -1);

        layoutItems();

        if (itemEntryCount > 0)
            moveItemCursor();
        else if (itemCursor != null)
            itemCursor.visible = false;

        if (itemBackground != null)
            itemBackground.visible = true;

        setState(3);
    }

    /**
     * Relays the skill list. A skill's icon shows only at level 100 or more, while the text, level
     * bar and frame always show. Scroll arrows appear only when entries outnumber slots: up when
     * scrolled, down before the last page.
     */
    private final void layoutSkillList()
    {
        for (int i = 0; i < itemSlots; i++)
        {
            AnimatedSprite icon;
            if ((icon = itemIcons[i]) == null)
                continue;

            if (itemScroll + i < itemEntryCount)
            {
                int skillLevel = itemEntries[itemScroll + i][3];
                icon.typeId = itemEntries[itemScroll + i][2];

                if (skillLevel >= 100)
                {
                    icon.setSequence(itemEntries[itemScroll + i][1], 0, false);
                    icon.visible = true;
                }
                else
                {
                    icon.visible = false;
                }

                if (itemTexts[i] != null)
                {
                    itemTexts[i].loadPage(itemEntries[itemScroll + i][0]);
                    itemTexts[i].visible = true;
                }

                StyledShape bar;
                if ((bar = itemBars[i]) != null)
                {
                    bar.level = skillLevel;
                    bar.visible = true;
                }

                if (itemFrames[i] != null)
                    itemFrames[i].visible = true;
            }
            else
            {
                icon.visible = false;

                if (itemTexts[i] != null)
                    itemTexts[i].visible = false;

                if (itemBars[i] != null)
                    itemBars[i].visible = false;

                if (itemFrames[i] != null)
                    itemFrames[i].visible = false;
            }
        }

        if (itemEntryCount > itemSlots)
        {
            if (itemScrollUp != null)
            {
                if (itemScroll > 0)
                    itemScrollUp.visible = true;
                else
                    itemScrollUp.visible = false;
            }

            if (itemScrollDown != null)
            {
                if (itemScroll < itemEntryCount - itemSlots)
                    itemScrollDown.visible = true;
                else
                    itemScrollDown.visible = false;
            }
        }
        else
        {
            if (itemScrollUp != null)
                itemScrollUp.visible = false;

            if (itemScrollDown != null)
                itemScrollDown.visible = false;
        }
    }

    /**
     * Opens the skill list and fills it from SKILLS. Each entry's count is the skill value shifted
     * right by 12, so 409600 becomes 100, the level at which layoutSkillList shows the icon.
     */
    private final void openSkillList()
    {
        if (state == 4) {
            return;
        }

        itemCursorIndex = 0;
        itemScroll = 0;

        if (state != 4)
        {
            for (int i = 0; i < itemSlots; i++)
            {
                if (itemTexts[i] != null && itemBars[i] != null)
                    itemTexts[i].offsetX = itemBars[i].screenX - itemTexts[i].screenX - 16384;
            }

            itemEntryCount = 0;

            for (int i = 0; GameData.SKILLS[i][0] >= 0; i++)
            {
                int skillLevel = pet.skills[GameData.SKILLS[i][0]];
                addItemEntry(8, GameData.SKILLS[i][1], GameData.SKILLS[i][0], skillLevel >> 12);
            }

            layoutSkillList();
        }

        if (itemBackground != null)
            itemBackground.visible = true;

        setState(4);
    }

    /**
     * Sets a need to half of STAT_LIMITS[0][0], or to 0 when it is already at or below that. With
     * a limit of 1000, a need of 800 drops to 500 and a second use drops it to 0.
     */
    private final void halveStat(int stat)
    {
        if (pet != null)
        {
            int value = GameData.STAT_LIMITS[0][0] >> 1;
            if (pet.needs[stat] <= value)
                value = 0;
            pet.setNeed(stat, value);
        }
    }

    /**
     * Sets a need to 409600, the same figure used as a full skill.
     */
    private final void fillStat(int stat)
    {
        if (pet != null)
            pet.setNeed(stat, 409600);
    }

    /**
     * When the screen is hidden outside the message overlay, actor 4 goes back to sequence 1 if
     * ITEMS[7]'s flag is owned. Open item or skill lists are closed along with the menu. A running
     * arrow game ends as a timeout. If showHelp caused the hide, the flag is only cleared.
     */
    public final void onHide()
    {
        if (!closing)
        {
            if (state != 18)
            {
                PetGame game = (PetGame)GameEngine.instance;
                Mover object;
                if (game.hasItemFlag(GameData.ITEMS[7][4]) && (object = level.findActor(4)) != null)
                    object.setSequence(1, 0, false);

                if (state != 0)
                {
                    switch (state)
                    {
                        case 3:
                            closeItems();
                            closeMenu();
                            break;

                        case 4:
                            closeItems();
                            closeMenu();
                            break;

                        case 7:
                            pressArrow(-1);
                            break;

                        default:
                            break;
                    }
                }
            }
        }
        else
        {
            closing = false;
        }
        super.onHide();
    }

    /**
     * Returning as the transition scene marks the screen resumed, so update asks for help on later
     * frames. If this is the current scene, help is requested at once, and closing records whether
     * it took over.
     */
    public final void onInterrupt()
    {
        PetGame game = (PetGame)GameEngine.instance;
        super.onInterrupt();
        if (game.getTransitionScene() == this)
        {
            resumed = true;
            return;
        }
        if (game.getCurrentScene() == this)
            closing = game.showHelp();
    }

    /**
     * Takes the pet from the level and opens the level. It caches the softkey labels as text
     * fields, copies bounds into scrollBounds, and creates the 27 hidden target labels. Then it
     * resets the HUD to a closed menu, hidden thought and indicators, and state 0, before the base
     * class opens.
     */
    public final int open()
    {
        pet = level.hero;
        level.open();
        level.resetCamera();
        int depth = 0;

        // setState edits these cached fields, so it leaves the softkeys alone until this runs.
        leftSoftkeyText = (TextField)leftSoftkeyLabel;
        rightSoftkeyText = (TextField)rightSoftkeyLabel;
        scrollBounds[0] = bounds[0];
        scrollBounds[2] = bounds[2];
        scrollBounds[1] = bounds[1];
        scrollBounds[3] = bounds[3];

        if (bubbleText != null && bubbleFrame == null)
        {
            bubbleText.alignment = 1;
        }

        showSelectedName();

        // Target labels go at the pointer's depth plus 4096, or at depth 0 without a pointer.
        if (pointer != null)
            depth = pointer.depth + 4096;

        for (int i = 0; i < 27; i++)
        {
            targetLabels[i] = new TextField();
            if (targetLabels[i] != null) {
                targetLabels[i].visible = false;
                targetLabels[i].alignment = 1;
                targetLabels[i].setDepth(depth);
                addChild(targetLabels[i]);
            }
        }

        closeMenu();
        showThought(-1);
        showIndicators(-1, -1);
        level.resetCamera();
        return super.open();
    }

    /**
     * Closes the level, drops the message node list, which load step 79 recreates, and releases
     * the game's screen data before the base close.
     */
    public final int close()
    {
        PetGame game = (PetGame)GameEngine.instance;
        level.close();
        if (messageNodes != null) {
            messageNodes = null;
        }
        game.releaseScreenData();
        return super.close();
    }

    /**
     * Binds each HUD element by typeId and sets its style where needed, then returns the base
     * class's result. Ranged ids fill array slots and raise the slot count to the highest index
     * plus one, so elements may arrive in any order. For example, menu icons 2510 to 2514 plus
     * count label 2537 give menuSlots 8, and layoutMenu skips the null icons.
     */
    public final boolean acceptSprite(Entity element)
    {
        int id = element.typeId;

        boolean handled = super.acceptSprite(element);

        if (id == 2000)
        {
            ((StyledShape)element).style = 5;
        }
        else if (2010 <= id && id < 2015)
        {
            int index = id - 2010;
            StyledShape shape = (StyledShape)element;
            shape.style = 6;
            shape.level = 5925821;
            statFrames[index] = shape;
        }
        else if (id == 2002)
        {
            // Needs the level, which load creates at step 0, because the same rectangle becomes
            // the level's clip.
            bounds[0] = element.screenX;
            bounds[1] = element.screenY;
            bounds[2] = element.screenRight;
            bounds[3] = element.screenBottom;
            level.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        else if (id == 6002)
        {
            moodIcon = (AnimatedSprite)element;
        }
        else if (id == 2100)
        {
            moneyText = (TextField)element;
            // -1 forces update to write the coin count on the first frame.
            element.flags = -1;
        }
        else if (id == 2110)
        {
            nameText = (TextField)element;
        }
        else if (id == 2120)
        {
            messageText = (TextField)element;
            // messageNodes must exist before ids 2120 to 2122 arrive; load creates it at step 79,
            // before the HUD load at step 80.
            messageNodes.add(element);
        }
        else if (id == 2121)
        {
            messageNodes.add(element);
        }
        else if (id == 2122)
        {
            messageNodes.add(element);
            ((StyledShape)element).style = 12;
        }
        else if (id == 2130)
        {
            bubbleText = (TextField)element;
        }
        else if (id == 2133)
        {
            bubbleFrame = element;
            if (bubbleFrame.flags == 10)
                ((StyledShape)bubbleFrame).style = 13;
        }
        else if (id == 2136)
        {
            bubbleIcon = (AnimatedSprite)element;
        }
        else if (id == 2135)
        {
            avatarFrame = element;
            ((StyledShape)element).style = 12;
        }
        else if (4001 <= id && id < 4006)
        {
            int index = id - 4001;
            StyledShape bar = (StyledShape)element;
            bar.style = 1;
            statBars[index] = bar;
        }
        else if (id == 4200)
        {
            pointer = (AnimatedSprite)element;
            // The pointer's initial screen edges seed the free pointer rectangle that update
            // moves.
            pointerBounds[0] = pointer.screenX;
            pointerBounds[2] = pointer.screenRight;
            pointerBounds[1] = pointer.screenY;
            pointerBounds[3] = pointer.screenBottom;
        }
        else if (id == 4202)
        {
            throwGauge = (StyledShape)element;
            throwGauge.style = 4;
        }
        else if (id == 4204)
        {
            aimBar = (StyledShape)element;
            aimBar.style = 11;
        }
        else if (id == 4205)
        {
            aimMarker = (AnimatedSprite)element;
        }
        else if (id == 7001)
        {
            thoughtBubble = (AnimatedSprite)element;
        }
        else if (id == 7002)
        {
            thoughtIcon = (AnimatedSprite)element;
        }
        else if (id == 8002)
        {
            sideIndicator = (AnimatedSprite)element;
        }
        else if (id == 8001)
        {
            mainIndicator = (AnimatedSprite)element;
        }
        else if (id == 8003)
        {
            indicatorText = (TextField)element;
            indicatorText.alignment = 1;
        }
        else if (id == 8004)
        {
            indicatorShape = (StyledShape)element;
            indicatorShape.style = 9;
        }
        else if (id == 6007)
        {
            countdownBar = (StyledShape)element;
            countdownBar.style = 15;
        }
        else if (2200 <= id && id < 2204)
        {
            choiceIcons[id - 2200] = (AnimatedSprite)element;
        }
        else if (2300 <= id && id < 2304)
        {
            choiceFrames[id - 2300] = (AnimatedSprite)element;
        }
        else if (2210 <= id && id < 2220)
        {
            int index = id - 2210;
            skillIcons[0][index] = (AnimatedSprite)element;
            index++;
            if (index > skillSlots[0])
                skillSlots[0] = index;
        }
        else if (2310 <= id && id < 2320)
        {
            int index = id - 2310;
            skillFrames[0][index] = (AnimatedSprite)element;
            index++;
            if (index > skillSlots[0])
                skillSlots[0] = index;
        }
        else if (2220 <= id && id < 2230)
        {
            int index = id - 2220;
            skillIcons[1][index] = (AnimatedSprite)element;
            index++;
            if (index > skillSlots[1])
                skillSlots[1] = index;
        }
        else if (2320 <= id && id < 2330)
        {
            int index = id - 2320;
            skillFrames[1][index] = (AnimatedSprite)element;
            index++;
            if (index > skillSlots[1])
                skillSlots[1] = index;
        }
        else if (id == 2701)
        {
            skillArrowsPrev[0] = element;
        }
        else if (id == 2702)
        {
            skillArrowsNext[0] = element;
        }
        else if (id == 2703)
        {
            skillArrowsPrev[1] = element;
        }
        else if (id == 2704)
        {
            skillArrowsNext[1] = element;
        }
        else if (id == 2400)
        {
            choiceCursor = (AnimatedSprite)element;
        }
        else if (2230 <= id && id < 2235)
        {
            int index = id - 2230;
            arrowIcons[index] = (AnimatedSprite)element;
            // Each arrow icon overwrites these, so the arrow rows centre on the last arrow icon
            // accepted.
            arrowsX = arrowIcons[index].x;
            arrowsY = arrowIcons[index].y;
        }
        else if (id == 2500)
        {
            menuBackground = (StyledShape)element;
            menuBackground.style = 5;
        }
        else if (id == 2501)
        {
            menuTitle = (TextField)element;
        }
        else if (id == 2502)
        {
            menuScrollUp = element;
        }
        else if (id == 2503)
        {
            menuScrollDown = element;
        }
        else if (id == 2504)
        {
            variantPrev = element;
        }
        else if (id == 2505)
        {
            variantNext = element;
        }
        else if (id == 2506)
        {
            menuCursor = element;
        }
        else if (2510 <= id && id < 2520)
        {
            int index = id - 2510;
            menuIcons[index] = (AnimatedSprite)element;
            index++;
            if (index > menuSlots)
                menuSlots = index;
        }
        else if (2520 <= id && id < 2530)
        {
            int index = id - 2520;
            StyledShape frame = (StyledShape)element;
            frame.style = 6;
            frame.level = 5463451;
            menuFrames[index] = frame;
            index++;
            if (index > menuSlots)
                menuSlots = index;
        }
        else if (2530 <= id && id < 2540)
        {
            int index = id - 2530;
            menuCounts[index] = (TextField)element;
            index++;
            if (index > menuSlots)
                menuSlots = index;
        }
        else if (id == 2600)
        {
            itemBackground = (StyledShape)element;
            itemBackground.style = 5;
        }
        else if (id == 2602)
        {
            itemScrollUp = element;
        }
        else if (id == 2603)
        {
            itemScrollDown = element;
        }
        else if (id == 2606)
        {
            itemCursor = element;
        }
        else if (2610 <= id && id < 2620)
        {
            int index = id - 2610;
            itemIcons[index] = (AnimatedSprite)element;
            index++;
            if (index > itemSlots)
                itemSlots = index;
        }
        else if (2620 <= id && id < 2630)
        {
            int index = id - 2620;
            StyledShape frame = (StyledShape)element;
            frame.style = 6;
            frame.level = 5463451;
            itemFrames[index] = frame;
            index++;
            if (index > itemSlots)
                itemSlots = index;
        }
        else if (2630 <= id && id < 2640)
        {
            int index = id - 2630;
            itemTexts[index] = (TextField)element;
            index++;
            if (index > itemSlots)
                itemSlots = index;
        }
        else if (2640 <= id && id < 2650)
        {
            int index = id - 2640;
            StyledShape bar = (StyledShape)element;
            bar.style = 7;
            itemBars[index] = bar;
            index++;
            if (index > itemSlots)
                itemSlots = index;
        }
        return handled;
    }

    /**
     * While the level loads, its progress is scaled with fixedMul by 3276. Once it is loaded,
     * progress 80 is raised by the HUD's loadStep scaled by 819, and never passes 98.
     */
    public final void paintLoading(Graphics graphics, int progress)
    {
        PetGame game = (PetGame)GameEngine.instance;
        if (!loaded)
        {
            progress = GameEngine.fixedMul(progress << 12, 3276) >> 12;
        }
        else if (progress == 80 && (progress += GameEngine.fixedMul(loadStep << 12, 819) >> 12) > 98)
        {
            progress = 98;
        }
        game.drawScene(graphics, progress);
        super.paintLoading(graphics, progress);
    }

    /**
     * Staged loader; each call returns the next step. Step 0 creates the hidden level at depth -1,
     * and level.load runs until it reports 100, which jumps to 79. Step 79 creates messageNodes
     * and advances to 80. Step 80 repeats super.load until it finishes, then returns 98. Step 98
     * builds the avatar and returns 99, and a call at 99 returns 100.
     */
    public final int load(int step)
    {
        if (step == 0)
        {
            level = new Level();
            updateAutoPlay(true);
            addChild(level);
            level.setDepth(-1);
            level.visible = false;
        }
        if (!loaded)
        {
            if ((step = level.load(step)) >= 100)
            {
                loaded = true;
                step = 79;
            }
        }
        else
        {
            if (step == 79)
            {
                messageNodes = new NodeList();
            }
            else
            {
                if (step == 80)
                {
                    loadStep = super.load(loadStep);
                    if (loadStep < 100)
                    {
                        // Stays on 80 without incrementing, so the next call runs the HUD load
                        // again.
                        return step;
                    }
                    return 98;
                }
                if (step == 98)
                {
                    PetGame game = (PetGame)GameEngine.instance;
                    int gender = game.getOwnerLook(0);
                    int clothes = game.getOwnerLook(1);
                    int hairStyle = game.getOwnerLook(2);
                    int hairColour = game.getOwnerLook(3);
                    // The avatar is centred in avatarFrame, id 2135, which must have been accepted
                    // during the HUD load at step 80.
                    int x = avatarFrame.screenX + (avatarFrame.offsetX >> 1);
                    int y = avatarFrame.screenY + (avatarFrame.offsetY >> 1);
                    int depth = avatarFrame.depth;

                    AnimatedSprite body = new AnimatedSprite();
                    // Clothes and hair colour pick the colour bank and gender picks the sheet. The
                    // body starts on sequence 2 and the head uses hair style as its sequence.
                    body.bankIndex = GameData.ownerLookTable[1][clothes][0];
                    body.loadSheet(GameData.ownerLookTable[0][gender][0]);
                    body.setDepth(depth);
                    body.setSequence(2, 0, false);
                    avatarSprites[0] = body;

                    AnimatedSprite head = new AnimatedSprite();
                    head.bankIndex = GameData.ownerLookTable[3][hairColour][0];
                    head.loadSheet(GameData.ownerLookTable[2][gender][0]);
                    head.setDepth(depth + 4096);
                    head.setSequence(hairStyle, 0, false);
                    avatarSprites[1] = head;

                    for (int i = 0; i < 2; i++)
                    {
                        if (avatarSprites[i] != null)
                        {
                            avatarSprites[i].setPosition(x, y);
                            addChild(avatarSprites[i]);
                        }
                    }
                }
            }
            step++;
        }

        return step;
    }

    /**
     * Per-frame logic in a fixed order. It runs the help resume, then timers and pointer sparkles,
     * the level and meters, the avatar face, auto-play, and the event countdown with its choices.
     * Next come pointer movement and the name label, then either the bubble countdown, which ends
     * the frame, or the per-state step. Last are messages, the thought bubble, indicators and
     * queued notices.
     */
    public final void update(int dt)
    {
        PetGame game = (PetGame)GameEngine.instance;
        int thought = pet.thoughtIcon;
        int badge = pet.indicatorBadge;
        int icon = pet.indicatorIcon;
        if (resumed)
        {
            closing = game.showHelp();
            // While showHelp keeps returning false, resumed stays set and this retries each frame.
            // Once it succeeds, the rest of this frame is skipped.
            if (closing)
            {
                resumed = false;
                return;
            }
        }

        // A new badge or icon starts a 3000 display window, which is only restarted after it has
        // run out.
        if ((badge != -1 || icon != -1) && indicatorTimer == 0)
            indicatorTimer = 3000;

        if (timer > 0)
            timer -= dt;

        if (pointer != null)
        {
            pointer.update(dt);
            // Sparkles are added in level coordinates, at the pointer's screen position plus the
            // level offset.
            if (sparkleTimer > 0)
            {
                if (pointer.visible)
                {
                    sparkleTimer -= dt;
                    if (sparkleTimer <= 0)
                    {
                        int x = pointer.screenX + level.x;
                        int y = pointer.screenY + level.y;
                        level.addSparkle(x, y);
                        sparkleTimer = 200;
                    }
                }
                else
                {
                    sparkleTimer = 0;
                }
            }
        }

        // The level, and so the pet, is frozen while the message overlay is up.
        if (state != 18)
            level.update(dt);

        for (int i = 0; i < 5; i++)
        {
            if (statBars[i] != null)
                statBars[i].level = pet.needs[i];
        }

        // moneyText.flags caches the last coin count, so the label is rebuilt only when the count
        // changes. Inserting 32 and then 126 at index 0 gives byte 126, a space, and then the
        // digits.
        if (moneyText != null && moneyText.flags != game.getCoins())
        {
            moneyText.flags = game.getCoins();
            moneyText.setNumber(moneyText.flags, true);
            moneyText.insertChar(0, (byte)32);
            moneyText.insertChar(0, (byte)126);
        }

        if (moodIcon != null)
        {
            int mood;
            // 307200 is 75 shifted left by 12. A mood at or above it shows sequence 2, a
            // non-negative mood sequence 1, and a negative mood sequence 0.
            if ((mood = pet.mood) >= 307200)
                moodIcon.setSequence(2, 0, false);
            else if (mood >= 0)
                moodIcon.setSequence(1, 0, false);
            else
                moodIcon.setSequence(0, 0, false);
        }

        // While a temporary expression runs, its timer counts down. Otherwise the body shows the
        // owner's mood frame, or frame 4 while a bubble is up.
        if (faceTimer > 0 && faceExpression != -1)
        {
            faceTimer -= dt;
            if (faceTimer <= 0)
            {
                faceTimer = 0;
                faceExpression = -1;
            }
        }
        else
        {
            int frame = PetGame.moodFrame(game.getMood());
            if (bubbleTimer > 0)
                frame = 4;
            if (avatarSprites[0] != null && frame != avatarSprites[0].sequenceId)
                avatarSprites[0].setSequence(frame, 0, false);
        }

        // These triggers run every frame after the countdown, so a condition that keeps holding
        // keeps restarting the 4000 timer. Praised, scolded and celebrate are one-shot and cleared
        // here.
        if (pet.sequenceId == 17)
        {
            if (game.getLocation() == 0)
            {
                faceExpression = 0;
                faceTimer = 4000;
            }
            else
            {
                faceExpression = 4;
                faceTimer = 4000;
            }
        }
        if (pet.state == 12)
        {
            faceExpression = 3;
            faceTimer = 4000;
        }
        if (pet.needsHelp)
        {
            faceExpression = 3;
            faceTimer = 4000;
        }
        if (praised)
        {
            praised = false;
            faceExpression = 0;
            faceTimer = 4000;
        }
        if (scolded)
        {
            scolded = false;
            faceExpression = 3;
            faceTimer = 4000;
        }
        if (pet.celebrate)
        {
            pet.celebrate = false;
            faceExpression = 0;
            faceTimer = 4000;
        }

        // Expressions 0 and 1 map to frame 0, 2 to frame 2, and 3 and 4 to frame 3.
        if (faceExpression != -1)
        {
            int frame = 0;
            switch (faceExpression)
            {
                case 0:
                case 1:
                    frame = 0;
                    break;

                case 2:
                    frame = 2;
                    break;

                case 3:
                case 4:
                    frame = 3;
                    break;

                default:
                    break;
            }

            if (avatarSprites[0] != null && frame != avatarSprites[0].sequenceId)
                avatarSprites[0].setSequence(frame, 0, false);
        }

        if (autoPlay)
        {
            idleTime += dt;
            // A help request turns auto-play off for good via idleDisabled and suspends any open
            // panel.
            if (pet.needsHelp)
            {
                idleDisabled = true;
                updateAutoPlay(false);
                suspendMenus();
            }
            else if (idleTime > 30000)
            {
                Actor toy = level.findActor(8);
                // After 30000 idle the pet heads to actor 8, unless it is already walking to a
                // kind-2 target, and actor 8 gets full energy.
                if (pet.walkTarget == null || pet.walkTarget.kind != 2)
                    pet.changeMode(0, 0, toy);

                if (pet.state == 0)
                    pet.setState(9);

                toy.energy = 409600;
                idleTime = 0;
            }
        }

        if (state != 7)
        {
            int eventTime = pet.eventTimer;
            // In state 11 the event has been answered, so its countdown is treated as over.
            if (state == 11)
                eventTime = -1;

            if (eventTime > 0)
            {
                suspendMenus();
                if (countdownBar != null)
                {
                    // Runs once per event, on the frame the bar first appears. The tags from
                    // pet.fireEvents decide the choices: a tag of 3 makes choice 2 the active one
                    // and puts the cursor on 3. A tag of 1, or no tag, makes 3 active with the
                    // cursor on 2.
                    if (!countdownBar.visible)
                    {
                        countdownBar.visible = true;
                        int tag = -1;
                        targetCount = 0;
                        pet.fireEvents(this);

                        for (int i = 0; i < targetCount; i++)
                        {
                            if (targetLabels[i] != null)
                            {
                                if ((tag = targetLabels[i].flags) == 1 || tag == 3)
                                    break;

                                tag = -1;
                            }
                        }

                        targetCount = 0;
                        Entity choice;
                        Entity frame;
                        int other;
                        if (tag == 3)
                        {
                            choice = choiceIcons[2];
                            frame = choiceFrames[2];
                            activeChoice = 2;
                            highlightedChoice = 3;
                            other = 3;
                        }
                        else
                        {
                            choice = choiceIcons[3];
                            frame = choiceFrames[3];
                            activeChoice = 3;
                            highlightedChoice = 2;
                            other = 2;
                        }
                        choice.visible = true;

                        if (frame != null)
                            frame.visible = true;

                        Entity otherChoice = choiceIcons[other];
                        Entity otherFrame = choiceFrames[other];
                        otherChoice.visible = true;

                        if (otherFrame != null)
                            otherFrame.visible = true;

                        if (choiceCursor != null)
                        {
                            choiceCursor.setPosition(otherChoice.x, otherChoice.y);
                            choiceCursor.visible = true;
                        }
                    }

                    // The bar is full at 30000 left: 30000 << 12 / 30000 is 4096, and 7500 left
                    // gives 1024.
                    countdownBar.level = (eventTime << 12) / 30000;
                }
            }
            else if (countdownBar != null && countdownBar.visible)
            {
                countdownBar.visible = false;

                switch (state)
                {
                    case 8:
                    case 18:
                        break;

                    case 11:
                        pet.setState(9);
                        break;

                    default:
                        if (activeChoice == 3)
                            pet.resetPose();
                        break;
                }
                hideChoices();
            }
        }

        // The thought bubble and name label are hidden here each frame and reshown further down if
        // still wanted.
        showThought(-1);

        if (nameText != null)
            nameText.visible = false;

        if (pointer != null)
        {
            if (pointerTimer > 0)
            {
                pointerTimer -= dt;
                if (pointerTimer <= 0)
                {
                    pointerTimer = 0;
                    pointer.visible = false;
                }
            }

            int dx = 0;
            int dy = 0;
            int keys = game.keysHeld;

            // The speed is computed lazily on the first frame with a pointer, when the screen
            // width is set.
            if (scrollSpeedX == -1 || scrollSpeedY == -1)
            {
                scrollSpeedX = width / 5000;
                scrollSpeedY = level.width / 4500;
            }

            // holding a direction speeds the pointer up, capped at four times the base step
            int step = scrollSpeedX * dt;
            if ((heldKeys & keys) != 0)
            {
                // With dt 40, holdTime gains 5 per frame. No boost applies on the first frame
                // because heldKeys starts empty. From the second frame the boost is 5 steps,
                // capped at 3, so the pointer moves 4 steps at once.
                holdTime += dt >> 3;
                int maxBoost = step * 3;
                int boost = step * holdTime;
                step += maxBoost < boost ? maxBoost : boost;
            }
            else
            {
                heldKeys = 0;
                holdTime = 0;
            }
            heldKeys |= keys;

            // Mask 0x1004 decreases y, 0x2100 increases it, 0x4010 decreases x and 0x8040
            // increases it; one vertical and one horizontal move can combine.
            if ((keys & 0x1004) != 0)
                dy = 0 - step;
            else if ((keys & 0x2100) != 0)
                dy = step + 0;

            if ((keys & 0x4010) != 0)
                dx = 0 - step;
            else if ((keys & 0x8040) != 0)
                dx = step + 0;

            // The move is cut so the rectangle stops at the scroll bounds. With a left bound of 0,
            // a left edge of 3 and dx of -10, dx becomes -3.
            if (pointerBounds[0] + dx < scrollBounds[0])
                dx = scrollBounds[0] - pointerBounds[0];
            else if (pointerBounds[2] + dx >= scrollBounds[2])
                dx = scrollBounds[2] - pointerBounds[2];

            if (pointerBounds[1] + dy < scrollBounds[1])
                dy = scrollBounds[1] - pointerBounds[1];
            else if (pointerBounds[3] + dy >= scrollBounds[3])
                dy = scrollBounds[3] - pointerBounds[3];

            pointerBounds[0] += dx;
            pointerBounds[2] += dx;
            pointerBounds[1] += dy;
            pointerBounds[3] += dy;

            // In the arrow game the pointer sequence reflects the pet's game result while the pet
            // has focus. Result 3 also starts sparkles.
            if (state == 7)
            {
                if (level.focusSprite == pet)
                {
                    switch (pet.gameResult)
                    {
                        case 2:
                            if (pointer.sequenceId != 3)
                                pointer.setSequence(3, 0, false);
                            break;

                        case 3:
                            if (pointer.sequenceId != 4)
                                pointer.setSequence(4, 0, false);

                            if (sparkleTimer <= 0)
                                sparkleTimer = 200;
                            break;

                        default:
                            if (pointer.sequenceId != 2)
                                pointer.setSequence(2, 0, false);
                            break;
                    }
                }
                else
                {
                    if (level.focusSprite != null)
                    {
                        if (pointer.sequenceId != 1)
                            pointer.setSequence(1, 0, false);
                    }
                    else if (pointer.sequenceId != 0)
                    {
                        pointer.setSequence(0, 0, false);
                    }

                    // With focus elsewhere, limbs 2 and 4 are reset whenever their rates differ
                    // from these values.
                    if (pet.rates[2] != -352)
                        pet.resetLimb(2);

                    if (pet.rates[4] != -409)
                        pet.resetLimb(4);
                }
            }
            else
            {
                // Outside the arrow game, the pointer follows the focused sprite: centred over it
                // and raised by half its height. It is then clamped into bounds, leaving room
                // above for the name label, its height plus 4096. With no focus it sits at the
                // free rectangle's corner.
                int[] target = new int[3];
                if (pointer != null)
                {
                    target[0] = pointerBounds[0];
                    target[1] = pointerBounds[1];
                    target[2] = 0;
                    if (level.focusSprite != null)
                    {
                        int pointerWidth = pointer.offsetX;
                        int pointerHeight = pointer.offsetY;
                        int x = level.focusSprite.getLeft() + level.focusSprite.getRight() >> 1;
                        int y = level.focusSprite.getTop() - (pointerHeight >> 1);
                        target[0] = x;
                        target[1] = y;
                        int shiftX = 0;
                        int shiftY = 0;
                        int minY = bounds[1] + pointerHeight;
                        if (nameText != null)
                        {
                            minY += 4096;
                            minY += nameText.offsetY;
                        }

                        if (target[0] < bounds[0])
                            shiftX = bounds[0] - target[0];
                        else if (target[0] + pointerWidth >= bounds[2])
                            shiftX = bounds[2] - (target[0] + pointerWidth);

                        if (target[1] < minY)
                            shiftY = minY - target[1];
                        else if (target[1] + pointerHeight >= bounds[3])
                            shiftY = bounds[3] - (target[1] + pointerHeight);

                        target[0] += shiftX;
                        target[1] += shiftY;
                    }
                }
                pointer.setPosition(target[0], target[1]);

                // The name label is centred on the pointer, kept between the left and right
                // bounds, and placed 4096 above the pointer's top.
                if (nameText != null && pointer.visible)
                {
                    target[0] -= nameText.offsetX >> 1;
                    if (target[0] < bounds[0])
                    {
                        target[0] += bounds[0] - target[0];
                    }
                    else
                    {
                        int maxX = bounds[2] - nameText.offsetX;
                        if (target[0] >= maxX)
                            target[0] += maxX - target[0];
                    }
                    target[1] -= pointer.offsetY >> 1;
                    target[1] -= 4096;
                    target[1] -= nameText.offsetY;
                    nameText.setPosition(target[0], target[1]);
                    nameText.visible = true;
                }
            }
        }

        // While the bubble is up, only the bubble and avatar animate. Everything below waits until
        // it expires.
        if (bubbleTimer > 0)
        {
            bubbleTimer -= dt;
            if (avatarSprites[0] != null)
                avatarSprites[0].update(dt);

            if (bubbleTimer <= 0)
            {
                bubbleTimer = 0;
                if (bubbleText != null)
                    bubbleText.visible = false;

                if (bubbleFrame != null)
                    bubbleFrame.visible = false;

                if (bubbleIcon != null)
                    bubbleIcon.visible = false;

                if (pendingSkill >= 0)
                {
                    // Builds the training arrows from the skill's SKILL_ARROWS row, which ends at
                    // a negative entry. The last value is replaced by the skill, so completing the
                    // sequence dispatches it. For example, a row of 1, 3, 0, -1 gives 3 arrows
                    // centred at arrowsX - 102400, arrowsX and arrowsX + 102400, with 5000 to
                    // answer.
                    if (weakSkill)
                    {
                        int skill = pendingSkill;
                        int count = -1;
                        int x = arrowsX;
                        int y = arrowsY;
                        arrowIndex = -1;
                        arrowDirections[0] = -1;
                        int row = 0;
                        while (GameData.SKILLS[row][0] >= 0)
                        {
                            if (skill != GameData.SKILLS[row][0])
                            {
                                row++;
                                continue;
                            }

                            do
                            {
                                arrowIndex++;
                                arrowDirections[arrowIndex] = GameData.SKILL_ARROWS[row][arrowIndex];
                                arrowValues[arrowIndex] = GameData.SKILL_ARROW_VALUES[row][arrowIndex];
                            }
                            while (arrowDirections[arrowIndex] >= 0);
                            count = arrowIndex;
                            arrowValues[count - 1] = skill;
                            break;
                        }

                        int arrowX = x - ((count - 1) * 102400 >> 1);
                        for (int i = 0; i < count; i++)
                        {
                            if (arrowIcons[i] != null)
                            {
                                arrowIcons[i].setSequence(arrowDirections[i], 0, false);
                                arrowIcons[i].setPosition(arrowX, y);
                                arrowIcons[i].visible = true;
                            }
                            arrowX += 102400;
                        }

                        arrowIndex = 0;
                        arrowTimer = 5000;
                        setState(8);
                        game.queueHint(64);
                        game.queueHint(-2143289344);
                        game.queueHint(128);
                        weakSkill = false;
                    }
                    else if (pendingSkill == 2)
                    {
                        pet.wakeUp();
                        pet.resetPose();
                        setState(0);
                        showSelectedName();
                        showPointer(false);
                    }
                    else
                    {
                        level.dispatchEvent(pendingSkill);
                    }
                    pendingSkill = -1;
                }
            }
            // Skipping the state step here means a choice made in state 16, which leaves
            // bubbleTimer at 1 or more, is only handled on a later frame by this expiry block.
            return;
        }

        switch (state)
        {
            case 0:
                // In free play, a new message is shown only when no overlay, event or thought is
                // up.
                if (messageText != null && !messageText.visible && pet.eventTimer <= 0 && thought < 0)
                    checkMessage();

                if (leftSoftkeyLabel == null && state == 0 && pet.thoughtIcon == -1 && !pet.busy && !pet.sleeping
                        && pet.pendingAction == -1 && pet.eventTimer <= 0 && pet.state != 12)
                    leftSoftkeyLabel = leftSoftkeyText;

                // Reopens a suspended panel in the same way it was left: menu only, menu then item
                // list, or menu with the cursor moved to slot 4 (the 122 entry when one location
                // entry is listed) then the skill list.
                if (reopenMenu > 0 && messageText != null && !messageText.visible && pet.eventTimer <= 0 && thought < 0 && !pet.needsHelp)
                {
                    switch (reopenMenu)
                    {
                        case 2:
                            openMenu();
                            break;

                        case 3:
                            openMenu();
                            openItems();
                            break;

                        case 4:
                            openMenu();
                            menuCursorIndex[menuDepth] = 4;
                            moveMenuCursor();
                            openSkillList();
                            break;

                        default:
                            break;
                    }
                    reopenMenu = 0;
                    break;
                }

                if (pet.needsHelp)
                    setState(9);
                break;

            case 5:
            {
                // The phase rises by 2 per dt. Past 4096 it becomes -4096, so the absolute offset
                // sweeps the marker from the bar's far end back to its start and out again. For
                // example, 4000 plus 200 is 4200, which folds to -4096.
                aimPhase += dt << 12 >> 11;
                if (aimPhase > 4096)
                {
                    aimPhase -= aimPhase - 4096;
                    aimPhase = -aimPhase;
                }
                int offset = GameEngine.abs(GameEngine.fixedMul(aimPhase, aimBar.offsetX));
                aimMarker.setPosition(aimBar.screenX + offset, aimMarker.y);
                break;
            }

            case 6:
            {
                // The gauge fills by 2 per dt. Past 4096 it jumps to -4096 and climbs again.
                int value = throwGauge.level + (dt << 12 >> 11);
                if (value > 4096)
                    value = -(value - (value - 4096));
                throwGauge.level = value;
                break;
            }

            case 7:
                // Running out of time counts as a miss. The countdown bar waits until the hint
                // queue is empty, then shows the time left out of 5000.
                arrowTimer -= dt;
                if (arrowTimer <= 0)
                {
                    pressArrow(-1);
                    break;
                }
                if (countdownBar != null)
                {
                    if (!countdownBar.visible && game.getQueueCount() <= 0)
                        countdownBar.visible = true;
                    countdownBar.level = (arrowTimer << 12) / 5000;
                }
                break;

            case 8:
                arrowTimer -= dt;
                if (arrowTimer <= 0)
                {
                    hideArrows();
                    pet.resetPose();
                    setState(0);
                    break;
                }
                if (countdownBar != null)
                {
                    if (!countdownBar.visible && game.getQueueCount() <= 0)
                        countdownBar.visible = true;
                    countdownBar.level = (arrowTimer << 12) / 5000;
                }
                break;

            case 9:
                thought = -1;
                // Waits for the pet's help count. If help was requested, it is resolved: the held
                // object is hidden with event 403, or event 407 is sent with nothing held. The pet
                // goes idle and the help type picks the text to queue and the goal to complete.
                // Otherwise the two-choice row opens in state 15.
                if (pet.helpCount > 0)
                {
                    if (pet.needsHelp)
                    {
                        pet.needsHelp = false;
                        if (pet.heldObject != null)
                        {
                            pet.heldObject.visible = false;
                            pet.onEvent(null, 403);
                        }
                        else
                        {
                            pet.onEvent(null, 407);
                        }
                        pet.goIdle();
                        setState(0);
                        int record = -1;
                        int reward = -1;
                        switch (pet.helpType)
                        {
                            case 0:
                                record = 260;
                                reward = 196610;
                                break;

                            case 1:
                                record = 261;
                                break;

                            case 2:
                                record = 367;
                                reward = 196612;
                                break;

                            case 3:
                                record = 59;
                                reward = 196616;
                                break;

                            default:
                                break;
                        }

                        if (record != -1)
                        {
                            game.setPendingScript(31);
                            game.queueString(2001);
                            game.queueString(record);
                            game.commitScript();
                        }

                        if (reward != -1)
                            game.completeGoal(reward);
                        break;
                    }

                    // Both choices are shown and the cursor visits choice 1, then ends on choice 0
                    // with choiceIndex 0.
                    choiceIcons[1].visible = true;
                    if (choiceFrames[1] != null)
                        choiceFrames[1].visible = true;

                    if (choiceCursor != null)
                    {
                        choiceCursor.setPosition(choiceIcons[1].x, choiceIcons[1].y);
                        choiceCursor.visible = true;
                    }

                    choiceIndex = 1;
                    choiceIcons[0].visible = true;

                    if (choiceFrames[0] != null)
                        choiceFrames[0].visible = true;

                    if (choiceCursor != null)
                    {
                        choiceCursor.setPosition(choiceIcons[0].x, choiceIcons[0].y);
                        choiceCursor.visible = true;
                    }

                    choiceIndex = 0;
                    setState(15);
                }
                break;

            case 10:
                // Stays here only while a row-1 skill waits with no event or thought. Otherwise
                // the selection is finished and the screen returns to free play.
                if (pet.eventTimer <= 0 && thought < 0 && weakSkill)
                    break;

                weakSkill = false;
                setState(0);
                break;

            case 11:
            {
                AnimatedSprite skillIcon;
                if ((skillIcon = skillIcons[skillRow][choiceIndex]) != null && sideIndicator != null)
                {
                    // While the pet has a training target, the chosen skill icon sits beside the
                    // pet with side indicator 3 after it. Event skills 13 and 22 swap its
                    // sequence, and 22 also clears the indicators. When the target goes, the icon
                    // returns to its frame and the pet goes idle in state 0.
                    if (pet.trainingTarget >= 0)
                    {
                        if (trainingStarted)
                        {
                            trainingStarted = false;
                            pet.startTraining();
                        }

                        if (pet.eventSkill == 13)
                        {
                            skillIcon.setSequence(17, 0, false);
                        }
                        else if (pet.eventSkill == 22)
                        {
                            skillIcon.setSequence(18, 0, false);
                            pet.setIndicators(-1, -1);
                            indicatorTimer = 0;
                            if (mainIndicator != null)
                                mainIndicator.visible = false;
                        }
                        skillIcon.visible = true;
                        int x = pet.getRight() + (skillIcon.offsetX >> 1);
                        int span = pet.getTop() + pet.getBottom();
                        // Shift binds looser than -, so this centres the icon between the pet's
                        // top and bottom.
                        skillIcon.setPosition(x, span - skillIcon.offsetY >> 1);
                        sideIndicator.setSequence(3, 0, false);
                        sideIndicator.visible = true;
                        int sideX = skillIcon.screenRight + (sideIndicator.offsetX >> 2);
                        int sideSpan = pet.getTop() + pet.getBottom();
                        sideIndicator.setPosition(sideX, sideSpan - skillIcon.offsetY >> 1);
                        sideIndicator.setDepth(skillIcon.depth + 4096);
                    }
                    else
                    {
                        skillIcon.visible = false;
                        if (skillFrames[skillRow][choiceIndex] != null)
                            skillIcon.setPosition(skillFrames[skillRow][choiceIndex].x, skillFrames[skillRow][choiceIndex].y);

                        sideIndicator.visible = false;
                        mainIndicator.visible = false;
                        setState(0);
                        showSelectedName();
                        pet.goIdle();
                        showPointer(false);
                    }
                }
                thought = -1;
                break;
            }

            case 15:
                // The choice row and skill rows stay open only while the pet is walking to actor
                // 2.
                if (pet.walkTarget != level.findActor(2))
                    closeChoices();
                break;

            case 16:
                if (pet.walkTarget != level.findActor(2))
                    closeSkills();
                break;

            case 17:
                // Wrong-arrow pause: after 750 the training ends and the pet goes idle.
                arrowTimer -= dt;
                if (arrowTimer <= 0)
                {
                    hideArrows();
                    pet.resetPose();
                    pet.goIdle();
                    setState(0);
                }
                break;

            default:
                break;
        }

        if (state != 18 && state != 0)
            checkMessage();

        // Thought and indicators are shown only for the pet, and only while it has focus.
        if (level.focusSprite != pet)
        {
            thought = -1;
            badge = -1;
            icon = -1;
        }

        showThought(thought);
        if (indicatorTimer > 0)
        {
            indicatorTimer -= dt;
            showIndicators(icon, badge);
            // When the window ends, the pet's indicators are cleared so they do not restart at
            // once.
            if (indicatorTimer < 0)
            {
                indicatorTimer = 0;
                pet.setIndicators(-1, -1);
                showIndicators(-1, -1);
            }
        }

        byte[] notice;
        // Each queued notice opens as a MapScene with id 2000 pushed over this screen, except
        // while the overlay is up.
        if (state != 18 && (notice = game.popNegated()) != null)
        {
            MapScene scene = new MapScene(2000, 0, notice);
            scene.active = true;
            game.pushScene(scene);
        }
    }

    /**
     * With the overlay open, a reset reloads its text from the last script before the base reset.
     */
    public final void reset()
    {
        byte[] message;
        if (state == 18 && messageText != null && (message = ((PetGame)GameEngine.instance).getLastScript()) != null)
            messageText.setText(message, true);
        super.reset();
    }

    /**
     * Handles the keys pressed this frame for the current state. Keys in 0x60000 close or cancel
     * in every panel. When a state leaves the keys unhandled, those keys ask the game for help
     * instead.
     */
    public final void handleInput()
    {
        PetGame game = (PetGame)GameEngine.instance;
        int keys = game.keysPressed;
        super.handleInput();
        if (pet == null || level == null)
            return;

        boolean unhandled = false;

        switch (state)
        {
            case 0:
                // During an event, the select keys answer with the highlighted choice. Otherwise
                // they try the toy, then the ball, then the pet itself.
                if ((keys & 0x10020) != 0)
                {
                    if (pet.eventTimer > 0)
                    {
                        // Choice 2 praises and queues pending 3. The other choice scolds, queues
                        // pending 1 and marks training to start.
                        if (highlightedChoice == 2)
                        {
                            showBubble(3);
                            game.playSound(90);
                            pendingSkill = 3;
                            praised = true;
                        }
                        else
                        {
                            showBubble(2);
                            game.playSound(92);
                            pendingSkill = 1;
                            scolded = true;
                            trainingStarted = true;
                        }
                        // Answering with the choice that does not match the event's tag replaces
                        // the result with 2, the wake-up path.
                        if (highlightedChoice != activeChoice)
                            pendingSkill = 2;

                        setState(11);
                        setNameText(67);
                        // Without a bubble icon the timer stays 0, so the answer is dispatched now
                        // instead of on bubble expiry.
                        if (bubbleTimer <= 0)
                            level.dispatchEvent(pendingSkill);
                        // Clearing keys keeps the menu and help checks below from acting on the
                        // same press.
                        keys = 0;
                    }
                    else
                    {
                        Mover toy = level.findActor(0);
                        boolean canInteract = true;
                        if (toy != null && toy.visible)
                        {
                            canInteract = false;
                            // A free pet inside the level aims at an idle, on-screen toy. If the
                            // pet is outside the level, a MapScene with string 242, formatted with
                            // the pet's name bytes, is pushed instead.
                            if (pet.heldObject == null && !toy.isRunning() && level.isVisible(toy) && level.containsPoint(pet))
                            {
                                aimAt(toy);
                                break;
                            }

                            if (!toy.isRunning() && pet.heldObject == null && level.isVisible(toy))
                            {
                                byte[][] args = new byte[1][];
                                args[0] = pet.data;
                                byte[] text = GameEngine.formatString(GameEngine.getString(242), args, 1);
                                MapScene scene = new MapScene(242, 0, text);
                                scene.active = true;
                                game.pushScene(scene);
                                break;
                            }
                        }

                        Mover ball;
                        if ((ball = level.findActor(3)) != null && ball.visible)
                        {
                            canInteract = false;
                            // An idle, on-screen ball is aimed at when the pet holds nothing. If
                            // the pet holds something, interaction is allowed again.
                            if (!ball.isRunning() && level.isVisible(ball) && pet.heldObject == null)
                            {
                                aimAt(ball);
                                break;
                            }

                            if (pet.heldObject != null)
                                canInteract = true;
                        }

                        if (pet.thoughtIcon > -1)
                            canInteract = false;

                        if (canInteract && pet.state != 12 && (pet.walkTarget == null || pet.walkTarget != null && pet.walkTarget.kind != 2))
                        {
                            // Outside sequence 10, a pet carrying the ball is sent to actor 2 with
                            // full energy; otherwise it interacts. An off-screen pet also gets
                            // bubble 8 and a sound. Unless it carries the ball, the screen moves
                            // to state 9.
                            if (pet.sequenceId != 10)
                            {
                                Mover carried = level.findActor(3);
                                if (pet.heldObject == carried)
                                {
                                    Mover owner = level.findActor(2);
                                    owner.energy = 409600;
                                    pet.changeMode(0, 0, owner);
                                }
                                else
                                {
                                    pet.interact();
                                }
                            }

                            if (!level.isVisible(pet))
                            {
                                showBubble(8);
                                game.playSound(91);
                            }

                            if (pet.sequenceId != 10)
                            {
                                Mover carried = level.findActor(3);
                                if (pet.heldObject != carried)
                                    setState(9);
                            }
                            break;
                        }
                    }
                }
                else if (pet.eventTimer > 0)
                {
                    // Left and right pick whichever of choices 2 and 3 lies on that side on screen
                    // and move the cursor there.
                    if ((keys & 0x4010) != 0)
                    {
                        int choice = 2;
                        if (choiceIcons[3].x < choiceIcons[2].x)
                            choice = 3;

                        if (choice != choiceIndex)
                        {
                            if (choiceCursor != null)
                            {
                                Entity target = choiceIcons[choice];
                                choiceCursor.setPosition(target.x, target.y);
                            }
                            highlightedChoice = choice;
                        }
                        keys = 0;
                    }
                    else if ((keys & 0x8040) != 0)
                    {
                        int choice = 2;
                        if (choiceIcons[3].x > choiceIcons[2].x)
                            choice = 3;

                        if (choice != choiceIndex)
                        {
                            if (choiceCursor != null)
                            {
                                Entity target = choiceIcons[choice];
                                choiceCursor.setPosition(target.x, target.y);
                            }
                            highlightedChoice = choice;
                        }
                        keys = 0;
                    }
                }

                // The menu key opens the root menu only while the left softkey is shown. Otherwise
                // control falls through to the default case.
                if ((keys & 0x80000) != 0 && leftSoftkeyLabel != null)
                {
                    openMenu();
                    break;
                }
                // falls through
            default:
                unhandled = true;
                break;

            case 2:
                if ((keys & 0x1004) != 0)
                {
                    // In the 112 menu these keys step the selected category's variant, wrapping at
                    // either end, and rebuild the menu.
                    if (menuTypes[menuDepth] == 112)
                    {
                        int entry = menuCursorIndex[menuDepth] + menuScroll[menuDepth];
                        if (variantCount[entry] > 1)
                        {
                            variantIndex[entry]--;
                            if (variantIndex[entry] < 0)
                                variantIndex[entry] = variantCount[entry] - 1;
                            buildMenu();
                        }
                    }
                    break;
                }

                if ((keys & 0x2100) != 0)
                {
                    if (menuTypes[menuDepth] == 112)
                    {
                        int entry = menuCursorIndex[menuDepth] + menuScroll[menuDepth];
                        if (variantCount[entry] > 1)
                        {
                            variantIndex[entry]++;
                            if (variantIndex[entry] >= variantCount[entry])
                                variantIndex[entry] = 0;
                            buildMenu();
                        }
                    }
                    break;
                }

                if ((keys & 0x4010) != 0)
                {
                    if (menuSlots > 0 && menuEntryCount > 0)
                    {
                        // Moves the cursor back with wrap. At slot 0 it scrolls up if it can;
                        // otherwise it jumps to the last entry. With 5 slots and 7 entries, that
                        // gives scroll 2 and slot 4.
                        int cursor;
                        if ((cursor = menuCursorIndex[menuDepth] - 1) < 0)
                        {
                            if (menuScroll[menuDepth] > 0)
                            {
                                menuScroll[menuDepth]--;
                                cursor = menuCursorIndex[menuDepth];
                                layoutMenu();
                            }
                            else if (menuEntryCount > menuSlots)
                            {
                                menuScroll[menuDepth] = menuEntryCount - menuSlots;
                                cursor = menuSlots - 1;
                                layoutMenu();
                            }
                            else
                            {
                                cursor = menuEntryCount - 1;
                            }
                        }
                        menuCursorIndex[menuDepth] = cursor;
                        moveMenuCursor();
                        updateVariantArrows();
                    }
                    break;
                }

                if ((keys & 0x8040) != 0)
                {
                    if (menuSlots > 0 && menuEntryCount > 0)
                    {
                        int cursor;
                        // Moves the cursor forward with wrap. Past the last slot it scrolls down
                        // if more entries remain, and otherwise returns to scroll 0 and slot 0.
                        // Within a short menu it wraps at the entry count.
                        if ((cursor = menuCursorIndex[menuDepth] + 1) >= menuSlots)
                        {
                            if (menuScroll[menuDepth] < menuEntryCount - menuSlots)
                            {
                                menuScroll[menuDepth]++;
                                cursor = menuCursorIndex[menuDepth];
                            }
                            else
                            {
                                menuScroll[menuDepth] = 0;
                                cursor = 0;
                            }
                            layoutMenu();
                        }
                        else if (cursor >= menuEntryCount)
                        {
                            cursor = 0;
                        }
                        menuCursorIndex[menuDepth] = cursor;
                        moveMenuCursor();
                        updateVariantArrows();
                    }
                    break;
                }

                if ((keys & 0x90020) != 0)
                {
                    if (menuEntryCount > 0)
                    {
                        int entry = menuCursorIndex[menuDepth] + menuScroll[menuDepth];
                        switch (menuTypes[menuDepth])
                        {
                            case 112:
                            {
                                int item;
                                switch (item = menuEntries[entry][2])
                                {
                                    case 163:
                                        game.showNotice(97);
                                        break;

                                    case 164:
                                    case 165:
                                        break;

                                    default:
                                        // An owned flag item is used through level.handleAction. A
                                        // stock item only closes the menu. Categories 164 and 165
                                        // do nothing, and 163 shows notice 97.
                                        if (GameData.ITEMS[item][4] != 0 && game.hasItemFlag(GameData.ITEMS[item][4]))
                                        {
                                            level.handleAction(item);
                                            showSelectedName();
                                            closeMenu();
                                            break;
                                        }
                                        if (GameData.ITEMS[item][4] == 0)
                                        {
                                            showSelectedName();
                                            closeMenu();
                                        }
                                        break;
                                }
                                break;
                            }

                            case 158:
                                switch (menuEntries[entry][2])
                                {
                                    case 91:
                                        game.pushScene(new ChoiceScreen(76));
                                        break;

                                    case 112:
                                        openItems();
                                        break;

                                    case 122:
                                        openSkillList();
                                        break;

                                    case 169:
                                        game.pushScene(new Actor2());
                                        break;

                                    case 173:
                                        // Opens a submenu one depth down, at the top. The parent's
                                        // cursor and scroll stay saved at the lower depth.
                                        menuDepth++;
                                        menuCursorIndex[menuDepth] = 0;
                                        menuScroll[menuDepth] = 0;
                                        menuIds[menuDepth] = menuEntries[entry][2];
                                        menuTypes[menuDepth] = menuEntries[entry][2];
                                        buildMenu();
                                        break;

                                    case 175:
                                    case 176:
                                        game.handleCommand(menuEntries[entry][2], 35);
                                        break;

                                    case 193:
                                        closeMenu();
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            case 173:
                                switch (menuEntries[entry][2])
                                {
                                    case 175:
                                    case 176:
                                        game.handleCommand(menuEntries[entry][2], 35);
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                    break;
                }

                if ((keys & 0x60000) != 0)
                {
                    // Back pops one submenu level and rebuilds the parent, or closes the root
                    // menu.
                    if (menuDepth > 0)
                    {
                        menuDepth--;
                        buildMenu();
                        break;
                    }
                    closeMenu();
                }
                break;

            case 3:
                if ((keys & 0x1004) != 0)
                {
                    if (itemSlots > 0 && itemEntryCount > 0)
                    {
                        int cursor;
                        if ((cursor = itemCursorIndex - 1) < 0)
                        {
                            if (itemScroll > 0)
                            {
                                itemScroll--;
                                cursor = itemCursorIndex;
                                layoutItems();
                            }
                            else if (itemEntryCount > itemSlots)
                            {
                                itemScroll = itemEntryCount - itemSlots;
                                cursor = itemSlots - 1;
                                layoutItems();
                            }
                            else
                            {
                                cursor = itemEntryCount - 1;
                            }
                        }
                        itemCursorIndex = cursor;
                        moveItemCursor();
                    }
                    break;
                }

                if ((keys & 0x2100) != 0)
                {
                    if (itemSlots > 0 && itemEntryCount > 0)
                    {
                        int cursor;
                        if ((cursor = itemCursorIndex + 1) >= itemSlots)
                        {
                            if (itemScroll < itemEntryCount - itemSlots)
                            {
                                itemScroll++;
                                cursor = itemCursorIndex;
                            }
                            else
                            {
                                itemScroll = 0;
                                cursor = 0;
                            }
                            layoutItems();
                        }
                        else if (cursor >= itemEntryCount)
                        {
                            cursor = 0;
                        }
                        itemCursorIndex = cursor;
                        moveItemCursor();
                    }
                    break;
                }

                if ((keys & 0x90020) != 0)
                {
                    if (itemEntryCount > 0)
                    {
                        int entry = itemCursorIndex + itemScroll;
                        int item;
                        // The close entry puts everything away: it hides the held object, idles
                        // the pet, removes inactive actors, refocuses the pet and resets actor 9
                        // to sequence 0.
                        if ((item = itemEntries[entry][2]) == 1000)
                        {
                            closeItems();
                            closeMenu();
                            if (pet.heldObject != null)
                                pet.heldObject.visible = false;
                            pet.goIdle();
                            level.removeInactive();
                            level.setFocus(pet);
                            Mover object;
                            if ((object = level.findActor(9)) != null)
                                object.setSequence(0, 0, false);
                            setState(0);
                            showSelectedName();
                            break;
                        }

                        if (GameData.ITEMS[item][4] != 0 && game.hasItemFlag(GameData.ITEMS[item][4]))
                        {
                            closeItems();
                            closeMenu();
                            // Item 10 sends event 2500. Items 19 and 20 first bring an off-screen
                            // pet to actor 2, then start the arrow game. Other flag items go to
                            // level.handleAction.
                            switch (item)
                            {
                                case 10:
                                    level.dispatchEvent(2500);
                                    break;

                                case 19:
                                case 20:
                                {
                                    Actor owner;
                                    if (!level.isVisible(pet) && (owner = level.findActor(2)) != null)
                                    {
                                        pet.setPosition(owner.originX, owner.originY, pet.originZ);
                                        level.resetCamera();
                                    }
                                    startArrowGame();
                                    level.handleAction(item);
                                    if (item == 19)
                                    {
                                        level.dispatchEvent(2200);
                                        break;
                                    }
                                    level.dispatchEvent(2300);
                                    break;
                                }

                                default:
                                    level.handleAction(item);
                                    showSelectedName();
                                    break;
                            }
                            break;
                        }

                        if (GameData.ITEMS[item][4] == 0)
                        {
                            // Stock items with a count send an event chosen by their slot. Slot 7
                            // starts the arrow game like item 20. With no stock, notice 97 is
                            // shown.
                            if (game.getSlot(GameData.ITEMS[item][5]) > 0)
                            {
                                closeItems();
                                closeMenu();
                                switch (GameData.ITEMS[item][5])
                                {
                                    case 0:
                                        level.dispatchEvent(1300);
                                        break;

                                    case 1:
                                        level.dispatchEvent(1400);
                                        break;

                                    case 2:
                                        level.dispatchEvent(1500);
                                        break;

                                    case 3:
                                        level.dispatchEvent(1600);
                                        break;

                                    case 4:
                                        level.dispatchEvent(1700);
                                        break;

                                    case 5:
                                        level.dispatchEvent(1800);
                                        break;

                                    case 6:
                                        level.dispatchEvent(2400);
                                        break;

                                    case 7:
                                    {
                                        Actor owner;
                                        if (!level.isVisible(pet) && (owner = level.findActor(2)) != null)
                                        {
                                            pet.setPosition(owner.originX, owner.originY, pet.originZ);
                                            level.resetCamera();
                                        }
                                        startArrowGame();
                                        level.handleAction(20);
                                        level.dispatchEvent(2300);
                                        break;
                                    }

                                    default:
                                        break;
                                }
                                showSelectedName();
                                break;
                            }
                            game.showNotice(97);
                        }
                    }
                    break;
                }

                if ((keys & 0x60000) != 0)
                    closeItems();
                break;

            case 4:
                if ((keys & 0x1004) != 0)
                {
                    if (itemScroll > 0)
                    {
                        // The skill list pages a whole screen at a time.
                        itemScroll -= itemSlots;
                        layoutSkillList();
                    }
                    break;
                }

                if ((keys & 0x2100) != 0)
                {
                    if (itemScroll < itemEntryCount - itemSlots)
                    {
                        itemScroll += itemSlots;
                        layoutSkillList();
                    }
                    break;
                }

                if ((keys & 0x60000) != 0)
                    closeItems();
                break;

            case 5:
                if ((keys & 0x70020) != 0)
                {
                    // Any of these keys fills the target's energy and ends aiming. Only the select
                    // keys actually throw.
                    aimedObject.energy = 409600;
                    if ((keys & 0x10020) != 0)
                    {
                        int offset = GameEngine.abs(GameEngine.fixedMul(aimPhase, aimBar.offsetX));
                        int markerX = aimBar.screenX + offset;
                        // The hit window is tolerance times the bar level wide, with tolerance 8
                        // percent of the bar width. For a 100-wide bar at level 2 the window is 16
                        // and the centre is 58, so a marker offset from 42 to 58 hits.
                        int tolerance = (aimBar.offsetX << 3) / 100;
                        int center = aimBar.screenX + (aimBar.offsetX >> 1) + (tolerance * aimBar.level >> 1);
                        if (markerX <= center && markerX + tolerance * aimBar.level >= center)
                            pet.throwHit = true;
                        else
                            pet.throwHit = false;
                        level.setFocus(aimedObject);
                        level.shootAt(aimedObject, pet.originX, pet.originY, 7800);
                    }
                    aimAt(null);
                }
                break;

            case 6:
                if ((keys & 0x70020) != 0)
                {
                    if ((keys & 0x10020) != 0)
                        level.shootAt(aimedObject, level.getThrowTargetX(), level.getThrowTargetY(), throwGauge.level);
                    aimAt(null);
                }
                break;

            case 7:
                // 0x60000 cancels the game. The other masks give directions 0, 2, 3 and 1, the
                // same sides pressArrow moves the pointer to.
                if ((keys & 0x60000) != 0)
                {
                    pressArrow(4);
                    break;
                }
                if ((keys & 0x1004) != 0)
                {
                    pressArrow(0);
                    break;
                }
                if ((keys & 0x2100) != 0)
                {
                    pressArrow(2);
                    break;
                }
                if ((keys & 0x4010) != 0)
                {
                    pressArrow(3);
                    break;
                }
                if ((keys & 0x8040) != 0)
                    pressArrow(1);
                break;

            case 8:
                // Keys are ignored while the pet performs the previous step.
                if (!pet.performing)
                {
                    if ((keys & 0x60000) != 0)
                    {
                        pressTrainingArrow(4);
                        break;
                    }
                    if ((keys & 0x1004) != 0)
                    {
                        pressTrainingArrow(0);
                        break;
                    }
                    if ((keys & 0x2100) != 0)
                    {
                        pressTrainingArrow(2);
                        break;
                    }
                    if ((keys & 0x4010) != 0)
                    {
                        pressTrainingArrow(3);
                        break;
                    }
                    if ((keys & 0x8040) != 0)
                        pressTrainingArrow(1);
                }
                break;

            case 15:
                if ((keys & 0x90020) != 0)
                {
                    // Choice 0 starts the arrow game. A tired pet closes the row with a hint.
                    // Otherwise the skill rows are built from the event tags: mastered skills go
                    // to row 0 and the rest to row 1, and the cursor starts on row 0 when it has
                    // entries.
                    if (choiceIndex == 0)
                    {
                        hideChoices();
                        startArrowGame();
                        level.dispatchEvent(0);
                        break;
                    }

                    if (pet.isTired())
                    {
                        closeChoices();
                        game.queueHint(-2147483644);
                        break;
                    }

                    hideChoices();
                    if (state != 16)
                    {
                        skillCounts[0] = 0;
                        skillCounts[1] = 0;
                        skillOffsets[0] = 0;
                        skillOffsets[1] = 0;
                        targetCount = 0;
                        pet.fireEvents(this);
                        for (int i = 0; i < targetCount; i++)
                        {
                            if (targetLabels[i] != null)
                            {
                                int skill = targetLabels[i].flags;
                                for (int j = 0; GameData.SKILLS[j][0] >= 0; j++)
                                {
                                    if (skill == GameData.SKILLS[j][0])
                                    {
                                        // skills not yet mastered go to the second row
                                        if (pet.skills[skill] < 409600)
                                        {
                                            skillIds[1][skillCounts[1]] = skill;
                                            skillCounts[1]++;
                                        }
                                        else
                                        {
                                            skillIds[0][skillCounts[0]] = skill;
                                            skillCounts[0]++;
                                        }
                                    }
                                }
                            }
                        }

                        targetCount = 0;
                        if (skillCounts[0] > 0)
                            skillRow = 0;
                        else
                            skillRow = 1;

                        choiceIndex = 0;
                        layoutSkills();
                        moveSkillCursor();
                        for (int i = 0; i < 2; i++)
                        {
                            // Both page arrows of a row show only when it has more skills than
                            // slots.
                            boolean more = skillCounts[i] > skillSlots[i];
                            if (skillArrowsPrev[i] != null)
                                skillArrowsPrev[i].visible = more;

                            if (skillArrowsNext[i] != null)
                                skillArrowsNext[i].visible = more;
                        }

                        setState(16);
                    }
                    break;
                }

                if ((keys & 0x60000) != 0)
                {
                    // Back drops actor 2's energy and changes pet mode. The row itself closes in
                    // update once the pet stops walking to actor 2.
                    level.findActor(2).energy = 0;
                    pet.changeMode(1, 0, null);
                    break;
                }

                if ((keys & 0x4010) != 0)
                {
                    if (choiceIndex != 0)
                    {
                        if (choiceCursor != null)
                            choiceCursor.setPosition(choiceIcons[0].x, choiceIcons[0].y);
                        choiceIndex = 0;
                    }
                    break;
                }

                if ((keys & 0x8040) != 0 && choiceIndex != 1)
                {
                    if (choiceCursor != null)
                        choiceCursor.setPosition(choiceIcons[1].x, choiceIcons[1].y);
                    choiceIndex = 1;
                }
                break;

            case 16:
                // Any key keeps actor 2's energy full while the rows are open.
                if (keys != 0)
                    level.findActor(2).energy = 409600;

                if ((keys & 0x90020) != 0)
                {
                    // Reads the skill under the cursor before closeSkills hides the rows.
                    int skill = skillIds[skillRow][choiceIndex + skillOffsets[skillRow]];
                    closeSkills();
                    if (bubbleText != null)
                    {
                        for (int i = 0; GameData.SKILLS[i][0] >= 0; i++)
                        {
                            if (skill == GameData.SKILLS[i][0])
                            {
                                showBubble(GameData.SKILL_ICONS[skill][0]);
                                break;
                            }
                        }
                    }
                    pendingSkill = skill;
                    weakSkill = skillRow == 1;
                    setState(10);
                    // At least 1 so the expiry branch in update runs even without a bubble icon.
                    if (bubbleTimer <= 0)
                        bubbleTimer = 1;
                    break;
                }

                if ((keys & 0x60000) != 0)
                {
                    level.findActor(2).energy = 0;
                    pet.changeMode(1, 0, null);
                    break;
                }

                if ((keys & 0x1004) != 0)
                {
                    // Moves within the current row, with the same scroll and wrap rules as the
                    // menu.
                    if (skillSlots[skillRow] > 0 && skillCounts[skillRow] > 0)
                    {
                        int cursor;
                        if ((cursor = choiceIndex - 1) < 0)
                        {
                            if (skillOffsets[skillRow] > 0)
                            {
                                skillOffsets[skillRow]--;
                                cursor = choiceIndex;
                                layoutSkills();
                            }
                            else if (skillCounts[skillRow] > skillSlots[skillRow])
                            {
                                skillOffsets[skillRow] = skillCounts[skillRow] - skillSlots[skillRow];
                                cursor = skillSlots[skillRow] - 1;
                                layoutSkills();
                            }
                            else
                            {
                                cursor = skillCounts[skillRow] - 1;
                            }
                        }
                        choiceIndex = cursor;
                        moveSkillCursor();
                    }
                    break;
                }

                if ((keys & 0x2100) != 0)
                {
                    if (skillSlots[skillRow] > 0 && skillCounts[skillRow] > 0)
                    {
                        int cursor;
                        if ((cursor = choiceIndex + 1) >= skillSlots[skillRow])
                        {
                            if (skillOffsets[skillRow] < skillCounts[skillRow] - skillSlots[skillRow])
                            {
                                skillOffsets[skillRow]++;
                                cursor = choiceIndex;
                            }
                            else
                            {
                                skillOffsets[skillRow] = 0;
                                cursor = 0;
                            }
                            layoutSkills();
                        }
                        else if (cursor >= skillCounts[skillRow])
                        {
                            cursor = 0;
                        }
                        choiceIndex = cursor;
                        moveSkillCursor();
                    }
                    break;
                }

                if ((keys & 0x4010) != 0)
                {
                    // Left and right switch rows when the target row has skills. The index is
                    // clamped to that row's slot and skill counts; for example, index 4 becomes 1
                    // in a row of 2.
                    if (skillRow != 0 && skillCounts[0] > 0)
                    {
                        skillRow = 0;
                        if (choiceIndex >= skillSlots[skillRow])
                            choiceIndex = skillSlots[skillRow] - 1;
                        if (choiceIndex >= skillCounts[0])
                            choiceIndex = skillCounts[0] - 1;
                        moveSkillCursor();
                    }
                    break;
                }

                if ((keys & 0x8040) != 0 && skillRow != 1 && skillCounts[1] > 0)
                {
                    skillRow = 1;
                    if (choiceIndex >= skillSlots[skillRow])
                        choiceIndex = skillSlots[skillRow] - 1;
                    if (choiceIndex >= skillCounts[1])
                        choiceIndex = skillCounts[1] - 1;
                    moveSkillCursor();
                }
                break;

            case 17:
                break;

            case 18:
                // Select hides the overlay, clears the pet's message and returns to the saved
                // state. Returning to an arrow game restarts its timer at 5000.
                if ((keys & 0x90020) != 0)
                {
                    if (messageText != null && messageText.visible)
                    {
                        int count = messageNodes.count;
                        while (--count >= 0)
                            ((Entity)messageNodes.items[count]).visible = false;
                    }
                    pet.setMessageId(-1);
                    if (stateBeforeMessage == 8)
                        arrowTimer = 5000;
                    else if (stateBeforeMessage == 7)
                        arrowTimer = 5000;
                    setState(stateBeforeMessage);
                    break;
                }
                unhandled = true;
                break;
        }

        // Unhandled back keys ask the game for help. A successful request clears resumed.
        if (unhandled && (keys & 0x60000) != 0)
        {
            closing = game.showHelp();
            if (closing)
                resumed = false;
        }
    }

    /**
     * With the HUD off, the screen area is cleared to black and only the level is drawn. Otherwise
     * the level is drawn first and the clip is reset to the full screen before the HUD. Clip and
     * size are stored shifted left by 12, hence the shifts.
     */
    public final void paintChildren(Graphics graphics)
    {
        if (!drawHud) {
            graphics.setClip(clip[0] >> 12, clip[1] >> 12, width >> 12, height >> 12);
            graphics.setColor(0);
            graphics.fillRect(clip[0] >> 12, clip[1] >> 12, width >> 12, height >> 12);
        }
        level.paintChildren(graphics);
        if (!drawHud) {
            return;
        }
        graphics.setClip(clip[0] >> 12, clip[1] >> 12, width >> 12, height >> 12);
        super.paintChildren(graphics);
    }

    public final void onOption(int option)
    {
        PetGame game = (PetGame)GameEngine.instance;
        switch (option)
        {
            case 1:
                game.showFps = !GameEngine.instance.showFps;
                break;

            case 2:
                // Sets all 27 skills to 409600, the mastered threshold used by the skill rows.
                if (pet != null)
                    for (int i = 0; i < 27; i++)
                        pet.setSkill(i, 409600);
                break;

            case 3:
                halveStat(3);
                break;

            case 4:
                halveStat(0);
                break;

            case 5:
                halveStat(1);
                break;

            case 6:
                halveStat(2);
                break;

            case 7:
                halveStat(4);
                break;

            case 8:
                fillStat(3);
                break;

            case 9:
                fillStat(0);
                break;

            case 10:
                fillStat(1);
                break;

            case 11:
                fillStat(2);
                break;

            case 12:
                fillStat(4);
                break;

            case 13:
                // Cycles 0 to 3. Mode 1 hides the HUD, 2 hides the floor and 3 hides both.
                if (++renderMode >= 4) {
                    renderMode = 0;
                }
                drawHud = (renderMode & 1) == 0;
                if (level != null) {
                    level.setFloorVisible((renderMode & 2) == 0);
                }
                break;

            case 14:
                for (int i = 0; i < 23; i++)
                {
                    // Adds each of the 23 items the game does not yet have available.
                    if (game.getAvailability(i) < 1)
                        game.addItem(i);
                }
                break;

            case 15:
                game.resetHints();
                break;

            default:
                break;
        }

        super.onOption(option);
    }
}
