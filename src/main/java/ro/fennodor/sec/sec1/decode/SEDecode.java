/*
 * Rebuilds a byte array from a range-coded stream using a growing dictionary of earlier output
 * runs. decompress resets the tables, reads a four-byte length and one literal byte, then loops:
 * each step picks a mode, copies a dictionary run into output, and adds the previous run extended
 * by one byte as a new entry. The tables are static, so each call overwrites state left by the
 * last.
 */
package ro.fennodor.sec.sec1.decode;

import java.io.IOException;

import ro.fennodor.io.RangeCodecImpl;

public class SEDecode {

   public static final int MAX_SYNCH_SIZE = 1;
   public static final int MAX_DICT_SIZE = 16384;

   /**
    * Parallel arrays describe each entry: length, source offset in output, or -1 for a literal
    * whose byte sits in synch0_byte; only the first 256 entries are literals.
    */
   static final short[] synch0_lenght = new short[MAX_DICT_SIZE];
   static final int[] synch0_positionInPrevStream = new int[MAX_DICT_SIZE];
   static final byte[] synch0_byte = new byte[256];
   static int count_synch0Blocks = 0;

   /**
    * For each byte value, indexes of entries of length two or more whose first byte is that value.
    */
   static final short[][] synch1Blocks = new short[256][MAX_DICT_SIZE];
   static final short count_synch1Blocks[] = new short[256];

   public static byte[] decompress(byte[] compressed, int offset) throws IOException {
      RangeCodecImpl decoder = new RangeCodecImpl(1, compressed, offset);

      // INIT DICT
      count_synch0Blocks = 0;
      for (int i = 0; i < 256; i++) {
         count_synch1Blocks[i] = 0;
      }
      /* Add lenght-1 blocks */
      for (byte b = -128; b < Byte.MAX_VALUE; b++) {
         synch0_lenght[count_synch0Blocks] = 1;
         synch0_positionInPrevStream[count_synch0Blocks] = -1;
         synch0_byte[count_synch0Blocks++] = b;
      }
      synch0_lenght[count_synch0Blocks] = 1;
      synch0_positionInPrevStream[count_synch0Blocks] = -1;
      synch0_byte[count_synch0Blocks++] = Byte.MAX_VALUE;

      int b1 = (int) decoder.decodeInteger(256);
      int b2 = (int) decoder.decodeInteger(256);
      int b3 = (int) decoder.decodeInteger(256);
      int b4 = (int) decoder.decodeInteger(256);
      // Big-endian: bytes 0,0,1,4 give 260; a first byte of 128 or more makes the int negative and
      // is rejected.
      int outputLength = (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
      if (outputLength < 0) {
         throw new IOException("Invalid output length: " + outputLength);
      }
      byte[] output = new byte[outputLength];

      int position = 0;

      for (position = 0; position < MAX_SYNCH_SIZE && position < outputLength; position++) {
         output[position] = (byte) decoder.decodeInteger(256);
      }

      int blockToUpdate_lenght = -1;
      int positionToAdd = -1;

      int block;
      int b = 0;
      int block_lenght = -1;
      int block_positionInPrevStream = -1;
      while (position < outputLength) {
         // dictionary full: keep only the 256 single-byte blocks
         if (count_synch0Blocks == MAX_DICT_SIZE) {
            // Truncating to 256 keeps the literals, clears the per-byte lists, and drops the
            // pending extension so no entry spans the reset.
            count_synch0Blocks = 256;
            for (int i = 0; i < 256; i++) {
               count_synch1Blocks[i] = 0;
            }
            blockToUpdate_lenght = -1;
         }

         int synchSize = (int) decoder.decodeSynch(MAX_SYNCH_SIZE + 1);
         switch (synchSize) {
         case 0: {
            block = (int) decoder.decodeInteger(count_synch0Blocks);
            block_lenght = synch0_lenght[block];
            block_positionInPrevStream = synch0_positionInPrevStream[block];
            if (block_positionInPrevStream != -1) {
               System.arraycopy(output, block_positionInPrevStream, output, position, block_lenght);
            } else {
               output[position] = synch0_byte[block];
            }
            position += block_lenght;
            if (blockToUpdate_lenght != -1) {
               // Example: previous block covered positions 5..7 (length 3) and positionToAdd is 8,
               // so the new entry is 5..8, length 4, filed under output[5].
               b = output[positionToAdd - blockToUpdate_lenght] & 0xFF;
               synch0_lenght[count_synch0Blocks] = (short) (blockToUpdate_lenght + 1);
               synch0_positionInPrevStream[count_synch0Blocks++] = positionToAdd - blockToUpdate_lenght;
               synch1Blocks[b][count_synch1Blocks[b]++] = (short) (count_synch0Blocks - 1);
            }
            break;
         }
         case 1: {
            // Mode 1 uses the last written byte as context and picks only among entries starting
            // with it.
            block = (int) decoder.decodeInteger(count_synch1Blocks[output[position - synchSize] & 0xFF]);
            block = synch1Blocks[output[position - synchSize] & 0xFF][block];
            block_lenght = synch0_lenght[block];
            block_positionInPrevStream = synch0_positionInPrevStream[block];
            // The copy starts one byte back, rewriting that byte with the same value, so the
            // position advances by length minus one.
            System.arraycopy(output, block_positionInPrevStream, output, position - synchSize, block_lenght);
            position += block_lenght - 1;
            b = output[positionToAdd - blockToUpdate_lenght] & 0xFF;
            synch0_lenght[count_synch0Blocks] = (short) (blockToUpdate_lenght + 1);
            synch0_positionInPrevStream[count_synch0Blocks++] = positionToAdd - blockToUpdate_lenght;
            synch1Blocks[b][count_synch1Blocks[b]++] = (short) (count_synch0Blocks - 1);
            break;
         }
         }

         // At end of output no extension is pending; otherwise the block just decoded becomes the
         // one extended next step.
         blockToUpdate_lenght = position < outputLength ? block_lenght : -1;
         positionToAdd = position;
      }

      return output;
   }
}
