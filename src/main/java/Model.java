import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * One scene node with its own transform. translate, rotate and scale multiply on the right of
 * the transform; render draws with it at once, and updateTransform hands it to renderNodes.
 */
public final class Model {
   private final Node node;
   private final Transform transform = new Transform();
   // The transform Scene3D.renderNodes draws with, set by updateTransform.
   private final Transform nodeTransform = new Transform();
   private boolean sprite;

   Model(Node node) {
      this.node = node;
   }

   public void prepare() {
      this.node.setRenderingEnable(true);
   }

   public void initAsSprite() {
      this.sprite = true;
   }

   public Model duplicate() {
      // The copy gets its own node and both transforms, so it can be moved, shown and hidden apart
      // from this model. It is not added to Scene3D's list.
      Model copy = new Model((Node) this.node.duplicate());
      copy.transform.set(this.transform);
      copy.nodeTransform.set(this.nodeTransform);
      copy.sprite = this.sprite;
      return copy;
   }

   public void resetTransform() {
      this.transform.setIdentity();
   }

   public void translate(float x, float y, float z) {
      this.transform.postTranslate(x, y, z);
   }

   /**
    * The angle is in whole turns, that is, degrees divided by 360.
    */
   public void rotate(float turns, float ax, float ay, float az) {
      // For example, 0.25 turns is 90 degrees.
      this.transform.postRotate(turns * 360.0f, ax, ay, az);
   }

   public void scale(float x, float y, float z) {
      this.transform.postScale(x, y, z);
   }

   public void render() {
      // Uses the working transform, so changes made since the last updateTransform show here but
      // not in renderNodes.
      Scene3D.getGraphics3D().render(this.node, this.transform);
   }

   public void show() {
      this.node.setRenderingEnable(true);
   }

   public void hide() {
      this.node.setRenderingEnable(false);
   }

   public void updateTransform() {
      this.nodeTransform.set(this.transform);
   }

   public void copyTransformTo(Model other) {
      // Only the working transform is copied. The other model still draws in renderNodes with its
      // old one until its own updateTransform.
      other.transform.set(this.transform);
   }

   /**
    * Transforms x, y, z, w quadruples in place.
    */
   public void transformPoints(float[] points) {
      this.transform.transform(points);
   }

   // Draws the node with the transform from updateTransform, unless it is hidden.
   void renderNode() {
      if (this.node.isRenderingEnabled()) {
         Scene3D.getGraphics3D().render(this.node, this.nodeTransform);
      }
   }
}
