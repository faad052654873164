package unnamed;

import java.util.Vector;

/** A bounded queue shared by the game loop and the poller's thread. */
public final class PacketQueue {

    public byte capacity;
    public Vector items = new Vector();
    public int count;

    public PacketQueue(final byte capacity) {
        this.capacity = capacity;
    }

    /** Adds at the tail, or at the head when first; a full queue drops its oldest entry. */
    public final synchronized void put(final Object item, final boolean first) {
        if (count >= capacity)
            items.removeElementAt(0);
        if (first)
            items.insertElementAt(item, 0);
        else
            items.addElement(item);
        count = items.size();
    }

    /** The head, or null when empty. */
    public final synchronized Object take() {
        if (count == 0)
            return null;
        Object item = items.elementAt(0);
        items.removeElementAt(0);
        count = items.size();
        return item;
    }
}
