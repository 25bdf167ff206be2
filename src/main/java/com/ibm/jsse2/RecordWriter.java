package com.ibm.jsse2;

/**
 * What writes records; nothing calls a member on it.
 */
interface RecordWriter {
}
