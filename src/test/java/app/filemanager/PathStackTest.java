/*
 * Drives one PathStack through a folder history and checks the returned id, toString,
 * getParentPath and getCurrentName after each navigateTo call. The depth of the given path,
 * against the current depth, picks the case. One level deeper pushes, the same depth refreshes,
 * and one level shallower with an empty id pops. A jump of more than one level returns null and
 * changes nothing.
 */
package app.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The folder history the Drive browser keeps: enter, back, refresh and refused jumps. */
public class PathStackTest {
    @Test
    public void navigatesOneLevelAtATime() {
        PathStack s = new PathStack();
        s.push("Google Drive", "root");
        assertEquals("id-a", s.navigateTo("Google Drive/A", "id-a"));
        assertEquals("id-b", s.navigateTo("Google Drive/A/B", "id-b"));
        assertEquals("Google Drive/A/B", s.toString());
        // getParentPath returns the id of the entry just below the top, not a path: with id-b on
        // top it gives id-a.
        assertEquals("id-a", s.getParentPath());
        // a jump of two levels is refused and leaves the stack as it was
        assertNull(s.navigateTo("Google Drive/A/B/C/D", "x"));
        assertEquals("B", s.getCurrentName());
        // refresh of the same level
        assertEquals("id-b", s.navigateTo("Google Drive/A/B", "id-b"));
        // back: one shallower with an empty path pops and returns the new current id
        assertEquals("id-a", s.navigateTo("Google Drive/A", ""));
        assertEquals("A", s.getCurrentName());
        assertEquals("root", s.getParentPath());
    }
}
