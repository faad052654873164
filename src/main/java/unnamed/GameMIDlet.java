package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the canvas, its frame loop and the poller, and loads the server's replies. */
public final class GameMIDlet extends MIDlet implements ResultHandler {

    protected final void startApp() {
        if (GameState.canvas == null) {
            GameCanvas canvas = GameState.canvas = new GameCanvas();
            // the host calls no sizeChanged() at start
            canvas.sizeChanged(canvas.getWidth(), canvas.getHeight());
            GameState.map = new GameMap(GameState.width / 16, GameState.height / 16);
            GameState.poller = new HttpPoller();
            // JAD property Server (host:port): connect straight to it
            String server = getAppProperty("Server");
            if (server != null) {
                HttpPoller.serverAddress = server;
                ClientState.flags |= 256;
            }
            ClientState.resultHandler = this;
            GameCanvas.musicPending = true;
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(GameState.canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(final boolean unconditional) {
    }

    public final void onResult(final short result, final DataInputStream reply) {
        if (result == -1)
            synchronized (GameState.lock) {
                GameState.canvas.load(reply);
            }
    }
}
