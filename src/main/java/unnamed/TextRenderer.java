/*
 * Lays out and draws byte strings with a bitmap font held in an AnimatedSprite sheet. init loads
 * the font and must run before drawText. drawText splits the text into word-wrapped lines inside a
 * box, stored in a reused LineEntry table, then either records the measured size or draws each
 * line glyph by glyph, clipped to the glyph. It also records where a chosen character index lands,
 * for use as a text cursor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    private AnimatedSprite fontSprite;
    public int lineHeight;
    
    private static final int TEMP_BUFFER_SIZE = 1536; // 24*64
    private byte[] buffer = new byte[TEMP_BUFFER_SIZE];
    // Layout cache
    private int width;
    private int height;
    /**
     * Line table reused by every layout pass, filled with 128 entries by init.
     */
    private LineEntry[] lines = new LineEntry[128];
    
    // Cursor position from last draw call (character index + screen position)
    private int cursorIndex;
    /**
     * Screen position of cursorIndex from the last drawText. The empty-text path also resets
     * cursorIndex to 0.
     */
    private int cursorX;
    private int cursorY;
    /**
     * When set, drawText maps a to z to upper case before the glyph lookup.
     */
    private boolean upperCase;

    public final int getWidth() { return width; }

    public final int getHeight() { return height; }

    public final void setCursorIndex(int index) {
        cursorIndex = index;
    }

    public final int getCursorX() { return cursorX; }

    public final int getCursorY() { return cursorY; }

    /**
     * Returns 1 on success and 0 if the sheet fails to load. The line height is the height of the
     * first glyph.
     */
    public final int init(int fontBankId) {
        fontSprite = new AnimatedSprite();
        if(fontSprite == null || !fontSprite.loadSheet(0)) return 0;

        lineHeight = fontSprite.sheet.sequences[0].sizes[0].height;

        Font fontData = fontSprite.sheet.sequences[0];
        // Fonts without lowercase glyphs are drawn in upper case
        int idx = 'a' - fontData.firstChar;
        // Lowercase counts as missing when 'a' falls before firstChar, past the end of the size
        // table, or has zero width.
        if(idx < 0 || fontData.sizes.length <= idx || fontData.sizes[idx].width == 0) {
            upperCase = true;
        }
        for(int i = 0; i < 128; i++) {
            lines[i] = new LineEntry();
        }
        return 1;
    }

    private static final int measureLength(byte[] data, int start) {
        if(data == null) return 0;
        int dataLength = data.length;
        // Counts bytes from start to the first zero or the array end; null counts as 0. For
        // example, 72, 105, 0, 88 from index 0 gives 2.
        int len = start;
        while(len < dataLength && data[len] != 0) len++;
        return len - start;
    }

    /**
     * Returns the index where layout stopped, so a caller can continue from there when the box
     * height cut the text short; null or empty text returns 0. A negative maxChars reads up to the
     * terminating zero. Style bit 4 centres each line, bit 2 right-aligns it, 0x10 centres the
     * block vertically, and 0x100 overlaps glyphs by one pixel.
     */
    public final int drawText(Graphics g, int boxX, int boxY, int boxWidth, int boxHeight, int style, byte[] data,
                           int start, int fontId, int maxChars, boolean measureOnly, int[] dict) {
        int lineWidth      = 0;
        int charStrideBase = 1;
        int totalHeight    = 0;
        int lineX = 0, lineY;
        int lineCount      = 0;

        // --- Font info ---
        AnimatedSprite font = fontSprite;
        int numGlyphs      = font.currentSequence.glyphCount;
        GlyphMetrics[] glyphs       = font.currentSequence.sizes;

        // --- Compute string bounds ---
        byte[] strData = data;
        int strStart  = start;
        int strEnd    = maxChars < 0 ? measureLength(strData, strStart) : strStart + maxChars;

        // --- Alignment mode ---
        int align = 0;
        if((style & 4) != 0) align = 1;
        else if((style & 2) != 0) align = 2;

        int maxWidth = boxWidth;

        // --- Layout mode flags ---
        int flags = style & 0x117;
        // Each glyph advances by its width plus this stride: a one-pixel gap by default, a
        // one-pixel overlap with 0x100.
        if((flags & 0x100) != 0) charStrideBase = -1;

        // --- Line layout loop ---
        if(strData != null && strEnd > 0) {
            LineEntry[] lines = this.lines;
            int lineStart = strStart;
            int byteIdx = strStart;
            int dataLen = strData.length;
            int wordWidth = 0;
            int curChar;
            // nextChar is a one-byte lookahead: each inner step uses it as curChar, then reads the
            // following byte.
            int nextChar = curChar = strData[lineStart] & 0xFF;
            // Last word break seen
            int lastBreak      = lineStart;
            // One pass per output line. It stops at the terminating zero or once the laid-out
            // height reaches the box height.
            while(lineStart <= dataLen && curChar != 0 && boxY + totalHeight < boxY + boxHeight) {
                inner:
                while(byteIdx < dataLen) {
                    // Bytes past maxChars read as 0, ending the text there.
                    curChar = maxChars < 0 || byteIdx < strStart + maxChars ? nextChar : 0;
                    if(byteIdx < dataLen - 1) nextChar = strData[byteIdx + 1] & 0xFF;
                    if(curChar == '|') { byteIdx++; break inner; }
                    if(curChar == 0) break inner;

                    int nonBreaking = 0;
                    // Byte 160 is measured as a space but never becomes a wrap point.
                    if(curChar == 160) { curChar = ' '; nonBreaking = 1; }
                    curChar -= 32;
                    // Glyph index is the byte minus 32, and anything outside the font falls back
                    // to index 0.
                    if(curChar < 0 || curChar >= numGlyphs) curChar = 0;

                    int glyphAdv = glyphs[curChar].width + charStrideBase;
                    // Indices 0 and 14, bytes 32 and 46, get one extra pixel, matching the extra
                    // advance the drawing loop gives those bytes.
                    if(curChar == 0) glyphAdv++;
                    else if(curChar == 14) glyphAdv++;

                    lineWidth += glyphAdv;
                    wordWidth   += glyphAdv;

                    // On overflow the width since the last space is removed. With no space on this
                    // line, the break goes before the current byte, which starts the next line.
                    // Otherwise the line ends at that space and layout resumes just after it.
                    if(lineWidth > boxWidth) {
                        // Overflow: back up to last word boundary
                        lineWidth -= wordWidth;
                        curChar = '|';
                        if(lastBreak <= lineStart) {
                            nextChar = strData[byteIdx] & 0xFF;
                        } else {
                            nextChar = strData[lastBreak + 1] & 0xFF;
                            byteIdx          = lastBreak;
                            byteIdx++;
                        }
                        break inner;
                    }

                    // A breaking space more than one byte past the previous break becomes the new
                    // wrap point, and the word width restarts from its advance.
                    if(curChar == 0 && nonBreaking == 0 && byteIdx > lastBreak + 1) {
                        wordWidth = glyphAdv;
                        lastBreak      = byteIdx;
                    }
                    byteIdx++;
                }
                // Running off the array ends the text like a zero byte.
                if(byteIdx >= dataLen) {
                    byteIdx = dataLen;
                    curChar      = 0;
                }
                if(curChar == '|' || curChar == 0) {
                    lineY        = boxY + totalHeight;
                    // The trailing stride is dropped so alignment uses the visible width. With
                    // stride 1, three 5-pixel glyphs measure 18 and then 17, so centring in a
                    // 40-wide box gives boxX + 11.
                    lineWidth   -= charStrideBase;
                    switch(align) {
                        case 0:
                            lineX = boxX;
                            break;
                        case 1:
                            lineX = boxX + ((boxWidth - lineWidth) >> 1);
                            break;
                        case 2:
                            lineX = boxX + boxWidth - lineWidth;
                            break;
                    }
                    LineEntry line = lines[lineCount];
                    line.x      = lineX;
                    line.y      = lineY;
                    line.text   = strData;
                    line.start  = lineStart;
                    // The length runs to the break, including a consumed '|' or the space that
                    // wrapping resumed after.
                    line.length = byteIdx - lineStart;
                    lineCount++;
                    totalHeight += lineHeight;
                    lineWidth     = 0;
                    lineStart = byteIdx;
                }
            }

            if(measureOnly) {
                // Measuring reports the box width rather than the widest line, together with the
                // laid-out height.
                width  = maxWidth;
                height = totalHeight;
            } else {
                // --- Vertical centering offset ---
                int vOffset = 0;
                if((flags & 0x10) != 0) {
                    // Minus binds tighter than shift. With a 40-high box, two 10-high lines and
                    // descent 2, the offset is (40 - 20 + 10 - 2) >> 1 = 14.
                    vOffset = boxHeight - (totalHeight - (lineHeight - font.sheet.sequences[0].descent)) >> 1;
                }

                // --- Render each line ---
                for(int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
                    // Lines wholly above the screen, or starting at or below screenHeight, are
                    // skipped.
                    if((lines[lineIdx].y + vOffset) < -lineHeight ||
                            (lines[lineIdx].y + vOffset) >= GameEngine.instance.screenHeight)
                        continue;

                    lineX      = lines[lineIdx].x;
                    lineY      = lines[lineIdx].y + vOffset;
                    strData    = lines[lineIdx].text;
                    strStart   = lines[lineIdx].start;
                    int lineLen = lines[lineIdx].length;

                    // --- Draw body text chars ---
                    if(lineLen == 0) continue;

                    // Each glyph sets its own clip, so the caller's clip is saved here and
                    // restored after the line.
                    int prevClipX  = g.getClipX();
                    int prevClipY  = g.getClipY();
                    int prevClipW  = g.getClipWidth();
                    int prevClipH  = g.getClipHeight();

                    Font fontData = font.sheet.sequences[0];
                    int firstChar = fontData.firstChar;

                    int resolvedLen = measureLength(strData, strStart);
                    // Draws at most the stored length, and stops sooner at a zero byte inside it.
                    if(lineLen > 0 && lineLen < resolvedLen) resolvedLen = lineLen;

                    int penX = lineX;
                    int c;
                    for(c = strStart; c < strStart + resolvedLen; c++) {
                        // The cursor position is taken before the glyph, less the stride gap.
                        if(c == cursorIndex) {
                            cursorX = penX - charStrideBase;
                            cursorY = lineY;
                        }
                        int ch = strData[c] & 0xFF;
                        if(upperCase && ch >= 'a' && ch <= 'z') ch = ch - 'a' + 'A';
                        if(ch == 194) ch = 94;
                        int extra = 0;
                        // These extra pixels repeat the advances the layout pass added for bytes
                        // 32, 160 and 46.
                        if(ch == 32)       penX++;
                        else if(ch == 160) { penX++; ch = 32; }
                        else if(ch == 46) { extra = 1; }
                        if(ch == 9) continue;
                        if(ch == 124) {
                            penX   = lineX;
                            // An embedded '|' restarts the pen at the line's left edge, one glyph
                            // height lower.
                            lineY += fontData.sizes[0].height;
                        } else if(ch == 247) {
                            // Placeholder for the application version
                            String version = GameEngine.midlet.getAppProperty("MIDlet-Version");
                            // Draws the MIDlet-Version property inline with the same spacing
                            // rules; a missing property draws nothing.
                            byte[] versionBytes = version != null ? version.getBytes() : null;
                            int versionLength = measureLength(versionBytes, 0);
                            for(int vi = 0; vi < versionLength; vi++) {
                                int versionChar = versionBytes[vi] & 0xFF;
                                int versionExtra = 0;
                                if(versionChar == 32)       penX++;
                                else if(versionChar == 160) { penX++; versionChar = 32; }
                                else if(versionChar == 46) { versionExtra = 1; }
                                int gid;
                                if((gid = versionChar - firstChar) < 0) gid = 0;
                                if(gid >= fontData.glyphCount) gid = 0;
                                int gw = fontData.sizes[gid].width;
                                int gh = fontData.sizes[gid].height;
                                int ox = fontData.offsets[gid].x;
                                int oy = fontData.offsets[gid].y;
                                g.setClip(penX, lineY, gw, gh);
                                // The whole font image is drawn offset by the glyph's sheet
                                // position, and the clip leaves only this glyph visible. Anchor 20
                                // is TOP|LEFT.
                                g.drawImage(font.image, penX - ox, lineY - oy, 20);
                                penX += gw + versionExtra + charStrideBase;
                            }
                        } else {
                            int gid;
                            if((gid = ch - firstChar) < 0) gid = 0;
                            if(gid >= fontData.glyphCount) gid = 0;
                            int gw = fontData.sizes[gid].width;
                            int gh = fontData.sizes[gid].height;
                            int ox = fontData.offsets[gid].x;
                            int oy = fontData.offsets[gid].y;
                            g.setClip(penX, lineY, gw, gh);
                            g.drawImage(font.image, penX - ox, lineY - oy, 20);
                            penX += gw + extra + charStrideBase;
                        }
                    }

                    // An index just past the last drawn byte puts the cursor at the end of the
                    // line.
                    if(c == cursorIndex) {
                        cursorX = penX - charStrideBase;
                        cursorY = lineY;
                    }

                    g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
                }
            }

            return lineStart;
        }

        // --- Empty string: report cursor at layout position ---
        cursorIndex = 0;
        // Empty text puts the cursor at the box start, moved by the alignment flags and optionally
        // centred vertically.
        cursorX = boxX - charStrideBase;
        cursorY = boxY;
        if((flags & 4) != 0) cursorX += (boxWidth >> 1);
        else if((flags & 2) != 0) cursorX += boxWidth;
        if((flags & 0x10) != 0) {
            cursorY += boxHeight - lineHeight + (lineHeight - font.sheet.sequences[0].descent) >> 1;
        }
        return 0;
    }
}
