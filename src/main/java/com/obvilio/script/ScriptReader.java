/*
 * Holds one script's bytes with a read cursor. The first byte is kept as the version, and reading
 * starts just after it, at index 1. The bytes come either from a slice that DataReader extracts or
 * from a length-prefixed stream. readInt and readString move the cursor through advance, which
 * never moves it past the end.
 */
package com.obvilio.script;

import com.obvilio.util.DataReader;

import java.io.IOException;
import java.io.InputStream;

public final class ScriptReader {

   private byte[] data;
   private int position;
   private int version;


   public boolean load(byte[] data, int offset) {
      this.data = null;
      this.data = DataReader.extract(data, offset);
      this.version = this.data[0];
      this.reset();
      return true;
   }

   /**
    * Returns null if the stream read fails, after printing the stack trace.
    */
   public static ScriptReader fromStream(InputStream stream) {
      ScriptReader reader = new ScriptReader();

      try {
         int length = DataReader.readInt(stream);
         reader.data = new byte[length];
         DataReader.readFully(stream, reader.data);
         reader.version = reader.data[0];
         reader.reset();
         return reader;
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   public void reset() {
      this.position = 1;
   }

   /**
    * Clamps the step to the bytes left and returns the step actually taken: with 10 bytes and
    * position 8, advance(5) moves to 10 and returns 2.
    */
   public int advance(int offset) {
      int dataLength = this.data.length;
      if (this.position + offset >= dataLength) {
         offset = dataLength - this.position;
      }

      this.position += offset;
      return offset;
   }

   public int getPosition() {
      return this.position;
   }

   public void setPosition(int position) {
      this.position = position;
   }

   public boolean isAtEnd() {
      int dataLength = this.data.length;
      return this.position >= dataLength;
   }

   public int readInt(int size) {
      int value = DataReader.readValue(this.data, this.position, size);
      this.advance(size);
      return value;
   }

   /**
    * The prefix counts bytes, two per character, so a prefix of 6 yields three characters. The
    * cursor then moves past the prefix and the body, clamped by advance.
    */
   public String readString() {
      int pos = this.position;

      // Read 2-byte length prefix
      int length = DataReader.readValue(this.data, pos, 2);
      pos += 2;

      // Read characters as 16-bit values
      char[] chars = new char[length / 2];
      for (int i = 0; i < length / 2; i++) {
         chars[i] = (char) DataReader.readValue(this.data, pos, 2);
         pos += 2;
      }

      // Create string from char array
      String result = new String(chars);
      chars = null;

      // Advance position (length + 2 for the size field)
      this.advance(length + 2);

      return result;
   }

   public int getVersion() {
      return this.version;
   }
}
