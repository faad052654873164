/*
 * Keeps a layer stack whose top decides what draw() paints: GameState.lock means the map view, a
 * ChatPanel means that panel's log. update() runs once a frame under lock, counting down entity
 * delays and the messenger; handleKey() swaps the stack and refills panels under the same lock.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Steps and paints the layers, and handles the keys. */
public final class Renderer {

    // the layer stack, top first
    public static Object[] layers = { GameState.lock };

    /** Once a frame: entities wait out their delay, then step onto their target tile. */
    public static void update() {
        synchronized (GameState.lock) {
            // Walking from the end lets removeElementAt(i) drop an entity without shifting ones
            // not yet visited.
            for (int i = GameState.messages.size() - 1; i >= 0; i--) {
                Message msg = (Message) GameState.messages.elementAt(i);
                // Bits 8 to 19 of flags are a delay, lowered by one per frame. data's low 16 bits
                // are the current tile (x in bits 8 to 15, y in 0 to 7) and bits 16 to 31 the
                // target; once the delay is zero a target y of 255 removes the entity, otherwise
                // the target is copied into the current tile, so 0x06070203 becomes 0x06070607.
                if ((msg.flags >> 8 & 0xfff) > 0)
                    msg.flags -= 1 << 8;
                else if ((msg.data >>> 16 & 255) == 255)
                    GameState.messages.removeElementAt(i);
                else
                    msg.data = msg.data & ~0xffffL | msg.data >>> 16 & 0xffffL;
            }
            // time counts the frames left for the posted line; draw() shows it while it is above
            // zero.
            if (GameCanvas.messenger.time > 0)
                GameCanvas.messenger.time--;
        }
    }

    public static void draw(final Graphics g) {
        GameCanvas canvas = GameState.canvas;
        int lineHeight = Font.getDefaultFont().getHeight();
        g.setColor(0x203820);
        g.fillRect(0, 0, GameState.width, GameState.height);
        g.setColor(0xffffff);
        if (layers[0] == GameState.lock) {
            for (int i = 0; i < GameState.messages.size(); i++) {
                Message msg = (Message) GameState.messages.elementAt(i);
                // Tile coordinates times 16 give pixels, the same 16 that sizes GameMap from the
                // screen.
                int x = (int) (msg.data >>> 8 & 255) * 16;
                int y = (int) (msg.data & 255) * 16;
                g.drawString(msg.text, x, y, Graphics.TOP | Graphics.LEFT);
                if (msg.label != null)
                    g.drawString(msg.label, x, y + lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            // raceGender picks the row of frames; a slot may still be null, so the player sprite
            // is skipped then.
            Image image = ImageDecoder.frames[canvas.raceGender][0];
            if (image != null)
                g.drawImage(image, GameState.centerX, GameState.centerY, Graphics.BOTTOM | Graphics.HCENTER);
            if (canvas.nickname != null)
                g.drawString(canvas.nickname, GameState.centerX, GameState.centerY, Graphics.TOP | Graphics.HCENTER);
            // post() sets message whenever it raises time, so message is set here.
            if (GameCanvas.messenger.time > 0)
                g.drawString(GameCanvas.messenger.message.display, GameState.centerX, 0, Graphics.TOP | Graphics.HCENTER);
            // The small red square at the top right flags unread notices; fill() of tab 0 clears
            // it.
            if (GameState.hasNotice) {
                g.setColor(0xff0000);
                g.fillRect(GameState.width - 8, 0, 8, 8);
            }
        } else {
            ChatPanel panel = (ChatPanel) layers[0];
            // Tab 0, the notices, takes its title from chatChannels[4]; tabs 1 to 4 use
            // chatChannels[count - 1].
            g.drawString(canvas.chatChannels[panel.count == 0 ? 4 : panel.count - 1], 2, 0, Graphics.TOP | Graphics.LEFT);
            // fill() pads the log with nulls up to visibleLines; null rows stay blank, and row i
            // sits one line lower to leave room for the title.
            for (int i = 0; i < panel.log.lines.size(); i++) {
                ChatLine line = (ChatLine) panel.log.lines.elementAt(i);
                if (line != null)
                    g.drawString(new String(line.chars), 2, (i + 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        GameState.refreshed = true;
    }

    /** FIRE or a tap opens or closes the chat panel; LEFT and RIGHT switch its tab. */
    public final void handleKey(final int key, final long time) {
        synchronized (GameState.lock) {
            ChatPanel panel = GameState.chatPanel;
            // Key codes at or above 1 << 30 count as a tap.
            if (key == Canvas.FIRE || key >= 1 << 30) {
                // Opening builds the panel and its log, puts the panel above the map layer and
                // fills tab 0.
                if (panel == null) {
                    (GameState.chatPanel = panel = new ChatPanel()).log = new ChatPanel();
                    layers = new Object[] { panel, GameState.lock };
                    fill(panel);
                } else {
                    GameState.chatPanel = null;
                    layers = new Object[] { GameState.lock };
                }
                // Both opening and closing set musicPending.
                GameCanvas.musicPending = true;
            } else if (panel != null && (key == Canvas.LEFT || key == Canvas.RIGHT)) {
                // Adding 4 modulo 5 steps back one tab: LEFT on tab 0 gives 4, RIGHT on tab 4
                // gives 0.
                panel.count = (panel.count + (key == Canvas.LEFT ? 4 : 1)) % 5;
                fill(panel);
            }
        }
    }

    /** Fills the panel's log with the lines already received for its tab, newest first. */
    static void fill(final ChatPanel panel) {
        ChatPanel log = panel.log;
        log.lines = new Vector();
        Vector received = panel.count == 0 ? GameState.notices : GameState.chats;
        // Newest lines sit at the end of the vector, so walking backwards puts them first; the
        // walk stops once visibleLines rows are taken.
        for (int i = received.size() - 1; i >= 0 && log.lines.size() < ChatPanel.visibleLines; i--) {
            Message msg = (Message) received.elementAt(i);
            // seed holds two bits per message type at bit data * 2, naming the tab minus one: with
            // seed 1 << 2, type 0 gives 0 (tab 1) and type 1 gives 1 (tab 2).
            if (panel.count == 0 || panel.count - 1 == (GameState.canvas.seed >>> (int) msg.data * 2 & 3)) {
                ChatLine line = log.create(msg.display, msg);
                line.channel = (short) (msg.data + 1);
                log.lines.addElement(line);
            }
        }
        // Padding with null keeps the row count at visibleLines whatever was received.
        while (log.lines.size() < ChatPanel.visibleLines)
            log.lines.addElement(null);
        if (panel.count == 0)
            GameState.hasNotice = false;
    }
}
