// Stand-in for the Graylog server: prints each GELF message sent over UDP to 127.0.0.1:[port, 12201 by default].
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.zip.GZIPInputStream;

public class GelfListener {

    public static void main(String[] args) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 12201));
        Map<Long, byte[][]> chunks = new HashMap<>();
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        while (true) {
            socket.receive(packet);
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            byte[][] parts = { data };
            // A chunk: 0x1e 0x0f, 8-byte message id, sequence number, sequence count
            if (data[0] == 0x1e && data[1] == 0x0f) {
                long id = ByteBuffer.wrap(data, 2, 8).getLong();
                parts = chunks.computeIfAbsent(id, key -> new byte[data[11]][]);
                parts[data[10]] = Arrays.copyOfRange(data, 12, data.length);
                if (Arrays.asList(parts).contains(null)) {
                    continue;
                }
                chunks.remove(id);
            }
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            for (byte[] part : parts) {
                message.write(part);
            }
            // Only gzip payloads are decoded, whereas a Graylog GELF UDP input also accepts
            // zlib-compressed and uncompressed messages, which would make this line throw.
            System.out.println(new String(new GZIPInputStream(new ByteArrayInputStream(message.toByteArray())).readAllBytes()));
        }
    }
}
