/*
 * Keeps IntPairStore records keyed by Integer and writes them as a presence byte, a count byte,
 * then for each record its key byte followed by that record's own IntPairStore encoding. Reading
 * builds a fresh IntPairStore per key from the same DataInputStream, so each nested read must
 * consume exactly what writeEntries produced.
 */
package com.obvilio.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class RecordStore2 {
    private Hashtable records = new Hashtable();

    public RecordStore2() {
        if (records == null) {
            records = new Hashtable();
        }
    }

    protected void putRecord(int key, IntPairStore record) {
        records.put(new Integer(key), record);
    }

    protected Object getRecord(int key) {
        return records.get(new Integer(key));
    }

    /**
     * A leading 0 byte leaves the existing records unchanged. Otherwise they are cleared and
     * replaced. After a complete read, the stream is closed. Closing a DataInputStream also closes
     * the stream it wraps, so the caller's stream cannot be read afterwards.
     */
    protected void readRecords(InputStream stream) {
        DataInputStream dataIn = new DataInputStream(stream);
        try {
            if (dataIn.readByte() == 0) {
                return;
            }
            if (records == null) {
                records = new Hashtable();
            } else {
                records.clear();
            }
            byte count = dataIn.readByte();
            for (int i = 0; i < count; i++) {
                byte key = dataIn.readByte();
                IntPairStore record = new IntPairStore();
                record.readEntries(dataIn);
                records.put(new Integer(key), record);
            }
            if (dataIn != null) {
                dataIn.close();
                dataIn = null;
            }
        } catch (Exception e) {
            // Any failure, including a short stream inside a nested record, is rethrown unchecked,
            // keeping only the exception's text.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Each key is written with byteValue, so only its low eight bits survive. The caller's stream
     * is left open.
     */
    protected void writeRecords(OutputStream stream) {
        DataOutputStream dataOut = new DataOutputStream(stream);
        try {
            if (records == null) {
                dataOut.writeByte(0);
                return;
            }
            dataOut.writeByte(1);
            dataOut.writeByte(records.size());
            Enumeration enumeration = records.keys();
            while (enumeration.hasMoreElements()) {
                Integer key = (Integer) enumeration.nextElement();
                IntPairStore record = (IntPairStore) records.get(key);
                dataOut.writeByte(key.byteValue());
                record.writeEntries(dataOut);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
