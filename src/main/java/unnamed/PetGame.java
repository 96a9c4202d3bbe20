package unnamed;

import bundle.BundleMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game controller. It keeps the pet's save data (record store {@code "simpets"}), the queue of pet
 * messages, the intro logo sequence and the "More Games" link.
 */
public final class PetGame extends GameEngine {
    public static int moreGamesMode = -1; // -1 = not read yet, 0 = none, 1 = static dialog, 2 = go to WAP address
    private static String moreGamesUrl = null;

    private byte[] statusText; // status text drawn below the progress bar
    private byte[] ownerNameBuffer; // used by getOwnerName
    private byte[] petNameBuffer; // used by getPetName
    /**
     * Layout of the 315 bytes, with ints at: 0 version, 4 setting flags, 42 coins, 46 pending
     * reward, 50 reward total, 54 mood, 58 completed goal count, 62 stage, 66 clock, 70 needs, 90
     * skills, 198 item flags, 202 item counts, 248 and 252 shown-hint words, 256 bonus, 260 score,
     * 282 goal masks per group and 298 goal slots. Single bytes: 8 language, 9 initialized, 10
     * owner name, 21 owner looks, 26 pet name, 37 pet looks, 40 location, 41 option.
     */
    private byte[] saveData; // the save data

    private AnimatedSprite progressBar; // progress bar sprite drawn in drawScene

    public boolean inMenu; // when set, the music is started again on resume

    private Image introImage; // logo shown in intro

    private AnimatedSprite introSprite; // animation shown with the second intro logo

    private int introTimer; // the time left to show the current logo

    private int introIndex;

    private int startStep; // current step of the start sequence in initGame

    private int lastKeyIndex; // key index of the last multi-tap candidate list

    private int lastAction;

    private int language;

    public int[] ownerLooks;
    public int[] petLooks;

    public byte[] pendingOwnerName;
    public byte[] pendingPetName;

    private byte[][] scriptArgs; // values used in formatting the last script string
    private int[] lastScript; // the last script performed
    /**
     * 32 entries of 10 ints: a string ID, then up to nine arguments ended by -9999.
     */
    private int[][] scriptQueue; // the scripts queued to run
    private int[] scriptFlags; // the flags used for each queued script
    private int queueCount; // the number of scripts in queue
    private int[] pendingScript; // the script to be queued, terminated by -9999
    private int pendingFlags;
    private int pendingCount;

    public PetGame() {
        ownerNameBuffer = new byte[11];
        petNameBuffer = new byte[11];
        saveData = new byte[315];
        ownerLooks = new int[4];
        petLooks = new int[2];
        scriptQueue = new int[32][10];
        scriptFlags = new int[32];
        scriptArgs = new byte[10][];
        pendingScript = new int[10];
        lastScript = new int[10];
        GameEngine.instance = this;

        lastAction = -1;
        // A timer of 1 with introIndex -1 makes the first update load logo 0.
        introTimer = 1;
        introIndex = -1;
        start();
        // This first call only reads the More Games properties.
        checkMoreGames();
    }

    /**
     * Fill the given text field with the multi-tap characters of the pressed key, or rotate them when the
     * same key is pressed again.
     *
     * @param key   the key event, with the key bit and the tap index
     * @param field the text field showing the candidates
     */
    public final void updateKeyCandidates(final TextField key, final TextField field) {
        int keyIndex;
        // repeatKey holds one key bit. Bits 1 to 512 map to indices 0 to 9, and 2048 maps to 10.
        // Any other value, 1024 included, has no candidates.
        switch (key.repeatKey) {
            case 1:
                keyIndex = 0;
                break;
            case 2:
                keyIndex = 1;
                break;
            case 4:
                keyIndex = 2;
                break;
            case 8:
                keyIndex = 3;
                break;
            case 16:
                keyIndex = 4;
                break;
            case 32:
                keyIndex = 5;
                break;
            case 64:
                keyIndex = 6;
                break;
            case 128:
                keyIndex = 7;
                break;
            case 256:
                keyIndex = 8;
                break;
            case 512:
                keyIndex = 9;
                break;
            case 2048:
                keyIndex = 10;
                break;
            default:
                keyIndex = -1;
                break;
        }
        final int tapIndex = key.repeatIndex;
        int length = 0;
        if (keyIndex != -1) {
            length = GameEngine.stringLength(keyChars[keyIndex]);
        }
        // Keys with at most one character need no choice list.
        if (length <= 1) {
            field.visible = false;
        } else if (lastKeyIndex == keyIndex && field.visible) {
            // move the first candidate to the end
            final byte first = field.text[0];
            field.deleteChar(0);
            field.insertChar(length, first);
        } else {
            final byte[] candidates = new byte[length + 1];
            int pos = 0;
            // The list starts at the character for the current tap and wraps round. For four
            // characters and tapIndex 2 the order is 2, 3, 0, 1.
            for (int i = tapIndex; i < length; ++i) {
                candidates[pos++] = keyChars[keyIndex][i];
            }
            for (int i = 0; i < tapIndex; ++i) {
                candidates[pos++] = keyChars[keyIndex][i];
            }
            for (int i = 0; i < length; ++i) {
                if (candidates[i] == 32) {
                    candidates[i] = 31;
                }
            }
            // The extra byte ends the list with 0.
            candidates[pos] = 0;
            field.setText(candidates, true);
            field.visible = true;
        }
        // Remembered so that the next press of the same key rotates the list instead of rebuilding
        // it.
        lastKeyIndex = keyIndex;
    }

    public final int getLanguage() {
        return language;
    }

    public final int getSavedLanguage() {
        return saveData[8];
    }

    // always writes the save format version 20
    private final void writeVersion(final int version) {
        GameEngine.writeInt(20, saveData, 0);
    }

    private final void writePendingReward(final int value) {
        GameEngine.writeInt(value, saveData, 46);
    }

    private final void writeMood(final int value) {
        GameEngine.writeInt(value, saveData, 54);
    }

    private final int getCompletedGoals(final int group) {
        return GameEngine.readInt(saveData, 282 + group * 4);
    }

    private final void setGoalSlot(final int index, final int value) {
        GameEngine.writeInt(value, saveData, 298 + index * 4);
    }

    public final boolean isInitialized() {
        if (saveData[9] != 0) {
            return true;
        }
        return false;
    }

    public final byte[] getOwnerName() {
        // 11 bytes: up to 10 name characters, then the terminator at byte 20, which resetState
        // keeps at 0.
        System.arraycopy(saveData, 10, ownerNameBuffer, 0, 11);
        return ownerNameBuffer;
    }

    public final int getPetLook(final int index) {
        return saveData[index + 37] & 0xff;
    }

    public final boolean hasFlag(final int flag) {
        if ((GameEngine.readInt(saveData, 4) & flag) != 0) {
            return true;
        }
        return false;
    }

    public final void clearFlag(final int flag) {
        GameEngine.writeInt(GameEngine.readInt(saveData, 4) & ~flag, saveData, 4);
    }

    public final void setFlag(final int flag) {
        GameEngine.writeInt(GameEngine.readInt(saveData, 4) | flag, saveData, 4);
    }

    public final byte[] getPetName() {
        System.arraycopy(saveData, 26, petNameBuffer, 0, 11);
        return petNameBuffer;
    }

    public final int getOwnerLook(final int index) {
        return saveData[index + 21] & 0xff;
    }

    public final int getLocation() {
        return saveData[40] & 0xff;
    }

    private void setLocation(final int value) {
        saveData[40] = (byte) value;
    }

    public final int getOption() {
        return saveData[41] & 0xff;
    }

    public final void setOption(final int value) {
        saveData[41] = (byte) value;
    }

    private void setCoins(final int value) {
        GameEngine.writeInt(value, saveData, 42);
    }

    public final int getCoins() {
        return GameEngine.readInt(saveData, 42);
    }

    private int getPendingReward() {
        return GameEngine.readInt(saveData, 46);
    }

    public final int getMood() {
        return GameEngine.readInt(saveData, 54);
    }

    public final int getNeed(final int index) {
        return GameEngine.readInt(saveData, 70 + (index << 2));
    }

    public final void setNeed(final int index, final int value) {
        GameEngine.writeInt(value, saveData, 70 + (index << 2));
    }

    public final int getStage() {
        return GameEngine.readInt(saveData, 62);
    }

    public final void setStage(final int value) {
        GameEngine.writeInt(value, saveData, 62);
    }

    public final int getClock() {
        return GameEngine.readInt(saveData, 66);
    }

    public final void setClock(final int value) {
        GameEngine.writeInt(value, saveData, 66);
    }

    public final int getSkill(final int index) {
        return GameEngine.readInt(saveData, 90 + (index << 2));
    }

    public final void setSkill(final int index, final int value) {
        GameEngine.writeInt(value, saveData, 90 + (index << 2));
    }

    public final int getBonus() {
        return GameEngine.readInt(saveData, 256);
    }

    public final void setBonus(final int value) {
        GameEngine.writeInt(value, saveData, 256);
    }

    public final int getScore() {
        return GameEngine.readInt(saveData, 260);
    }

    public final void setScore(final int value) {
        GameEngine.writeInt(value, saveData, 260);
    }

    public final boolean hasItemFlag(final int flag) {
        if ((GameEngine.readInt(saveData, 198) & flag) != 0) {
            return true;
        }
        return false;
    }

    public final int getSlot(final int index) {
        return GameEngine.readInt(saveData, 202 + (index << 2));
    }

    public final void setSlot(final int index, final int value) {
        GameEngine.writeInt(value, saveData, 202 + (index << 2));
    }

    public final int getGoalSlot(final int index) {
        return GameEngine.readInt(saveData, 298 + index * 4);
    }

    private int getGoalsCompleted() {
        return GameEngine.readInt(saveData, 58);
    }

    public final int getQueueCount() {
        return queueCount;
    }

    /**
     * Check whether the goal encoded as group &lt;&lt; 16 | bit has been completed.
     */
    public final boolean isGoalCompleted(final int value) {
        // Example: 0x20004 tests bit 2 of the group 2 mask at offset 290.
        if ((getCompletedGoals(value >> 16 & 0xffff) & (value & 0xffff)) != 0) {
            return true;
        }
        return false;
    }

    public final void clearHintFlags() {
        GameEngine.writeInt(0, saveData, 248);
        GameEngine.writeInt(0, saveData, 252);
    }

    /**
     * Cheat: forget which one-time hint messages were shown, so that they are shown again.
     */
    public final void resetHints() {
        clearHintFlags();
    }

    public final void addPendingReward(final int amount) {
        writePendingReward(getPendingReward() + amount);
    }

    public final void addCoinBonus(final int unused) {
        setCoins(getCoins() + 1000);
    }

    /**
     * Insert the goal encoded as group &lt;&lt; 16 | bit, sorted, into the four goal slots.
     */
    private boolean addGoal(final int slotVal) {
        // Slots stay sorted and packed from slot 0, so a non-zero slot 3 means all four are in
        // use.
        if (getGoalSlot(3) != 0) {
            return false;
        }
        int groupIdx = slotVal >> 0x10;
        if (groupIdx >= 0 && groupIdx < 4) {
            int bitCount = 0;
            int bitIndex = -1;
            int mask = slotVal & 0xFFFF;
            while (mask != 0) {
                if ((mask & 0x1) != 0x0) {
                    ++bitCount;
                }
                ++bitIndex;
                mask >>= 1;
            }
            // Only a single bit names a goal; 0x10003 has two bits and is refused. bitIndex ends
            // at the highest bit, for example 2 for 0x0004.
            if (bitCount != 1) {
                return false;
            }
            if (bitIndex >= 0 && bitIndex < 9) {
                if (GameData.goalNames[bitIndex][groupIdx] <= 0) {
                    return false;
                }
                final int bit = slotVal & 0xFFFF;
                final int learnedMask = getCompletedGoals(groupIdx);
                if ((learnedMask & bit) != 0x0) {
                    return false;
                }
                // The bit is set in its group's mask as soon as the goal takes a slot. So
                // isGoalCompleted is already true for goals still listed, and the same goal can
                // never be added twice.
                GameEngine.writeInt(learnedMask | bit, saveData, 282 + groupIdx * 4);
                // Insertion by encoded value, so lower groups come first, then lower bits. For
                // example, slots {0x10001, 0x20004, 0, 0} with 0x10002 stop at k = 1, and slot 1
                // moves to slot 2. That gives {0x10001, 0x10002, 0x20004, 0}.
                int k = 0;
                while (k < 3) {
                    final int slot = getGoalSlot(k);
                    if (slot == 0) {
                        break;
                    }
                    if (slotVal < slot) {
                        // Slot 3 is known to be empty here, so this shift loses nothing.
                        for (int l = 3; l > k; --l) {
                            setGoalSlot(l, getGoalSlot(l - 1));
                        }
                        break;
                    }
                    ++k;
                }
                setGoalSlot(k, slotVal);
                return true;
            }
        }
        return false;
    }

    /**
     * Build the text of string 216 formatted with the given string and number.
     *
     * @param id        the string ID of the first argument
     * @param count     the number used as second argument
     * @return a byte array containing the formatted string.
     */
    public final byte[] formatCount(final int id, final int count) {
        return GameEngine.formatString(GameEngine.getString(216), new byte[][] { GameEngine.getString(id), GameEngine.intToString(count) }, 2);
    }

    /**
     * Move the pending reward at offset 46 into the value at offset 42 and into the total at offset 50, then clear it.
     */
    public final void payPendingReward() {
        // Example: coins 25, pending 10 and total 40 give coins 35, total 50 and pending 0.
        final int reward = getPendingReward();
        setCoins(getCoins() + reward);
        GameEngine.writeInt(GameEngine.readInt(saveData, 50) + reward, saveData, 50);
        writePendingReward(0);
    }

    /**
     * Queue the message for the given flag, unless it was already shown.
     *
     * @param flags the flag bit; the sign bit selects the second flag word
     */
    public final void queueHint(final int flags) {
        // Zero and the bare sign bit name no hint bit, so nothing is queued and no follow-up hint
        // runs.
        if (flags == 0 || flags == Integer.MIN_VALUE) {
            return;
        }
        final int wordIndex = ((flags & Integer.MIN_VALUE) != 0x0) ? 1 : 0;
        final int wordOffset = ((flags & Integer.MIN_VALUE) != 0x0) ? 4 : 0;
        final int savedFlags = GameEngine.readInt(saveData, wordOffset + 248);
        final int bits = flags & Integer.MAX_VALUE;
        // A hint only counts as shown once its queued entry is dequeued, since dequeueScript saves
        // the bit then. Until that happens the same hint can be queued again.
        if ((bits & savedFlags) == 0x0) {
            int i = 0;
            int bit = 1;
            // Finds the position of the single bit in bits. For 0x100000 the loop stops at i = 20,
            // and for MIN_VALUE | 4 at i = 2 of the second word. With more than one bit set,
            // nothing matches and i runs out at 31.
            while (i < 31) {
                if ((bit & bits) == bits) {
                    break;
                }
                bit <<= 1;
                ++i;
            }
            final int script = GameData.hintTexts[wordIndex][i];
            if (script > -1) {
                switch (flags) {
                    case 1:
                    case 8:
                    case 16:
                    case 32:
                    case 1024:
                    case 2048:
                    case 0x100000:
                    case 0x200000:
                    case 0x400000:
                    case 0x800000:
                    case 0x1000000:
                    case 0x2000000:
                    case 0x4000000:
                    case 0x8000000:
                    case 0x10000000:
                    case 0x20000000:
                    case -2147483644:
                    case -2147483632:
                    case -2147483584:
                    case -2143289344: {
                        setPendingScript(script);
                        queueString(2001);
                        // Must be set before commitScript. Commit copies it into scriptFlags and
                        // then clears it, and dequeueScript needs it to record the hint as shown.
                        pendingFlags = flags;
                        commitScript();
                        break;
                    }
                    case -2147450880: {
                        // Counts every goal in the four columns of goalNames. Each column ends at
                        // its first negative entry.
                        int total = 0;
                        for (int col = 0; col < 4; ++col) {
                            for (int row = 0; GameData.goalNames[row][col] >= 0; ++total, ++row) {
                            }
                        }
                        setPendingScript(script);
                        queueNumber(total);
                        pendingFlags = flags;
                        commitScript();
                        break;
                    }
                    default: {
                        // Set before playScript, because playScript commits at once.
                        pendingFlags = flags;
                        playScript(script);
                        break;
                    }
                }
            }
        }
        // These follow-ups run even when the first hint was already shown. They queue MIN_VALUE |
        // 1 when slots 0 to 3 are all empty, and MIN_VALUE | 2 when slot 7 is empty. Each of those
        // is skipped in turn once it has been shown.
        switch (flags) {
            case 0x100000:
            case 0x200000: {
                if (getSlot(0) == 0 && getSlot(1) == 0 && getSlot(2) == 0 && getSlot(3) == 0) {
                    queueHint(-2147483647);
                    break;
                }
                break;
            }
            case 0x8000000:
            case 0x10000000: {
                if (getSlot(7) == 0) {
                    queueHint(-2147483646);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Queue the given script with no arguments.
     *
     * @param id the script ID to run
     */
    public final void playScript(final int id) {
        setPendingScript(id);
        commitScript();
    }

    /**
     * Queue the given message as a modal notice (a negated ID, taken by {@link #popNegated()}).
     *
     * @param id the message ID
     */
    public final void showNotice(final int id) {
        setPendingCommand(id);
        commitScript();
    }

    /**
     * Queue script 121 for the given skill.
     *
     * @param skill the skill ID
     */
    public final void announceSkill(final int skill) {
        // titleTable has rows 0 to 26 for the skills.
        if (0 > skill || skill >= 27) {
            return;
        }
        setPendingScript(121);
        queueString(2001); // -2001 is replaced by the owner name
        queueString(GameData.titleTable[skill][1]);
        commitScript();
    }

    /**
     * Format the last dequeued script again.
     *
     * @return the formatted string, or <code>null</code> if there is no last script
     */
    public final byte[] getLastScript() {
        byte[] formatted = null;
        // 0 until a script with a text ID has been dequeued; the argument rules are the same as in
        // dequeueScript.
        if (lastScript[0] != 0) {
            final byte[] fmt = GameEngine.getString(lastScript[0]);
            int i = 0;
            while (i < 9) {
                final int scriptVal = lastScript[i + 1];
                if (scriptVal == -9999) {
                    break;
                }
                if (scriptVal == -2001) {
                    scriptArgs[i] = GameEngine.copyString(getPetName());
                } else if (scriptVal < 0) {
                    scriptArgs[i] = GameEngine.getString(-scriptVal);
                } else {
                    scriptArgs[i] = GameEngine.intToString(scriptVal);
                }
                ++i;
            }
            if (i > 0) {
                formatted = GameEngine.formatString(fmt, scriptArgs, i);
                while (--i >= 0) {
                    if (scriptArgs[i] != null) {
                        scriptArgs[i] = null;
                    }
                }
            } else {
                formatted = fmt;
            }
        }
        return formatted;
    }

    /**
     * Dequeue the next script and get its result string.
     *
     * @return a byte array containing the string of this script
     */
    private byte[] dequeueScript() {
        byte[] formatted = null;
        if (queueCount > 0) {
            // An ID of 0 gives no text, but the entry and its flags are still removed.
            if (scriptQueue[0][0] != 0) {
                final byte[] base = GameEngine.getString(scriptQueue[0][0]);
                int argCount = 0;
                // Arguments are read from [1] to [9] and end at -9999, unless all nine are used.
                // -2001 becomes a copy of the pet name, and other negative values become the
                // string with the negated ID. Zero or positive values are printed as numbers.
                while (argCount < 9) {
                    final int argVal = scriptQueue[0][argCount + 1];
                    if (argVal == -9999) {
                        break;
                    }
                    if (argVal == -2001) {
                        scriptArgs[argCount] = GameEngine.copyString(getPetName());
                    } else if (argVal < 0) {
                        scriptArgs[argCount] = GameEngine.getString(-argVal);
                    } else {
                        scriptArgs[argCount] = GameEngine.intToString(argVal);
                    }
                    ++argCount;
                }
                if (argCount > 0) {
                    formatted = GameEngine.formatString(base, scriptArgs, argCount);
                    while (--argCount >= 0) {
                        if (scriptArgs[argCount] != null) {
                            scriptArgs[argCount] = null;
                        }
                    }
                } else {
                    formatted = base;
                }
                // Kept so getLastScript can build the same text again later.
                for (int i = 0; i < 10; ++i) {
                    lastScript[i] = scriptQueue[0][i];
                }
            }
            // Only at this point is the hint bit from queueHint saved into the shown-hint word at
            // 248 or 252.
            if (scriptFlags[0] != 0) {
                final int dequeuedFlags = scriptFlags[0];
                final int offset = ((dequeuedFlags & Integer.MIN_VALUE) != 0x0) ? 4 : 0;
                final int savedFlags = GameEngine.readInt(saveData, offset + 248);
                GameEngine.writeInt(savedFlags | (dequeuedFlags & Integer.MAX_VALUE), saveData, offset + 248);
            }
            // data shift, since this is a queue
            --queueCount;
            // Each move also resets the slot it came from, so after the loop the slot at
            // queueCount is empty again. With one entry nothing moves and slot 0 keeps its old
            // content; queueCount alone marks it free.
            for (int i = 0; i < queueCount; ++i) {
                scriptFlags[i] = scriptFlags[i + 1];
                for (int j = 0; j < 10; ++j) {
                    scriptQueue[i][j] = scriptQueue[i + 1][j];
                }
                scriptQueue[i + 1][0] = 0;
                scriptQueue[i + 1][1] = -9999;
                scriptFlags[i + 1] = 0;
            }
        }
        return formatted;
    }

    /**
     * Get the first script from the queue that has a positive ID.
     *
     * @return a byte array containing the result of the script, or <code>null</code> if the queue is empty or the first script has a negative ID.
     * @see #dequeueScript()
     */
    public final byte[] popPositive() {
        byte[] formatted = null;
        if ((queueCount > 0) && (scriptQueue[0][0] > 0)) {
            formatted = dequeueScript();
        }
        return formatted;
    }

    /**
     * Get the first script in the queue if it has a negative ID, and negate its ID.
     *
     * @return a byte array containing the result of the script, or <code>null</code> if the queue is empty or the first script's ID is not negative.
     * @see #dequeueScript()
     */
    public final byte[] popNegated() {
        byte[] formatted = null;
        if ((queueCount > 0) && (scriptQueue[0][0] < 0)) {
            // The ID is made positive first, so getString gets a real string ID and lastScript
            // stores it positive.
            scriptQueue[0][0] = -scriptQueue[0][0];
            formatted = dequeueScript();
        }
        return formatted;
    }

    /**
     * Clear all the scripts from the queue.
     */
    public final void clearScripts() {
        for (int i = 0; i < 32; ++i) {
            scriptQueue[i][0] = 0;
            scriptQueue[i][1] = -9999;
            scriptFlags[i] = 0;
        }
        queueCount = 0;
        pendingScript[0] = 0;
        pendingScript[1] = -9999;
        pendingFlags = 0;
        pendingCount = 0;
    }

    /**
     * Set the next script.
     *
     * @param next the ID of the script to be executed next
     */
    public final void setPendingScript(final int next) {
        pendingScript[0] = next;
        pendingScript[1] = -9999;
        pendingCount = 1;
    }

    /**
     * Set the next command.
     *
     * @param next the ID of the command, which must be positive.
     */
    public final void setPendingCommand(final int next) {
        pendingScript[0] = -next;
        pendingScript[1] = -9999;
        pendingCount = 1;
    }

    /**
     * Add a command to the pending script to run.
     *
     * @param arg the ID of the command, which must be positive.
     */
    public final void queueString(final int arg) {
        // A ninth argument fills index 9, where no terminator fits; readers stop after nine
        // arguments anyway. Further arguments are dropped.
        if (pendingCount < 10) {
            pendingScript[pendingCount] = -arg;
            ++pendingCount;
            if (pendingCount < 10) {
                pendingScript[pendingCount] = -9999;
            }
        }
    }

    /**
     * Add a number argument to the pending script.
     *
     * @param arg the number
     */
    public final void queueNumber(final int arg) {
        // The number is stored as is, so it must not be negative. -9999 would end the list, and
        // other negative values would be read as string IDs.
        if (pendingCount < 10) {
            pendingScript[pendingCount] = arg;
            ++pendingCount;
            if (pendingCount < 10) {
                pendingScript[pendingCount] = -9999;
            }
        }
    }

    /**
     * Add the pending script to the execution queue.
     */
    public final void commitScript() {
        // Does nothing when no script is pending or its ID is 0, and leaves the pending state as
        // it is. When all 32 slots are in use the script is dropped, but the pending state is
        // still cleared.
        if (pendingCount > 0 && pendingScript[0] != 0) {
            if (queueCount < 32) {
                for (int i = 0; i < 10; ++i) {
                    scriptQueue[queueCount][i] = pendingScript[i];
                }
                scriptFlags[queueCount] = pendingFlags;
                ++queueCount;
            }
            pendingScript[0] = 0;
            pendingScript[1] = -9999;
            pendingFlags = 0;
            pendingCount = 0;
        }
    }

    /**
     * Reset the pet to the default state, using the pending owner and pet names and looks.
     */
    public final void resetState() {
        // Starts at 9, so bytes 0 to 8 survive a new pet: the version, the setting flags and the
        // language.
        for (int i = 9; i < 315; ++i) {
            saveData[i] = 0;
        }
        final byte[] name = pendingOwnerName;
        final int nameLength = GameEngine.stringLength(pendingOwnerName);
        int i;
        // At most 10 bytes are copied. Byte 20 was cleared above and stays 0, so the 11 bytes read
        // by getOwnerName always end with a terminator. The pet name at 26 works the same way with
        // byte 36.
        for (i = 0; i < 10 && i < nameLength; ++i) {
            saveData[i + 10] = name[i];
        }
        for (; i < 10; ++i) {
            saveData[i + 10] = 0;
        }
        for (i = 0; i < 4; ++i) {
            saveData[i + 21] = (byte) ownerLooks[i];
        }
        for (i = 0; i < 2; ++i) {
            saveData[i + 37] = (byte) petLooks[i];
        }
        final byte[] petName = pendingPetName;
        final int petNameLength = GameEngine.stringLength(pendingPetName);
        for (i = 0; i < 10 && i < petNameLength; ++i) {
            saveData[i + 26] = petName[i];
        }
        for (; i < 10; ++i) {
            saveData[i + 26] = 0;
        }
        for (i = 0; i < 5; ++i) {
            // On the 100 << 12 scale used by mood and the bars, need 4 starts at 40 << 12 = 163840
            // and the others at 80 << 12 = 327680. Mood starts at 60 << 12 and skill 4 at 100 <<
            // 12.
            setNeed(i, (4 == i) ? 163840 : 327680);
        }
        writeMood(245760);
        setCoins(25);
        // startingItems ends at its first negative entry, and startingGoals at its first 0.
        for (i = 0; GameData.startingItems[i] >= 0; ++i) {
            addItem(GameData.startingItems[i]);
        }
        setStage(1);
        setSkill(4, 409600);
        for (i = 0; GameData.startingGoals[i] != 0; ++i) {
            addGoal(GameData.startingGoals[i]);
        }
        // Set last, so isInitialized turns true only once the pet is filled in.
        saveData[9] = 1;
        pendingOwnerName = null;
        pendingPetName = null;
        // Scripts queued for the old pet are dropped; commitScript overwrites a slot before it is
        // used again.
        queueCount = 0;
    }

    /**
     * Add an item: set its one-time flag, or raise its count.
     *
     * @param id the index in ITEMS
     */
    public final void addItem(final int id) {
        final int flagBits = GameData.ITEMS[id][4];
        if (flagBits != 0) {
            // clear the other flags of the same group first
            for (int i = 0; GameData.flagGroups[i] != 0; ++i) {
                // Only the first group sharing a bit with the item is used. Its other bits are
                // cleared, so only one item of that group is set at a time.
                if ((flagBits & GameData.flagGroups[i]) != 0) {
                    final int others = GameData.flagGroups[i] & ~flagBits;
                    GameEngine.writeInt(GameEngine.readInt(saveData, 198) & ~others, saveData, 198);
                    break;
                }
            }
            GameEngine.writeInt(GameEngine.readInt(saveData, 198) | flagBits, saveData, 198);
            return;
        }
        // Items without flag bits are counted in the slot at ITEMS[id][5]. Each add gives the
        // amount below, which is 1 by default.
        int amount = 1;
        switch (id) {
            case 0:
                amount = 14;
                break;
            case 1:
                amount = 14;
                break;
            case 2:
                amount = 5;
                break;
            case 3:
                amount = 2;
                break;
            case 4:
                amount = 5;
                break;
            case 5:
                amount = 10;
                break;
            case 22:
                amount = 10;
                break;
            default:
                break;
        }
        final int slot = GameData.ITEMS[id][5];
        setSlot(slot, getSlot(slot) + amount);
    }

    /**
     * Buy the given item: add it and pay its price.
     */
    public final void buyItem(final int id) {
        addItem(id);
        // The absolute value is used, so a negative price in ITEMS costs the same as a positive
        // one.
        final int price = GameEngine.abs(GameData.ITEMS[id][2]);
        setCoins(getCoins() - price);
    }

    /**
     * @return the item count, or 1/0 for a flag entry
     */
    public final int getAvailability(final int id) {
        if (GameData.ITEMS[id][4] == 0) {
            return getSlot(GameData.ITEMS[id][5]);
        }
        if (hasItemFlag(GameData.ITEMS[id][4])) {
            return 1;
        }
        return 0;
    }

    /**
     * Write the save data to record 1 of the record store.
     */
    public final void saveRecord() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("simpets", true)) != null) {
                // The save always lives in record 1; in an empty store the first addRecord gets ID
                // 1.
                if (store.getNumRecords() >= 1) {
                    store.setRecord(1, saveData, 0, 315);
                } else {
                    store.addRecord(saveData, 0, 315);
                }
                store.closeRecordStore();
            }
            return;
        } catch (final Exception ex) {
            return;
        }
    }

    /**
     * Store the pet state that the closing play screen has just copied into the save data.
     */
    public final void releaseScreenData() {
        saveRecord();
    }

    public final void showQuestion(final int id) {
        final MapScene dialog = new MapScene(id, id, null);
        dialog.addItem(39, -1);
        dialog.addItem(38, 38);
        pushScene(dialog);
    }

    /**
     * Set the language and load its strings.
     *
     * @param newLanguage the language to set, from 1 to 5
     */
    public final void setLanguage(final int newLanguage) {
        if (newLanguage != language) {
            switch (newLanguage) {
                case 1: {
                    loadStrings(78);
                    break;
                }
                case 2: {
                    loadStrings(79);
                    break;
                }
                case 3: {
                    loadStrings(80);
                    break;
                }
                case 4: {
                    loadStrings(81);
                    break;
                }
                case 5: {
                    loadStrings(82);
                    break;
                }
                default:
                    break;
            }
            // Values outside 1 to 5 load no strings but are still stored.
            language = newLanguage;
            saveData[8] = (byte) language;
            for (int i = 0; i < scenes.count; ++i) {
                ((SpriteGroup) scenes.items[i]).reset();
            }
            // Fetched again because the old text came from the previous language's strings.
            statusText = GameEngine.getString(111);
        }
    }

    /**
     * Show the help dialog.
     *
     * @return <code>true</code>, always...
     */
    public final boolean showHelp() {
        final MapScene scene = new MapScene(35, 35, null);
        scene.addItem(36, -1);
        scene.addItem(2, 2);
        scene.addItem(8, 8);
        scene.addItem(1, 1);
        pushScene(scene);
        return true;
    }

    /**
     * Returns the encoded first goal of group whose bit is clear and which has a positive name.
     * Failing that it tries fallback, then fallback + 1, up to group 3, and returns 0 when none is
     * found.
     */
    private final int findNextGoal(final int group, final int fallback) {
        int mask = getCompletedGoals(group);
        int index;
        // Walks up from the lowest bit, skipping set bits and unnamed entries. It also stops once
        // no set bit remains, so past the highest set bit only the next position is checked. If
        // that one has no name, the next group is tried instead of looking further.
        for (index = 0; mask != 0 && index < 9 && ((mask & 1) != 0 || GameData.goalNames[index][group] <= 0); ++index, mask >>= 1) {
        }
        if (GameData.goalNames[index][group] > 0) {
            return group << 16 | 1 << index;
        }
        if (0 <= fallback && fallback < 4) {
            return findNextGoal(fallback, fallback + 1);
        }
        return 0;
    }

    public final boolean hasGoal(final int value) {
        for (int i = 0; i < 4; ++i) {
            if (getGoalSlot(i) == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Complete a goal: remove it from the slots, add the next one and queue the matching messages.
     */
    public final boolean completeGoal(final int value) {
        int index;
        for (index = 0; index < 4 && getGoalSlot(index) != value; ++index) {
        }
        if (index >= 4) {
            return false;
        }
        // Closes the gap so the slots stay packed from slot 0; slot 3 is always free afterwards.
        while (++index < 4) {
            setGoalSlot(index - 1, getGoalSlot(index));
        }
        setGoalSlot(3, 0);
        int group = value >> 16;
        int bitIndex = -1;
        // value holds a single bit, so the count gives its position, for example 3 for 0x0008.
        for (int mask = value & 0xffff; mask != 0; mask >>= 1) {
            ++bitIndex;
        }
        if (GameData.goalMessages[bitIndex][group] > 0) {
            // Message 185 takes the pet name as its argument; other messages take none.
            if (GameData.goalMessages[bitIndex][group] == 185) {
                setPendingScript(185);
                queueString(2001);
                commitScript();
            } else {
                playScript(GameData.goalMessages[bitIndex][group]);
            }
        }
        // Group 2 moves on to group 3 while group 3 has no goal added yet. findNextGoal then falls
        // back to group 2, and then to group 3.
        if (group == 2 && getCompletedGoals(3) == 0) {
            group = 3;
        }
        final int next;
        if ((next = findNextGoal(group, 2)) != 0 && addGoal(next)) {
            playScript(222);
            final int nextGroup = next >> 16;
            int nextBit = -1;
            for (int mask = next & 0xffff; mask != 0; mask >>= 1) {
                ++nextBit;
            }
            if (nextBit >= 0) {
                switch (nextGroup) {
                    case 0:
                        setPendingScript(275);
                        queueString(GameData.goalNames[nextBit][nextGroup]);
                        commitScript();
                        break;
                    case 1:
                        setPendingScript(276);
                        queueString(GameData.goalNames[nextBit][nextGroup]);
                        commitScript();
                        break;
                    case 2:
                    case 3:
                        setPendingScript(GameData.goalNames[nextBit][nextGroup]);
                        commitScript();
                        break;
                    default:
                        break;
                }
            }
        }
        // Read before the count at offset 58 grows, so a level change is seen only on the goal
        // that crosses a threshold.
        final int oldLevel = getLevel();
        int learned = getGoalsCompleted();
        ++learned;
        GameEngine.writeInt(learned, saveData, 58);
        final int newLevel;
        if ((newLevel = getLevel()) != oldLevel) {
            final int reward = GameData.levelTable[newLevel][2];
            // The notice shows the reward, and the reward is paid at once, which also adds it to
            // the total at offset 50.
            setPendingCommand(234);
            queueNumber(reward);
            commitScript();
            addPendingReward(reward);
            payPendingReward();
        }
        int total = 0;
        for (int col = 0; col < 4; ++col) {
            for (int row = 0; GameData.goalNames[row][col] >= 0; ++row) {
                ++total;
            }
        }
        // The count only grows, so once it reaches the number of goals, 203 is queued again on
        // every later completion.
        if (learned >= total) {
            setPendingScript(203);
            queueNumber(learned);
            commitScript();
        }
        return true;
    }

    /**
     * Returns the name of the highest group-0 goal already added, and -1 when there is none. The
     * goal in slot 0 is left out when it is a group-0 goal; an empty slot 0 clears no bit.
     */
    public final int getCurrentAction() {
        int mask = getCompletedGoals(0);
        final int first;
        if ((first = getGoalSlot(0)) >> 16 == 0) {
            mask &= ~(first & 0xffff);
        }
        int bitIndex = -1;
        for (; mask != 0; mask >>= 1) {
            ++bitIndex;
        }
        if (bitIndex >= 0 && bitIndex < 9) {
            return GameData.goalNames[bitIndex][0];
        }
        return -1;
    }

    /**
     * Counts the rows of levelTable whose column 3 is at most the completed count, and the row
     * with -1 there ends the table. If column 3 held 0, 5, 12, -1, a count of 6 would give level
     * 2.
     */
    public final int getLevel() {
        final int learned = getGoalsCompleted();
        int level;
        for (level = 0; GameData.levelTable[level][3] != -1 && learned >= GameData.levelTable[level][3]; ++level) {
        }
        return level;
    }

    public final void addMood(final int amount) {
        int value;
        // 409600 is 100 << 12, the top of the mood scale.
        if ((value = getMood() + amount) > 409600) {
            value = 409600;
        }
        writeMood(value);
    }

    public final void lowerMood(final int amount) {
        int value;
        if ((value = getMood() - amount) < 0) {
            value = 0;
        }
        writeMood(value);
    }

    /**
     * Returns one less than the index of the first threshold above value. A value below
     * ageThresholds[0] gives -1, and one at or above ageThresholds[3] gives 3.
     */
    public static int getAgeStage(final int value) {
        for (int i = 0; i < 4; ++i) {
            if (value < GameData.ageThresholds[i]) {
                return i - 1;
            }
        }
        return 3;
    }

    public static int getAgeThreshold(final int value) {
        // Scales a value on the 0 to 360 scale to percent; 180 gives 50.
        final int percent = value * 100 / 360;
        for (int i = 0; i < 4; ++i) {
            if (percent < GameData.ageThresholds[i]) {
                return GameData.ageThresholds[i];
            }
        }
        return GameData.ageThresholds[3];
    }

    /**
     * barColours rows hold a threshold and a color, and the first row whose threshold exceeds
     * value gives the color. The row with -1 as its threshold ends the table and gives the color
     * above all thresholds.
     */
    public static int lookupValue(final int value) {
        int i;
        for (i = 0; GameData.barColours[i][0] != -1 && value >= GameData.barColours[i][0]; ++i) {
        }
        return GameData.barColours[i][1];
    }

    /**
     * @param level the bar level, from 0 to 100 &lt;&lt; 12
     * @return the bar color for the level
     */
    public static int getBarColour(final int level) {
        return lookupValue(level);
    }

    /**
     * @param angle the pie angle, from 0 to 360 &lt;&lt; 12
     * @return the pie color, the bar color of the same fraction
     */
    public static int getPieColour(final int angle) {
        return lookupValue(angle * 100 / 360);
    }

    /**
     * @param mood the mood value, from 0 to 409600
     * @return the avatar sequence: 2 happy, 1 neutral, 0 sad
     */
    public static int moodFrame(final int mood) {
        // 307200 is 75 << 12 and 102400 is 25 << 12.
        if (mood >= 307200) {
            return 2;
        }
        if (mood >= 102400) {
            return 1;
        }
        return 0;
    }

    public final boolean isSoundPlaying(final int id) {
        if (sound != null && hasFlag(1)) {
            for (int i = 0; i < 6 && GameData.categorySounds[1][i] >= 0; ++i) {
                if (sound.isSoundPlaying(GameData.categorySounds[1][i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Play a random sound of the given category, if sound is enabled.
     */
    public final void playSound(int category) {
        if (sound != null && hasFlag(1)) {
            switch (category) {
                case 90:
                    // 90 to 92 choose a category by owner look 0: 9, 10 and 11 for look 0, and 6,
                    // 7 and 8 otherwise.
                    category = getOwnerLook(0) == 0 ? 9 : 6;
                    break;
                case 91:
                    category = getOwnerLook(0) == 0 ? 10 : 7;
                    break;
                case 92:
                    category = getOwnerLook(0) == 0 ? 11 : 8;
                    break;
                default:
                    break;
            }
            int count;
            for (count = 0; count < 6 && GameData.categorySounds[category][count] >= 0; ++count) {
            }
            if (count > 0) {
                int pick;
                if (count > 1) {
                    // The sign bit is masked so the remainder is never negative.
                    pick = (GameEngine.nextRandom() & 0x7fffffff) % count;
                } else {
                    pick = 0;
                }
                sound.play(GameData.categorySounds[category][pick]);
            }
        }
    }

    public final void playMusic() {
        if (sound != null && hasFlag(1)) {
            sound.playLooped(93);
        }
    }

    public final void vibrate() {
        if (sound != null && hasFlag(2)) {
            sound.vibrate(500);
        }
    }

    public final void stopMusic() {
        if (sound != null) {
            sound.stopLooped();
        }
    }

    private void releaseAudio() {
        if (sound != null) {
            sound.release();
        }
    }

    /**
     * Advance the start sequence.
     *
     * @return <code>1</code>, always...
     */
    public final int initGame() {
        // Acts only after the intro. startSteps[0] gives the first step and startSteps[step] the
        // one after it; -1 there keeps the current step.
        if (introTimer == 0) {
            MapScene scene = null;
            if (startStep == 0) {
                startStep = GameData.startSteps[0];
            }
            switch (startStep) {
                case 3: {
                    // Step 3 asks the sound question, which is answered through command 209.
                    scene = new MapScene(209, 209, null);
                    scene.addItem(38, 38);
                    scene.addItem(39, 39);
                    scene.leftSoftkeyPage = 25;
                    scene.rightSoftkeyPage = 5;
                    break;
                }
                case 4: {
                    // pendingAction 0 makes onPendingAction open the menu screen.
                    pendingAction = 0;
                    clearScenes();
                    break;
                }
                default:
                    break;
            }
            if (GameData.startSteps[startStep] != -1) {
                startStep = GameData.startSteps[startStep];
            }
            if (scene != null) {
                pushScene(scene);
            }
        }
        return 1;
    }

    /**
     * Push the screen selected by <code>pendingAction</code>.
     */
    public final void onPendingAction() {
        Menu screen;
        switch (pendingAction) {
            case 0:
                // Music restarts on resume only in the menu, not in the game screen.
                inMenu = true;
                screen = new MenuScreen();
                break;
            case 1:
                screen = new GridSelectScreen();
                break;
            case 2:
                screen = new StageSelectScreen();
                break;
            case 3:
                inMenu = false;
                screen = new GameScreen();
                break;
            case 4:
                screen = new ChoiceScreen(76);
                break;
            case 5:
                screen = new Actor2();
                break;
            default:
                return;
        }
        pushScene(screen);
    }

    /**
     * Run the intro logos while the intro timer is running, else update the game.
     *
     * @param timeElapsed the time elapsed since the last tick
     */
    public final int update(final int timeElapsed) {
        if (introTimer <= 0) {
            return super.update(timeElapsed);
        }
        // Nothing happens while a key is held.
        if (keysHeld != 0) {
            return 0;
        }
        // Any key with a bit in 0xF0020 ends only the current logo; the next one is loaded below
        // in the same tick.
        switch ((keysPressed & 0xF0020) != 0 ? 65568 : keysPressed) {
            case 65568:
            case 131072:
            case 262144: {
                introTimer = 0;
                break;
            }
        }
        introTimer -= timeElapsed;
        if (introTimer <= 0) {
            if (introImage != null) {
                introImage = null;
            }
            if (introSprite != null) {
                introSprite.release();
                introSprite = null;
            }
            ++introIndex;
            // introTable rows hold an image ID and a background color. A negative image ID ends
            // the intro, and 0 shows the color alone. Each logo stays for 3000 of the units passed
            // in timeElapsed.
            if (GameData.introTable[introIndex][0] >= 0) {
                introTimer = 3000;
                if (introImage == null && GameData.introTable[introIndex][0] > 0) {
                    introImage = GameEngine.loadImage(GameData.introTable[introIndex][0]);
                }
                // Only logo 1 gets the animation. It is centered by halving offsetX and offsetY
                // and turning them from 12-bit fixed point into pixels.
                if (1 == introIndex) {
                    introSprite = new AnimatedSprite();
                    if (introSprite != null) {
                        introSprite.loadSheet(2);
                        introSprite.setPosition((screenWidth >> 1) - (introSprite.offsetX >> 1 >> 12),
                                (screenHeight >> 1) - (introSprite.offsetY >> 1 >> 12));
                    }
                }
            } else {
                // initGame acts only when introTimer is 0, so the timer is cleared before the
                // call.
                introTimer = 0;
                initGame();
            }
        }
        return 0;
    }

    /**
     * Paint the intro logo while the intro timer is running, else the game.
     *
     * @param g the <code>Graphics</code> on which to paint
     */
    public final void paint(final Graphics g) {
        if (introTimer > 0) {
            if (introIndex >= 0) {
                g.setColor(GameData.introTable[introIndex][1]);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            if (introImage != null) {
                final int x = (screenWidth - introImage.getWidth()) >> 1;
                final int y = (screenHeight - introImage.getHeight()) >> 1;
                g.drawImage(introImage, x, y, 0);
            }
            if (introSprite != null) {
                introSprite.draw(g, introSprite.x, introSprite.y, screenWidth, screenHeight, 0, 0);
            }
        } else {
            super.paint(g);
        }
    }

    /**
     * Stop the music and release the audio before pausing.
     */
    public final void pause() {
        // Audio is stopped and released before the engine pauses; resume restarts only the music,
        // and only in the menu.
        stopMusic();
        releaseAudio();
        super.pause();
    }

    /**
     * Resume, and start the music again when <code>inMenu</code> is set.
     */
    public final void resume() {
        super.resume();
        if (inMenu) {
            playMusic();
        }
    }

    /**
     * Paint the frame background. A frame covering the whole screen is filled with a plain color, else a
     * rounded frame in three shades is drawn.
     *
     * @param g      the <code>Graphics</code> on which to paint
     * @param x      the x position of the left edge of the painted area
     * @param y      the y position of the top edge of the painted area
     * @param width  the width of the painted region
     * @param height the height of the painted region
     */
    public final void drawFrame(final Graphics g, final int x, final int y, final int width, final int height) {
        // Within 4 pixels of the screen size, the fill starts at 0,0 and x and y are not used.
        if (height >= screenHeight - 4 && width >= screenWidth - 4) {
            g.setColor(3689872);
            g.fillRect(0, 0, width, height);
        } else {
            g.setColor(1645101);
            g.drawRect(x + 2, y - 1, width - 4, height + 2);
            g.fillRect(x + 3, y - 2, width - 5, height + 5);
            g.fillRect(x + 1, y, width - 1, height + 1);
            g.setColor(4672127);
            g.drawRect(x + 2, y - 1, width - 5, height + 1);
            g.fillRect(x + 3, y - 2, width - 6, height + 4);
            g.fillRect(x + 1, y, width - 2, height);
            g.setColor(5463451);
            g.fillRect(x + 4, y, width - 8, height);
            g.fillRect(x + 3, y + 1, width - 6, height - 2);
        }
    }

    /**
     * Paint the progress bar of five sprites filled up to the given percentage, then the text lines below it.
     *
     * @param g        the <code>Graphics</code> on which to paint
     * @param progress the progress, from 0 to 99
     */
    public final void drawScene(final Graphics g, final int progress) {
        int h = 0;
        int y = screenHeight >> 1;
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        if (progressBar != null) {
            final int cellWidth = screenWidth / 5;
            int i = 0;
            int cellX = 0;
            int fillEnd = 0;
            int w = progressBar.offsetX >> 12;
            h = (progressBar.offsetY >> 12);
            y -= h >> 1;
            int clamped = progress;
            if (clamped > 99) {
                clamped = 99;
            }
            // Progress 99 maps to screenWidth - cellWidth + w. Example: screenWidth 240 and w 20
            // give cellWidth 48, cells at x 14, 62, 110, 158 and 206, and fillEnd 212 at 99.
            // Progress 50 gives fillEnd 107, so the first two cells are full and the third is
            // empty.
            fillEnd = clamped * (screenWidth - (cellWidth - w)) / 99;
            drawFrame(g, 0, 0, screenWidth, screenHeight);
            final int halfGap = (cellWidth >> 1) - (w >> 1);
            for (i = 0; i < 5; ++i) {
                cellX = i * cellWidth + (cellWidth >> 1) - (w >> 1);
                // All five cells are drawn empty with sequence 0 first, then the filled ones with
                // sequence 1 over them.
                progressBar.setSequence(0, 0, false);
                progressBar.draw(g, cellX, y, w, h, 0, 0);
            }
            for (i = 0; i < 5; ++i) {
                cellX = i * cellWidth + (cellWidth >> 1) - (w >> 1);
                if (cellX <= fillEnd) {
                    int drawWidth;
                    // The cell that fillEnd falls into is cut. Progress 60 gives fillEnd 128, so
                    // the cell at 110 gets width 20 - 2 + 14 = 32.
                    if (cellX + w > fillEnd) {
                        drawWidth = w - (cellX + w - fillEnd) + halfGap;
                    } else {
                        drawWidth = w;
                    }
                    progressBar.setSequence(1, 0, false);
                    progressBar.draw(g, cellX, y, drawWidth, h, 0, 0);
                }
            }
        }
        // The status text goes one line below the bar, and the transition scene's text two and a
        // half lines below.
        y += h;
        final Menu transition = (Menu) transitionScene;
        final int lineHeight = textRenderer.lineHeight;
        if (transition != null && transition.resource != null) {
            final byte[] text = transition.resource;
            textRenderer.drawText(g, 0, y + (lineHeight << 1) + (lineHeight >> 1), screenWidth, lineHeight, 4, text, 0, 0, GameEngine.stringLength(text), false, null);
        }
        if (statusText != null) {
            textRenderer.drawText(g, 0, y + lineHeight, screenWidth, lineHeight, 4, statusText, 0, 0, GameEngine.stringLength(statusText), false, null);
        }
        // Restores the clip saved at the start, so the caller's clip is left as it was.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Save the data, stop the audio and release the images and sprites.
     */
    public final void onExit() {
        if (pendingOwnerName != null) {
            pendingOwnerName = null;
        }
        if (pendingPetName != null) {
            pendingPetName = null;
        }
        try {
            super.onExit();
        } catch (final Exception ex) {
        }
        saveRecord();
        stopMusic();
        releaseAudio();
        if (introImage != null) {
            introImage = null;
        }
        if (introSprite != null) {
            introSprite.release();
            introSprite = null;
        }
        if (progressBar != null) {
            progressBar.release();
            progressBar = null;
        }
    }

    /**
     * Create the text renderer, the progress bar sprite and the multi-tap key tables, load the sounds and
     * read the save data; data with another version is replaced by defaults.
     */
    protected final void onStart() {
        final SoundManager soundManager = getSound();
        resourceSizes = Config.resourceSizes;
        textRenderer = new TextRenderer();
        textRenderer.init(0);
        progressBar = new AnimatedSprite();
        if (progressBar != null) {
            progressBar.loadSheet(32);
            progressBar.setSequence(0, 0, false);
            progressBar.setPosition(screenWidth << 12 >> 1, screenHeight << 12 >> 1);
        }
        if (soundManager != null) {
            soundManager.addSound(93);
            final SoundManager manager = getSound();
            // Up to six sounds for each of the 16 categories; a negative entry ends a category.
            for (int i = 0; i < 16; ++i) {
                for (int j = 0; j < 6 && GameData.categorySounds[i][j] >= 0; ++j) {
                    manager.addSound(GameData.categorySounds[i][j]);
                }
            }
        }
        int j = 100;
        if (sound != null) {
            sound.setLoopVolume(j);
        }
        j = 0;
        keyChars[j] = new byte[] { 48, 0 };
        keyChars[++j] = new byte[] { 49, 0 };
        keyChars[++j] = new byte[] { 97, 98, 99, 50, 0 };
        keyChars[++j] = new byte[] { 100, 101, 102, 51, 0 };
        keyChars[++j] = new byte[] { 103, 104, 105, 52, 0 };
        keyChars[++j] = new byte[] { 106, 107, 108, 53, 0 };
        keyChars[++j] = new byte[] { 109, 110, 111, 54, 0 };
        keyChars[++j] = new byte[] { 112, 113, 114, 115, 55, 0 };
        keyChars[++j] = new byte[] { 116, 117, 118, 56, 0 };
        keyChars[++j] = new byte[] { 119, 120, 121, 122, 57, 0 };
        keyChars[++j] = null;
        lastAction = 0;
        // Defaults are set first, so a missing store, a failed read or a short record still leaves
        // a usable state.
        for (int i = 0; i < 315; ++i) {
            saveData[i] = 0;
        }
        // Bits 1 and 2 turn on sound and vibration; playSound and playMusic check bit 1, and
        // vibrate checks bit 2.
        setFlag(3);
        language = 1;
        saveData[8] = 0;
        writeVersion(20);
        try {
            RecordStore recStore;
            if ((recStore = RecordStore.openRecordStore("simpets", false)) != null) {
                if (recStore.getNumRecords() >= 1) {
                    recStore.getRecord(1, saveData, 0);
                }
                recStore.closeRecordStore();
            }
        } catch (final Exception ex) {
        }
        // Data of any other version is dropped and rebuilt with the same defaults as above.
        if (GameEngine.readInt(saveData, 0) != 20) {
            for (int i = 0; i < 315; ++i) {
                saveData[i] = 0;
            }
            setFlag(3);
            language = 1;
            saveData[8] = 0;
            writeVersion(20);
        }
        // Forced to 0 so setLanguage below never skips the load as unchanged. With no saved
        // language, the strings for language 1 are loaded but language stays 0. A later
        // setLanguage(1) therefore still runs.
        language = 0;
        if (saveData[8] == 0) {
            loadStrings(78);
        } else {
            setLanguage(saveData[8]);
        }
        statusText = GameEngine.getString(111);
    }

    /**
     * Handle the command's IDs returned or encountered by the game's scenes.
     */
    public final int handleCommand(final int value, final int commandId) {
        SlotMenu scene = null;
        switch (commandId) {
            case 122:
            case 35: {
                switch (value) {
                    case 124: {
                        scene = new SlotMenu(70);
                        break;
                    }
                    case 8: {
                        scene = new SlotMenu(71);
                        break;
                    }
                    case 2: {
                        scene = new SelectorScreen(74);
                        break;
                    }
                    case 1: { // restart the start sequence
                        clearScenes();
                        initGame();
                        break;
                    }
                    case 176:
                    case 175: {
                        // find the slot order entry for this command
                        int j = 2;
                        int order = 0;
                        while (--j >= 0) {
                            if (GameData.LOCATIONS[j][1] == value) {
                                order = j;
                                break;
                            }
                        }
                        setLocation(order);
                        // Command 61 stops and releases the audio, clears the scenes and opens the
                        // game screen.
                        handleCommand(0, 61);
                        break;
                    }
                }
                break;
            }
            case 28: {
                buyItem(value);
                discardScene(getCurrentScene());
                break;
            }
            case 362: {
                // On 38 the pending owner name and looks are cleared and the grid select screen
                // opens.
                if (value == 38) {
                    if (pendingOwnerName != null) {
                        pendingOwnerName = null;
                    }
                    for (int i = 0; i < 4; ++i) {
                        ownerLooks[i] = 0;
                    }
                    clearScenes();
                    pendingAction = 1;
                }
                break;
            }
            case 209: {
                switch (value) {
                    case 38: {
                        // 38 turns sound flag 1 on and 39 turns it off; any other value returns
                        // without going on.
                        setFlag(1);
                        break;
                    }
                    case 39: {
                        clearFlag(1);
                        break;
                    }
                    default:
                        return 0;
                }
                // An existing pet goes straight to the game; otherwise the start sequence goes on
                // to its next step.
                if (isInitialized()) {
                    setLocation(0);
                    handleCommand(0, 61);
                } else {
                    initGame();
                }
                break;
            }
            case 95:
            case 98: {
                setLocation(0);
                handleCommand(0, 61);
                break;
            }
            case 61: {
                stopMusic();
                releaseAudio();
                clearScenes();
                pendingAction = 3;
                break;
            }
            case 37: {
                if (value == 38) {
                    finished = true;
                    break;
                }
                break;
            }
            case 373: {
                if (value == 38) {
                    checkMoreGames();
                }
                break;
            }
        }
        if (scene != null) {
            pushScene(scene);
        }
        return 0;
    }

    /**
     * On the first call, read the application properties <code>MoreGames_Impl</code> and
     * <code>MoreGames_WAP_URI</code> into {@link #moreGamesMode} and the stored URI. On later calls,
     * show the "More Games" dialog (mode 1) or open the URI and exit (mode 2).
     *
     * <ol>
     * <li><code>MoreGames_Impl</code> is <code>static</code> - mode 1.</li>
     * <li><code>MoreGames_Impl</code> is <code>wap</code> or <code>wapstatic</code> and
     *     <code>MoreGames_WAP_URI</code> is not empty - mode 2; otherwise <code>wapstatic</code> gives mode 1.</li>
     * </ol>
     */
    public final void checkMoreGames() {
        int newMode = 0;
        // The constructor makes the first call, so the properties are read once and later calls
        // act on them.
        if (moreGamesMode == -1) { // read the settings from the application properties
            final String uri = BundleMidlet.instance.getAppProperty("MoreGames_WAP_URI");
            String impl = BundleMidlet.instance.getAppProperty("MoreGames_Impl");
            if (impl != null) {
                impl = impl.trim();
                impl = impl.toLowerCase();
            }
            String trimmedUri;
            if (uri != null) {
                trimmedUri = uri.trim();
            } else {
                trimmedUri = uri;
            }
            // wapstatic falls back to the dialog when the URI is empty. wap with an empty URI, or
            // any other value, gives mode 0, where later calls do nothing.
            if (impl != null && impl.length() > 0) {
                if (impl.equals("static")) {
                    newMode = 1;
                } else if (impl.equals("wap") || impl.equals("wapstatic")) {
                    if (impl.equals("wapstatic")) {
                        newMode = 1;
                    }
                    if (trimmedUri != null && trimmedUri.length() > 0 && trimmedUri.compareTo("") != 0) {
                        newMode = 2;
                    }
                }
            }
            moreGamesMode = newMode;
            moreGamesUrl = trimmedUri;
        } else {
            final String url = moreGamesUrl;
            switch (moreGamesMode) {
                case 1: {
                    pushScene(new ResourcePanel(363, 360));
                    break;
                }
                case 2: {
                    if (url != null) {
                        try {
                            // If platformRequest throws, notifyDestroyed is skipped and the game
                            // goes on.
                            BundleMidlet.instance.platformRequest(url);
                            BundleMidlet.instance.notifyDestroyed();
                        } catch (final Exception ex) {
                        }
                    }
                    break;
                }
            }
        }
    }

}
