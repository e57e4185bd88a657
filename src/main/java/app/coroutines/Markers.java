package app.coroutines;

import c3.f0_2;

/**
 * Sentinel symbols used to mark special states.
 */
public abstract class Markers {
   /**
    * Each marker is created once in the static block, so identity checks against these fields
    * hold.
    */
   public static final f0_2 doneMarker;
   public static final f0_2 nullMarker;
   public static final f0_2 uninitializedMarker;

   static {
      nullMarker = new f0_2("NULL");
      uninitializedMarker = new f0_2("UNINITIALIZED");
      doneMarker = new f0_2("DONE");
   }
}
