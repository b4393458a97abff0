import fentetia.FenteTia;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Does the host program's part: connects to the board at the given address
 * and port, writes each text and prints the reply read back.
 * Usage: java -cp target/classes example/Example.java ADDRESS PORT TEXT...
 */
public class Example {

    public static void main(String[] args) throws Exception {
        FenteTia udp = new FenteTia();
        udp.setParams(args[0], Integer.parseInt(args[1]));
        udp.setTimeOut(2000);
        udp.connect();
        OutputStream out = udp.getOutputStream();
        InputStream in = udp.getInputStream();
        // 65507 bytes is the largest UDP payload over IPv4 (65535 less 28 header bytes), so any
        // single reply fits.
        byte[] reply = new byte[65507];
        for (int i = 2; i < args.length; i++) {
            out.write(args[i].getBytes(StandardCharsets.UTF_8));
            // If no reply arrives, this read fails once the 2000 ms time-out passes.
            int length = in.read(reply);
            System.out.println("Reply: " + new String(reply, 0, length, StandardCharsets.UTF_8));
        }
        udp.disconnect();
    }
}
