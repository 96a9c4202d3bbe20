package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * UI text element entity drawn through a shared {@link TextRenderer}.
 * <p>
 * Provides a text display/editing widget:
 * <ul>
 *   <li><b>Static text mode</b> — loads string resources from the string table
 *       ({@link #loadPage}) or accepts raw bytes ({@link #setText}) with
 *       automatic buffer growth via {@link #insertChar}/{@link #deleteChar}</li>
 *   <li><b>Numeric display</b> — {@link #setNumber} formats integers with
 *       comma separators (thousands grouping)</li>
 *   <li><b>Input mode</b> — {@link #pressKey} handles multi-char cycling
 *       (T9-style), backspace, direction keys (cursor move), and an optional
 *       length limit via {@code maxLength}</li>
 *   <li><b>Span mode</b> — background drawn with rounded left and right ends
 *       and without a border</li>
 * </ul>
 * <p>
 * Pages are loaded via {@link #loadPage} from the string table with automatic
 * {@link #textLength} measurement for buffer allocation.
 */
public final class TextField extends Entity {

    // ── State ──

    /** Raw byte buffer holding text content (null-terminated C-style string). */
    public byte[] text;

    /** Index into the string table for the loaded page (-1 = no page). */
    private int pageIndex;

    /** Allocated buffer capacity in bytes. */
    private int capacity;

    /** Current cursor position for edit mode. */
    private int cursorPos;

    /** Key code currently being repeated (press-and-hold multi-char input). */
    public int repeatKey;

    /** Character index within the multi-char sequence for {@link #repeatKey}. */
    public int repeatIndex;

    /** Countdown timer (ms) until the pending character is committed and the cursor advances. */
    private int repeatTimer;

    // ── Display properties ──

    /** Fill the background rectangle with {@link #bgColor}. */
    public boolean filled;

    /** Draw a border rectangle around the field. */
    public boolean bordered;

    /** Draw extra inset and outset borders in {@link #highlightColor} for emphasis. */
    public boolean highlighted;

    /** Enables key input and shows the edit cursor (vertical bar at cursor position). */
    public boolean showCursor;

    /**
     * Span mode flag — when true, the filled background gets rounded left and
     * right ends and no border is drawn.
     */
    public boolean spanMode;

    /** Color for the background fill. */
    public int bgColor;

    /** Color for the outer border rectangle. */
    public int borderColor;

    /** Color for the highlight borders. */
    public int highlightColor;

    /** Color for the edit cursor bar. */
    public int cursorColor;

    /** Text alignment mode, mapped to renderer flags. */
    public int alignment;

    /** Font style mode, mapped to renderer flags. */
    public int fontStyle;

    // ── Rendering ──

    /** Text renderer used for drawing, measuring and cursor tracking. */
    private TextRenderer renderer;

    // ── Edit constraints ──

    /**
     * Maximum text length for input (0 or less = unlimited).
     * Once reached, {@link #pressKey} won't insert further characters,
     * though the character at the cursor can still be cycled.
     */
    public int maxLength;

    // ─── Lifecycle ───

    /**
     * Constructs a text field initialized with the global renderer,
     * no text, and no page loaded.
     */
    public TextField() {
        // measure and draw skip the text whenever this renderer is null.
        renderer = GameEngine.instance.getTextRenderer();
        // -1 marks no page; reset reloads only indexes above 0.
        pageIndex = -1;
    }

    /** Release text buffer and reset pagination state. */
    private void clear() {
        if (text != null) {
            text = null;
        }
        pageIndex = -1;
        // capacity counts usable bytes including the terminator, and is 0 while text is null.
        capacity = 0;
    }

    // ─── Span mode rendering ───

    /**
     * Draws a rounded shape as horizontal scanlines, one per pixel row,
     * centred horizontally on {@code centerX} and spanning {@code diameter}
     * rows from {@code topY}.
     * <p>
     * The half-width at each row is derived from the squared radius minus the
     * squared vertical distance to the shape's centre, in fixed-point with
     * 12 fractional bits.
     *
     * @param g        graphics context
     * @param centerX  horizontal center of the shape
     * @param topY     top Y coordinate
     * @param diameter height of the shape in pixels
     */
    private static void drawSpans(Graphics g, int centerX, int topY, int diameter) {
        // Shifts bind looser than + and -, so this is (diameter - 1) << 11, half of diameter - 1
        // in fixed point. A diameter of 9 gives 16384, a radius of 4.
        int radius = diameter - 1 << 11;
        int radiusSq = GameEngine.fixedMul(radius, radius);
        // The added 2048 is half a pixel, so rows and ends are measured from pixel centres.
        int centerXFixed = (centerX << 12) + 2048;
        int topFixed = (topY << 12) + 2048;
        int centerYFixed = topFixed + radius;
        // For a diameter of 0 or less, the bottom lies above the top and no row is drawn.
        int bottomFixed = topFixed + (diameter - 1 << 12);

        for (int yFixed = topFixed; yFixed <= bottomFixed; yFixed += 4096) {
            int dyFixed = centerYFixed - yFixed;

            // Half-width of this row from radius² - dy²
            int halfWidth = GameEngine.sqrt(radiusSq - GameEngine.fixedMul(dyFixed, dyFixed));
            int row = yFixed >> 12;

            // Each end is (sum) >> 12 by precedence. With diameter 9 the middle row has half-width
            // 4.0 and runs from centerX - 4 to centerX + 4; the top and bottom rows are a single
            // pixel.
            g.drawLine(centerXFixed - halfWidth >> 12, row, centerXFixed + halfWidth >> 12, row);
        }
    }

    // ─── Measurement ───

    /**
     * Lays out the current text over the full screen area to measure it,
     * updating {@link Entity#offsetX} and {@link Entity#offsetY}.
     * <p>
     * The resulting pixel dimensions are scaled to fixed-point (12 fractional bits).
     */
    public final void measure() {
        // Zeroed first, so a null text or renderer leaves the size at 0.
        offsetX = 0;
        offsetY = 0;
        if (text != null && renderer != null) {
            int flags;

            // Unlike draw, this mapping ignores drawingMirrored.
            switch (alignment) {
                case 1:
                    flags = 4;
                    break;
                case 2:
                    flags = 2;
                    break;
                default:
                    flags = 1;
                    break;
            }

            switch (fontStyle) {
                case 1:
                    flags |= 0x10;
                    break;
            }

            // Lay out over the whole screen to obtain the text's size
            renderer.drawText(
                    GameEngine.graphics,
                    0,
                    0,
                    GameEngine.instance.screenWidth,
                    GameEngine.instance.screenHeight,
                    flags | 0x100,
                    text,
                    0,
                    0,
                    -1,
                    true,
                    null
            );

            // Scale pixel dimensions to fixed-point
            offsetX = renderer.getWidth() << 12;
            offsetY = renderer.getHeight() << 12;
        }
    }

    // ─── Text utilities ───

    /**
     * Counts characters until the first null terminator.
     * Returns 0 for null or empty arrays.
     *
     * @param buf buffer to scan
     * @return number of non-null characters before the terminator
     */
    private static int textLength(byte[] buf) {
        if (buf == null || buf.length == 0) {
            return 0;
        }
        int i = 0;
        // An unterminated buffer measures its full array length.
        while (i < buf.length && buf[i] != 0) {
            i++;
        }
        return i;
    }

    /**
     * Returns the length of the currently loaded text buffer, or 0 if empty.
     *
     * @return text length in characters, 0 if text is null
     */
    public final int getTextLength() {
        return text != null ? textLength(text) : 0;
    }

    /**
     * Loads a text page from the string table by page index.
     * Clears the existing buffer and allocates a new one sized to fit.
     *
     * @param page page index into the game's page table
     */
    public final void loadPage(int page) {
        // Clearing first means a negative page leaves text null and capacity 0.
        clear();
        if (page > -1) {
            text = GameEngine.getString(page);
        }
        // Stored even when negative, so reset leaves such a field alone.
        pageIndex = page;
        if (text != null) {
            // Include one extra byte for the null terminator
            capacity = textLength(text) + 1;
        }
    }

    /**
     * Sets the text field content from a byte array.
     * If {@code persist} is false, the data is copied; if true, the
     * original buffer reference is used directly.
     *
     * @param value   source byte array
     * @param persist when true, uses the original reference; when false, copies
     */
    public final void setText(byte[] value, boolean persist) {
        clear();
        // With persist true the caller's array is kept, so deleteChar and key cycling later write
        // into it.
        if (!persist && value != null) {
            text = GameEngine.copyString(value);
        } else {
            text = value;
        }
        if (text != null) {
            // capacity equals length + 1, so the first insertChar always moves to a new buffer.
            capacity = textLength(text) + 1;
        } else {
            capacity = 0;
        }
    }

    /**
     * Converts an integer to a byte-array string and stores it in the text field.
     * <p>
     * When {@code grouped} is true, thousands separators (commas) are inserted
     * by walking backward from the end of the string in groups of 3 characters.
     * For negative values no comma is placed directly after the sign.
     *
     * @param value   integer value to display
     * @param grouped when true, inserts comma separators for thousands
     */
    public final void setNumber(int value, boolean grouped) {
        // The converted string is kept without a copy.
        setText(GameEngine.intToString(value), true);
        if (grouped) {
            // Skip the minus sign of negative values
            int minIndex = value < 0 ? 1 : 0;
            // Walk backward from the end, inserting commas every 3 digits
            for (int d = capacity - 1; (d -= 3) > minIndex; ) {
                insertChar(d, (byte) 44); // 44 = ','
            }
        }
    }

    /**
     * Sets the cursor position, clamping to [0, textLength].
     * Negative values are forced to 0 (start of line).
     *
     * @param pos desired cursor position in characters
     */
    final void setCursor(int pos) {
        cursorPos = pos;
        if (cursorPos < 0) {
            cursorPos = 0;
            return;
        }

        int maxPos = 0;
        if (text != null) {
            maxPos = textLength(text);
        }

        // The cursor may sit one past the last character, where new input is appended.
        if (cursorPos > maxPos) {
            cursorPos = maxPos;
        }
    }

    /**
     * Inserts a character at the given index position in the text buffer.
     * Auto-grows the buffer when the current capacity is exceeded.
     * <p>
     * The insert operation creates a new buffer if needed (+1 for the
     * new character, +1 for the null terminator) and shifts subsequent
     * characters right to make room.
     *
     * @param index insertion position (clamped to [0, textLength])
     * @param ch    character to insert
     */
    final void insertChar(int index, byte ch) {
        // Any edit drops the page index, so reset never reloads the page over edited text.
        pageIndex = -1;
        if (text != null) {
            int len = textLength(text);

            // Clamp index to valid range
            if (index < 0) {
                index = 0;
            }
            if (index > len) {
                index = len;
            }

            // Room is needed for the existing characters, the new one and the terminator. 3
            // characters with capacity 4 grow to a 5-byte buffer.
            if (len + 2 > capacity) {
                // Need to grow capacity: allocate new buffer
                byte[] newBuf = new byte[len + 2];

                // Copy prefix (before insertion point)
                if (index > 0) {
                    System.arraycopy(text, 0, newBuf, 0, index);
                }

                // Insert new character
                newBuf[index] = ch;
                newBuf[index + 1] = 0;

                // Copy suffix (from insertion point to end of original)
                if (index < len) {
                    System.arraycopy(text, index, newBuf, index + 1, len - index);
                }

                text = newBuf;
                capacity = len + 2;
            } else {
                // Shift right in-place
                int i = len;
                // Starts at the terminator, so it moves to len + 1 along with the text. That needs
                // a capacity of at least len + 2, as checked above.
                while (i >= index) {
                    text[i + 1] = text[i];
                    i--;
                }
                text[index] = ch;
            }
        } else {
            // Empty buffer: create initial 2-byte buffer (char + null)
            text = new byte[2];
            text[0] = ch;
            text[1] = 0;
            capacity = 2;
        }
    }

    /**
     * Removes the character at the given index from the text buffer,
     * shifting all subsequent characters left by one position.
     *
     * @param index position of character to delete (clamped to [0, textLength))
     */
    final void deleteChar(int index) {
        pageIndex = -1;
        if (text != null) {
            int len = textLength(text);

            // At most one character left: clear completely
            if (len <= 1) {
                // With one character or none, only index 0 is cleared; the index is ignored and
                // capacity is kept.
                text[0] = 0;
                return;
            }

            // Clamp index
            if (index < 0) {
                index = 0;
            }
            if (index >= len) {
                // An index at or past the end removes the last character.
                index = len - 1;
            }

            // Shift characters left from index+1 to end
            int i = index + 1;
            while (i < len) {
                text[i - 1] = text[i];
                i++;
            }
            // New null terminator at old end position
            text[i - 1] = 0;
        }
    }

    // ─── Input handling ───

    /**
     * Handles a key press in edit mode, supporting:
     * <ul>
     *   <li>Direction keys (0x4000/0x8000) — cursor left/right</li>
     *   <li>Delete (0x20000) — backspace, committing any pending character first</li>
     *   <li>0x1000 / 0x2000 — only commit any pending character</li>
     *   <li>Multi-char keys (0x1/0x2/0x4/...) — T9-style input cycling through
     *       a preset character set from {@link GameEngine#keyChars}</li>
     * </ul>
     * <p>
     * Multi-char input works by maintaining a {@code repeatKey} — each
     * repeated press of the same key cycles the character at the cursor
     * through the corresponding character group. A different key commits
     * the pending character, advances the cursor and inserts a new one.
     * <p>
     * @param keyMask current key state bitmask
     */
    final void pressKey(int keyMask) {
        // Keys are ignored entirely unless the field shows its cursor.
        if (!showCursor) {
            return;
        }

        GameEngine engine = GameEngine.instance;
        byte[] charSet = null;
        int charSetLen = 0;
        int textLen = 0;

        // Scan key mask for known function keys and character sets
        int matchedKey;

        // Bits are tested in this order and only the first one set is handled. A mask with none of
        // them, such as 0x400 alone, takes the last branch and only commits pending input.
        if ((keyMask & 1) != 0) {
            charSet = engine.keyChars[0];
            matchedKey = 1;
        } else if ((keyMask & 2) != 0) {
            charSet = engine.keyChars[1];
            matchedKey = 2;
        } else if ((keyMask & 4) != 0) {
            charSet = engine.keyChars[2];
            matchedKey = 4;
        } else if ((keyMask & 8) != 0) {
            charSet = engine.keyChars[3];
            matchedKey = 8;
        } else if ((keyMask & 0x10) != 0) {
            charSet = engine.keyChars[4];
            matchedKey = 16;
        } else if ((keyMask & 0x20) != 0) {
            charSet = engine.keyChars[5];
            matchedKey = 32;
        } else if ((keyMask & 0x40) != 0) {
            charSet = engine.keyChars[6];
            matchedKey = 64;
        } else if ((keyMask & 0x80) != 0) {
            charSet = engine.keyChars[7];
            matchedKey = 128;
        } else if ((keyMask & 0x100) != 0) {
            charSet = engine.keyChars[8];
            matchedKey = 256;
        } else if ((keyMask & 0x200) != 0) {
            charSet = engine.keyChars[9];
            matchedKey = 512;
        } else if ((keyMask & 0x800) != 0) {
            charSet = engine.keyChars[10];
            matchedKey = 2048;
        } else if ((keyMask & 0x20000) != 0) {
            // Delete key: backspace

            // Commit pending multi-char input first
            if (repeatTimer > 0) {
                // Steps past the pending character first, so the backspace removes it. With "ab"
                // and b pending at 1, the cursor goes to 2 and back to 1, deleting b.
                setCursor(cursorPos + 1);
                repeatKey = 0;
                repeatIndex = 0;
                repeatTimer = 0;
            }

            if (cursorPos > 0) {
                setCursor(cursorPos - 1);
                deleteChar(cursorPos);
            }
            matchedKey = 131072;
        } else if ((keyMask & 4096) != 0) {
            // These two carry no character set, so the tail below only commits pending input.
            matchedKey = 4096;
        } else if ((keyMask & 8192) != 0) {
            matchedKey = 8192;
        } else if ((keyMask & 16384) != 0) {
            // Left arrow: move cursor back one character
            setCursor(cursorPos - 1);
            // The cursor moves from the pending character's position without first stepping past
            // it.
            repeatKey = 0;
            repeatIndex = 0;
            repeatTimer = 0;
            matchedKey = 16384;
        } else if ((keyMask & 32768) != 0) {
            // Right arrow: move cursor forward one character
            setCursor(cursorPos + 1);
            repeatKey = 0;
            repeatIndex = 0;
            repeatTimer = 0;
            matchedKey = 32768;
        } else {
            matchedKey = 0;
        }

        // Compute lengths of character set and current text
        if (charSet != null) {
            // An empty set, one starting with 0, is treated like a key without characters.
            charSetLen = textLength(charSet);
        }
        if (text != null) {
            textLen = textLength(text);
        }

        // ── Multi-char cycling or new character insertion ──

        if (charSetLen > 0) {
            // charSetLen above 0 implies matchedKey is not 0, so an idle repeatKey of 0 never
            // takes this branch.
            if (repeatKey == matchedKey) {
                // Same key pressed again — cycle to next character in the set
                repeatIndex++;
                // For a 3-character set the index runs 0, 1, 2, 0.
                if (repeatIndex >= charSetLen) {
                    repeatIndex = 0; // Wrap around
                }
                // Replace the character at the cursor with the next in the set
                byte ch = charSet[repeatIndex];
                // Replaces rather than inserts, with the index clamped to the last character.
                int index = cursorPos;
                pageIndex = -1;
                if (text != null) {
                    int len = textLength(text);
                    if (index < 0) {
                        index = 0;
                    }
                    if (index >= len) {
                        index = len - 1;
                    }
                    // Skips the write when the text is empty and the clamp gives -1.
                    if (index >= 0) {
                        text[index] = ch;
                    }
                }
            } else {
                // Different key (or no key) — finalize previous character, start new one
                if (maxLength <= 0 || textLen < maxLength) {
                    // Move cursor past the previously repeated character
                    if (repeatKey != 0) {
                        // Commits the previous character by stepping past it.
                        setCursor(cursorPos + 1);
                    }
                    // Start new repeat sequence
                    repeatKey = matchedKey;
                    // The cursor stays on the inserted character, so repeated presses of this key
                    // replace it.
                    repeatIndex = 0;
                    // Insert the first character from the set
                    insertChar(cursorPos, charSet[repeatIndex]);
                    // Keep cursor at this position for repeat cycling
                    setCursor(cursorPos);
                }
            }
            // Reset repeat timer: 2 seconds before the character is committed
            if (repeatKey != 0) {
                // A character left alone for 2000 ms is committed in update.
                repeatTimer = 2000;
            }
        } else {
            // No character set (or key = 0) — finalize pending input, reset state
            if (repeatKey != 0) {
                // Commits any pending character by stepping past it.
                setCursor(cursorPos + 1);
            }
            repeatKey = 0;
            repeatIndex = 0;
            repeatTimer = 0;
        }
    }

    // ─── Lifecycle ───

    /**
     * Release override — clears stored text buffer and page state.
     */
    @Override
    public final void release() {
        clear();
        super.release();
    }

    /**
     * Reset override — reloads the current page if its index is above 0.
     */
    @Override
    public final void reset() {
        // Pages 0 and -1 are not reloaded. Edited text carries -1 and is therefore kept.
        if (pageIndex > 0) {
            loadPage(pageIndex);
        }
    }

    /**
     * Update override — tick the multi-char repeat timer. When it expires,
     * finalizes the current character and advances the cursor, then calls
     * the parent update logic.
     *
     * @param dt delta time in milliseconds
     */
    @Override
    public final void update(int dt) {
        if (repeatTimer > 0) {
            repeatTimer -= dt;
            if (repeatTimer <= 0) {
                // Repeat timer expired: finalize current character, advance cursor
                setCursor(cursorPos + 1);
                repeatKey = 0;
                repeatIndex = 0;
                repeatTimer = 0;
            }
        }
        super.update(dt);
    }

    // ─── Rendering ───

    /**
     * Renders the text field with background, border, and text.
     * <p>
     * Transforms coordinates from fixed-point to integer pixels,
     * applies parent group offsets, draws background (filled rect, with
     * rounded ends in span mode), border decorations, renders the text
     * through the renderer, draws the edit cursor, and forwards to the parent.
     * The remaining arguments are passed on to the parent's draw.
     *
     * @param g graphics context
     */
    public final void draw(Graphics g, int clipX, int clipY, int clipW, int clipH, int srcX, int srcY) {
        // Transform from fixed-point to integer pixel coordinates
        int drawX = screenX >> 12;
        int drawY = screenY >> 12;
        int drawW = offsetX >> 12;
        int drawH = offsetY >> 12;

        // Apply parent group offset if in a group
        if (parentGroup != null) {
            // Drawing is relative to the parent group's position.
            drawX -= parentGroup.x >> 12;
            drawY -= parentGroup.y >> 12;
        }

        if (filled) {
            g.setColor(bgColor);

            if (spanMode) {
                // Round ends are centred on the first and last columns, with the field height as
                // diameter, and drawn before the rectangle. With a height of 9 they reach 3 pixels
                // past each side.
                drawSpans(g, drawX + 1, drawY, drawH);
                drawSpans(g, drawX + drawW - 1, drawY, drawH);
            }

            g.fillRect(drawX, drawY, drawW, drawH);
        }

        // Border (outer + optional highlight)
        if (bordered && !spanMode) {
            g.setColor(borderColor);
            // MIDP drawRect covers width + 1 pixels, so width - 1 outlines exactly drawW by drawH.
            g.drawRect(drawX, drawY, drawW - 1, drawH - 1);

            if (highlighted) {
                g.setColor(highlightColor);
                // These lie one pixel inside and one pixel outside the outer border.
                g.drawRect(drawX + 1, drawY + 1, drawW - 3, drawH - 3);
                g.drawRect(drawX - 1, drawY - 1, drawW + 1, drawH + 1);
            }
        }

        // Text rendering via shared renderer
        if (renderer != null) {
            int flags;

            // Map alignment to renderer flags, depending on the engine's sprite drawing mode
            switch (alignment) {
                case 1:
                    flags = 4;
                    break;
                case 2:
                    // Mirrored drawing swaps flags 1 and 2; alignment 1 keeps flag 4.
                    flags = GameEngine.instance.drawingMirrored ? 1 : 2;
                    break;
                default:
                    flags = GameEngine.instance.drawingMirrored ? 2 : 1;
                    break;
            }

            // Font style mapping
            switch (fontStyle) {
                case 1:
                    flags |= 0x10;
                    break;
            }

            // Always set flag 0x100
            flags |= 0x100;

            // Render text through renderer
            renderer.setCursorIndex(cursorPos);
            renderer.drawText(g, drawX, drawY, drawW, drawH, flags, text, 0, 0, -1, false, null);

            // Draw cursor bar when in edit mode and inside a group
            if (showCursor && parentGroup != null) {
                g.setColor(cursorColor);
                int cx = renderer.getCursorX() - 1;
                int cy = renderer.getCursorY();
                // The bar sits one pixel left of the reported cursor and spans lineHeight + 2
                // rows.
                g.drawLine(cx, cy - 1, cx, cy + renderer.lineHeight);
            }
        }

        // The clip and source arguments go to the parent unchanged.
        super.draw(g, clipX, clipY, clipW, clipH, srcX, srcY);
    }
}
