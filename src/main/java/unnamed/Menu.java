package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Data-driven menu/HUD screen that spawns child entity sprites from binary
 * resources based on the menu's {@code menuId}.
 * <p>
 * Each menu is defined by a binary resource (identified by {@code menuId})
 * containing:
 * <ol>
 *   <li><b>Header (23 bytes)</b><br>
 *       Bytes 0-3: skipped<br>
 *       Byte 4: entry count<br>
 *       Bytes 5-8: background image resource ID (or -1 for none)<br>
 *       Bytes 9-12: background color<br>
 *       Bytes 13-14: clip region x<br>
 *       Bytes 15-16: clip region y<br>
 *       Bytes 17-18: (skip)<br>
 *       Bytes 19-20: clip width<br>
 *       Bytes 21-22: clip height</li>
 *   <li><b>Entries</b> — each entry describes a child entity with a 1-byte
 *       type tag followed by type-specific fields (see {@link #load})</li>
 * </ol>
 * <p>
 * Input is handled by matching pressed keys against key sequences registered
 * with {@link #addSlot}; a completed sequence triggers {@link #onOption},
 * which subclasses override to handle their options.
 */
public class Menu extends SpriteGroup {

    // ── Construction ──

    /** Resource ID for this menu's binary definition (-1 for none). */
    protected int menuId;

    /** Direct byte array of the binary menu data (loaded during {@link #load(int)}). */
    private byte[] data;

    /** Read offset into {@link #data} (persists across calls). */
    private int offset;

    /** Whether the background is drawn, clipped to the menu's bounds. */
    protected boolean clipped;

    // ── Binary data layout ──

    /** Total number of entries listed in the menu header (byte 4). */
    private int entryCount;

    /** Number of entries processed so far across all calls. */
    private int entriesRead;

    /** Loading progress added per batch of entries. */
    private int progressStep;

    // ── Appearance ──

    /** Background fill color (bytes 9-12 of the header). */
    private int bgColor;

    /** Background image resource (loaded via {@link GameEngine#loadImage}), or null. */
    private Image image;

    /** String resource loaded for some menu ids. */
    protected byte[] resource;

    // ── Input slots ──

    /** Number of registered slots. */
    private int slotCount;

    /** Value stored for each slot (param passed to {@link #onOption}). */
    private int[] slotValues = new int[16];

    /**
     * Key sequences for each slot: entry {@code p} is the key mask that must
     * be held at phase {@code p}; a 0 entry ends the sequence.
     */
    private int[][] slotTags = new int[16][];

    /** Pending flags: slots whose key sequence still matches the keys entered so far. */
    private boolean[] slotPending = new boolean[16];

    // ── State ──

    /** Currently selected slot index (-1 = inactive / no slot selected). */
    private int selected;

    /** Current phase depth in the slot's key sequence (0-based). */
    private int phase;

    /** Countdown timer (ms) before a partly entered key sequence is reset. */
    protected int timer;

    // ─── Lifecycle ───

    /**
     * Constructs a menu instance for the specified menu ID.
     * Sets up initial state: inactive, clipped, resources resolved for known IDs.
     *
     * @param menuId menu identifier
     */
    public Menu(int menuId) {
        PetGame game = (PetGame) GameEngine.instance;
        this.menuId = menuId;
        selected = -1;
        clipped = true;

        // Only ids 67, 68 and 72 get a string resource here; for every other id, resource stays
        // null.
        switch (menuId) {
            case 67:
                resource = GameEngine.getString(268);
                break;
            case 68:
                resource = GameEngine.getString(1);
                break;
            case 72:
                // For this id, locations other than 0 and 1 leave resource null.
                if (game.getLocation() == 0) {
                    resource = GameEngine.getString(176);
                } else if (game.getLocation() == 1) {
                    resource = GameEngine.getString(175);
                }
                break;
        }
    }

    /**
     * Registers a slot for input processing.
     * Subclasses override {@link #onOption(int)} to branch on the slot value.
     * At most 16 slots are kept.
     *
     * @param value     slot identifier / option code passed to {@link #onOption}
     * @param inputTags key sequence: {@code inputTags[p]} is the key mask for
     *                  phase {@code p}, and a 0 entry ends the sequence.
     */
    protected final void addSlot(int value, int[] inputTags) {
        // Registrations beyond the sixteenth are dropped without notice, because the slot arrays
        // hold 16 entries.
        if (slotCount < 16) {
            slotValues[slotCount] = value;
            // The sequence array is kept as given, so later changes to it change matching.
            // handleInput reads index 1 on the first match and index phase + 1 after that. Every
            // sequence therefore needs at least two entries and a 0 before its end.
            slotTags[slotCount] = inputTags;
            // A new slot starts out not pending.
            slotPending[slotCount] = false;
            slotCount++;
        }
    }

    /**
     * Override-able slot handler. Called by {@link #handleInput} when a slot's
     * key sequence has been completed.
     * <p>
     * Default: slot 0 toggles {@link GameEngine#showMemory}.
     *
     * @param slot registered slot value that was triggered
     */
    public void onOption(int slot) {
        // Only value 0 has a default action; other values do nothing unless a subclass handles
        // them.
        switch (slot) {
            case 0:
                GameEngine.instance.showMemory = !GameEngine.instance.showMemory;
                break;
        }
    }

    /**
     * Filters incoming entities. Children with type 99 are hidden and assigned
     * to {@link SpriteGroup#leftSoftkeyLabel}; children with type 98 are hidden and
     * assigned to {@link SpriteGroup#rightSoftkeyLabel}.
     *
     * @param child entity being registered
     * @return always accepted (true)
     */
    @Override
    public boolean acceptSprite(Entity child) {
        int typeId = child.typeId;
        // Softkey labels still stay as ordinary children, only hidden. A later child with the same
        // type replaces the stored label.
        if (typeId == 99) {
            this.leftSoftkeyLabel = child;
            leftSoftkeyLabel.visible = false;
        } else if (typeId == 98) {
            rightSoftkeyLabel = child;
            rightSoftkeyLabel.visible = false;
        }
        return true;
    }

    // ─── Close ───

    /**
     * Releases the background image loaded in {@link #load(int)}, then
     * delegates to parent.
     *
     * @return result from parent
     */
    @Override
    public int close() {
        if (image != null) {
            image = null;
        }
        return super.close();
    }

    // ─── Loading (state machine) ───

    /**
     * State machine that loads the binary menu definition and spawns/configures
     * child entities. Uses a time-sliced approach: creates up to 8 entities
     * per frame through successive calls.
     * <p>
     * <b>Stage 0 — Header processing:</b> reads the header, loads the
     * background image, sets clip and colors, calculates the progress step.
     * <p>
     * <b>Later stages — Entity creation:</b> reads up to 8 entries per call,
     * constructing Entity, AnimatedSprite, TextField, or StyledShape entities
     * based on each entry's 1-byte type tag, then adds the progress step.
     * <p>
     * Once progress reaches 100, the data is released and the call is
     * delegated to {@link SpriteGroup#load(int)}.
     *
     * @param stage current progress value
     * @return next progress value, or the parent's result
     */
    @Override
    public int load(int stage) {
        // With a negative menuId nothing is loaded and the stage passed in is returned unchanged.
        if (menuId > -1) {
            Entity entity;
            int[] bounds = new int[4];        // x, y, width, height in fixed-point

            if (stage == 0) {
                // Load menu binary data and skip the first 4 bytes
                offset = 0;
                data = GameEngine.readResource(menuId);
                offset += 4;

                // Header: entry count (1 byte at offset 4)
                entryCount = data[offset] & 255;
                offset++;

                // Progress per batch of 8 entries, so that all batches add up to about 100.
                // With 8 or fewer entries a single batch completes loading.
                if (entryCount <= 8) {
                    progressStep = 100;
                } else {
                    // Example with 20 entries: 20 << 12 >> 3 is 10240 (2.5 batches) and 100 / 2.5
                    // gives 40. Batches of 8, 8 and 4 then take progress from 1 to 121. The
                    // quotient is truncated, so the steps can fall short: with 255 entries the
                    // step is 3, and 32 batches reach only 97.
                    progressStep = GameEngine.fixedDiv(409600, entryCount << 12 >> 3) >> 12; // 409600 = 100 << 12
                }

                // Background image ID (4 bytes): load image if non-negative
                int imgId = GameEngine.readIntLittle(data, offset);
                offset += 4;
                // Any negative id means no image, and paintChildren fills with bgColor instead.
                if (imgId > -1) {
                    image = GameEngine.loadImage(imgId);
                }

                // Background color (4 bytes)
                bgColor = GameEngine.readIntLittle(data, offset);
                offset += 4;

                // Clip region: x, y (2 bytes each), 2 skipped bytes,
                // width, height (2 bytes each) — converted to fixed-point
                bounds[0] = GameEngine.readShortLittle(data, offset) << 12;
                offset += 2;
                bounds[1] = GameEngine.readShortLittle(data, offset) << 12;
                offset += 2;
                offset += 2;               // skip 2 bytes
                bounds[2] = GameEngine.readShortLittle(data, offset) << 12;
                // offsetX and offsetY carry the menu's width and height in fixed point, not a
                // position.
                offsetX = bounds[2];           // set width
                offset += 2;
                bounds[3] = GameEngine.readShortLittle(data, offset) << 12;
                offsetY = bounds[3];           // set height
                offset += 2;

                // Apply clip rectangle
                setClip(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3]);

                // Progress goes on from 1 rather than 0, because a stage of 0 would reread the
                // header on the next call.
                stage = 1;               // advance to entity creation
            } else if (data != null) {
                // ── Entity creation: up to 8 entries per frame ──
                int maxPerFrame = 8;

                // If fewer entries remain, reduce batch size
                if (entryCount - entriesRead >= 0 && entryCount - entriesRead < 8) {
                    // Once every entry has been read this is 0, so a call only adds progressStep.
                    // That repeats until progress reaches 100; the 255-entry case needs one such
                    // call.
                    maxPerFrame = entryCount - entriesRead;
                }

                // Loop to create entities
                int i = 0;
                while (true) {
                    if (i >= maxPerFrame) {
                        // All entries in this batch processed — advance progress
                        stage += progressStep;
                        break;
                    }

                    // Entry type tag (1 byte)
                    int entryType = data[offset] & 255;
                    offset++;
                    // Entries with an unknown tag still count toward entriesRead.
                    entriesRead++;

                    // Create entity based on type tag
                    switch (entryType) {
                        case 1:
                            entity = new Entity();
                            break;
                        case 2:
                            entity = new AnimatedSprite();
                            break;
                        case 3:
                            entity = new TextField();
                            break;
                        case 4:
                            entity = new StyledShape();
                            break;
                        default:
                            // An unknown tag consumes only its own byte. Such an entry must carry
                            // no further data, or every later entry is read from the wrong offset.
                            entity = null;
                            break;
                    }

                    if (entity != null) {
                        // Common entity fields (type, flags, coords)
                        int typeId = GameEngine.readIntLittle(data, offset);
                        offset += 4;
                        entity.typeId = typeId;

                        int commonFlags = GameEngine.readIntLittle(data, offset);
                        offset += 4;
                        entity.flags = commonFlags;

                        // Visibility (1 byte != 0 = visible)
                        int vis = data[offset] & 255;
                        offset++;
                        if (vis == 0) {
                            entity.visible = false;
                        } else {
                            entity.visible = true;
                        }

                        // Fixed-point coordinates
                        entity.x = GameEngine.readShortLittle(data, offset) << 12;
                        offset += 2;
                        entity.y = GameEngine.readShortLittle(data, offset) << 12;
                        offset += 2;

                        // Depth (signed: values from 0x08000000 up get 0x10000000 subtracted)
                        int depth = GameEngine.readShortLittle(data, offset) << 12;
                        // Makes the 16-bit depth signed after the shift. Raw 0xFFFF gives
                        // 0x0FFFF000; subtracting 0x10000000 leaves -4096, which is -1 in fixed
                        // point.
                        if (depth >= 134217728) {
                            depth -= 268435456;
                        }
                        entity.setDepth(depth);
                        offset += 2;

                        // Size from data (fixed-point)
                        entity.offsetX = GameEngine.readShortLittle(data, offset) << 12;
                        offset += 2;
                        entity.offsetY = GameEngine.readShortLittle(data, offset) << 12;
                        offset += 2;

                        // Runs only after position and size are both set, so it sees this entry's
                        // final values.
                        entity.updateBounds();

                        // ── Type-specific setup ──

                        if (entryType == 2) {
                            // AnimatedSprite: load image ID and set initial sequence
                            int imgId = GameEngine.readIntLittle(data, offset);
                            // Type 2 adds 5 bytes: sheet id 4, sequence index 1.
                            offset += 4;
                            int seqIdx = data[offset] & 255;
                            // The sequence byte is consumed even when no sheet loads, which keeps
                            // the offset on the next entry.
                            offset++;
                            // A negative id or a failed loadSheet leaves the sprite with no
                            // sequence set.
                            if (imgId > -1 && entity.loadSheet(imgId)) {
                                ((AnimatedSprite) entity).setSequence(seqIdx, 0, false);
                            }

                        } else if (entryType == 3) {
                            // TextField: load text page, packed properties
                            int pageId = GameEngine.readIntLittle(data, offset);
                            // Type 3 adds 17 bytes: page id 4, a skipped 4-byte field, style 1,
                            // background color 4, border color 4.
                            offset += 4;
                            // A negative page id leaves the field without text.
                            if (pageId > -1) {
                                ((TextField) entity).loadPage(pageId);
                            }

                            // Skip a 4-byte field
                            offset += 4;

                            // Packed style byte (1 byte):
                            //   high 4 bits = alignment
                            //   low 4 bits  = font style
                            int packedStyle = data[offset] & 255;
                            // Example: a style byte of 0x21 gives alignment 2 and font style 1.
                            offset++;
                            ((TextField) entity).alignment = (packedStyle >> 4) & 15;
                            ((TextField) entity).fontStyle = packedStyle & 15;

                            // Background color
                            int tfBgColor = GameEngine.readIntLittle(data, offset);
                            offset += 4;
                            ((TextField) entity).bgColor = tfBgColor;

                            // Border color
                            int borderColor = GameEngine.readIntLittle(data, offset);
                            offset += 4;
                            ((TextField) entity).borderColor = borderColor;
                        }
                        // Type 1 (generic Entity) and type 4 (StyledShape)
                        // consume the common fields already read — no further data.

                        // ── Register child or mark as pending ──
                        if (acceptSprite(entity)) {
                            addChild(entity);
                        } else {
                            entity.dead = true;
                            pending.add(entity);
                        }
                    }

                    // The counter advances for unknown tags too, so every entry in a batch is
                    // consumed whatever its tag.
                    i++;
                }
            }

            // Once progress reaches 100: release menu data, delegate to parent
            if (stage >= 100) {
                if (data != null) {
                    // With data released, a later call with a nonzero stage skips entity creation
                    // and only reaches the delegation below.
                    data = null;
                }
                // The parent starts from its own stage 0 and its result is returned. From here on
                // the caller sees the parent's progress.
                stage = super.load(0);
            }
        }

        return stage;
    }

    // ─── Rendering ───

    /**
     * Renders the menu with optional background color/image and then
     * delegates to parent for child rendering.
     * <p>
     * If the menu is clipped, sets the clip rectangle to the menu's bounds
     * and fills with {@link #bgColor} or draws {@link #image}.
     *
     * @param g graphics context
     */
    @Override
    public void paintChildren(Graphics g) {
        // When clipped is false, no background is drawn and the graphics clip is left as it was.
        if (clipped) {
            // clip holds corners, not a size, so the width is clip[2] - clip[0]. Corners 32768 and
            // 294912 (8 and 72 in fixed point) give a clip 64 pixels wide.
            g.setClip(clip[0] >> 12, clip[1] >> 12, (clip[2] - clip[0]) >> 12, (clip[3] - clip[1]) >> 12);
            if (image != null) {
                // The image goes at the menu's own x and y with anchor 0, which MIDP treats as
                // top-left; the clip above trims it.
                g.drawImage(image, x >> 12, y >> 12, 0);
            } else {
                g.setColor(bgColor);
                // The fill starts at the clip corner and is trimmed to the clip, whatever width
                // and height hold.
                g.fillRect(clip[0] >> 12, clip[1] >> 12, width >> 12, height >> 12);
            }
        }
        super.paintChildren(g);
    }

    // ─── Update ───

    /**
     * Decrements the input sequence timer and delegates to parent.
     *
     * @param dt delta time in milliseconds
     */
    @Override
    public void update(int dt) {
        // The timer only counts down while positive. handleInput treats 0 or below as expired and
        // clears the sequence state.
        if (timer > 0) {
            timer -= dt;
        }
        super.update(dt);
    }

    // ─── Input handling ───

    /**
     * Matches the pressed keys against the registered slots' key sequences.
     * <p>
     * When no slot is selected (selected &lt; 0), the first slot whose
     * phase-0 key is held is selected. If its sequence ends there, the option
     * fires immediately; otherwise a 1-second timer is started and later
     * matching slots are marked pending (a later one whose sequence ends
     * there fires instead).
     * <p>
     * When a slot is selected, its key for the current phase is checked. If
     * it is no longer held, selection moves on to the next pending slot that
     * still matches; pending slots that no longer match are dropped. A slot
     * whose sequence ends at the next phase triggers {@link #onOption} with
     * its value.
     * <p>
     * When the timer runs out, the selection, phase and pending flags are
     * reset.
     */
    @Override
    public void handleInput() {
        GameEngine engine = GameEngine.instance;
        int keys = engine.keysPressed;
        boolean completed = false;

        if (selected < 0) {
            // Initial phase: scan for first matching slot at phase 0
            for (int i = 0; i < slotCount; i++) {
                // Any bit shared between the held keys and the phase-0 mask counts as a match; a 0
                // mask never matches.
                if ((keys & slotTags[i][0]) != 0) {
                    selected = i;
                    // Phase 1 means the next call checks the second key of this sequence.
                    phase = 1;

                    if (slotTags[i][1] == 0) {
                        completed = true;
                    } else {
                        timer = 1000;    // 1 second to continue the sequence
                    }
                    break;
                }
            }

            // After picking the first slot, scan for later matches at phase 0
            if (!completed && selected >= 0) {
                // Only later slots are scanned, so the earliest matching slot stays selected
                // unless a later sequence ends at this key.
                for (int i = selected + 1; i < slotCount; i++) {
                    if ((keys & slotTags[i][0]) != 0) {
                        if (slotTags[i][1] == 0) {
                            completed = true;
                            // A later one-key sequence fires in place of the earlier, longer one.
                            selected = i;
                            break;
                        }
                        // Pending slots are the candidates taken over when the selected slot's
                        // next key is not held.
                        slotPending[i] = true;   // mark as pending: may still match at later phases
                    }
                }
            }
        } else {
            // Active phase: advance through the slot's key sequence
            if ((keys & slotTags[selected][phase]) == 0) {
                // Current slot's key released: find the next pending slot still matching
                int start = selected + 1;
                // Cleared first so it stays -1 when no pending slot matches.
                selected = -1;
                for (int i = start; i < slotCount; i++) {
                    if (slotPending[i]) {
                        // Candidates are tested at the same phase the released slot failed on.
                        if ((keys & slotTags[i][phase]) != 0) {
                            selected = i;
                            break;
                        }
                        // A pending slot that misses one phase is dropped for the rest of this
                        // sequence.
                        slotPending[i] = false;
                    }
                }

                if (selected >= 0) {
                    int nextPhase = phase + 1;
                    // Reading phase + 1 here is why each sequence needs a 0 before its end.
                    if (slotTags[selected][nextPhase] == 0) {
                        completed = true;
                    }

                    // If no sequence ended yet, scan later pending slots for one that ends here
                    if (!completed) {
                        for (int i = selected + 1; i < slotCount; i++) {
                            if (slotPending[i]) {
                                if ((keys & slotTags[i][phase]) != 0) {
                                    if (slotTags[i][nextPhase] == 0) {
                                        selected = i;
                                        completed = true;
                                        break;
                                    }
                                } else {
                                    slotPending[i] = false;
                                }
                            }
                        }
                    }
                    // Advanced even on completion; the reset below sets it back to 0 in that case.
                    phase = nextPhase;
                } else {
                    // No pending slot left: start over
                    phase = 0;
                }
            } else {
                // Current slot's key still held: check whether its sequence ends
                int nextPhase = phase + 1;
                if (slotTags[selected][nextPhase] == 0) {
                    completed = true;
                }

                // If no sequence ended yet, scan later pending slots for one that ends here
                if (!completed) {
                    for (int i = selected + 1; i < slotCount; i++) {
                        if (slotPending[i]) {
                            if ((keys & slotTags[i][phase]) != 0) {
                                if (slotTags[i][nextPhase] == 0) {
                                    selected = i;
                                    completed = true;
                                    break;
                                }
                            } else {
                                slotPending[i] = false;
                            }
                        }
                    }
                }
                phase = nextPhase;
            }

            // Restarted on every call that began with a slot selected, including one where the
            // match was just lost.
            timer = 1000;         // restart the timer on each interaction
        }

        // Fire the option if a sequence was completed
        if (completed) {
            // The registered value is passed, not the slot index.
            onOption(slotValues[selected]);
            timer = 0;            // clear the timer so the state is reset below
        }

        // Reset the input state if the timer has expired or was never started
        if (timer <= 0) {
            timer = 0;
            selected = -1;
            phase = 0;

            // Clear all pending flags
            for (int i = 0; i < slotCount; i++) {
                slotPending[i] = false;
            }
        }

        // Runs on every call, whether or not an option fired.
        super.handleInput();
    }
}
