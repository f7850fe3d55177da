// Stand-in for the phone's M3G renderer (JSR 184). It draws nothing and only holds the
// members this project calls.
package javax.microedition.m3g;

public class Graphics3D {
   private static Graphics3D instance;

   private Object target;
   private int viewportX;
   private int viewportY;
   private int viewportWidth;
   private int viewportHeight;
   private Camera camera;
   private final Transform cameraTransform = new Transform();

   private Graphics3D() {
   }

   public static Graphics3D getInstance() {
      if (instance == null) {
         instance = new Graphics3D();
      }
      return instance;
   }

   public void bindTarget(Object target) {
      if (target == null) {
         throw new NullPointerException();
      }
      if (this.target != null) {
         throw new IllegalStateException();
      }
      this.target = target;
   }

   /**
    * Does nothing when no target is bound.
    */
   public void releaseTarget() {
      this.target = null;
   }

   public void setViewport(int x, int y, int width, int height) {
      if (width <= 0 || height <= 0) {
         throw new IllegalArgumentException();
      }
      this.viewportX = x;
      this.viewportY = y;
      this.viewportWidth = width;
      this.viewportHeight = height;
   }

   /**
    * Copies the transform; null means identity.
    */
   public void setCamera(Camera camera, Transform transform) {
      this.camera = camera;
      if (transform == null) {
         this.cameraTransform.setIdentity();
      } else {
         this.cameraTransform.set(transform);
      }
   }

   /**
    * Only checks its arguments and the bound target and draws nothing, unlike M3G, which renders
    * the triangles and also throws IllegalStateException when no camera has been set.
    */
   public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance,
                      Transform transform) {
      if (vertices == null || triangles == null || appearance == null) {
         throw new NullPointerException();
      }
      checkTarget();
   }

   public void render(Node node, Transform transform) {
      if (node == null) {
         throw new NullPointerException();
      }
      checkTarget();
   }

   private void checkTarget() {
      if (this.target == null) {
         throw new IllegalStateException();
      }
   }
}
