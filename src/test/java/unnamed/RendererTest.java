/*
 * Presses go through the canvas's keyPressed() with the key code of a game action, as a phone key
 * would, and the tests watch the layer stack, the chat panel, the frame loop's idle counter and
 * the music player. All of them share the one running game, so each restores what it changes.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The screen, the keys, the chat panel and the music of the running game. */
public class RendererTest {

    GameCanvas canvas;

    @Before
    public void start() {
        canvas = Update.startPhone();
    }

    void press(final int gameAction) {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    @Test
    public void keysOpenSwitchAndCloseTheChatPanel() {
        GameState.settings |= 16; // sound off: the loop leaves musicPending as it is
        try {
            // Set so that opening on the notices tab can be seen to clear it.
            GameState.hasNotice = true;
            GameCanvas.musicPending = false;
            press(Canvas.FIRE);
            ChatPanel panel = GameState.chatPanel;
            assertSame(panel, Renderer.layers[0]);
            assertTrue(GameCanvas.musicPending);
            assertEquals(0, panel.count);
            assertFalse(GameState.hasNotice); // the notices tab was read
            // LEFT from tab 0 wraps to tab 4.
            press(Canvas.LEFT);
            assertEquals(4, panel.count);
            press(Canvas.RIGHT);
            // Two RIGHT presses from tab 4 go to 0, then 1.
            press(Canvas.RIGHT);
            assertEquals(1, panel.count);

            GameCanvas.musicPending = false;
            press(Canvas.FIRE);
            assertNull(GameState.chatPanel);
            assertSame(GameState.lock, Renderer.layers[0]);
            assertTrue(GameCanvas.musicPending);
        } finally {
            // Restored in finally even when an assertion fails, since later tests run on the same
            // game.
            GameState.settings &= ~16;
        }
    }

    @Test
    public void aChatLineArrivingWhileThePanelIsOpenTopsItsTabsLog() throws Exception {
        canvas.seed = 1 << 2; // type 0 goes to tab 1, type 1 to tab 2
        // The panel opens on tab 0; the RIGHT below moves it to tab 1, where type 0 lands.
        press(Canvas.FIRE);
        try {
            press(Canvas.RIGHT);
            // The update arrives with the panel open; its top row must already show the new line,
            // with channel data + 1 = 1.
            new Update(0).middle().end().message(1, 0, "Ann:fresh").message(2, 1, "Bob:elsewhere").end().gifts()
                    .load();
            ChatPanel log = GameState.chatPanel.log;
            assertEquals(ChatPanel.visibleLines, log.lines.size());
            ChatLine top = (ChatLine) log.lines.elementAt(0);
            assertEquals("fresh", new String(top.chars));
            assertEquals(1, top.channel);

            // switching away and back fills the log with the lines already received
            press(Canvas.RIGHT);
            assertEquals("elsewhere", new String(((ChatLine) log.lines.elementAt(0)).chars));
            press(Canvas.LEFT);
            assertEquals("fresh", new String(((ChatLine) log.lines.elementAt(0)).chars));
        } finally {
            // Closing in finally returns the stack to the map layer for the next test.
            press(Canvas.FIRE);
        }
    }

    @Test
    public void paintedFramesCountTowardsTheKeepAlive() throws Exception {
        GameCanvas.idleFrames = 0;
        // No input is given, so only the running frame loop can raise idleFrames.
        Update.waitFor(() -> GameCanvas.idleFrames > 2);
    }

    @Test
    public void pendingMusicStartsAPlayerWhenSoundIsOn() throws Exception {
        Player before = GameCanvas.player;
        // With canvas bit 8 cleared and musicPending set, the loop is expected to create a new
        // Player.
        canvas.flags &= ~8;
        GameCanvas.musicPending = true;
        Update.waitFor(() -> GameCanvas.player != null && GameCanvas.player != before);
    }
}
