/*
 * Static state shared by the MIDlet, the frame loop, Renderer and the poller: screen geometry, the
 * received entity, chat and notice lists, the open chat panel, and a DataOutputStream over
 * ClientState.outBuffer. Renderer.update() and handleKey() take lock before touching the lists.
 * commit() closes a packet: callers first write their commands to output, then commit() appends
 * the canvas's save() block, resets the idle count and hands the buffer to the poller.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;

/** The game's shared state. */
public final class GameState {

    // the world layer; also guards painting and loading
    public static Object lock = new Object();
    public static Renderer inputLock = new Renderer();
    public static short frameMillis = 100;
    public static boolean refreshed;
    public static boolean loading;
    public static boolean modal;
    // bit 16: sound off
    public static int settings;
    public static short width;
    public static short height;
    public static short viewHeight;
    public static short centerX;
    public static short centerY;
    public static int keyCode;
    public static long inputTime;
    public static boolean pointerEvents;

    public static int stats;
    public static Vector messages = new Vector();
    public static Vector chats = new Vector();
    public static Vector notices = new Vector();
    public static boolean hasNotice;
    public static ChatPanel chatPanel;
    public static GameMap map;

    public static GameCanvas canvas;
    public static HttpPoller poller;
    public static DataOutputStream output = new DataOutputStream(ClientState.outBuffer);

    /** Sends the commands written to output, with the canvas's save() block. */
    public static void commit() {
        // The save block goes after whatever commands are already in output, so commands must be
        // written before commit() is called.
        canvas.save(output);
        // Zeroing idleFrames marks this send as activity; the tests hold it at zero to keep the
        // keep-alive from firing.
        GameCanvas.idleFrames = 0;
        poller.sendPacket((byte) 0);
    }
}
