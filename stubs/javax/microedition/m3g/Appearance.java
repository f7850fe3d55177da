// Stand-in for the phone's M3G renderer (JSR 184). It draws nothing and only holds the
// members this project calls.
package javax.microedition.m3g;

public class Appearance {
   private Fog fog;

   public void setFog(Fog fog) {
      this.fog = fog;
   }
}
