// Stand-in for the phone's M3G renderer (JSR 184). It draws nothing and only holds the
// members this project calls.
package javax.microedition.m3g;

public class Camera {
   private float fovy;
   private float aspectRatio;
   private float near;
   private float far;

   public void setPerspective(float fovy, float aspectRatio, float near, float far) {
      if (fovy <= 0.0f || fovy >= 180.0f || aspectRatio <= 0.0f || near <= 0.0f || far <= 0.0f) {
         throw new IllegalArgumentException();
      }
      this.fovy = fovy;
      this.aspectRatio = aspectRatio;
      this.near = near;
      this.far = far;
   }
}
