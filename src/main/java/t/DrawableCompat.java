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
  static abstract class b_2
  {
    static boolean a(Drawable drawable, int direction)
    {
      return drawable.setLayoutDirection(direction);
    }
  }
  
  static abstract class a_3
  {
    static void a(Drawable drawable, float x, float y)
    {
      drawable.setHotspot(x, y);
    }
    
    static void b(Drawable drawable, int left, int top, int right, int bottom)
    {
      drawable.setHotspotBounds(left, top, right, bottom);
    }
    
    static void c(Drawable drawable, int tint)
    {
      drawable.setTint(tint);
    }
    
    static void d(Drawable drawable, ColorStateList tintList)
    {
      drawable.setTintList(tintList);
    }
    
    static void e(Drawable drawable, PorterDuff.Mode tintMode)
    {
      drawable.setTintMode(tintMode);
    }
  }
  
  public static boolean a(Drawable drawable)
  {
    return drawable.isAutoMirrored();
  }
  
  public static void b(Drawable drawable)
  {
    drawable.jumpToCurrentState();
  }
  
  public static void c(Drawable drawable, boolean mirrored)
  {
    drawable.setAutoMirrored(mirrored);
  }
  
  public static void d(Drawable drawable, float x, float y)
  {
    a_3.a(drawable, x, y);
  }
  
  public static void e(Drawable drawable, int left, int top, int right, int bottom)
  {
    a_3.b(drawable, left, top, right, bottom);
  }
  
  public static boolean f(Drawable drawable, int direction)
  {
    return b_2.a(drawable, direction);
  }
  
  public static void g(Drawable drawable, int tint)
  {
    a_3.c(drawable, tint);
  }
  
  public static void h(Drawable drawable, ColorStateList tintList)
  {
    a_3.d(drawable, tintList);
  }
  
  public static void i(Drawable drawable, PorterDuff.Mode tintMode)
  {
    a_3.e(drawable, tintMode);
  }
  
  /**
   * Unwraps a t.b_2 (the top-level type, not the nested b_2) through its b(). Any other drawable,
   * including null, is returned as is.
   */
  public static Drawable j(Drawable drawable)
  {
    if ((drawable instanceof androidx.core.graphics.drawable.WrappedDrawable)) {
      drawable = ((androidx.core.graphics.drawable.WrappedDrawable)drawable).getWrappedDrawable();
    }
    return drawable;
  }
  

  /**
   * Returns its argument unchanged.
   */
  public static Drawable k(Drawable drawable)
  {
    return drawable;
  }
}
