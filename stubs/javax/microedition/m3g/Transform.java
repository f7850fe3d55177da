// Stand-in for the phone's M3G renderer (JSR 184). It draws nothing and only holds the
// members this project calls.
package javax.microedition.m3g;

/**
 * 4x4 float matrix, row-major as in M3G. The post methods multiply on the right: M = M * R.
 */
public class Transform {
   private final float[] m = new float[16];

   public Transform() {
      setIdentity();
   }

   public void setIdentity() {
      for (int i = 0; i < 16; i++) {
         this.m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
      }
   }

   public void set(Transform transform) {
      System.arraycopy(transform.m, 0, this.m, 0, 16);
   }

   public void set(float[] matrix) {
      if (matrix.length < 16) {
         throw new IllegalArgumentException();
      }
      System.arraycopy(matrix, 0, this.m, 0, 16);
   }

   public void get(float[] matrix) {
      if (matrix.length < 16) {
         throw new IllegalArgumentException();
      }
      System.arraycopy(this.m, 0, matrix, 0, 16);
   }

   public void postTranslate(float tx, float ty, float tz) {
      // Only the last column changes.
      for (int r = 0; r < 16; r += 4) {
         this.m[r + 3] += this.m[r] * tx + this.m[r + 1] * ty + this.m[r + 2] * tz;
      }
   }

   public void postRotate(float angle, float ax, float ay, float az) {
      if (angle == 0.0f) {
         return;
      }
      float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
      if (len == 0.0f) {
         throw new IllegalArgumentException();
      }
      ax /= len;
      ay /= len;
      az /= len;
      double rad = Math.toRadians(angle);
      float c = (float) Math.cos(rad);
      float s = (float) Math.sin(rad);
      float t = 1.0f - c;
      // Right-handed: counter-clockwise when the axis points at the viewer.
      postMultiply3(ax * ax * t + c,      ax * ay * t - az * s, ax * az * t + ay * s,
                    ay * ax * t + az * s, ay * ay * t + c,      ay * az * t - ax * s,
                    az * ax * t - ay * s, az * ay * t + ax * s, az * az * t + c);
   }

   public void postScale(float sx, float sy, float sz) {
      for (int r = 0; r < 16; r += 4) {
         this.m[r] *= sx;
         this.m[r + 1] *= sy;
         this.m[r + 2] *= sz;
      }
   }

   /**
    * Transforms x, y, z, w quadruples in place.
    */
   public void transform(float[] vectors) {
      if (vectors.length % 4 != 0) {
         throw new IllegalArgumentException();
      }
      for (int i = 0; i < vectors.length; i += 4) {
         float x = vectors[i];
         float y = vectors[i + 1];
         float z = vectors[i + 2];
         float w = vectors[i + 3];
         for (int r = 0; r < 4; r++) {
            int k = r * 4;
            vectors[i + r] = this.m[k] * x + this.m[k + 1] * y + this.m[k + 2] * z + this.m[k + 3] * w;
         }
      }
   }

   // M = M * R, where R holds a 3x3 upper-left block and is identity elsewhere.
   private void postMultiply3(float r00, float r01, float r02,
                              float r10, float r11, float r12,
                              float r20, float r21, float r22) {
      for (int r = 0; r < 16; r += 4) {
         float a = this.m[r];
         float b = this.m[r + 1];
         float c = this.m[r + 2];
         this.m[r] = a * r00 + b * r10 + c * r20;
         this.m[r + 1] = a * r01 + b * r11 + c * r21;
         this.m[r + 2] = a * r02 + b * r12 + c * r22;
      }
   }
}
