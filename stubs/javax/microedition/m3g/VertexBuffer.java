// Stand-in for the phone's M3G renderer (JSR 184). It draws nothing and only holds the
// members this project calls.
package javax.microedition.m3g;

public class VertexBuffer {
   private VertexArray positions;
   private float positionScale = 1.0f;
   private final float[] positionBias = new float[3];
   private VertexArray colors;
   private int defaultColor = 0xFFFFFFFF;

   /**
    * A position is value * scale + bias; a null bias means zero.
    */
   public void setPositions(VertexArray positions, float scale, float[] bias) {
      if (positions != null && positions.componentCount != 3) {
         throw new IllegalArgumentException();
      }
      if (bias != null && bias.length < 3) {
         throw new IllegalArgumentException();
      }
      // Vertex counts go unchecked; M3G rejects one differing from other arrays.
      this.positions = positions;
      this.positionScale = scale;
      for (int i = 0; i < 3; i++) {
         this.positionBias[i] = (bias == null) ? 0.0f : bias[i];
      }
   }

   public void setColors(VertexArray colors) {
      if (colors != null && (colors.componentSize != 1 || colors.componentCount < 3)) {
         throw new IllegalArgumentException();
      }
      this.colors = colors;
   }

   public void setDefaultColor(int argb) {
      this.defaultColor = argb;
   }
}
