import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

/**
 * Static front over M3G: one Graphics3D and perspective camera, the models renderNodes draws, and
 * the loaded models by id and group. Model files are missing art, so each loaded id gets an empty
 * Group as its node.
 */
public final class Scene3D {
   private static Graphics3D g3d;
   private static Camera camera;
   private static final Transform cameraTransform = new Transform();
   private static final float[] cameraMatrix = new float[16];
   private static int viewX;
   private static int viewY;
   private static int viewWidth;
   private static int viewHeight;
   private static boolean bound;
   private static final Vector nodes = new Vector();
   // Key is group << 32 | id.
   private static final Hashtable models = new Hashtable();

   public static void setViewport(int x, int y, int w, int h) {
      // Must run before resetViewport, bindTarget or lookAt, which all use the Graphics3D and
      // camera made here.
      g3d = Graphics3D.getInstance();
      camera = new Camera();
      resetViewport(x, y, w, h);
   }

   /**
    * Takes effect at the next bindTarget. The 60-degree camera sees from 10 to 5000 units.
    */
   public static void resetViewport(int x, int y, int w, int h) {
      viewX = x;
      viewY = y;
      viewWidth = w;
      viewHeight = h;
      // The aspect is width over height: 240 by 320 gives 0.75.
      camera.setPerspective(60.0f, (float) w / h, 10.0f, 5000.0f);
   }

   public static void bindTarget(Graphics g) {
      g3d.bindTarget(g);
      // Set only after bindTarget returns, so a failed bind leaves releaseTarget doing nothing.
      bound = true;
      g3d.setViewport(viewX, viewY, viewWidth, viewHeight);
   }

   /**
    * Does nothing unless bindTarget succeeded.
    */
   public static void releaseTarget(Graphics g) {
      if (bound) {
         bound = false;
         g3d.releaseTarget();
      }
   }

   /**
    * Puts the camera at p looking along d, with u as the rough up direction. A zero d, or a u
    * parallel to d, keeps the previous camera.
    */
   public static void lookAt(float px, float py, float pz, float dx, float dy, float dz,
                             float ux, float uy, float uz) {
      // r = d x u is the camera's right. It is also zero for a zero d, so one test covers both
      // cases.
      float rx = dy * uz - dz * uy;
      float ry = dz * ux - dx * uz;
      float rz = dx * uy - dy * ux;
      float rLen = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
      if (rLen < 1.0e-6f) {
         return;
      }
      float dLen = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
      dx /= dLen;
      dy /= dLen;
      dz /= dLen;
      rx /= rLen;
      ry /= rLen;
      rz /= rLen;
      // b = r x d is the true up, already unit length.
      float bx = ry * dz - rz * dy;
      float by = rz * dx - rx * dz;
      float bz = rx * dy - ry * dx;
      // Columns are the camera's x (r), y (b) and z (-d) axes and its position; M3G cameras look
      // down their -z.
      float[] m = cameraMatrix;
      // Transform.set reads row-major, so each row here holds one component of the three axes and
      // of the position.
      m[0] = rx;
      m[1] = bx;
      m[2] = -dx;
      m[3] = px;
      m[4] = ry;
      m[5] = by;
      m[6] = -dy;
      m[7] = py;
      m[8] = rz;
      m[9] = bz;
      m[10] = -dz;
      m[11] = pz;
      m[12] = 0.0f;
      m[13] = 0.0f;
      m[14] = 0.0f;
      m[15] = 1.0f;
      cameraTransform.set(m);
      g3d.setCamera(camera, cameraTransform);
   }

   public static Graphics3D getGraphics3D() {
      return g3d;
   }

   public static void clearNodes() {
      nodes.removeAllElements();
   }

   public static void addNode(Model model) {
      nodes.addElement(model);
   }

   /**
    * Draws every added model that is shown, with the transform from its updateTransform.
    */
   public static void renderNodes() {
      for (int i = 0; i < nodes.size(); i++) {
         ((Model) nodes.elementAt(i)).renderNode();
      }
   }

   public static void loadModels(int[] ids, int group) {
      for (int i = 0; i < ids.length; i++) {
         // Loading an id again in the same group replaces its model. Models fetched earlier keep
         // the old one.
         models.put(key(ids[i], group), new Model(new Group()));
      }
   }

   /**
    * Returns null for an id never loaded in that group, and a duplicate when copy is true.
    */
   public static Model getModel(int id, int group, boolean copy) {
      Model model = (Model) models.get(key(id, group));
      if (model != null && copy) {
         return model.duplicate();
      }
      return model;
   }

   private static Long key(int id, int group) {
      // The mask keeps a negative id from spreading sign bits into the group: id -1 in group 2
      // gives 0x2FFFFFFFF.
      return new Long(((long) group << 32) | (id & 0xFFFFFFFFL));
   }
}
