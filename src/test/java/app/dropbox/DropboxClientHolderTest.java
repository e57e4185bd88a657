/*
 * Checks the order DropboxClientHolder needs: getClient throws IllegalStateException before
 * initClient, and afterwards returns a client whose files() is not null.
 */
package app.dropbox;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The Dropbox client is refused before a token is given, then built over the SDK and OkHttp. */
public class DropboxClientHolderTest {
    @Test
    public void refusesUntilInitialized() {
        try {
            DropboxClientHolder.getClient();
            fail("client before initClient");
        } catch (IllegalStateException expected) {
        }
        DropboxClientHolder.initClient("token");
        assertNotNull(DropboxClientHolder.getClient().files());
    }
}
