/*
 * Keeps Integer key/value pairs in a Hashtable and writes them to a stream as a presence byte, a
 * count byte, then one key byte and one value byte per entry. readEntries reads the same layout
 * back. RecordStore2 calls both methods to nest one store inside each of its records. Only
 * byteValue is written, so keys and values outside -128 to 127 keep just their low eight bits.
 */
package com.obvilio.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class IntPairStore {
    private Hashtable entries = new Hashtable();

    public IntPairStore() {
        if (entries == null) {
            entries = new Hashtable();
        }
    }

    protected void putEntry(int key, int value) {
        entries.put(new Integer(key), new Integer(value));
    }

    protected Object getEntry(int key) {
        return entries.get(new Integer(key));
    }

    /**
     * A leading 0 byte returns early and leaves the current entries untouched. Otherwise they are
     * cleared and replaced. The count is read as a signed byte, so sizes up to 127 round-trip. The
     * DataInputStream is not closed, so the caller's stream stays open for the reads that follow.
     */
    protected void readEntries(InputStream stream) {
        DataInputStream dataIn = new DataInputStream(stream);
        try {
            if (dataIn.readByte() == 0) {
                return;
            }
            if (entries == null) {
                entries = new Hashtable();
            } else {
                entries.clear();
            }
            byte count = dataIn.readByte();
            for (int i = 0; i < count; i++) {
                byte key = dataIn.readByte();
                byte value = dataIn.readByte();
                entries.put(new Integer(key), new Integer(value));
            }
        } catch (Exception e) {
            // Any I/O failure, including reaching the end of the stream, is rethrown unchecked,
            // keeping only the exception's text.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Entries are written in the Hashtable's enumeration order. readEntries does not depend on
     * that order because it puts each pair back by key.
     */
    protected void writeEntries(OutputStream stream) {
        DataOutputStream dataOut = new DataOutputStream(stream);
        try {
            if (entries == null) {
                dataOut.writeByte(0);
                return;
            }
            dataOut.writeByte(1);
            dataOut.writeByte(entries.size());
            Enumeration enumeration = entries.keys();
            while (enumeration.hasMoreElements()) {
                Integer key = (Integer) enumeration.nextElement();
                Integer value = (Integer) entries.get(key);
                byte keyByte = key.byteValue();
                byte valueByte = value.byteValue();
                dataOut.writeByte(keyByte);
                dataOut.writeByte(valueByte);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
