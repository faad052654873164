package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** An item, attribute or gift: an id, an amount, a tier and a name. */
public final class Item {

    public int id;
    public int amount;
    public byte tier;
    public String name;

    public Item(final Item item) {
        if (item != null) {
            id = item.id;
            amount = item.amount;
            tier = item.tier;
            name = item.name;
        }
    }

    public final void load(final DataInputStream stream) throws IOException {
        id = stream.readInt();
        amount = stream.readInt();
        tier = stream.readByte();
        name = stream.readUTF();
    }
}
