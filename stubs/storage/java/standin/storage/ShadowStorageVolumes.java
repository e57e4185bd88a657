// STAND-IN for the device's SD-card slot: a Robolectric shadow (named in robolectric.properties)
// of the file manager's volume scan, which reads the device's mount tables and /storage. The
// scan runs as written; the volume a launcher line `host: sdcard DIR` put in is added to what it
// finds, as a mounted card would be.
package standin.storage;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.util.Vector;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(className = "app.filemanager.FileBrowserFragment")
public class ShadowStorageVolumes {
    @Implementation
    @SuppressWarnings("unchecked")
    protected static Vector listStorageVolumes() {
        Vector volumes = reflector(Scan.class).listStorageVolumes();
        if (SdCardDocuments.volume != null)
            volumes.add(SdCardDocuments.volume.getAbsolutePath() + "/");
        return volumes;
    }

    @ForType(className = "app.filemanager.FileBrowserFragment")
    interface Scan {
        @Static
        @Direct
        Vector listStorageVolumes();
    }
}
