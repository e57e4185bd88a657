/*
 * Sends case change, collation and case-pair requests through a script and checks each answer in
 * the transcript. Single results come back through libIO 33 with the request's id and arg, and the
 * pair of converted strings through libIO 12.
 */
package garlera.applications.allmakers;

import static org.junit.Assert.assertTrue;

import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job B3: case change (31), collator compare (32), upper/lower pairs (33) in several languages. */
@RunWith(RobolectricTestRunner.class)
public class TextServicesTest {
    @Test
    public void engineGetsCaseAndCollationAnswers() throws Exception {
        // The 0x10000 bit is set on the two upper requests and clear on the lower one, with the
        // character in the low 16 bits.
        String t = new AppLauncher().runScript("stage 8\n"
                + "cmd 31 i:0x10061 i:1 i:2\n" // upper 'a'
                + "cmd 31 i:0x3A3 i:3 i:4\n" // lower Greek capital sigma
                + "cmd 31 i:0x100DF i:5 i:6\n" // upper sharp s gives two chars: kept
                + "cmd 32 i:0 i:7 i:8 n16:\"äpfel\" n16:\"Apfel\" s16:\"äpfel\" s16:\"Apfel\"\n"
                + "cmd 32 i:0 i:9 i:10 n16:\"Élan\" n16:\"élan\" s16:\"Élan\" s16:\"élan\"\n"
                + "cmd 32 i:1 i:11 i:12 n16:\"Élan\" n16:\"élan\" s16:\"Élan\" s16:\"élan\"\n"
                + "cmd 33 i:5 i:13 i:14 i:0 i:0 s16:\"straß\" s16:\"ΣΟΦΙΑ\"\nwaitfor 12 i:13 i:14\nend\n"
                + "host: grant android.permission.MANAGE_EXTERNAL_STORAGE\nhost: start\n");
        // 65 is 'A'; 963 is 0x3C3, small sigma; 223 is 0xDF, ß returned unchanged because its
        // upper form has two characters.
        assertTrue(t, t.contains("libIO 33 len=12 id=1 arg=2 result=65"));
        assertTrue(t, t.contains("libIO 33 len=12 id=3 arg=4 result=963"));
        assertTrue(t, t.contains("libIO 33 len=12 id=5 arg=6 result=223"));
        assertTrue(t, t.contains("libIO 33 len=12 id=7 arg=8 result=1")); // accent counts
        // The last two compares differ only in their first dword, 0 or 1, which switches whether
        // case counts.
        assertTrue(t, t.contains("libIO 33 len=12 id=9 arg=10 result=0")); // case ignored
        assertTrue(t, t.contains("libIO 33 len=12 id=11 arg=12 result=1")); // case counts
        // [lo][hi] "STRASS" "σοφια"
        assertTrue(t, t.contains("libIO 12 len=30 hex=0d0000000e000000530054005200410053005300c303bf03c603b903b103"));
    }
}
