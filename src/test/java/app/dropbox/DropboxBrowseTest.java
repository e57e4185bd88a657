/*
 * Runs a whole scripted session through AppLauncher against a temporary Dropbox folder, then reads
 * the titles of the visible file list.
 */
package app.dropbox;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import app.filemanager.ListItem;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import launch.AppLauncher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job C4, browse, as the user runs it: the engine opens the file manager, the user chooses
 * Dropbox, signs in and opens a folder; the list shows all of it.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxBrowseTest {
    @Test
    public void theOpenedFolderShowsEveryEntry() throws Exception {
        File dir = Files.createTempDirectory("dropbox-browse").toFile();
        File folder = new File(dir, "dropbox");
        // Docs holds a subfolder and three .ppt files; the expected list has the parent row, then
        // the folder, then the files.
        new File(folder, "Docs/Sub").mkdirs();
        for (String name : new String[] {"a.ppt", "b.ppt", "c.ppt"})
            Files.writeString(new File(folder, "Docs/" + name).toPath(), name);
        // The temporary directory is passed to the run through the app.out property.
        System.setProperty("app.out", dir.getPath());
        File script = new File(dir, "browse.script");
        // The lines are joined with newlines, and the trailing empty string ends the file with a
        // newline. The user steps go up with "..", choose Dropbox, sign in and open Docs, with
        // waits so that the listing can arrive.
        Files.writeString(script.toPath(), String.join("\n", "stage 8", "cmd 74 i:9", "wait 800",
                "call MainGarleRaClass.AllocateOpenGlContext", "cmd 77 i:0 i:0 i:0",
                "call main GarleRaActivity.openFileManagerFromC \"open\" \"Open\" \"Open\" \"\" [ \"*.pptx\" \"*.ppt\" ] \"openDialog\" 0 0 0",
                "host: dropbox " + folder, "host: start", "user: wait 1500", "user: click \"..\"",
                "user: click \"Dropbox\"", "user: dropbox-sign-in", "user: click \"Docs\"", "user: wait 800", ""));
        AppLauncher launcher = new AppLauncher();
        launcher.run(script.getPath(), false);

        // Titles are collected from the whole content view, so every shown list contributes.
        List<String> shown = titles(launcher.activity().findViewById(android.R.id.content), new ArrayList<>());
        assertEquals(List.of("..", "Sub", "a.ppt", "b.ppt", "c.ppt"), shown);
    }

    /** The rows of the shown file list. */
    private static List<String> titles(View v, List<String> found) {
        // Walks depth first: a shown AbsListView with an adapter adds its items' titles in adapter
        // order, then any children are visited. Hidden lists and lists without adapters add
        // nothing.
        if (v instanceof AbsListView && v.isShown() && ((AbsListView) v).getAdapter() != null)
            for (int i = 0; i < ((AbsListView) v).getAdapter().getCount(); i++)
                found.add(((ListItem) ((AbsListView) v).getAdapter().getItem(i)).getTitle());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                titles(((ViewGroup) v).getChildAt(i), found);
        return found;
    }
}
