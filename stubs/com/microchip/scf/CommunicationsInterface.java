/*
 * Stand-in for the interface of the Microchip host program that loads this
 * adapter; the host program is not here and no registry serves it. It holds
 * only the methods that FenteTia implements.
 */
package com.microchip.scf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface CommunicationsInterface {

    String[] getAttachedDevices() throws IOException;

    boolean connect() throws IOException;

    boolean disconnect() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
