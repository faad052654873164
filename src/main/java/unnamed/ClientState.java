package unnamed;

import java.io.ByteArrayOutputStream;

/** The connection's state: where to send, who we are, the next packet's commands. */
public final class ClientState {

    public static boolean useAltServer;
    // bit 256: connect straight to HttpPoller.serverAddress, not through the WAP gateway
    public static int flags;
    public static ClientState identity = new ClientState();
    public static ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
    public static ResultHandler resultHandler;

    public short sessionId;
    public int serial;
}
