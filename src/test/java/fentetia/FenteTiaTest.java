/*
 * Tests FenteTia against a loopback DatagramSocket that plays the board, so no hardware is needed.
 * Before each test, the board binds a free port and FenteTia is pointed at it with a 300 ms
 * time-out. boardReceives checks each request the board gets and returns its packet, so the board
 * can answer the sender's address.
 */
package fentetia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FenteTiaTest {

    private DatagramSocket board;
    private final FenteTia udp = new FenteTia();

    @Before
    public void startBoard() throws IOException {
        // Port 0 lets the system pick a free port, so runs never clash over a fixed one.
        board = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // A lost request makes boardReceives throw after 500 ms instead of blocking the test
        // forever.
        board.setSoTimeout(500);
        udp.setParams("127.0.0.1", board.getLocalPort());
        udp.setTimeOut(300);
    }

    @After
    public void stopBoard() {
        board.close();
    }

    private DatagramPacket boardReceives(byte[] expected) throws IOException {
        // 64 bytes covers every payload sent here; a longer datagram would be cut to fit.
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        board.receive(packet);
        assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
        return packet;
    }

    @Test
    public void roundTripThroughTheBoard() throws IOException {
        assertTrue(udp.connect());
        assertTrue(udp.isOpen());
        OutputStream out = udp.getOutputStream();
        InputStream in = udp.getInputStream();

        out.write(new byte[]{1, 2, 3});
        DatagramPacket request = boardReceives(new byte[]{1, 2, 3});
        // The reply goes back to the port FenteTia sent from, which is where its input stream
        // listens.
        board.send(new DatagramPacket(new byte[]{9, 8}, 2, request.getSocketAddress()));
        byte[] reply = new byte[16];
        assertEquals(2, in.read(reply));
        assertArrayEquals(new byte[]{9, 8}, Arrays.copyOf(reply, 2));

        out.write(0xF0);
        request = boardReceives(new byte[]{(byte) 0xF0});
        board.send(new DatagramPacket(new byte[]{(byte) 0xFE}, 1, request.getSocketAddress()));
        assertEquals(0xFE, in.read());

        // Offset 1 and length 2 pick bytes 2 and 3 from the array, so only those two are sent.
        out.write(new byte[]{1, 2, 3, 4}, 1, 2);
        request = boardReceives(new byte[]{2, 3});
        board.send(new DatagramPacket(new byte[]{7, 6, 5}, 3, request.getSocketAddress()));
        // The single-byte read takes 7 from the three-byte reply, and the next read returns the
        // remaining 6 and 5.
        assertEquals(7, in.read());
        assertEquals(2, in.read(reply, 0, 16));
        assertArrayEquals(new byte[]{6, 5}, Arrays.copyOf(reply, 2));

        assertTrue(udp.disconnect());
        assertFalse(udp.isOpen());
    }

    @Test(timeout = 5000)
    public void readsWithoutReplyFailAfterTheTimeOut() throws IOException {
        udp.connect();
        InputStream in = udp.getInputStream();
        long start = System.nanoTime();
        try {
            in.read(new byte[4]);
            throw new AssertionError("read(byte[]) returned without a reply");
        } catch (IOException expected) {
            // A bound of 250 ms, just under the 300 ms time-out, leaves room for timer jitter.
            assertTrue(System.nanoTime() - start >= 250_000_000L);
        }
        try {
            in.read();
            throw new AssertionError("read() returned without a reply");
        } catch (IOException expected) {
        }
        udp.disconnect();
    }

    @Test(expected = SocketException.class)
    public void connectToAnUnknownHostFails() throws IOException {
        // The .invalid top-level name is reserved and never resolves.
        udp.setIpAddress("no-such-board.invalid");
        udp.connect();
    }

    @Test
    public void streamsBeforeConnectFail() {
        try {
            udp.getInputStream();
            throw new AssertionError("input stream before connect");
        } catch (IOException expected) {
        }
        try {
            udp.getOutputStream();
            throw new AssertionError("output stream before connect");
        } catch (IOException expected) {
        }
    }

    @Test(expected = UnsupportedOperationException.class)
    public void attachedDevicesAreRefused() throws IOException {
        udp.getAttachedDevices();
    }
}
