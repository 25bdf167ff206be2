/*
 * Takes each finished record of an engine as a ByteBuffer and may fail with an IOException.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Where an engine's records go; the engine hands it in.
 */
interface ChannelWriter {

    void write(ByteBuffer record) throws IOException;
}
