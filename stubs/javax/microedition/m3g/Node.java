// Stand-in for the phone's M3G renderer (JSR 184). It draws nothing and only holds the
// members this project calls.
package javax.microedition.m3g;

public abstract class Node extends Object3D {
   private boolean renderingEnabled = true;

   public void setRenderingEnable(boolean enable) {
      this.renderingEnabled = enable;
   }

   public boolean isRenderingEnabled() {
      return this.renderingEnabled;
   }
}
