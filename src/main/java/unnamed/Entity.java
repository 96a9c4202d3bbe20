/*
 * Base scene node. It holds a fixed-point position, a size in offsetX and offsetY, and a screen
 * box that updateBounds derives from them. Its loading, update and drawing hooks do nothing here;
 * subclasses such as AnimatedSprite and SpriteGroup override them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Entity {
    int resourceKey;

    public boolean visible = true;
    public boolean dead;

    int x;
    int y;

    int depth;
    int typeId;

    int offsetX;
    int offsetY;

    int screenRight;
    int screenBottom;

    int flags;
    int screenX;
    int screenY;
    SpriteGroup parentGroup;

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        updateBounds();
    }

    /**
     * The parent is marked for resorting only when the depth actually changes.
     */
    final void setDepth(int depth) {
        if (parentGroup != null && this.depth != depth) {
            parentGroup.setDirty(true);
        }

        this.depth = depth;
    }

    public boolean loadSheet(int resourceKey) {
        return true;
    }

    public void release() {
    }

    public void reset() {
    }

    public void update(int dt) {
    }

    public void draw(Graphics g, int left, int top, int width, int height, int srcX, int srcY) {
    }

    /**
     * Screen position relative to the parent group's origin.
     */
    final int getX() {
        return parentGroup != null ? screenX - parentGroup.x : screenX;
    }

    final int getY() {
        return parentGroup != null ? screenY - parentGroup.y : screenY;
    }

    final int getWidth() {
        return offsetX;
    }

    final int getHeight() {
        return offsetY;
    }

    public void updateBounds() {
        screenX = x;
        screenY = y;
        screenRight = x + offsetX;
        screenBottom = y + offsetY;
    }
}
