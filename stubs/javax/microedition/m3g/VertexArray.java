// Stand-in for the phone's M3G renderer (JSR 184). It draws nothing and only holds the
// members this project calls.
package javax.microedition.m3g;

public class VertexArray {
   final int vertexCount;
   final int componentCount;
   final int componentSize;
   private final short[] shortValues;
   private final byte[] byteValues;

   public VertexArray(int numVertices, int numComponents, int componentSize) {
      if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
            || componentSize < 1 || componentSize > 2) {
         throw new IllegalArgumentException();
      }
      this.vertexCount = numVertices;
      this.componentCount = numComponents;
      this.componentSize = componentSize;
      int n = numVertices * numComponents;
      this.shortValues = (componentSize == 2) ? new short[n] : null;
      this.byteValues = (componentSize == 1) ? new byte[n] : null;
   }

   public void set(int firstVertex, int numVertices, short[] values) {
      check(firstVertex, numVertices, values.length, 2);
      System.arraycopy(values, 0, this.shortValues, firstVertex * this.componentCount,
                       numVertices * this.componentCount);
   }

   public void set(int firstVertex, int numVertices, byte[] values) {
      check(firstVertex, numVertices, values.length, 1);
      System.arraycopy(values, 0, this.byteValues, firstVertex * this.componentCount,
                       numVertices * this.componentCount);
   }

   private void check(int firstVertex, int numVertices, int length, int size) {
      if (this.componentSize != size) {
         throw new IllegalStateException();
      }
      if (numVertices < 0 || length < numVertices * this.componentCount) {
         throw new IllegalArgumentException();
      }
      if (firstVertex < 0 || firstVertex + numVertices > this.vertexCount) {
         throw new IndexOutOfBoundsException();
      }
   }
}
