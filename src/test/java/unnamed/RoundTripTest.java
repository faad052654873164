/*
 * Runs an HttpServer on a loopback port, points HttpPoller.serverAddress at it and wraps the
 * game's ResultHandler so each result is recorded after the game has handled it. The server reads
 * a length-prefixed packet, answers with the packet's first short plus sequenceShift followed by a
 * prepared update, or with a single byte when truncate is set. The tests check the keep-alive
 * packet's layout, that mismatched sequences are retried and never loaded, and that a short reply
 * does not stop later sends.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The keep-alive out and the state update in, against a server inside the test. */
public class RoundTripTest {

    HttpServer server;
    /**
     * Vectors, because the server's threads add while the test thread reads.
     */
    final List<byte[]> requests = new Vector<>();
    /**
     * Volatile: written by the test thread, read by the server's handler thread.
     */
    volatile int sequenceShift;
    volatile boolean truncate;
    byte[] reply;
    final List<Short> results = new Vector<>();
    ResultHandler game;

    @Before
    public void startServer() throws Exception {
        Update.startPhone();
        GameCanvas.idleFrames = 0;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            byte[] packet = new byte[in.readInt()];
            in.readFully(packet);
            requests.add(packet);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // One byte is too short for the sequence short; truncate then resets, so only one
            // reply is cut.
            if (truncate)
                answer.write(0);
            else {
                // With a shift of zero the echoed sequence matches the request; any other shift
                // makes every reply stale.
                new DataOutputStream(answer).writeShort(read(packet).readShort() + sequenceShift);
                answer.write(reply);
            }
            truncate = false;
            exchange.sendResponseHeaders(200, answer.size());
            exchange.getResponseBody().write(answer.toByteArray());
            exchange.close();
        });
        server.start();
        HttpPoller.serverAddress = "127.0.0.1:" + server.getAddress().getPort();
        // An update with no sections and one chat, Srv:polled, which loads as the display
        // "polled".
        reply = new Update(0).middle().end().message(1, 0, "Srv:polled").end().gifts().bytes.toByteArray();
        game = ClientState.resultHandler;
        // The game's handler runs first so the reply is loaded before the result is recorded.
        ClientState.resultHandler = (result, stream) -> {
            game.onResult(result, stream);
            results.add(result);
        };
    }

    static DataInputStream read(final byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    @After
    public void stopServer() {
        // Put back so other tests see the game's own handler.
        ClientState.resultHandler = game;
        server.stop(0);
    }

    @Test
    public void anIdlePlayerSendsAKeepAliveAndTheReplyLoads() throws Exception {
        // The keep-alive's commands must equal the canvas's save block, captured here while
        // idleFrames is held at zero.
        ByteArrayOutputStream state = new ByteArrayOutputStream();
        GameState.canvas.save(new DataOutputStream(state));
        GameState.chats.removeAllElements();
        // A large idle count makes the frame loop send a keep-alive.
        GameCanvas.idleFrames = 1000;
        Update.waitFor(() -> results.contains((short) -1));
        assertEquals("polled", ((Message) GameState.chats.lastElement()).display);

        // Packet layout: sequence, session id, serial, a zero byte, the byte 96, then the save
        // block.
        DataInputStream packet = read(requests.get(0));
        packet.readShort(); // sequence
        assertEquals(ClientState.identity.sessionId, packet.readShort());
        assertEquals(ClientState.identity.serial, packet.readInt());
        assertEquals(0, packet.readByte());
        assertEquals(96, packet.readByte());
        byte[] commands = new byte[packet.available()];
        packet.readFully(commands);
        assertArrayEquals(state.toByteArray(), commands);
    }

    @Test
    public void staleRepliesAreTriedSixTimesAndNeverLoaded() throws Exception {
        sequenceShift = 1000;
        GameState.poller.sendPacket((byte) 0);
        Update.waitFor(() -> !results.isEmpty());
        // Six attempts, then a single result other than -1.
        assertEquals(6, requests.size());
        // every attempt carries the same sequence
        assertEquals(1, requests.stream().map(Arrays::toString).distinct().count());
        assertFalse(results.contains((short) -1));
    }

    @Test
    public void aReplyTooShortForItsSequenceLeavesTheSenderRunning() throws Exception {
        truncate = true;
        GameState.poller.sendPacket((byte) 0);
        Update.waitFor(() -> requests.size() == 1);
        // The second send can complete only if the sender survived the short reply.
        GameState.poller.sendPacket((byte) 0);
        Update.waitFor(() -> results.contains((short) -1));
    }
}
