/*
 * Plays frame sequences from a SpriteSheet. loadSheet loads a sheet with the current bankIndex and
 * paletteIndex and selects sequence 0. setSequence picks a sequence and caches its image, mirrored
 * if asked, and setFrame clamps the frame and loads its duration and size before recomputing the
 * screen box. update counts frameTicks down and steps one frame at a time, upward when reverse is
 * set and downward otherwise, wrapping when canLoop allows. draw clips to the target rectangle and
 * blits the sheet image shifted so only the current frame's region shows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Entity {
    boolean mirrored;
    AnimatedSprite() {}

    /**
     * When set, frames run upward from 0; when clear, they run downward from the last frame.
     */
    boolean reverse;
    /**
     * Id of the sequence whose image is cached; setSequence compares it to decide when to rebuild
     * image.
     */
    int sequenceId;

    /**
     * Passed to SpriteSheet.load, so it must be set before loadSheet.
     */
    int bankIndex;

    /**
     * -1 until a caller sets one; passed to SpriteSheet.load.
     */
    public short paletteIndex = -1;

    protected SpriteSheet sheet;

    protected Font currentSequence;

    /**
     * Either the sequence's own image or a mirrored copy of it.
     */
    protected Image image;

    private int frameIndex;
    /**
     * Ticks left on the current frame, reloaded from the frame's duration by setFrame.
     */
    private int frameTicks;

    /**
     * Searches the first sequenceCount entries by id. If none matches, a positive id at or past
     * the array length falls back to the last sequence and anything else to the first: with three
     * sequences, id 7 gives the last and id -1 the first. A frameIndex of -1 means the first frame
     * in play order: 0 when reverse, otherwise the last frame.
     */
    public final void setSequence(int sequence, int frameIndex, boolean mirrored) {
        Font seq = null;
        if (sheet != null) {
            for (int i = 0; i < sheet.sequenceCount; i++) {
                if (sheet.sequences[i].id == sequence) {
                    seq = sheet.sequences[i];
                    break;
                }
            }

            if (seq == null && sequence > 0 && sequence >= sheet.sequences.length) {
                seq = sheet.sequences[sheet.sequences.length - 1];
            }

            if (seq == null) {
                seq = sheet.sequences[0];
            }
        }

        currentSequence = seq;
        if (currentSequence != null) {
            if (frameIndex == -1) {
                if (reverse) {
                    frameIndex = 0;
                } else {
                    frameIndex = currentSequence.frameCount - 1;
                }
            }

            // The cached image is rebuilt only when the sequence or the mirror flag changes.
            if (sequenceId != currentSequence.id || this.mirrored != mirrored) {
                image = null;
            }

            if (image == null) {
                if (mirrored) {
                    // Transform 2 is the MIDP horizontal mirror, Sprite.TRANS_MIRROR.
                    image = Image.createImage(currentSequence.image, 0, 0,
                            currentSequence.image.getWidth(),
                            currentSequence.image.getHeight(), 2);
                } else {
                    image = currentSequence.image;
                }
            }

            sequenceId = currentSequence.id;
            this.frameIndex = -1;
            this.mirrored = mirrored;
            setFrame(frameIndex);
        }
    }

    /**
     * Clamps index into 0 to frameCount-1 (9 with four frames gives 3, -2 gives 0). It then loads
     * the frame's duration into frameTicks and its size, shifted into fixed point, into offsetX
     * and offsetY.
     */
    private void setFrame(int index) {
        this.frameIndex = index;
        if (currentSequence != null) {
            if (index >= currentSequence.frameCount) {
                this.frameIndex = currentSequence.frameCount - 1;
            } else if (index < 0) {
                this.frameIndex = 0;
            }

            int frameId = currentSequence.frames[this.frameIndex].sourceIndex;
            frameTicks = currentSequence.frames[this.frameIndex].duration;
            offsetX = currentSequence.sizes[frameId].width << 12;
            offsetY = currentSequence.sizes[frameId].height << 12;
        }

        updateBounds();
    }

    public final int getFrameWidth() {
        return currentSequence.width;
    }

    public final int getFrameOriginX() {
        return currentSequence.height;
    }

    public final int getFrameOriginY() {
        return currentSequence.originY;
    }

    /**
     * Sums every frame's duration in the current sequence; 0 when none is selected.
     */
    public final int getTotalDuration() {
        int total = 0;
        if (currentSequence != null) {
            for (int i = 0; i < currentSequence.frameCount; i++) {
                total += currentSequence.frames[i].duration;
            }
        }
        return total;
    }

    /**
     * With mirrored set, x is reflected as mirrorWidth minus x; outPoint is left untouched when
     * there is no sequence or index is not below pointCount.
     */
    final void getFramePoint(int index, int[] outPoint) {
        if (currentSequence != null && index < currentSequence.pointCount) {
            outPoint[0] = currentSequence.frames[this.frameIndex].points[index].x;
            outPoint[1] = currentSequence.frames[this.frameIndex].points[index].y;
            if (mirrored) {
                outPoint[0] = currentSequence.mirrorWidth - outPoint[0];
            }
        }
    }

    public final int getPointCount() {
        if (currentSequence != null) {
            return currentSequence.pointCount;
        }
        return 0;
    }

    /**
     * Subclasses returning false make update hold on the end frame instead of wrapping.
     */
    public boolean canLoop() {
        return true;
    }

    /**
     * On success the sprite resets to sequence 0, frame 0, unmirrored. If the load fails any
     * earlier sheet is kept, and true is returned whenever a sheet is held.
     */
    public boolean loadSheet(int resourceKey) {
        SpriteSheet loaded = null;
        this.resourceKey = resourceKey;
        loaded = SpriteSheet.load(resourceKey, bankIndex, false, paletteIndex);
        if (loaded != null) {
            sheet = loaded;
            setSequence(0, 0, false);
        }

        if (sheet != null) {
            return true;
        }
        return false;
    }

    /**
     * sheet is cleared after unloading, so a second call does nothing.
     */
    public final void release() {
        if (sheet != null) {
            SpriteSheet.unload(sheet);
            sheet = null;
        }
    }

    /**
     * At most one frame is stepped per call however large dt is, and leftover negative ticks are
     * dropped because setFrame reloads frameTicks; a 100-tick frame with dt 250 still moves one
     * frame. With canLoop false at the end, frameTicks stays at or below zero and the frame holds.
     */
    public void update(int dt) {
        if (currentSequence != null) {
            frameTicks -= dt;
            if (frameTicks <= 0) {
                if (reverse) {
                    if (frameIndex < currentSequence.frameCount - 1) {
                        setFrame(frameIndex + 1);
                    } else if (canLoop()) {
                        setFrame(0);
                    }
                } else if (frameIndex > 0) {
                    setFrame(frameIndex - 1);
                } else if (canLoop()) {
                    setFrame(currentSequence.frameCount - 1);
                }
            }
        }
    }

    /**
     * left, top, width and height give the target rectangle, and srcX, srcY how far into the frame
     * it begins after clipping; -1 for width or height means the frame's full size.
     */
    public final void draw(Graphics g,
                           int left, int top, int width,
                           int height, int srcX, int srcY) {
        var clipOriginX = g.getClipX();
        var clipOriginY = g.getClipY();
        var clipWidth = g.getClipWidth();
        var clipHeight = g.getClipHeight();

        if (currentSequence != null && image != null) {
            int frameId = currentSequence.frames[this.frameIndex].sourceIndex;
            // Mirrored frames are measured from the image's right edge: an image 100 wide with the
            // frame at x 10, 20 wide, gives 70.
            int drawX = !mirrored ? srcX + currentSequence.offsets[frameId].x :
                    srcX + (image.getWidth() - currentSequence.offsets[frameId].x - currentSequence.sizes[frameId].width);
            int drawY = srcY + currentSequence.offsets[frameId].y;
            if (width == -1) {
                width = currentSequence.sizes[frameId].width;
            }

            if (height == -1) {
                height = currentSequence.sizes[frameId].height;
            }

            int visibleHeight = height;
            // A negative srcY shortens the clip by that amount.
            if (srcY < 0) {
                visibleHeight = height + srcY;
            }

            // The clip confines the blit to the frame's region, the image is placed so that region
            // lands at left, top, and the caller's clip is restored afterwards.
            g.setClip(left, top, width, visibleHeight);
            g.drawImage(image, left - drawX, top - drawY, Graphics.LEFT | Graphics.TOP);
            g.setClip(clipOriginX, clipOriginY, clipWidth, clipHeight);
        }

        super.draw(g, left, top, height, width, srcX, srcY);
    }

    /**
     * Since << binds looser than + and -, the whole origin sum is shifted into fixed point: height
     * 8, origin x 3 and anchor 1 subtract 6 << 12 from x. Mirrored frames subtract the frame width
     * minus that sum instead.
     */
    public void updateBounds() {
        if (currentSequence != null) {
            int frameId = currentSequence.frames[this.frameIndex].sourceIndex;
            short anchorX = currentSequence.frames[this.frameIndex].anchor.x;
            short anchorY = currentSequence.frames[this.frameIndex].anchor.y;
            if (mirrored) {
                screenX = x - (currentSequence.sizes[frameId].width - (currentSequence.height -
                        currentSequence.origins[frameId].x + anchorX) << 12);
            } else {
                screenX = x - (currentSequence.height - currentSequence.origins[frameId].x + anchorX << 12);
            }

            screenY = y - (currentSequence.originY - currentSequence.origins[frameId].y + anchorY << 12);
            screenRight = screenX + offsetX;
            screenBottom = screenY + offsetY;

        } else {
            super.updateBounds();
        }
    }
}
