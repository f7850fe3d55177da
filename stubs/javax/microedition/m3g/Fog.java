// Stand-in for the phone's M3G renderer (JSR 184). It draws nothing and only holds the
// members this project calls.
package javax.microedition.m3g;

public class Fog {
   public static final int LINEAR = 81;

   private int mode;
   private int color;
   private float near;
   private float far = 1.0f;

   public void setMode(int mode) {
      // Any mode passes; M3G throws.
      this.mode = mode;
   }

   /**
    * The top byte is ignored.
    */
   public void setColor(int rgb) {
      this.color = rgb & 0xFFFFFF;
   }

   public void setLinear(float near, float far) {
      this.near = near;
      this.far = far;
   }
}
