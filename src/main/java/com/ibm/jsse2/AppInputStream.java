package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

class AppInputStream extends InputStream {

    private static final byte[] skipBuffer;

    // when set, available() also counts the bytes the source reports as pending
    private static boolean enabled;

    private ConnectionImpl source;
    PlainDataBuffer pending = new PlainDataBuffer();

    private final byte[] oneByte = new byte[1];
    private static final Debug debug;

    AppInputStream(ConnectionImpl source) {
        this.source = source;
    }

    @Override
    public int available() throws IOException {
        if (!source.isClosed() && pending.hasData()) {
            int ret = pending.available();
            if (!enabled) {
                return ret;
            } else {
                return ret + source.pendingBytes();
            }
        } else {
            return 0;
        }
    }

    @Override
    public synchronized int read() throws IOException {
        return (read(oneByte, 0, 1) <= 0) ? -1 : (oneByte[0] & 0xff);
    }

    @Override
    public synchronized int read(byte buf[], int off, int len) throws IOException {
        if (buf == null)
            throw new NullPointerException();
        if (off < 0 || len < 0 || len > buf.length - off)
            throw new IndexOutOfBoundsException();

        if (source.isClosed()) {
            return -1;
        }

        try {
            while (true) {
                if (pending.available() == 0) {
                    // get records until we reach one with at least 1 available
                    source.readRecord(pending);

                    if (source.isClosed()) {
                        return -1;
                    }
                } else {
                    // there is at least one available
                    int pendingBytes = Math.min(len, pending.available());
                    int bytesRead = pending.read(buf, off, pendingBytes);
                    if (len == 0 && bytesRead == 0) {
                        return 0;
                    }
                    // bytesRead should never be 0 if there is pending data.
                    if (bytesRead == 0 && debug != null && Debug.isOn(strings[0])) {
                        System.out.println(strings[1]);
                    }
                    if (bytesRead != 0) {
                        return bytesRead;
                    }
                }
            }

        } catch (Exception e) {
            source.handleException(e);
            return -1;
        }
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        long skipped = 0;
        while (n > 0) {
            int len = (int) Math.min(n, skipBuffer.length);
            int r = read(skipBuffer, 0, len);
            if (r <= 0) {
                break;
            }
            n -= r;
            skipped += r;
        }
        return skipped;
    }

    @Override
    public void close() throws IOException {
        // closing the stream closes the underlying connection
        source.close();
    }

    private static final String[] strings;
    static {
        String[] table = new String[2];
        table[0] = xorString(xorChars(""));
        table[1] = xorString(xorChars(""));
        strings = table;
        skipBuffer = new byte[1024];
        debug = Debug.getInstance(xorString(xorChars("")));
        String retVal = AccessController.doPrivileged(new PrivilegedAction<String>() {
            private static final String[] strings;
            static {
                String[] table = new String[2];
                table[0] = xorString("".toCharArray());
                table[1] = xorString("".toCharArray());
                strings = table;
            }

            @Override
            public String run() {
                return System.getProperty(strings[0], strings[1]);
            }

            private static String xorString(char[] c) {
                int k = 0;
                while (k < c.length) {
                    c[k] = (char) (c[k] ^ (".I\u001e9c".charAt(k % 5)));
                    k++;
                }
                return new String(c).intern();
            }
        });

        if (xorString(xorChars("")).equalsIgnoreCase(retVal)) {
            if (debug != null && Debug.isOn(strings[0])) {
                System.out.println(xorString(xorChars("")));
            }
            enabled = true;
        } else {
            enabled = false;
        }
    }

    // a single character is masked once more
    private static char[] xorChars(String str) {
        char[] c = str.toCharArray();
        int length;
        do {
            length = c.length;
            if (length != 1) {
                return c;
            }
        } while (length == 0);
        c[0] ^= 107;
        return c;
    }

    private static String xorString(char[] c) {
        int k = 0;
        while (k < c.length) {
            c[k] = (char) (c[k] ^ ("8\u0005o<k".charAt(k % 5)));
            k++;
        }
        return new String(c).intern();
    }
}
