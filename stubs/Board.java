/*
 * Stand-in for the board at the far end of FenteTia's UDP link. It binds
 * 127.0.0.1 on the port given on its command line, prints each datagram it
 * gets and sends the same bytes back to the sender, until it is stopped.
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class Board {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Board listening on 127.0.0.1:" + port);
            byte[] buffer = new byte[65507];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                System.out.println("Board got from " + packet.getSocketAddress() + ": "
                        + new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            }
        }
    }
}
