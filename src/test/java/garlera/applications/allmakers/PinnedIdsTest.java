/*
 * Checks that the numeric ids kept in StringIds and LayoutIds equal the ones in R after resource
 * packaging, and that they resolve through the app's Context to the same string and to a layout
 * resource.
 */
package garlera.applications.allmakers;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import garlera.applications.office.presentations.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ids the code gives as numbers must stay those of the app's resources after aapt. */
@RunWith(RobolectricTestRunner.class)
public class PinnedIdsTest {
    @Test
    public void literalIdsResolveToTheAppsResources() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(R.string.app_name, StringIds.titleStringId);
        // Comparing the fetched strings as well as the ids shows that the id resolves in the
        // running resources, not just that two numbers agree.
        assertEquals(c.getString(R.string.app_name), c.getString(StringIds.titleStringId));
        assertEquals(R.layout.activity_main, LayoutIds.firstLayout);
        assertEquals(R.layout.main_fragment, LayoutIds.secondLayout);
        assertEquals(R.layout.file_manager, LayoutIds.thirdLayout);
        assertEquals("layout", c.getResources().getResourceTypeName(LayoutIds.thirdLayout));
    }
}
