package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** A skill of the player's: an id and a name. */
public final class Skill {

    public int id;
    public String name;

    public Skill(final DataInputStream stream) throws IOException {
        id = stream.readInt();
        name = stream.readUTF();
    }
}
