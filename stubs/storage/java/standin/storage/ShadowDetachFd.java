// STAND-IN for the device runtime's ParcelFileDescriptor.detachFd, which Robolectric's shadow of
// ParcelFileDescriptor lacks (the real one needs Android's libcore): a Robolectric shadow (named in
// robolectric.properties) that hands out the open file's OS descriptor and keeps the file open
// from then on, as the descriptor now belongs to whoever detached it (here the engine).
package standin.storage;

import android.os.ParcelFileDescriptor;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {
    private static final List<ShadowDetachFd> detached = new ArrayList<>();

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        detached.add(this); // never closed: the file stays open under fd
        return fd;
    }
}
