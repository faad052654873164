package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One record of a state update: an entity on the map, a chat line, a friend, a mail or a history
 * entry. A type of -1 ends a list.
 */
public final class Message {

    public short type;
    public long data;
    public String text;
    public int flags;
    public String display;
    public int extra;
    public int value;
    public String label;

    public Message(final DataInputStream stream) throws IOException {
        if (stream == null)
            return;
        if ((type = stream.readShort()) != -1) {
            data = stream.readLong();
            text = stream.readUTF();
        }
    }
}
