/*
 * Keeps objects in a growable array in insertion order, doubling the array when full; insertAt and
 * removeAt shift later items to keep them contiguous in items[0..count), and peek returns the last
 * item, so it can serve as a stack.
 */
package unnamed;

/** Growable list of objects, kept in insertion order (scene stacks, children, queues). */
public final class NodeList {
    public Object[] items = new Object[8];
    public int count;

    public final void add(Object item) {
        insertAt(count, item);
    }

    public final void insertAt(int index, Object item) {
        if (count == items.length) {
            // With the initial 8 slots, the ninth insert grows the array to 16.
            Object[] grown = new Object[count * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        System.arraycopy(items, index, items, index + 1, count - index);
        items[index] = item;
        count++;
    }

    public final int indexOf(Object item, int from) {
        for (int i = from; i < count; i++) {
            // Matches by identity (==), not equals.
            if (items[i] == item) return i;
        }
        return -1;
    }

    public final void removeAt(int index) {
        count--;
        System.arraycopy(items, index + 1, items, index, count - index);
        // Clears the vacated slot so the list no longer holds a reference to the removed object.
        items[count] = null;
    }

    public final void remove(Object item) {
        int index = indexOf(item, 0);
        if (index != -1) removeAt(index);
    }

    public final void clear() {
        for (int i = 0; i < count; i++) items[i] = null;
        count = 0;
    }

    public final Object peek() {
        return count > 0 ? items[count - 1] : null;
    }
}
