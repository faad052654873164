/*
 * Runs the game's full-screen MIDP canvas and holds the player's client-side state. run() is an
 * endless loop that paces frames to GameState.frameMillis, calls Renderer.update, repaints, and
 * waits for the paint. It also sends an idle byte after enough quiet frames and restarts looping
 * MIDI music when musicPending is set. Key and pointer events become one int in GameState.keyCode
 * and are handed to GameState.inputLock.handleKey. load parses a bit-masked update stream into
 * these fields and into the shared GameState message, chat and notice vectors. save writes part of
 * that state plus the records queued in saveStream, and both methods are synchronized on the
 * instance so queued records are never split.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

///////////////////////////////////////////////////////////////////////////////
// Main game canvas - handles rendering and input
///////////////////////////////////////////////////////////////////////////////
public final class GameCanvas extends Canvas implements Runnable {

    // --- static state ---
    public static long lastFrameTime;
    /**
     * Remaining time in the current frame budget, computed at the top of each loop; zero or
     * negative means the loop does not sleep.
     */
    public static long sleepMillis;
    /**
     * Current music player; torn down (deallocated, closed, nulled) before any new track is
     * started.
     */
    public static Player player;
    /**
     * Consumed by run: when true and bit 16 of GameState.settings is clear, it is reset and music
     * is stopped and possibly restarted.
     */
    public static boolean musicPending;
    /**
     * Incremented once per loop iteration; load uses it modulo 10 to choose the phrase pair for a
     * gift notice.
     */
    public static int frameCount;
    /**
     * Written as the first int of every save record.
     */
    public static int screenWidth;
    /**
     * Counts frames that pass the idle test in run; once it exceeds idleLimit, each further idle
     * frame writes byte 96 to GameState.output and commits.
     */
    public static int idleFrames;
    /**
     * Recomputed on each idle frame: 200, or 80 while a chat panel is open or musicTrack is in
     * 0..9.
     */
    public static short idleLimit;
    /**
     * The default 10 lies outside 0..9, so by itself it does not select the shorter idle limit.
     */
    public static byte musicTrack = 10;
    /**
     * Gift records queued by load (three ints each) collect here until save copies them out and
     * resets the buffer.
     */
    public static ByteArrayOutputStream saveBuffer = new ByteArrayOutputStream();
    public static DataOutputStream saveStream = new DataOutputStream(saveBuffer);

    // Rank titles
    public static String[] titles = { "\u65e0\u540d\u5c0f\u867e", "\u521d\u5165\u6c5f\u6e56", "\u521d\u5b66\u6709\u6210",
            "\u540e\u8d77\u4e4b\u79c0", "\u6b66\u6797\u9ad8\u624b", "\u6c5f\u6e56\u5927\u867e",
            "\u4e16\u5916\u9ad8\u4eba", "\u8d85\u51e1\u5165\u5723", "\u5929\u5916\u98de\u4ed9",
            "\u5927\u7f57\u91d1\u4ed9", "\u4f20\u8bf4" };

    /**
     * Indexed by labelKind - 48 for kinds 48..54, after a fixed prefix string.
     */
    public static String[] emotions = { "\u6101", "\u60c5", "\u6b32", "\u559c", "\u4e50", "\u6076", "\u6012" };

    // Status texts
    public static String[] statusTexts = { "\u53ea\u6c42\u4e00\u8d25", "\u5bfb\u6c42\u7ec4\u961f",
            "\u5bfb\u627e\u5e2e\u6d3e", "\u6b63\u5728\u5f81\u5a5a" };

    // Crafting ranks
    public static String[] craftRanks = { "\u6253\u9020\u80fd\u624b", "\u521d\u7ea7\u5de5\u5320",
            "\u80fd\u5de5\u5de7\u5320", "\u9ad8\u7ea7\u5320\u5e08", "\u4e16\u95f4\u795e\u5320",
            "\u4e00\u4ee3\u5b97\u5e08", "\u5de7\u593a\u5929\u5de5", "\u9b3c\u65a7\u795e\u5de5" };

    // Roles
    public static String[] roles = { "\u6df7\u6c8cGM", "\u6df7\u6c8c\u62a4\u6cd5", "\u6df7\u6c8c\u4f7f\u8005",
            "\u73a9\u5bb6GM", "", "", "", "", "\u5ea6\u65e5\u5982\u5e74", "\u767d\u864e\u7cbe\u82f1",
            "\u6478\u91d1\u6821\u5c09", "\u5929\u4e0b\u6709\u60c5\u4eba", "\u4e1c\u6210\u897f\u5c31",
            "\u5929\u4e0b\u65e0\u53cc", "\u795e\u52c7\u4e4b\u58eb", "\u94c1\u8840\u4e39\u5fc3",
            "\u55dc\u8840\u9b54\u738b", "\u4e07\u4eba\u8ff7" };

    // Races
    public static String[] races = { "\u82cd\u4eba\u65cf", "\u9f99\u795e\u65cf", "\u5996\u7075\u65cf", "\u5973", "\u7537" };

    // Player data
    public static byte slotCount = 9;
    /**
     * Filled by the mask 2048 section of load; describe prints all six values.
     */
    public short[] baseStats = new short[6]; // 6 base attribute values
    /**
     * Only the first two entries are filled by load, each with its middle two bytes swapped.
     */
    public int[] extraStats = new int[3]; // extra stat values (packed)
    public int[] fortune = new int[2];
    /**
     * Holds slotCount slots; load replaces a slot on a positive state byte, clears it on zero and
     * leaves it unchanged on a negative one.
     */
    public Item[] items = new Item[slotCount]; // item slots
    public Item[] equipment;
    public int gold;
    public long totalExp;
    public int[] cachedIds;
    public int sceneId;
    public int tickCount;
    /**
     * Rebuilt together with sprites in the mask 512 section; both arrays are sized by a count byte
     * read from the stream.
     */
    public Item[] packItems;
    public Image[] sprites;
    /**
     * Upper bound on an attribute amount, enforced by adjustAttr.
     */
    public static short maxStat = 200;
    /**
     * Replaced wholesale by the mask 1024 section; the mask 16 section changes individual entries
     * through adjustAttr.
     */
    public Vector attributes;
    /**
     * Gifts are accepted only while inventory holds fewer items than this.
     */
    public static byte inventoryLimit = 15;
    /**
     * Replaced by the mask 64 section; it must already be non-null when gifts arrive, since load
     * appends accepted gifts to it.
     */
    public Vector inventory;
    public Skill[] skills;

    // Player identity
    public short rank;
    public int playerId;
    public String nickname;
    public byte raceGender;
    public int bonusHp;
    public short level;
    public int expGap;
    public short mood;
    public short titleId;
    /**
     * Read in the mask 4096 section and written back by save in the same order, as 8 longs
     * followed by 8 bytes.
     */
    public long[] bitFlags = new long[8];
    public byte[] bitLevels = new byte[8];
    public Vector friends;
    public Image[] icons = new Image[4];
    public Vector mailbox = new Vector(); // received messages
    public Vector history = new Vector(); // chat history
    /**
     * Its parity picks music track 1 or 2 in run.
     */
    public int birthTick;
    /**
     * Round-tripped: read in the mask 4096 section and echoed by save.
     */
    public byte dirty;
    public byte flag;
    public byte[] buffer;
    public byte hostility;
    /**
     * Adds the magnitude of the gap short that every load reads, whatever its sign.
     */
    public short accumulated;
    /**
     * Replaced only when the gap short is negative, which signals that an item follows.
     */
    public Item pet;
    /**
     * Replaced only when the script count byte is positive; otherwise the previous scripts stay.
     */
    public byte[][] scripts;
    public byte weather;
    public byte timeOfDay;
    public byte spare;
    /**
     * Bit 8 suppresses music in run, bits 5-6 adjust GameState.stats in load, and the whole value
     * is written by save.
     */
    public short flags;
    /**
     * Two bits per chat type, at bit type*2, choose which chat panel page shows that type live;
     * also written by save.
     */
    public int seed;

    // chat channel names
    public String[] chatChannels = { "\u672c\u5730", "\u56db\u65b9", "\u961f\u4f0d", "\u5e2e\u6d3e", "\u7cfb\u7edf",
            "\u5bc6\u8bed" };

    // gift message templates (prefix + item name + suffix)
    public String[] chatPhrases = { "\u9001\u4e2a", "\u7ed9\u4f60,\u5e0c\u671b\u4f60\u4e0d\u8981\u5acc\u5f03\u54e6!",
            "\u4eca\u5929\u7684\u8fd0\u6c14\u4e0d\u9519,\u6253\u4e86\u4e2a",
            "\u548c\u4f60\u4e00\u8d77\u5206\u4eab\u3002", "\u5e76\u80a9\u4f5c\u6218\u7684\u6218\u53cb,\u8fd9\u4e2a",
            "\u4f60\u5148\u62ff\u7740\u3002", "\u54b1\u4fe9\u8c01\u8ddf\u8c01,\u8fd9\u4e2a",
            "\u62ff\u53bb,\u522b\u5ba2\u6c14!",
            "\u4eb2\u7231\u7684,\u4f60\u770b\u6211\u591a\u60f3\u7740\u4f60\u7684,\u6253\u4e86\u4e2a",
            "\u5c31\u7acb\u5373\u7ed9\u4f60\u9001\u6765\u4e86!",
            "\u4f60\u5feb\u4e50\u6240\u4ee5\u6211\u5feb\u4e50,\u4f60\u5f3a\u5927\u6240\u4ee5\u6211\u5f3a\u5927\u3002\u8fd9\u4e2a",
            "\u4f60\u62ff\u7740,\u6211\u4eec\u4e24\u4e2a\u8fd8\u5206\u4ec0\u4e48\u5f7c\u6b64!",
            "\u4f60\u7684\u5c31\u662f\u6211\u7684,\u6211\u7684\u5c31\u662f\u4f60\u7684\uff0c\u6240\u4ee5\u8fd9\u4e2a",
            "\u662f\u4f60\u7684\u4e86\u3002", "\u8fd9\u4e2a",
            "\u4f60\u4e00\u5b9a\u8981\u6536\u4e0b,\u867d\u7136\u4e0d\u600e\u4e48\u503c\u94b1,\u4e5f\u662f\u6211\u7684\u4e00\u70b9\u5fc3\u610f\u3002",
            "\u8fd8\u4f60", ",\u8fd8\u4f60,\u4ece\u6765\u6ca1\u89c1\u8fc7\u4f60\u8fd9\u4e48\u5c0f\u6c14\u7684\u4eba!",
            "\u54b1\u4eec\u53ef\u662f\u8bf4\u597d\u7684,\u8fd9\u4e2a",
            "\u662f\u4f60\u7684,\u4e0b\u4e2a\u5c31\u662f\u6211\u7684\u4e86!" };

    /**
     * Receives every chat line and every announced gift that load posts.
     */
    public static Messenger messenger = new Messenger((byte) 100);
    /**
     * Set together with kind when the marker byte is nonnegative and not 112.
     */
    public String title;
    public byte kind;

    // other player (partner)
    public String partnerName;
    /**
     * Set together with partnerName only when the marker byte equals 112.
     */
    public int partnerId;

    public String guildName;
    public String motto;
    /**
     * Eight strings replaced in the mask 1 section of load.
     */
    public String[] shortcuts = new String[8];

    /**
     * Requests full-screen mode and records in GameState whether the device delivers pointer
     * events.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        GameState.pointerEvents = hasPointerEvents();
    }

    /**
     * Draws under GameState.lock and prints any exception, so one failing frame does not propagate
     * out of paint.
     */
    public final void paint(Graphics g) {
        try {
            synchronized (GameState.lock) {
                Renderer.draw(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The try sits inside the endless loop, so an exception in one frame is printed and the thread
     * carries on with the next frame.
     */
    public final void run() {
        while (true) {
        try {
            frameCount++;
            // Sleeps only for what is left of the budget: with frameMillis 100 and 30 ms spent
            // since lastFrameTime it sleeps 70 ms; with 120 ms spent the result is -20 and there
            // is no sleep.
            sleepMillis = GameState.frameMillis - (System.currentTimeMillis() - lastFrameTime);
            if (sleepMillis > 0L)
                Thread.sleep(sleepMillis);
            // Taken after the sleep, so the next budget is measured from the start of this frame's
            // work.
            lastFrameTime = System.currentTimeMillis();
            // Cleared before Renderer.update; only frames in which the update sets it again can
            // count as idle below.
            GameState.refreshed = false;
            Renderer.update();
            repaint();
            // Blocks until the requested paint has run, so paint and the next update do not
            // overlap within this loop.
            serviceRepaints();

            // A frame counts as idle only when nothing is loading, no modal is up, the frame
            // refreshed, and the poller has no queued requests.
            if (!GameState.loading && !GameState.modal && GameState.refreshed
                    && GameState.poller.requestQueue.count <= 0) {
                idleLimit = 200;
                if (GameState.chatPanel != null
                        || musicTrack < 10 && musicTrack >= 0)
                    idleLimit = 80;
                // The pre-increment means that with limit 200 the 201st idle frame is the first to
                // send.
                if (++idleFrames > idleLimit) {
                    GameState.output.writeByte(96);
                    GameState.commit();
                }
            }

            // The pending flag is cleared even if music stays off, so one request causes at most
            // one restart.
            if ((GameState.settings & 16) == 0 && musicPending) {
                musicPending = false;
                if (player != null) {
                    player.deallocate();
                    player.close();
                    player = null;
                }
                // With bit 8 of flags set, the old player is released and nothing new is started.
                if ((flags & 8) == 0) {
                    byte track = 8;
                    // Track 8 is the default; when the first renderer layer is the same object as
                    // GameState.lock, birthTick parity picks 1 or 2, e.g. birthTick 7 gives track
                    // 2 and resource "2.mid".
                    if (Renderer.layers[0] == GameState.lock)
                        track = (byte) (1 + birthTick % 2);
                    InputStream in;
                    if ((in = getClass().getResourceAsStream(
                            track + ".mid")) != null) {
                        player = Manager.createPlayer(in, "audio/midi");
                        if (player != null) {
                            // A loop count of -1 repeats forever; realize, prefetch and start
                            // follow the MMAPI player state order.
                            player.setLoopCount(-1);
                            player.realize();
                            player.prefetch();
                            player.start();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
    }

    /**
     * Redraws the whole canvas when it becomes visible again.
     */
    public final void showNotify() {
        repaint();
    }

    public final void hideNotify() {
    }

    /**
     * Stores the new size and its halves, e.g. 240x320 gives center 120,160; viewHeight is reset
     * to the full height.
     */
    public final void sizeChanged(final int width, final int height) {
        GameState.width = (short) width;
        GameState.height = (short) height;
        GameState.viewHeight = GameState.height;
        GameState.centerX = (short) (GameState.width / 2);
        GameState.centerY = (short) (GameState.height / 2);
    }

    public final void keyPressed(final int keyCode) {
        synchronized (GameState.inputLock) {
            // Raw codes 22 and 21 map to 110 and 111, others to their game action; the switch
            // below overrides #, * and keys 1, 3, 7 and 9 with 1000 + raw code, e.g. KEY_NUM1 (49)
            // becomes 1049.
            GameState.keyCode = (keyCode == 22) ? 110 : ((keyCode == 21) ? 111 : getGameAction(keyCode));
            switch (keyCode) {
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM1:
            case KEY_NUM3:
            case KEY_NUM7:
            case KEY_NUM9:
                GameState.keyCode = 1000 + keyCode;
                break;
            }
            GameState.inputTime = System.currentTimeMillis();
            GameState.inputLock.handleKey(GameState.keyCode,
                    GameState.inputTime);
        }
    }

    public final void keyReleased(final int keyCode) {
        synchronized (GameState.inputLock) {
            // Clears the held code only if it matches the released key under either mapping, so
            // releasing some other key does not cancel the current press.
            if (GameState.keyCode == ((keyCode == 22) ? 110 : ((keyCode == 21) ? 111 : getGameAction(keyCode)))
                    || GameState.keyCode == 1000 + keyCode)
                GameState.keyCode = -1;
        }
    }

    public final void pointerPressed(final int x, final int y) {
        // Packs the touch into one int with bit 30 set, x shifted 16 and y added, e.g. (10, 20)
        // gives 1073741824 + 655360 + 20 = 1074397204, far above any key-derived code.
        int key = (1 << 30) + (x << 16) + y;
        synchronized (GameState.inputLock) {
            GameState.keyCode = key;
            GameState.inputTime = System.currentTimeMillis();
            GameState.inputLock.handleKey(GameState.keyCode,
                    GameState.inputTime);
        }
    }

    /**
     * Any pointer release clears the held code, whatever position it reports.
     */
    public final void pointerReleased(int x, int y) {
        synchronized (GameState.inputLock) {
            GameState.keyCode = -1;
        }
    }


    ///////////////////////////////////////////////////////////////////////
    // void save(DataOutputStream stream)
    // Writes the client state, then the pending saveBuffer contents and a
    // terminating 0, and clears saveBuffer.

    public final synchronized void save(final DataOutputStream stream) {
        // The header holds screenWidth, dirty, flag, the 8 bitFlags, the 8 bitLevels, flags and
        // seed; the queued gift records follow, each starting with a nonzero int, so the final int
        // 0 marks their end.
        try {
            stream.writeInt(screenWidth);
            stream.writeByte(dirty);
            stream.writeByte(flag);
            for (byte i = 0; i < 8; i++)
                stream.writeLong(bitFlags[i]);
            for (byte i = 0; i < 8; i++)
                stream.writeByte(bitLevels[i]);
            stream.writeShort(flags);
            stream.writeInt(seed);
            stream.write(saveBuffer.toByteArray());
            stream.writeInt(0);
            saveBuffer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // void load(DataInputStream stream)
    // Reads a state update. A leading short bit mask selects which sections
    // follow; after them come map messages, chat lines, history and gifts.

    public final synchronized void load(final DataInputStream stream) {
        // Sections are read in a fixed order (1, 4, 8, 256, 512, 32, 1024, 64, 2048, 4096, 8192,
        // 16), not in bit order, followed by the sections that are always present; an exception
        // stops parsing and leaves the sections already read applied.
        try {
            short mask;
            if (((mask = stream.readShort()) & 1) != 0) {
                nickname = stream.readUTF();
                raceGender = stream.readByte();
                titleId = stream.readShort();
                stream.readUTF();
                flags = stream.readShort();
                seed = stream.readInt();
                for (byte i = 0; i < 8; i++)
                    shortcuts[i] = stream.readUTF();
                short bonus;
                // Bits 5-6 of flags give 0..3; a nonzero value shifts GameState.stats by +3 when
                // even and -3 when odd, e.g. 1 gives -3, 2 gives +3, 3 gives -3.
                if ((bonus = (short) (flags >> 5 & 3)) > 0) {
                    byte delta = (byte) (3 * (1 - bonus % 2) - 3 * (bonus % 2));
                    GameState.stats += delta;
                }
            }
            if ((mask & 4) != 0) {
                for (byte i = 0; i < 6; i++) {
                    byte[] buf = new byte[stream.readShort()];
                    stream.read(buf);
                    byte[] d = ImageDecoder.decode(buf, (short) 0);
                    // Index i + i/3*3 maps images 0,1,2 to frames 0,1,2 and images 3,4,5 to frames
                    // 6,7,8.
                    ImageDecoder.frames[raceGender][i + i / 3 * 3] = Image
                            .createImage(d, 0, d.length);
                }
                for (byte i = 0; i < 4; i++) {
                    byte[] buf = new byte[stream.readShort()];
                    stream.read(buf);
                    byte[] d = ImageDecoder.decode(buf, (short) 0);
                    icons[i] = Image.createImage(d, 0, d.length);
                }
            }
            if ((mask & 8) != 0) {
                byte amount = stream.readByte();
                mailbox.removeAllElements();
                for (byte i = 0; i < amount; i++)
                    mailbox.addElement(new Message(stream));
            }
            if ((mask & 256) != 0) {
                for (byte i = 0; i < slotCount; i++) {
                    byte state;
                    if ((state = stream.readByte()) > 0) {
                        items[i] = new Item(null);
                        items[i].load(stream);
                    } else if (state == 0)
                        items[i] = null;
                }
            }
            if ((mask & 512) != 0) {
                byte amount;
                packItems = new Item[amount = stream.readByte()];
                for (byte i = 0; i < amount; i++) {
                    packItems[i] = new Item(null);
                    packItems[i].load(stream);
                }
                sprites = new Image[amount = stream.readByte()];
                for (byte i = 0; i < amount; i++) {
                    byte[] buf = new byte[stream.readShort()];
                    stream.read(buf);
                    byte[] d = ImageDecoder.decode(buf, (short) 0);
                    sprites[i] = Image.createImage(d, 0, d.length);
                }
            }
            if ((mask & 32) != 0) {
                byte amount = stream.readByte();
                skills = new Skill[amount];
                for (byte i = 0; i < amount; i++)
                    skills[i] = new Skill(stream);
            }
            if ((mask & 1024) != 0) {
                byte amount = stream.readByte();
                attributes = new Vector();
                for (byte i = 0; i < amount; i++) {
                    Item item;
                    (item = new Item(null)).load(stream);
                    attributes.addElement(item);
                }
            }
            if ((mask & 64) != 0) {
                byte amount = stream.readByte();
                inventory = new Vector();
                for (byte i = 0; i < amount; i++) {
                    Item item;
                    (item = new Item(null)).load(stream);
                    inventory.addElement(item);
                }
            }
            if ((mask & 2048) != 0) {
                for (byte i = 0; i < 6; i++)
                    baseStats[i] = stream.readShort();
                for (byte i = 0; i < 2; i++) {
                    // The read is followed by a byte swap, e.g. 0x11223344 becomes 0x11332244.
                    extraStats[i] = stream.readInt();
                    // swap the middle two bytes
                    extraStats[i] = extraStats[i] & ~0xffff00
                            | (extraStats[i] >>> 16 & 255) << 8
                            | (extraStats[i] >>> 8 & 255) << 16;
                }
                for (byte i = 0; i < 2; i++)
                    fortune[i] = stream.readInt();
                bonusHp = stream.readInt();
                expGap = stream.readInt();
                level = stream.readShort();
                stream.readShort();
                gold = stream.readInt();
                mood = stream.readShort();
                totalExp = stream.readLong();
                new RandomGen((byte) 60);
            }
            if ((mask & 4096) != 0) {
                birthTick = stream.readInt();
                dirty = stream.readByte();
                flag = stream.readByte();
                for (byte i = 0; i < 8; i++)
                    bitFlags[i] = stream.readLong();
                for (byte i = 0; i < 8; i++)
                    bitLevels[i] = stream.readByte();
            }
            if ((mask & 8192) != 0) {
                byte amount = stream.readByte();
                friends = new Vector(amount);
                for (byte i = 0; i < amount; i++) {
                    Message msg;
                    (msg = new Message(null)).type = stream.readShort();
                    msg.data = stream.readInt();
                    msg.text = stream.readUTF();
                    friends.addElement(msg);
                }
            }
            if ((mask & 16) != 0) {
                byte amount = stream.readByte();
                for (byte i = 0; i < amount; i++) {
                    Item item;
                    (item = new Item(null)).load(stream);
                    // Two item ids adjust bonusHp and expGap directly; any other id is applied to
                    // attributes with its amount cast to short.
                    switch (item.id) {
                    case 805240832:
                        bonusHp += item.amount;
                        break;
                    case 805244928:
                        expGap -= item.amount;
                        break;
                    default:
                        adjustAttr(item, (short) item.amount);
                    }
                }
            }
            short gap;
            // A negative gap signals that a pet item follows, and its magnitude is accumulated,
            // e.g. -5 reads a pet and adds 5.
            if ((gap = stream.readShort()) < 0) {
                gap = (short) -gap;
                (pet = new Item(null)).load(stream);
            }
            accumulated += gap;
            byte scriptCount;
            if ((scriptCount = stream.readByte()) > 0) {
                scripts = new byte[scriptCount][];
                for (byte i = 0; i < scriptCount; i++) {
                    scripts[i] = new byte[stream.readShort()];
                    stream.readFully(scripts[i]);
                }
            }
            byte marker;
            // Marker 112 means partner data follows; any other nonnegative value is kind followed
            // by title; a negative marker carries nothing.
            if ((marker = stream.readByte()) == 112) {
                partnerName = stream.readUTF();
                partnerId = stream.readInt();
            } else if (marker >= 0) {
                kind = marker;
                title = stream.readUTF();
            }
            // map messages: update known ones, add new ones
            byte known = (byte) GameState.messages.size();
            // known is taken before the loop, so messages appended here are never matched again or
            // aged by the loop after it.
            Message msg;
            while ((msg = new Message(stream)).type != -1) {
                byte i;
                for (i = 0; i < known; i++) {
                    Message existing;
                    if ((existing = (Message) GameState.messages.elementAt(i)).type == msg.type) {
                        // Keeps the existing low 16 bits and takes every higher bit from the
                        // update, then sets bit 63 below to mark the entry as refreshed in this
                        // load.
                        existing.data = existing.data & 0xffffL | msg.data & ~0xffffL;
                        short offset = (short) RandomGen.next(-50);
                        // Puts a random offset into bits 8-19 of flags, clears bit 4 and drops the
                        // cached display so it is rebuilt.
                        existing.flags = existing.flags & 0x7ff000ff | offset << 8;
                        existing.flags &= 0x7fffffef;
                        existing.display = null;
                        existing.data |= 0x8000000000000000L;
                        existing.extra = existing.extra & 0x7fff0000
                                | (int) msg.data >>> 8 & 1;
                        break;
                    }
                }
                // Only unmatched messages with non-empty text are added; data bits 0-3 go to flags
                // with bit 4 set, bit 8 to extra, bits 32-47 to value and bits 48-62 to labelKind.
                if (i >= known && msg.text.length() > 0) {
                    msg.flags = (int) msg.data & 15 | 16;
                    msg.extra = (int) msg.data >>> 8 & 1;
                    msg.value = (int) (msg.data >>> 32 & 65535L);
                    short labelKind = (short) (msg.data >>> 48 & 32767L);
                    String label = null;
                    // Kinds 16..18 split the label off the text after its first colon (a colon at
                    // index 0 is ignored); the other ranges index titles, emotions, statusTexts,
                    // craftRanks or roles by kind minus the range start.
                    if (labelKind >= 16 && labelKind <= 18) {
                        byte colon;
                        if ((colon = (byte) msg.text.indexOf(':')) > 0) {
                            label = msg.text.substring(colon + 1);
                            msg.text = msg.text.substring(0, colon);
                        }
                    } else if (labelKind >= 32 && labelKind < 43)
                        label = titles[labelKind - 32];
                    else if (labelKind >= 48 && labelKind < 55)
                        label = "\u6df7\u6c8c\u2022\u6e21" + emotions[labelKind - 48];
                    else if (labelKind >= 64 && labelKind < 68)
                        label = statusTexts[labelKind - 64];
                    else if (labelKind >= 80 && labelKind < 88)
                        label = craftRanks[labelKind - 80];
                    else if (labelKind >= 96 && labelKind < 112)
                        label = roles[labelKind - 96];
                    msg.label = label;
                    msg.extra |= labelKind << 16;
                    // Tile bytes come from bits 24-31 and 16-23; the byte cast turns values of 128
                    // and above negative, so the range check rejects them.
                    byte tileX = (byte) (msg.data >>> 24 & 255L);
                    byte tileY = (byte) (msg.data >>> 16 & 255L);
                    if (tileX < GameState.map.width && tileX >= 0
                            && tileY < GameState.map.height && tileY >= 0) {
                        // Writes the tile into both halves of the low word, e.g. tile 3,5 gives
                        // low word 0x03050305, keeping the upper 32 bits.
                        msg.data = msg.data >>> 32 << 32 | (tileX << 24)
                                | (tileY << 16) | (tileX << 8) | tileY;
                        GameState.messages.addElement(msg);
                    }
                }
            }
            // Known messages without the refreshed bit whose bits 16-23 are not yet 255 get those
            // bits set to 255, only their low 16 bits kept, and a fresh offset of 50 plus a random
            // value.
            for (byte i = 0; i < known; i++) {
                Message existing;
                if ((existing = (Message) GameState.messages.elementAt(i)).data >= 0L
                        && (existing.data & 16711680L) != 16711680L) {
                    existing.data = existing.data & 65535L | 16711680L;
                    short offset = (short) (50 + RandomGen.next(-50));
                    existing.flags = existing.flags & 0x7ff000ff | offset << 8;
                    existing.flags &= 0x7fffffef;
                    existing.display = null;
                }
                // Keeps only the low 31 bits of every known entry, which also clears the bit-63
                // refreshed marker before the next load.
                existing.data &= Integer.MAX_VALUE;
            }
            // chat lines
            while ((msg = new Message(stream)).type != -1) {
                // The sender name is the text before the first colon; data bits 6-9 become flags,
                // bits 10-13 the channel, bits 16-30 extra, and bits 0-5 the chat type.
                byte colon = (byte) msg.text.indexOf(":");
                String text = msg.text.substring(colon + 1);
                msg.text = msg.text.substring(0, colon);
                msg.flags = (int) (msg.data >>> 6 & 15L);
                byte channel;
                // Channels 1..6 index chatChannels; the display becomes sender, channel name, a
                // fixed suffix, and the text after its own first colon.
                if ((channel = (byte) (msg.data >>> 10 & 15L)) > 0) {
                    short textColon = (short) text.indexOf(":");
                    text = msg.text + chatChannels[channel - 1]
                            + "\u8bf4:" + text.substring(textColon + 1);
                }
                msg.display = text;
                msg.extra = (int) (msg.data >>> 16 & 32767L);
                msg.data &= 63L;
                byte type;
                Vector target;
                // Type 5 lines go to notices and raise hasNotice; all other types go to chats.
                if ((type = (byte) msg.data) == 5) {
                    GameState.hasNotice = true;
                    target = GameState.notices;
                } else
                    target = GameState.chats;
                target.addElement(msg);
                messenger.post(msg, true);
                if (GameState.chatPanel != null) {
                    ChatPanel panel = GameState.chatPanel;
                    // A notice shows live when the panel's count is 0; any other type shows when
                    // count - 1 equals its two seed bits, e.g. type 2 reads seed bits 4-5.
                    if (msg.data == 5L && panel.count == 0 || msg.data != 5L
                            && panel.count - 1 == (seed >>> type * 2 & 3)) {
                        ChatPanel.visibleLines = 16;
                        ChatPanel log;
                        Vector v = (log = panel.log).lines;
                        ChatLine line;
                        (line = log.create(msg.display, null)).message = msg;
                        line.channel = (short) (type + 1);
                        // The new line goes to the top and the last line is dropped, so the list
                        // length is unchanged before the 50-line cap below.
                        v.insertElementAt(line, 0);
                        v.removeElementAt(v.size() - 1);
                        // With count 0 the character total restarts; otherwise the line's
                        // characters and the count are added.
                        if (log.count == 0)
                            log.charTotal = 0;
                        else {
                            log.charTotal += line.chars.length;
                            log.count++;
                        }
                        // Lines past index 49 are removed with their characters subtracted, and
                        // the log is trimmed to 49 once its count reaches 50.
                        if (v.size() > 50) {
                            ChatLine dropped = (ChatLine) v.elementAt(50);
                            log.bufferChars -= dropped.chars.length;
                            v.removeElementAt(50);
                            if (log.count >= 50)
                                log.trim((byte) 49);
                        }
                    }
                }
            }
            // A nonnegative history count replaces the whole history, even when it is 0; a
            // negative count keeps it.
            if ((marker = stream.readByte()) >= 0) {
                history.removeAllElements();
                for (byte i = 0; i < marker; i++)
                    history.addElement(new Message(stream));
            }
            // gifts
            if ((marker = stream.readByte()) > 0)
                for (byte i = 0; i < marker; i++) {
                    // Each gift is an item followed by the sender text; gifts arriving while
                    // inventory is at inventoryLimit are read and discarded.
                    Item item;
                    (item = new Item(null)).load(stream);
                    (msg = new Message(null)).text = stream.readUTF();
                    if (inventory.size() < inventoryLimit) {
                        if (item.tier > 0) {
                            msg.type = item.tier;
                            // The phrase pair index is frameCount % 10 * 2, e.g. frameCount 23
                            // gives phrases 6 and 7 around the item name.
                            short phrase = (short) (frameCount % 10 * 2);
                            String text = chatPhrases[phrase] + item.name
                                    + chatPhrases[phrase + 1];
                            msg.display = msg.text + ":" + text;
                            msg.data = 2L;
                            GameState.notices.addElement(msg);
                            messenger.post(msg, true);
                        }
                        inventory.addElement(item);
                        // Each accepted gift queues three ints for the next save: a fixed tag, the
                        // item id and the amount.
                        saveStream.writeInt(85000192);
                        saveStream.writeInt(item.id);
                        saveStream.writeInt(item.amount);
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds one bracketed line per field; race is races[raceGender / 2] and gender races[3 +
     * raceGender % 2], e.g. raceGender 3 gives races[1] and races[4].
     */
    public final String describe() {
        String description = "\u3010\u6635\u79f0:" + nickname + "\u3011\n";
        description += "\u3010ID:" + playerId + "\u3011\n";
        description += "\u3010\u79cd\u65cf:"
                + races[raceGender / 2] + "\u3011\n";
        description += "\u3010\u6027\u522b:"
                + races[3 + raceGender % 2] + "\u3011\n";
        description += "\u3010\u7b49\u7ea7:" + level + "\u3011\n";
        description += "\u3010\u7ecf\u9a8c\u5dee:" + expGap + "\u3011\n";
        description += "\u3010\u6839\u9aa8:" + baseStats[0] + "\u3011\n";
        description += "\u3010\u7075\u6027:" + baseStats[1] + "\u3011\n";
        description += "\u3010\u6740\u6c14:" + baseStats[2] + "\u3011\n";
        description += "\u3010\u8010\u529b:" + baseStats[3] + "\u3011\n";
        description += "\u3010\u654f\u6377:" + baseStats[4] + "\u3011\n";
        description += "\u3010\u5269\u4f59\u5c5e\u6027\u70b9:" + baseStats[5]
                + "\u3011\n";
        return description;
    }

    /**
     * Search equipment/item array for a slot containing the given item id, scanning
     * all indices and comparing the id field.
     */
    public static byte indexOfItem(Item[] slots, int itemId) {
        // Returns the first matching index and skips null slots; the byte counter limits
        // meaningful results to arrays of at most 127 entries.
        for (byte i = 0; i < slots.length; i++)
            if (slots[i] != null && slots[i].id == itemId)
                return i;
        return -1;
    }

    ///////////////////////////////////////////////////////////////////////
    // boolean adjustAttr(Item item, short amount)
    // Adjusts the amount of the matching entry in attributes by the given
    // delta. Entries dropping to 0 or below are removed; amounts above
    // maxStat are clamped and false is returned. If no entry matches and
    // the delta is positive, a copy of the item with that amount is added.

    public final boolean adjustAttr(final Item item, final short amount) {
        // Only the first entry with a matching id is changed, e.g. an amount of 190 plus 20 is
        // clamped to 200 and false is returned; a non-positive delta with no match changes nothing
        // and still returns true.
        for (byte i = 0; i < attributes.size(); i++) {
            Item attr;
            if ((attr = (Item) attributes.elementAt(i)).id == item.id) {
                attr.amount += amount;
                if (attr.amount <= 0)
                    attributes.removeElementAt(i);
                else if (attr.amount > maxStat) {
                    attr.amount = maxStat;
                    return false;
                }
                return true;
            }
        }
        if (amount > 0) {
            Item attr;
            (attr = new Item(item)).amount = amount;
            attributes.addElement(attr);
            return true;
        }
        return true;
    }
}
