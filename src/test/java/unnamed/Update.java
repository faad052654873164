package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the real GameMIDlet once in MicroEmulator's Headless mode, and builds server updates. */
final class Update {

    static GameCanvas startPhone() {
        synchronized (Update.class) {
            if (GameState.canvas == null) {
                System.setProperty("java.awt.headless", "true");
                Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "unnamed.jad",
                        "unnamed.GameMIDlet" });
            }
        }
        return GameState.canvas;
    }

    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(bytes);

    /** An update that starts with the section mask. */
    Update(final int mask) throws IOException {
        out.writeShort(mask);
    }

    /** After the sections: no gap, no scripts, no partner or title. */
    Update middle() throws IOException {
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(-1);
        return this;
    }

    Update message(final int type, final long data, final String text) throws IOException {
        out.writeShort(type);
        out.writeLong(data);
        out.writeUTF(text);
        return this;
    }

    Update end() throws IOException {
        out.writeShort(-1);
        return this;
    }

    /** History unchanged, and gifts given as id, amount, tier, name and sender. */
    Update gifts(final Object... gifts) throws IOException {
        out.writeByte(-1);
        out.writeByte(gifts.length / 5);
        for (int i = 0; i < gifts.length; i += 5) {
            item(out, (Integer) gifts[i], (Integer) gifts[i + 1], (Integer) gifts[i + 2], (String) gifts[i + 3]);
            out.writeUTF((String) gifts[i + 4]);
        }
        return this;
    }

    static void item(final DataOutputStream out, final int id, final int amount, final int tier, final String name)
            throws IOException {
        out.writeInt(id);
        out.writeInt(amount);
        out.writeByte(tier);
        out.writeUTF(name);
    }

    /** Waits up to ten seconds for a condition the game's threads make true. */
    static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /** Loads it as GameMIDlet does with a reply, under the lock. */
    void load() {
        synchronized (GameState.lock) {
            GameState.canvas.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        }
    }
}
