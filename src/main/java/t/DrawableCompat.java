/*
 * Thin static pass-throughs to the platform Drawable API. Each public method calls the Drawable
 * directly or through one of two nested holder classes, with no version checks, fallbacks or
 * state. unwrap strips one androidx WrappedDrawable layer, and wrap hands back its argument, so
 * wrapping and then unwrapping a plain drawable returns the same object.
 */
package t;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Static forwarders to Drawable layout-direction, hotspot, tint and mirroring calls. Nested
 * classes group the forwarded calls.
 */
public abstract class DrawableCompat
{
  /**
   * Holds the layout-direction call; the public setLayoutDirection passes the platform's boolean
   * result back unchanged.
   */
  static abstract class Api23Impl
  {
    static boolean setLayoutDirection(Drawable drawable, int direction)
    {
      return drawable.setLayoutDirection(direction);
    }
  }
  
  /**
   * Holds the hotspot and tint calls; the public methods forward here with their arguments in the
   * same order.
   */
  static abstract class Api21Impl
  {
    static void setHotspot(Drawable drawable, float x, float y)
    {
      drawable.setHotspot(x, y);
    }
    
    static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom)
    {
      drawable.setHotspotBounds(left, top, right, bottom);
    }
    
    static void setTint(Drawable drawable, int tint)
    {
      drawable.setTint(tint);
    }
    
    static void setTintList(Drawable drawable, ColorStateList tintList)
    {
      drawable.setTintList(tintList);
    }
    
    static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode)
    {
      drawable.setTintMode(tintMode);
    }
  }
  
  /**
   * Every public forwarder dereferences its drawable argument, so null is not accepted here;
   * unwrap and wrap are the only exceptions.
   */
  public static boolean isAutoMirrored(Drawable drawable)
  {
    return drawable.isAutoMirrored();
  }
  
  public static void jumpToCurrentState(Drawable drawable)
  {
    drawable.jumpToCurrentState();
  }
  
  public static void setAutoMirrored(Drawable drawable, boolean mirrored)
  {
    drawable.setAutoMirrored(mirrored);
  }
  
  public static void setHotspot(Drawable drawable, float x, float y)
  {
    Api21Impl.setHotspot(drawable, x, y);
  }
  
  public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom)
  {
    Api21Impl.setHotspotBounds(drawable, left, top, right, bottom);
  }
  
  public static boolean setLayoutDirection(Drawable drawable, int direction)
  {
    return Api23Impl.setLayoutDirection(drawable, direction);
  }
  
  public static void setTint(Drawable drawable, int tint)
  {
    Api21Impl.setTint(drawable, tint);
  }
  
  public static void setTintList(Drawable drawable, ColorStateList tintList)
  {
    Api21Impl.setTintList(drawable, tintList);
  }
  
  public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode)
  {
    Api21Impl.setTintMode(drawable, tintMode);
  }
  
  /**
   * Unwraps an androidx WrappedDrawable through its getWrappedDrawable(). Any other drawable,
   * including null, is returned as is.
   */
  public static Drawable unwrap(Drawable drawable)
  {
    // Only one layer is removed: a wrapper whose wrapped drawable is itself a wrapper comes back
    // still wrapped.
    if ((drawable instanceof androidx.core.graphics.drawable.WrappedDrawable)) {
      drawable = ((androidx.core.graphics.drawable.WrappedDrawable)drawable).getWrappedDrawable();
    }
    return drawable;
  }
  

  /**
   * Returns its argument unchanged.
   */
  public static Drawable wrap(Drawable drawable)
  {
    return drawable;
  }
}
