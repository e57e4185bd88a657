/*
 * Creates three distinct Symbol sentinels once, in the static initializer, and exposes them as
 * public constants of a class with no instance members.
 */
package app.coroutines;

import kotlinx.coroutines.internal.Symbol;

/**
 * Sentinel symbols used to mark special states.
 */
public abstract class Markers {
   public static final Symbol doneMarker;
   public static final Symbol nullMarker;
   public static final Symbol uninitializedMarker;

   static {
      nullMarker = new Symbol("NULL");
      uninitializedMarker = new Symbol("UNINITIALIZED");
      doneMarker = new Symbol("DONE");
   }
}
