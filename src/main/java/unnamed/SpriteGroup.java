/*
 * Holds child entities and paints them in list order, clipped to its clip box. An in-place
 * quicksort reorders them by ascending depth after addChild or a child's setDepth marks the list
 * dirty. update advances every child, then moves each child flagged dead from children to pending;
 * close releases both lists. The remaining hooks are defaults for subclasses to override.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteGroup extends Entity {
    protected NodeList children;
    /**
     * Dead children removed by update; close still releases them.
     */
    protected NodeList pending;
    private boolean needsSort;
    /**
     * Left, top, right, bottom in fixed point, relative to the group's origin.
     */
    protected int[] clip = new int[4];
    protected int width;
    protected int height;
    protected Entity leftSoftkeyLabel;
    protected Entity rightSoftkeyLabel;
    private int[] bounds = new int[4];

    public SpriteGroup() {
        children = new NodeList();
        pending = new NodeList();
        // Starts with the whole screen, converted to fixed point.
        setClip(0, 0, GameEngine.instance.screenWidth << 12, GameEngine.instance.screenHeight << 12);
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = bounds[0] + width;
        bounds[3] = bounds[1] + height;
    }

    public final void setDirty(boolean dirty) {
        needsSort = true;
    }

    public final void sortChildren() {
        // Skipped for fewer than two children or when nothing changed since the last sort.
        if (children.count > 1 && needsSort) {
            quickSort(0, children.count - 1, children);
            needsSort = false;
        }
    }

    /**
     * Two items are swapped directly if out of order. Otherwise the middle item becomes the pivot
     * at the end, the ends scan inward swapping misplaced pairs until they meet, and the pivot
     * moves into the meeting slot before both sides recurse. Equal depths keep no set order.
     */
    private void quickSort(int left, int right, NodeList list) {
        int start = left;
        int end = right;
        if (start >= end) {
            return;
        } else if (start == end - 1) {
            if (((Entity) list.items[start]).depth > ((Entity) list.items[end]).depth) {
                var savedItem = list.items[start];
                list.items[start] = list.items[end];
                list.items[end] = savedItem;
            }
        } else {
            var pivot = (Entity) list.items[start + end >> 1];
            list.items[start + end >> 1] = list.items[end];
            list.items[end] = pivot;

            while (start < end) {
                while (((Entity) list.items[start]).depth <= pivot.depth && start < end) {
                    ++start;
                }

                while (pivot.depth <= ((Entity) list.items[end]).depth && start < end) {
                    --end;
                }

                if (start < end) {
                    var currentItem = list.items[start];
                    list.items[start] = list.items[end];
                    list.items[end] = currentItem;
                }
            }

            list.items[right] = list.items[end];
            list.items[end] = pivot;
            quickSort(left, start - 1, list);
            quickSort(end + 1, right, list);
        }
    }


    /**
     * The new child paints in list position until sortChildren runs.
     */
    public final void addChild(Entity entity) {
        children.add(entity);
        entity.parentGroup = this;
        needsSort = true;
    }

    public final void setClip(int x, int y, int right, int bottom) {
        clip[0] = x;
        clip[1] = y;
        clip[2] = right;
        clip[3] = bottom;
        this.width = right - x;
        this.height = bottom - y;
        bounds[0] = this.x;
        bounds[1] = this.y;
        bounds[2] = bounds[0] + this.width;
        bounds[3] = bounds[1] + this.height;

    }

    final int[] getClip() {
        return clip;
    }

    public int open() {
        return 0;
    }

    /**
     * A child also found in pending is dropped from pending first, so the second loop does not
     * release it again.
     */
    public int close() {
        for (int i = 0; i < children.count; i++) {
            var entity = (Entity) children.items[i];
            int pendingIndex;
            if ((pendingIndex = pending.indexOf(entity, 0)) != -1) {
                pending.removeAt(pendingIndex);
            }
            entity.release();
        }

        children.clear();

        for (int i = 0; i < pending.count; i++) {
            var entity = (Entity) pending.items[i];
            entity.release();
        }

        pending.clear();
        return 0;
    }

    public int load(int caller) {
        return 100;
    }

    public void onInit() {
    }

    public boolean acceptSprite(Entity entity) {
        return true;
    }

    public void onInterrupt() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void handleInput() {
    }

    /**
     * Each visible child's box is converted to whole pixels relative to the group and intersected
     * with the clip, and drawn only if some area remains. srcX and srcY give how much was cut: a
     * child at x -5, 20 wide, with clip left 0 is drawn at 0, 15 wide, with srcX 5.
     */
    public void paintChildren(Graphics g) {
        for (int i = 0; i < children.count; i++) {
            var entity = (Entity) children.items[i];
            if (entity.visible) {
                int entityX1 = (entity.screenX >> 12) - (x >> 12);
                int entityY1 = (entity.screenY >> 12) - (y >> 12);
                int entityX2 = (entity.screenRight >> 12) - (x >> 12);
                int entityY2 = (entity.screenBottom >> 12) - (y >> 12);
                int unclippedX1 = entityX1;
                int unclippedY1 = entityY1;
                if (entityX1 < clip[0] >> 12) {
                    entityX1 = clip[0] >> 12;
                }

                if (entityY1 < clip[1] >> 12) {
                    entityY1 = clip[1] >> 12;
                }

                if (entityX2 > clip[2] >> 12) {
                    entityX2 = clip[2] >> 12;
                }

                if (entityY2 > clip[3] >> 12) {
                    entityY2 = clip[3] >> 12;
                }

                if (entityX1 < entityX2 && entityY1 < entityY2) {
                    entity.draw(g, entityX1, entityY1, entityX2 - entityX1, entityY2 - entityY1,
                            entityX1 - unclippedX1, entityY1 - unclippedY1);
                }
            }
        }

    }

    public void paintLoading(Graphics g, int layer) {
    }

    public void reset() {
        for (int i = 0; i < children.count; i++) {
            var entity = (Entity) children.items[i];
            entity.reset();
        }

    }

    public void update(int delta) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = bounds[0] + width;
        bounds[3] = bounds[1] + height;

        for (int i = 0; i < children.count; i++) {
            var entity = (Entity) children.items[i];
            entity.update(delta);
        }

        // Walking backwards keeps the children still to be visited at their indices as dead ones
        // are removed; dead is reset before the move.
        for (int i = children.count - 1; i >= 0; i--) {
            var entity = (Entity) children.items[i];
            if (entity.dead) {
                entity.dead = false;
                children.removeAt(i);
                pending.add(entity);
            }
        }

    }

    public final void draw(Graphics g, int x, int y, int w, int h, int srcX, int srcY) {
    }
}
