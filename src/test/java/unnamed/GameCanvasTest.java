/*
 * Tests run against the real canvas started once in MicroEmulator, build server updates with
 * Update, load them under lock and check the canvas's fields, its save block and describe(). Each
 * update opens with a section mask, then the selected sections in the order load() reads them,
 * then middle(), the entity list, the chat list, history and gifts. Because the game is shared
 * across tests, counts such as stats and notices are checked as changes from their value before
 * the load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** load(), save(), describe() and adjustAttr() on the running game's canvas. */
public class GameCanvasTest {

    GameCanvas canvas;

    @Before
    public void start() {
        // startPhone() starts the phone only once, so every test sees state left by earlier ones.
        canvas = Update.startPhone();
        // no keep-alive drains the save buffer while a test runs
        GameCanvas.idleFrames = 0;
    }

    /**
     * save() is not a pure read: a gift acknowledgement it writes is not written again on the next
     * call.
     */
    DataInputStream save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        canvas.save(new DataOutputStream(bytes));
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void profileAndStatsLoad() throws Exception {
        Update update = new Update(1 | 2048);
        DataOutputStream out = update.out;
        out.writeUTF("Hero");
        out.writeByte(3);
        out.writeShort(2);
        out.writeUTF("");
        out.writeShort(2 << 5); // bonus 2: three more stats
        out.writeInt(0);
        for (int i = 0; i < 8; i++)
            out.writeUTF("shortcut" + i);
        for (int i = 0; i < 6; i++)
            out.writeShort(10 + i);
        // These two ints come back in extraStats with their middle bytes swapped: 0x11223344
        // becomes 0x11332244.
        out.writeInt(0x11223344);
        out.writeInt(0x55667788);
        out.writeInt(1);
        out.writeInt(2);
        out.writeInt(300);
        out.writeInt(40);
        out.writeShort(12);
        out.writeShort(0);
        out.writeInt(999);
        out.writeShort(5);
        out.writeLong(123456789L);
        update.middle().end().end().gifts();
        int stats = GameState.stats;
        update.load();

        assertEquals("Hero", canvas.nickname);
        assertEquals("shortcut7", canvas.shortcuts[7]);
        assertEquals(stats + 3, GameState.stats);
        // The six shorts are 10 to 15, so index 5 holds 15.
        assertEquals(15, canvas.baseStats[5]);
        assertEquals(0x11332244, canvas.extraStats[0]);
        assertEquals(0x55776688, canvas.extraStats[1]);
        assertEquals(300, canvas.bonusHp);
        assertEquals(12, canvas.level);
        assertEquals(999, canvas.gold);
        assertEquals(123456789L, canvas.totalExp);
        // raceGender 3: the second race, male
        String description = canvas.describe();
        assertTrue(description.contains(":" + GameCanvas.races[1] + "\u3011"));
        assertTrue(description.contains(":" + GameCanvas.races[4] + "\u3011"));
        assertTrue(description.contains(":15\u3011"));
    }

    @Test
    public void itemGainsAndGiftsLoadAndGiftsAreAcknowledgedInTheNextSave() throws Exception {
        Update update = new Update(4096 | 1024 | 64 | 16);
        DataOutputStream out = update.out;
        out.writeByte(1);
        // Attribute 9 gets 5 here and 3 more further down, which the assertion of 8 below adds up.
        Update.item(out, 9, 5, 0, "strength");
        out.writeByte(0);
        out.writeInt(7);
        out.writeByte(1);
        out.writeByte(2);
        for (int i = 0; i < 8; i++)
            out.writeLong(100 + i);
        for (int i = 0; i < 8; i++)
            out.writeByte(20 + i);
        out.writeByte(2);
        Update.item(out, 9, 3, 0, "strength");
        // This id raises bonusHp by its amount, 10, rather than being kept as a plain attribute.
        Update.item(out, 805240832, 10, 0, "hp");
        // Gifts have tiers 2, 1 and 0; only two notices are expected, so Cy's tier-0 ore adds
        // none.
        update.middle().end().end().gifts(42, 1, 2, "sword", "Ann", 43, 2, 1, "stone", "Bob", 44, 3, 0, "ore", "Cy");
        // Saving before the load drains any acknowledgement still pending, so the next save holds
        // only these three gifts.
        save();
        int bonusHp = canvas.bonusHp;
        int notices = GameState.notices.size();
        update.load();

        assertEquals(8, ((Item) canvas.attributes.elementAt(0)).amount);
        assertEquals(bonusHp + 10, canvas.bonusHp);
        assertEquals(3, canvas.inventory.size());
        // each gift of a tier shows as its own notice, from its sender
        assertEquals(notices + 2, GameState.notices.size());
        Message first = (Message) GameState.notices.elementAt(notices);
        Message second = (Message) GameState.notices.elementAt(notices + 1);
        assertTrue(first.display.startsWith("Ann:") && first.display.contains("sword"));
        assertTrue(second.display.startsWith("Bob:") && second.display.contains("stone"));

        // Layout read back: screenWidth, the two bytes, eight longs, eight bytes, flags, seed,
        // then per gift a constant int, its id and its amount, ended by a zero int.
        DataInputStream saved = save();
        assertEquals(GameCanvas.screenWidth, saved.readInt());
        assertEquals(1, saved.readByte());
        assertEquals(2, saved.readByte());
        for (int i = 0; i < 8; i++)
            assertEquals(100 + i, saved.readLong());
        for (int i = 0; i < 8; i++)
            assertEquals(20 + i, saved.readByte());
        assertEquals(canvas.flags, saved.readShort());
        assertEquals(canvas.seed, saved.readInt());
        for (int id = 42; id <= 44; id++) {
            assertEquals(85000192, saved.readInt());
            assertEquals(id, saved.readInt());
            assertEquals(id - 41, saved.readInt());
        }
        assertEquals(0, saved.readInt());
        assertEquals(0, saved.available());
        // acknowledged once only
        assertEquals(88, save().available());
    }

    @Test
    public void mapEntitiesAreAddedMovedAndLeave() throws Exception {
        synchronized (GameState.lock) { // the frame loop's update() waits
            GameState.messages.removeAllElements();
            // A new entity stands on its own target: Ann's 2,3 fills both halves of the low 32
            // bits, giving 0x02030203, while her low 1 leaves data and flags reads 1 | 16.
            new Update(0).middle()
                    .message(201, 33L << 48 | 2 << 24 | 3 << 16 | 1, "Ann") // kind 33: the second title
                    .message(202, 16L << 48 | 4 << 24 | 5 << 16, "Bob:guard") // kind 16: the label follows ':'
                    .message(203, 1 << 24 | 200 << 16, "Far") // off the map
                    .message(204, 1 << 24 | 1 << 16, "") // no name
                    .end().end().gifts().load();
            // Far and the nameless entity are dropped.
            assertEquals(2, GameState.messages.size());
            Message ann = (Message) GameState.messages.elementAt(0);
            Message bob = (Message) GameState.messages.elementAt(1);
            assertEquals(GameCanvas.titles[1], ann.label);
            assertEquals(33L << 48 | 0x02030203L, ann.data);
            assertEquals(1 | 16, ann.flags);
            assertEquals("Bob", bob.text);
            assertEquals("guard", bob.label);

            // Ann heads for 6,7 from where she stands; Bob is missing, so he leaves
            new Update(0).middle().message(201, 6 << 24 | 7 << 16, "Ann").end().end().gifts().load();
            assertEquals(2, GameState.messages.size());
            assertEquals(0x06070203L, ann.data);
            assertEquals(0x00ff0405L, bob.data);
            assertTrue((ann.flags >> 8 & 0xfff) < 50 && (ann.flags & 16) == 0);
            assertTrue((bob.flags >> 8 & 0xfff) >= 50);

            // each frame's update() runs their delays down: Ann stands on 6,7, then Bob is gone
            Renderer.update();
            assertTrue(GameState.messages.contains(bob));
            for (int i = 0; i < 100; i++)
                Renderer.update();
            assertEquals(0x06070607L, ann.data);
            assertFalse(GameState.messages.contains(bob));
        }
    }

    @Test
    public void chatLinesLoadWithTheirChannelName() throws Exception {
        // Cleared first so the assertion reflects this update alone.
        GameState.hasNotice = false;
        new Update(0).middle().end()
                .message(1, 2 << 10 | 3, "Ann:hello") // type 3 on channel 2
                .message(2, 5, "System:maintenance") // type 5: a notice
                .end().gifts().load();
        Message chat = (Message) GameState.chats.lastElement();
        // Channel 2 from bits 10 up picks chatChannels[1]; the stored data keeps only the type, 3,
        // and the display joins sender, channel name, a fixed character and the text.
        assertEquals("Ann" + canvas.chatChannels[1] + "\u8bf4:hello", chat.display);
        assertEquals(3, chat.data);
        // A type-5 notice loses its sender prefix.
        assertEquals("maintenance", ((Message) GameState.notices.lastElement()).display);
        assertTrue(GameState.hasNotice);
    }

    @Test
    public void adjustAttrAddsRaisesClampsAndRemoves() {
        canvas.attributes = new Vector();
        Item item = new Item(null);
        item.id = 9;
        // A negative change to an absent attribute still returns true but adds nothing.
        assertTrue(canvas.adjustAttr(item, (short) -5));
        assertEquals(0, canvas.attributes.size());
        // The first positive change stores a copy of the item, not the item itself.
        assertTrue(canvas.adjustAttr(item, (short) 150));
        Item attr = (Item) canvas.attributes.elementAt(0);
        assertNotSame(item, attr);
        assertEquals(150, attr.amount);
        assertTrue(canvas.adjustAttr(item, (short) 30));
        assertEquals(180, attr.amount);
        // 180 + 30 passes maxStat, so the amount is clamped to it and false is returned.
        assertFalse(canvas.adjustAttr(item, (short) 30));
        assertEquals(GameCanvas.maxStat, attr.amount);
        // Falling to zero or below removes the attribute.
        assertTrue(canvas.adjustAttr(item, (short) -200));
        assertEquals(0, canvas.attributes.size());

        // Null slots are skipped; no match gives -1.
        assertEquals(1, GameCanvas.indexOfItem(new Item[] { null, item }, 9));
        assertEquals(-1, GameCanvas.indexOfItem(new Item[] { null, item }, 8));
    }
}
