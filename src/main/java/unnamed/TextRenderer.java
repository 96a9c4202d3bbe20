package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class TextRenderer {
    private AnimatedSprite map;
    public int lineHeight;
    
    private static final int TEMP_BUFFER_SIZE = 1536; // 24*64
    private byte[] buffer = new byte[TEMP_BUFFER_SIZE];
    // Layout cache
    private int width;
    private int height;
    private LineEntry[] lines = new LineEntry[128];
    
    // Cursor position from last draw call (character index + screen position)
    private int cursorIndex;
    private int cursorX;
    private int cursorY;
    private boolean upperCase;

    public final int getWidth() { return width; }

    public final int getHeight() { return height; }

    public final void setCursorIndex(int index) {
        cursorIndex = index;
    }

    public final int getCursorX() { return cursorX; }

    public final int getCursorY() { return cursorY; }

    public final int init(int fontBankId) {
        map = new AnimatedSprite();
        if(map == null || !map.isReady(0)) return 0;

        lineHeight = map.frames.fonts[0].sizes[0].height;

        Font fontData = map.frames.fonts[0];
        // Fonts without lowercase glyphs are drawn in upper case
        int idx = 'a' - fontData.firstChar;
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
        int len = start;
        while(len < dataLength && data[len] != 0) len++;
        return len - start;
    }

    public final int drawText(Graphics g, int boxX, int boxY, int boxWidth, int boxHeight, int style, byte[] data,
                           int start, int fontId, int maxChars, boolean measureOnly, int[] dict) {
        int lineWidth      = 0;
        int charStrideBase = 1;
        int totalHeight    = 0;
        int lineX = 0, lineY;
        int lineCount      = 0;

        // --- Font info ---
        AnimatedSprite font = map;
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
        if((flags & 0x100) != 0) charStrideBase = -1;

        // --- Line layout loop ---
        if(strData != null && strEnd > 0) {
            LineEntry[] lines = this.lines;
            int lineStart = strStart;
            int byteIdx = strStart;
            int dataLen = strData.length;
            int wordSplit = 0;
            int charA;
            int nextChar = charA = strData[lineStart] & 0xFF;
            // Last word break seen
            int lineEnd      = lineStart;
            while(lineStart <= dataLen && charA != 0 && boxY + totalHeight < boxY + boxHeight) {
                inner:
                while(byteIdx < dataLen) {
                    charA = maxChars < 0 || byteIdx < strStart + maxChars ? nextChar : 0;
                    if(byteIdx < dataLen - 1) nextChar = strData[byteIdx + 1] & 0xFF;
                    if(charA == '|') { byteIdx++; break inner; }
                    if(charA == 0) break inner;

                    int nonBreaking = 0;
                    if(charA == 160) { charA = ' '; nonBreaking = 1; }
                    charA -= 32;
                    if(charA < 0 || charA >= numGlyphs) charA = 0;

                    int glyphAdv = glyphs[charA].width + charStrideBase;
                    if(charA == 0) glyphAdv++;
                    else if(charA == 14) glyphAdv++;

                    lineWidth += glyphAdv;
                    wordSplit   += glyphAdv;

                    if(lineWidth > boxWidth) {
                        // Overflow: back up to last word boundary
                        lineWidth -= wordSplit;
                        charA = '|';
                        if(lineEnd <= lineStart) {
                            nextChar = strData[byteIdx] & 0xFF;
                        } else {
                            nextChar = strData[lineEnd + 1] & 0xFF;
                            byteIdx          = lineEnd;
                            byteIdx++;
                        }
                        break inner;
                    }

                    if(charA == 0 && nonBreaking == 0 && byteIdx > lineEnd + 1) {
                        wordSplit = glyphAdv;
                        lineEnd      = byteIdx;
                    }
                    byteIdx++;
                }
                if(byteIdx >= dataLen) {
                    byteIdx = dataLen;
                    charA      = 0;
                }
                if(charA == '|' || charA == 0) {
                    lineY        = boxY + totalHeight;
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
                    line.length = byteIdx - lineStart;
                    lineCount++;
                    totalHeight += lineHeight;
                    lineWidth     = 0;
                    lineStart = byteIdx;
                }
            }

            if(measureOnly) {
                width  = maxWidth;
                height = totalHeight;
            } else {
                // --- Vertical centering offset ---
                int vOffset = 0;
                if((flags & 0x10) != 0) {
                    vOffset = boxHeight - (totalHeight - (lineHeight - font.frames.fonts[0].descent)) >> 1;
                }

                // --- Render each line ---
                for(int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
                    if((lines[lineIdx].y + vOffset) < -lineHeight ||
                            (lines[lineIdx].y + vOffset) >= ((GameEngine) GameEngine.instance).screenHeight)
                        continue;

                    lineX      = lines[lineIdx].x;
                    lineY      = lines[lineIdx].y + vOffset;
                    strData    = lines[lineIdx].text;
                    strStart   = lines[lineIdx].start;
                    int lineLen = lines[lineIdx].length;

                    // --- Draw body text chars ---
                    if(lineLen == 0) continue;

                    int prevClipX  = g.getClipX();
                    int prevClipY  = g.getClipY();
                    int prevClipW  = g.getClipWidth();
                    int prevClipH  = g.getClipHeight();

                    Font fontData = font.frames.fonts[0];
                    int firstChar = fontData.firstChar;

                    int resolvedLen = measureLength(strData, strStart);
                    if(lineLen > 0 && lineLen < resolvedLen) resolvedLen = lineLen;

                    int penX = lineX;
                    int c;
                    for(c = strStart; c < strStart + resolvedLen; c++) {
                        if(c == cursorIndex) {
                            cursorX = penX - charStrideBase;
                            cursorY = lineY;
                        }
                        int cc = strData[c] & 0xFF;
                        if(upperCase && cc >= 'a' && cc <= 'z') cc = cc - 'a' + 'A';
                        if(cc == 194) cc = 94;
                        int extra = 0;
                        if(cc == 32)       penX++;
                        else if(cc == 160) { penX++; cc = 32; }
                        else if(cc == 46) { extra = 1; }
                        if(cc == 9) continue;
                        if(cc == 124) {
                            penX   = lineX;
                            lineY += fontData.sizes[0].height;
                        } else if(cc == 247) {
                            // Placeholder for the application version
                            String sv = ((MIDlet) GameEngine.midlet).getAppProperty("MIDlet-Version");
                            byte[] vd = sv != null ? sv.getBytes() : null;
                            int vcount = measureLength(vd, 0);
                            for(int vi = 0; vi < vcount; vi++) {
                                int lc = vd[vi] & 0xFF;
                                int versionExtra = 0;
                                if(lc == 32)       penX++;
                                else if(lc == 160) { penX++; lc = 32; }
                                else if(lc == 46) { versionExtra = 1; }
                                int gid;
                                if((gid = lc - firstChar) < 0) gid = 0;
                                if(gid >= fontData.glyphCount) gid = 0;
                                int gw = fontData.sizes[gid].width;
                                int gh = fontData.sizes[gid].height;
                                int ox = fontData.offsets[gid].x;
                                int oy = fontData.offsets[gid].y;
                                g.setClip(penX, lineY, gw, gh);
                                g.drawImage(font.image, penX - ox, lineY - oy, 20);
                                penX += gw + versionExtra + charStrideBase;
                            }
                        } else {
                            int gid;
                            if((gid = cc - firstChar) < 0) gid = 0;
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
        cursorX = boxX - charStrideBase;
        cursorY = boxY;
        if((flags & 4) != 0) cursorX += (boxWidth >> 1);
        else if((flags & 2) != 0) cursorX += boxWidth;
        if((flags & 0x10) != 0) {
            cursorY += boxHeight - lineHeight + (lineHeight - font.frames.fonts[0].descent) >> 1;
        }
        return 0;
    }
}
