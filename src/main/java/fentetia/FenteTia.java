package fentetia;

import com.microchip.scf.CommunicationsInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *This class acts as adapter for all UDP communication type
 *
 *
 */
public class FenteTia implements CommunicationsInterface {

    InputStream udpInputStream;
    OutputStream udpOutputStream;
    int toolIndex = -1;
    String deviceName;
    InetAddress addr;
    SocketAddress socketAddress;
    /**
     * Stays 0 until setParams or setPort is called.
     */
    private int serverPort = 0; //passed via caller
    DatagramSocket socket;
    String deviceIP = null;
    boolean isDeviceConnected = false;
    int timeoutMS;

    private static final Logger LOGGER = Logger.getLogger(FenteTia.class.getName());

    protected static String[] protNames = null;

    /**
     * Provides the IP and the port details before connecting to the
     * server
     *
     * @param address IPAddress of the server
     * @param port UDP port to which communication is established
     *
     */
    public synchronized void setParams(String address, int port) {
        deviceIP = address;
        serverPort = port;
    }

    /**
     * Set the port number of the server
     *
     * @param passedPort port number
     *
     */
    public void setPort(int passedPort) {
        serverPort = passedPort;
    }

    /**
     * returns the port number of the server
     *
     * @return the port number of the server
     *
     */
    public int getPort() {
        return serverPort;
    }

    /**
     * sets the IP Address
     *
     * @param passedIP IP Address
     *
     */
    public void setIpAddress(String passedIP) {
        deviceIP = passedIP;
    }

    /**
     * returns the IP address of the server
     *
     * @return IP address of the server
     *
     */
    public String getIpAddress() {
        return deviceIP;
    }

    /**
     * Listing attached devices is not supported; the IP address of the
     * server has to be known.
     *
     * @return never returns normally
     * @throws java.io.IOException
     */
    @Override
    public String[] getAttachedDevices() throws IOException {
        LOGGER.log(Level.SEVERE, "Not supported yet. The device list will be empty. User needs to know the IP-Address to talk to the server.");
        // This always throws, and the exception is unchecked rather than the declared IOException.
        throw new UnsupportedOperationException("Not supported yet. The device list will be empty. User needs to know the IP-Address to talk to the server.");
    }

    /**
     * To establishes connection between the server and the client
     *
     * @return true if the connection has established else returns false
     * @throws java.net.SocketException
     */
    @Override
    public boolean connect() throws IOException {
        try {
            // With deviceIP still null, getByName resolves to the loopback address.
            addr = InetAddress.getByName(deviceIP);
            // The socket binds to any free local port. No packet is exchanged, so a true result
            // only means the address resolved and the socket opened.
            socket = new DatagramSocket();
            isDeviceConnected = true;
            udpInputStream = new UDPInputStream();
            udpOutputStream = new UDPOutputStream();
        } catch (UnknownHostException | SocketException ex) {
            isDeviceConnected = false;
            LOGGER.log(Level.SEVERE, "Failure to connect. " + ex.toString(), ex);
            // Both failures reach the caller as a SocketException.
            throw new SocketException("Failure to connect. " + ex);
        }
        return isDeviceConnected;
    }

    /**
     * To close the UDP connection
     *
     * @return true once the UDP communication has closed
     */
    @Override
    public boolean disconnect() throws IOException {
        // Before connect these streams are null. They stay set afterwards, so getInputStream still
        // returns them and their reads then fail on the closed socket.
        udpInputStream.close();
        udpOutputStream.close();
        socket.close();
        isDeviceConnected = false;
        return true;
    }

    /**
     * @return The InputStream object related to the UDP communication
     *
     * @throws java.io.IOException
     */
    @Override
    public InputStream getInputStream() throws IOException {
        if (udpInputStream != null) {
            return udpInputStream;
        } else {
            LOGGER.log(Level.SEVERE, "Device not opened. Please initialize the device.");
            throw new IOException("Device not opened. Please initialize the device.");
        }
    }

    /**
     * @return The OutputStream object related to UDP communication
     *
     * @throws java.io.IOException
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        if (udpOutputStream != null) {
            return udpOutputStream;
        } else {
            LOGGER.log(Level.SEVERE, "Device not opened. Please initialize the device.");
            throw new IOException("Device not opened. Please initialize the device.");
        }
    }

    /**
     * The device name to be identified
     *
     * @param name - device name-IP address
     *
     */
    public void setDeviceName(String name) {
        deviceName = name;
    }

    /**
     * The device name
     *
     * @return the getDeviceName - IP address
     *
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Set the time out in milliseconds
     *
     * @param timeOutInMilliseconds time out
     */
    public void setTimeOut(int timeOutInMilliseconds) {
        timeoutMS = timeOutInMilliseconds;
    }

    /**
     * Returns true if device is connected
     *
     * @return true if the connection has established else returns false
     */
    public boolean isOpen() {
        return isDeviceConnected;
    }

    /**
     *InputStream class to read the data from the server side through buffer
     */
    private class UDPInputStream extends InputStream {

        byte[] pending = new byte[0];//bytes of the last datagram not read yet
        /**
         * pendingIndex never exceeds pending.length; when they are equal nothing is buffered.
         */
        int pendingIndex = 0;

        @Override
        public int read() throws IOException {
            try {
                if (pendingIndex < pending.length) {
                    return pending[pendingIndex++] & 0xFF;
                }
                // Receive reply
                byte[] data = new byte[65535];//A byte buffer
                DatagramPacket reply = new DatagramPacket(data, data.length);
                // With timeoutMS at its default of 0 the receive waits without limit. A timeout is
                // an IOException and is rethrown as a read failure.
                socket.setSoTimeout(timeoutMS);
                socket.receive(reply);//retrieves the incoming UDP packets 
                pending = Arrays.copyOf(data, reply.getLength());
                // The first byte is returned now, so the rest of the datagram starts at index 1
                // and is handed out by later calls. This keeps one datagram's bytes in order
                // across single-byte reads.
                pendingIndex = 1;

                LOGGER.log(Level.FINE, "UDPDone");
                return data[0] & 0xFF;
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Read Failure. " + ex.toString(), ex);
                throw new IOException("Read Failure. " + ex);
            }
        }

        @Override
        public int read(byte b[]) throws IOException {
            int byte_count = 0;
            // Leftover bytes of an earlier datagram must be drained first, or a new datagram would
            // be read ahead of them.
            if (pendingIndex < pending.length) {
                return read(b, 0, b.length);
            }
            try {

                // Receive reply
                DatagramPacket reply = new DatagramPacket(b, b.length);
                socket.setSoTimeout(timeoutMS);
                socket.receive(reply);//retrieves the incoming UDP packets
                byte_count = reply.getLength();

            } catch (IOException ex) {
                byte_count = 0;
                LOGGER.log(Level.SEVERE, "Read Length Failure. " + ex.toString(), ex);
                throw new IOException("Read Length Failure. " + ex);
            }

            return byte_count;
        }

        @Override
        public int read(byte b[], int off, int len) throws IOException {
            int byte_count = 0;
            // At least one byte is taken, which may wait for a new datagram, and further bytes
            // only while the last datagram still has some left, so this never waits on a second
            // datagram. It returns 0 when len is 0 and never returns -1.
            while (byte_count < len && (byte_count == 0 || pendingIndex < pending.length)) {
                b[off + byte_count++] = (byte) read();
            }
            return byte_count;
        }

        @Override
        public void close() throws IOException {
        }

    }

    /**
     * OutputStream class that sends the data from the client side to server
     * side through buffer
     */
    private class UDPOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {

            // Each byte is sent as a datagram of its own.
            byte[] data = new byte[1];
            data[0] = (byte) b;

            DatagramPacket packet = new DatagramPacket(data, data.length, addr, serverPort);
            socket.setSoTimeout(timeoutMS);
            socket.send(packet);

        }
        @Override
        public void write(byte b[]) throws IOException {

            DatagramPacket packet = new DatagramPacket(b, b.length, addr, serverPort);
            socket.setSoTimeout(timeoutMS);
            socket.send(packet);
        }

        @Override
        public void write(byte b[], int off, int len) throws IOException {
            // The bytes from off to off+len go out as one datagram.
            socket.send(new DatagramPacket(b, off, len, addr, serverPort));
        }

        @Override
        public void close() throws IOException {

        }

    }

}
