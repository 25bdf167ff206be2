/*
 * Stand-in for the runtime's com.ibm.misc.HexDumpEncoder, which no registry serves: writes a hex
 * dump, 16 bytes a line with their offset and printable characters.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class HexDumpEncoder {

    private static final HexFormat HEX = HexFormat.ofDelimiter(" ");

    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        StringBuilder dump = new StringBuilder();
        for (int offset = 0; offset < data.length; offset += 16) {
            int end = Math.min(offset + 16, data.length);
            dump.append(String.format("%04X: ", offset)).append(HEX.formatHex(data, offset, end));
            dump.append(" ".repeat(3 * (16 - (end - offset)) + 2));
            for (int i = offset; i < end; i++) {
                dump.append(data[i] >= 0x20 && data[i] < 0x7f ? (char) data[i] : '.');
            }
            dump.append('\n');
        }
        out.write(dump.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** Dumps the buffer's remaining bytes, leaving its position at its limit. */
    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        encodeBuffer(data, out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        encodeBuffer(in.readAllBytes(), out);
    }
}
