/*
 * Keeps the same dictionary as SEDecode but as SEBlock objects: init adds 256 literal blocks in
 * byte order, addBlock appends a block and files it under byte c when longer than one, and reset
 * truncates back to the literals. All tables are static, so every instance shares them and each
 * constructor reinitializes them.
 */
package ro.fennodor.sec.sec1.decode;

public class SETree {

   public static SEBlock[] allBlocks = new SEBlock[SEDecode.MAX_DICT_SIZE];
   public static short count_allBlocks = 0;

   public static short[][] synch1Blocks = new short[256][SEDecode.MAX_DICT_SIZE];
   public static short count_synch1Blocks[] = new short[256];

   public SETree() {
      init();
   }

   public void addBlock(SEBlock block, byte c) {
      allBlocks[count_allBlocks++] = block;
      if (block.getLevel() > 1) {
         synch1Blocks[c & 0xFF][count_synch1Blocks[c & 0xFF]++] = (short) (count_allBlocks - 1);
      }
   }

   public SEBlock getBlockByIndex(int index) {
      return allBlocks[index];
   }

   public SEBlock getSynch1BlockByIndex(byte synchIndex, int index) {
      // synchIndex is masked to 0..255, so negative bytes map to the upper lists.
      return allBlocks[synch1Blocks[synchIndex & 0xFF][index]];
   }

   public void init() {
      count_allBlocks = 0;
      for (int i = 0; i < 256; i++) {
         count_synch1Blocks[i] = 0;
      }
      for (byte b = -128; b < Byte.MAX_VALUE; b++) {
         addBlock(new SEBlock(b), b);
      }
      addBlock(new SEBlock(Byte.MAX_VALUE), Byte.MAX_VALUE);
   }

   public void reset() {
      count_allBlocks = 256;
      for (int i = 0; i < 256; i++) {
         count_synch1Blocks[i] = 0;
      }
   }

}
