// Stand-in for the phone's M3G renderer (JSR 184). It draws nothing and only holds the
// members this project calls.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
   private final int[] indices;
   private final int[] stripLengths;

   /**
    * As in M3G, the strips may use fewer indices than given but not more.
    */
   public TriangleStripArray(int[] indices, int[] stripLengths) {
      if (stripLengths.length == 0) {
         throw new IllegalArgumentException();
      }
      int sum = 0;
      for (int i = 0; i < stripLengths.length; i++) {
         if (stripLengths[i] < 3) {
            throw new IllegalArgumentException();
         }
         sum += stripLengths[i];
      }
      if (indices.length < sum) {
         throw new IllegalArgumentException();
      }
      for (int i = 0; i < sum; i++) {
         if (indices[i] < 0 || indices[i] > 65535) {
            throw new IllegalArgumentException();
         }
      }
      this.indices = new int[sum];
      System.arraycopy(indices, 0, this.indices, 0, sum);
      this.stripLengths = new int[stripLengths.length];
      System.arraycopy(stripLengths, 0, this.stripLengths, 0, stripLengths.length);
   }
}
