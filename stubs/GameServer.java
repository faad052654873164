// Stand-in for the game's server, which is not rebuilt here. For each POST it prints the client's
// packet and answers with the same sequence followed by the next reply file's bytes, in the order
// given, then with an empty update once they run out.
//
//   java stubs/GameServer.java [port] [reply files...]     (port 16088 by default, 127.0.0.1 only)
//
// A reply file is hex text; '#' starts a comment.

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;

public class GameServer {

    // What load() reads as "nothing changed": mask 0, gap 0, no scripts, no partner or title,
    // end of the map list, end of the chat lines, history unchanged, 0 gifts.
    static final String EMPTY_UPDATE = "0000 0000 00 ff ffff ffff ff 00";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 16088;
        ArrayDeque<byte[]> replies = new ArrayDeque<>();
        for (int i = 1; i < args.length; i++)
            replies.add(hex(new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.UTF_8)));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            int length = in.readInt();
            short sequence = in.readShort();
            short sessionId = in.readShort();
            int serial = in.readInt();
            byte flag = in.readByte();
            byte[] commands = new byte[length - 9];
            in.readFully(commands);
            StringBuilder text = new StringBuilder();
            for (byte b : commands)
                text.append(String.format("%02x", b));
            System.out.println("packet: sequence " + sequence + ", session " + sessionId + ", serial " + serial
                    + ", flag " + flag + ", commands " + text);

            byte[] update;
            synchronized (replies) {
                update = replies.isEmpty() ? hex(EMPTY_UPDATE) : replies.poll();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            new DataOutputStream(body).writeShort(sequence);
            body.write(update);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        server.start();
        System.out.println("game server stand-in on 127.0.0.1:" + port);
    }

    static byte[] hex(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : text.split("\n")) {
            String digits = line.replaceAll("#.*", "").replaceAll("\\s", "");
            for (int i = 0; i + 1 < digits.length(); i += 2)
                out.write(Integer.parseInt(digits.substring(i, i + 2), 16));
        }
        return out.toByteArray();
    }
}
