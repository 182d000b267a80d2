// Stand-in for the STARFACE API: an OutputStream that keeps only the last bytes written to it.
package de.vertico.commons.io;

import java.io.OutputStream;

public class CircularByteArrayOutputStream extends OutputStream {

    private final byte[] buffer;
    private long count = 0;

    public CircularByteArrayOutputStream(int size) {
        buffer = new byte[size];
    }

    @Override
    public synchronized void write(int b) {
        buffer[(int) (count++ % buffer.length)] = (byte) b;
    }

    /** @return the kept bytes, oldest first */
    public synchronized byte[] toByteArray() {
        int length = (int) Math.min(count, buffer.length);
        int start = (int) ((count - length) % buffer.length);
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = buffer[(start + i) % buffer.length];
        }
        return result;
    }
}
