// Stand-in for the phone's M3G renderer (JSR 184). It draws nothing and only holds the
// members this project calls.
package javax.microedition.m3g;

/**
 * A node with no children and no content.
 */
public class Group extends Node {
   public Object3D duplicate() {
      Group copy = new Group();
      copy.setRenderingEnable(isRenderingEnabled());
      return copy;
   }
}
