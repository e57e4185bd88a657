/*
 * Checks that DrawableCompat.unwrap follows a WrappedDrawable to the drawable inside it and
 * returns a plain drawable unchanged.
 */
package t;

import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import androidx.core.graphics.drawable.WrappedDrawable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawableCompatTest {
    /** A wrapper as androidx makes for tinting on old platforms. */
    private static final class Wrapper extends ColorDrawable implements WrappedDrawable {
        private Drawable inner;
        /**
         * The wrapper's own ColorDrawable colour is left at its default. Only the instance held in
         * inner is compared, through assertSame.
         */
        Wrapper(Drawable inner) { this.inner = inner; }
        @Override public Drawable getWrappedDrawable() { return inner; }
        @Override public void setWrappedDrawable(Drawable drawable) { inner = drawable; }
    }

    @Test
    public void unwrapsAWrappedDrawable() {
        Drawable plain = new ColorDrawable(Color.RED);
        assertSame(plain, DrawableCompat.unwrap(new Wrapper(plain)));
        assertSame(plain, DrawableCompat.unwrap(plain));
    }
}
