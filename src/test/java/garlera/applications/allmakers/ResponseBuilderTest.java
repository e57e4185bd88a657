/*
 * Loads BillingBridge.responseBuilder with a 20-byte request, sends a file dialog answer and
 * checks the exact record captured by ShadowLibIO. It then checks that a second answer with no
 * pending request sends nothing, and that an int sent with a given revision goes to command 6.
 * ShadowLibIO's fields are static and keep the last call, so the test clears or overwrites them
 * before each check.
 */
package garlera.applications.allmakers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The file dialog's answer as FileBrowserFragment sends it through BillingBridge.responseBuilder
 * (begin/putString/send/end, now clearPrimary/setString/sendAnswer/clearPrimary): one
 * little-endian UTF-16LE record to libIO 32 under the request's revision, and an answer the engine
 * did not ask for leaves nothing behind for the next message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ResponseBuilderTest.ShadowLibIO.class, instrumentedPackages = "garlera.applications.allmakers")
public class ResponseBuilderTest {

	/** The engine's side of libIO: what Java sent last (also read by other tests, from their threads). */
	@Implements(MainGarleRaClass.class)
	public static class ShadowLibIO {
		/**
		 * volatile, so that a write made on the engine thread is seen by a test reading on another
		 * thread.
		 */
		public static volatile int command;
		public static volatile byte[] record;

		@Implementation
		protected static int libIO(int which, int length, byte[] data) {
			command = which;
			record = data;
			return 0;
		}
	}

	/**
	 * Calling clearPrimary before and after the answer means no key set here is left in the
	 * builder for the next message.
	 */
	private static void answer(String filename) {
		BillingBridge.responseBuilder.clearPrimary();
		BillingBridge.responseBuilder.setString("filename", filename);
		BillingBridge.responseBuilder.sendAnswer(null, false);
		BillingBridge.responseBuilder.clearPrimary();
	}

	@Test
	public void fileDialogAnswerIsOneRecordAndLeavesNothingBehind() {
		// The request holds revision 1109 at offset 4 and 1 at offset 8, and is loaded into the
		// secondary slot that the first answer replies to.
		byte[] request = new byte[20];
		MainGarleRaClass.putDword(request, 4, 1109);
		MainGarleRaClass.putDword(request, 8, 1);
		BillingBridge.responseBuilder.load(ParamBundle.secondarySlot, request);

		answer("ab");
		assertEquals(32, ShadowLibIO.command);
		// The record starts with dword 10, then the loaded 1109 and 1, then the key as its count 8
		// and its UTF-16LE characters. The value "ab" follows with its counts and a closing zero
		// character.
		assertArrayEquals(new byte[] {10, 0, 0, 0, 0x55, 4, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0,
				8, 0, 0, 0, 'f', 0, 'i', 0, 'l', 0, 'e', 0, 'n', 0, 'a', 0, 'm', 0, 'e', 0,
				2, 0, 0, 0, 2, 0, 0, 0, 'a', 0, 'b', 0, 0, 0}, ShadowLibIO.record);

		ShadowLibIO.record = null;
		// The first answer used up the loaded request, so this one finds nothing to reply to and
		// libIO is not called.
		answer("stale");
		assertNull(ShadowLibIO.record);

		BillingBridge.responseBuilder.setInt("uploadsuccess", 1);
		BillingBridge.responseBuilder.sendWithRevision(1110);
		assertEquals(6, ShadowLibIO.command);
		// The int value 1 sits at byte offset 16 of the record.
		assertEquals(1, MainGarleRaClass.getDword(ShadowLibIO.record, 16));
	}
}
