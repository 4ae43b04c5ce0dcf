/*
 * Describes one dictionary entry: either a single literal byte, marked by position -1, or a run of
 * lenght bytes copied from an earlier offset of the output being rebuilt.
 */
package ro.fennodor.sec.sec1.decode;

public class SEBlock {

   public short lenght = Short.MAX_VALUE;
   public int positionInPrevStream = 0;
   public byte b;

   public SEBlock(byte b) {
      this.lenght = 1;
      this.positionInPrevStream = -1;
      this.b = b;
   }

   public SEBlock(int lenght, int positionInPrevStream) {
      this.lenght = (short) lenght;
      this.positionInPrevStream = positionInPrevStream;
   }

   public int getLevel() {
      return lenght;
   }

   public String toString(byte[] output) {
      byte[] block = new byte[lenght];

      if( positionInPrevStream == -1) {
         return String.valueOf((char) b);
      } else {
         // output must hold at least positionInPrevStream plus lenght bytes, or arraycopy throws.
         System.arraycopy(output, positionInPrevStream, block, 0, lenght);
         return new String(block);
      }
   }

}
