/*
 * Plays the host's and the user's part of a script against the real app inside Robolectric, while
 * the engine side plays the engine lines of the same file. run reads only the host: and user:
 * lines, makes sure a start comes first, and dispatches each line through play. After every line
 * it idles, and once the lines are done it keeps idling until the engine's script ends, the app
 * finishes or the deadline passes. idle is the heartbeat that everything shares. Each pass runs
 * the main looper, gives newly shown SurfaceViews their surfaces, fires due alarms, collects
 * started activities into startedForResult and checks finished(). The lines that wait (find,
 * choose, result) loop on idle until their target appears or the deadline throws. The transcript
 * is written through Engine.log, with host lines prefixed "host>".
 */
package launch;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import standin.dropbox.DropboxServer;
import standin.dropbox.SignIn;
import standin.engine.Engine;
import standin.engine.EngineScript;
import standin.storage.SdCardDocuments;

/**
 * Not a test (surefire's includes don't match the name): the body RunApp starts in Robolectric's
 * sandbox. It does the host's part: launches Presentations (MAIN, or VIEW of app.open), gives the
 * window focus and the SurfaceViews their surfaces, plays the script's host: and user: lines,
 * runs the main looper until the engine's script is done, the app finishes, or app.time seconds
 * pass. The engine lines of the same script are played by the engine stand-in (engine.script).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * This is the grain of the whole loop: each idle pass advances the main looper's clock 10 ms
     * and sleeps 10 ms of real time.
     */
    private static final long STEP_MS = 10;
    /**
     * It stays null until start runs. idle, giveSurfaces and finished check for that, but any
     * other method that calls activity() needs start to have run first.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * These are the SurfaceViews that have already been given a surface. add returns false for one
     * already known, so surfaceCreated reaches each view only once, and surface() and finished()
     * act on exactly this set.
     */
    private final Set<SurfaceView> surfaces = new HashSet<>();
    /**
     * This is the wall-clock time in ms at which everything stops: idle cuts its passes at it, and
     * find, choose and result throw once it has passed.
     */
    private long deadline;
    private File out;
    /**
     * Each ACTION_DOWN sets this, and later moves and finger events reuse it so that they belong
     * to the same gesture.
     */
    private long downTime;

    /**
     * When true, a finishing app is paused, loses its surfaces and is destroyed. When false,
     * finishing alone ends the run.
     */
    private boolean endProcess = true;
    /** The script named the device's processor (abi line). */
    private boolean abiGiven;

    @Test
    public void launch() throws Exception {
        // This is the start command's entry. An empty app.script means no lines, so only the added
        // start runs.
        run(System.getProperty("app.script", ""), true);
    }

    /**
     * Plays the script as the start command does. With endProcess false (tests), a finishing app
     * is left finishing: its onDestroy would end the process.
     */
    public void run(String script, boolean endProcess) throws Exception {
        this.endProcess = endProcess;
        out = new File(System.getProperty("app.out", "target/run"));
        out.mkdirs();
        // engine.script is set only when absent, so a value already set earlier in the same JVM is
        // kept for the engine side.
        if (System.getProperty("engine.script") == null)
            System.setProperty("engine.script", script);
        if (System.getProperty("engine.transcript") == null)
            System.setProperty("engine.transcript", new File(out, "transcript.txt").getPath());
        // Worked: the default app.time of 300 puts the deadline 300000 ms ahead, and WindowTest's
        // 150 puts it 150 s ahead.
        deadline = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("app.time", "300"));

        List<List<String>> lines = new ArrayList<>();
        // Only host: and user: lines are taken. Both prefixes are five chars, so substring(5)
        // leaves the command, which EngineScript splits into tokens, and engine lines are skipped
        // here.
        if (!script.isEmpty()) {
            for (String line : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.startsWith("host:") || line.startsWith("user:"))
                    lines.add(EngineScript.tokens(line.substring(5).trim()));
            }
        }
        // A script without a start gets one at the front. With an explicit start, the lines before
        // it run with no activity, which is why grant works there: it is static.
        if (lines.stream().noneMatch(l -> l.get(0).equals("start")))
            lines.add(0, List.of("start"));
        for (List<String> line : lines) {
            // Besides testing, finished() also tears a finishing app down when endProcess is true.
            if (finished())
                break; // says why below
            System.out.println("AppLauncher: " + String.join(" ", line));
            Engine.log("host> " + String.join(" ", line));
            play(line.get(0), line.subList(1, line.size()));
        }
        // Once the lines are done, the engine's own script may still be running, so idling goes on
        // until one of the three ends comes.
        while (!finished() && !Engine.scriptDone())
            idle(STEP_MS);
        System.out.println("AppLauncher: " + (Engine.scriptDone() ? "engine script done" : "time limit or app finished"));
    }

    /**
     * Dispatches one line by its first token. The idle step after the switch lets the looper
     * handle whatever the line posted before the next line starts.
     */
    private void play(String op, List<String> args) throws Exception {
        switch (op) {
            case "start": start(); break;
            case "grant": grant(true, args.toArray(new String[0])); break;
            case "deny": grant(false, args.toArray(new String[0])); break;
            case "allow": answerPermissions(true); break;
            case "refuse": answerPermissions(false); break;
            case "click": click(find(args.get(0))); break;
            // With one argument the text goes to the focused view, and with two the first names
            // the view.
            case "type": typeText(args.size() > 1 ? find(args.get(0)) : activity().getCurrentFocus(),
                    EngineScript.unquote(args.get(args.size() - 1))); break;
            // With three arguments the first names the view; the last two are the selection's
            // anchor and caret.
            case "select": select(args.size() > 2 ? find(args.get(0)) : activity().getCurrentFocus(),
                    Integer.parseInt(args.get(args.size() - 2)), Integer.parseInt(args.get(args.size() - 1))); break;
            case "back": {
                // the key goes to the top window (a dialog shown over the activity takes it)
                View top = activity().getWindow().getDecorView();
                // The last shown root in the window list wins. Since later windows are taken as
                // higher, a dialog over the activity gets the key.
                for (View root : WindowManagerGlobal.getInstance().getWindowViews())
                    if (root.isShown())
                        top = root;
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            }
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            case "focus": controller.windowFocusChanged(Boolean.parseBoolean(args.get(0))); break;
            case "config":
                // the device's configuration changes (Robolectric qualifiers, e.g. +night or +land)
                RuntimeEnvironment.setQualifiers(args.get(0));
                // configurationChange lets the activity see the qualifiers that were just set, so
                // the order of these two calls matters.
                controller.configurationChange();
                break;
            // newIntent reaches the running activity, unlike app.open, which only applies at
            // start.
            case "intent":
                // another app hands the running app a document (VIEW intent, as with app.open)
                controller.newIntent(new Intent(Intent.ACTION_VIEW).setData(
                        Uri.fromFile(new File(EngineScript.unquote(args.get(0))).getAbsoluteFile())));
                break;
            case "menu": // the user picks this item of the options menu
                // The "id:" prefix is cut and the name is resolved among the app's own ids before
                // the shadow clicks that menu item.
                org.robolectric.Shadows.shadowOf(activity()).clickMenuItem(activity().getResources().getIdentifier(
                        args.get(0).substring(3), "id", activity().getPackageName()));
                break;
            // A tap is a down and an up at the same point and with the same meta state, with no
            // idle between them.
            case "tap": touch(MotionEvent.ACTION_DOWN, num(args, 0), num(args, 1), meta(args, 2));
                touch(MotionEvent.ACTION_UP, num(args, 0), num(args, 1), meta(args, 2)); break;
            case "drag": drag(num(args, 0), num(args, 1), num(args, 2), num(args, 3)); break;
            case "pinch": pinch(num(args, 0), num(args, 1), num(args, 2), num(args, 3)); break;
            case "key": key(args.get(0), meta(args, 1)); break;
            case "hover": generic(MotionEvent.ACTION_HOVER_MOVE, num(args, 0), num(args, 1), 0); break;
            case "wheel": generic(MotionEvent.ACTION_SCROLL, num(args, 0), num(args, 1), num(args, 2)); break;
            case "trackball": trackball(num(args, 0), num(args, 1)); break;
            case "surface": surface(args); break;
            case "wait": idle(Long.parseLong(args.get(0))); break;
            case "png": png(args.get(0)); break;
            case "account": android.accounts.AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                    new android.accounts.Account(EngineScript.unquote(args.get(0)), "com.google"), null, null); break;
            case "drive": drive(EngineScript.unquote(args.get(0)), EngineScript.unquote(args.get(1))); break;
            case "choose": choose(EngineScript.unquote(args.get(0))); break;
            case "abi":
                // This sets Build.CPU_ABI. To change what start prepares, the abi line must come
                // before an explicit start, because an added start runs first.
                org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "CPU_ABI", args.get(0));
                abiGiven = true;
                break;
            // Dropbox's servers: the local replacement serving that folder (setting dropbox.host)
            case "dropbox": System.setProperty("dropbox.host", new DropboxServer(new File(args.get(0))).host()); break;
            // the user signs in at Dropbox and comes back to the app
            case "dropbox-sign-in":
                // The pause and resume that follow bring the app back to the foreground, as after
                // returning from the sign-in.
                SignIn.signIn(app.dropbox.DropboxFileSystem.appKey);
                controller.pause().resume();
                break;
            case "longclick": longClick(find(args.get(0))); break;
            case "notifications": notifications(); break;
            case "clip": clip(args); break;
            case "sdcard": sdCard(new File(EngineScript.unquote(args.get(0)))); break;
            // The arguments are the request code, then OK or anything else for a cancel, then an
            // optional uri and an optional media name.
            case "result": result(EngineScript.parseInt(args.get(0)), args.get(1).equals("OK"),
                    args.size() > 2 ? EngineScript.unquote(args.get(2)) : null,
                    args.size() > 3 ? EngineScript.unquote(args.get(3)) : null); break;
            // An unknown word throws and ends the whole run.
            default: throw new IllegalArgumentException("unknown host/user line: " + op);
        }
        idle(STEP_MS);
    }

    @SuppressWarnings("unchecked")
    private void start() throws ClassNotFoundException {
        // by name: the launcher compiles while the app's activity doesn't yet
        Class<? extends Activity> cls = (Class<? extends Activity>)
                Class.forName("garlera.applications.presentations.Presentations");
        String open = System.getProperty("app.open", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (open.isEmpty()) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(open).getAbsoluteFile()));
        }
        // The device is prepared before the activity is built, so onCreate already sees the
        // permissions, the shared storage and the outside apps.
        prepareDevice();
        // The device is an ARM phone unless the script names its processor. The app's processor
        // check also reads the host's os.arch and /proc/cpuinfo, so on an x86 host this device's
        // user has ticked "Do not show this again" on the app's no-ARM notice.
        if (!abiGiven)
            androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putBoolean("DO_NOT_SHOW_NO_ARM_CPU", false).commit();
        // setup runs create, start and resume, and the window focus that follows is what a
        // launched app gets on a device.
        controller = Robolectric.buildActivity(cls, intent).setup();
        controller.windowFocusChanged(true);
    }

    /**
     * The device's permission state. MANAGE_EXTERNAL_STORAGE is an app op on the device (all-files
     * access), not a runtime permission.
     */
    public static void grant(boolean allow, String... perms) {
        for (String perm : perms) {
            // All-files access is set as an app op for the app's uid and package: MODE_ALLOWED or
            // MODE_ERRORED. Every other permission goes to the shadow application.
            if (perm.equals("android.permission.MANAGE_EXTERNAL_STORAGE")) {
                android.app.Application app = RuntimeEnvironment.getApplication();
                org.robolectric.Shadows.shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(
                        AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(),
                        allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
            } else if (allow) {
                shadowApp().grantPermissions(perm);
            } else {
                shadowApp().denyPermissions(perm);
            }
        }
    }

    /**
     * The device's part at install and boot: the manifest's normal permissions are granted, and
     * the primary shared storage, which Robolectric's environment leaves out, is there.
     */
    public static void prepareDevice() {
        grant(true, "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.RECEIVE_BOOT_COMPLETED");
        // The storage folder is made only when it is missing, as "sdcard" next to the app's files
        // folder, so repeated calls keep the same one.
        if (Environment.getExternalStorageDirectory() == null || !Environment.getExternalStorageDirectory().exists())
            ShadowEnvironment.setExternalStorageDirectory(new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "sdcard").toPath());
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        // the device's media player plays any media file, as 10 s of media
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // public directories (Pictures, ...) are on the shared storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // a 4 GiB device with 1.5 GiB free (Robolectric's memory info is all zeros)
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        // Worked: 4L << 30 is 4 GiB total, 3L << 29 is 1.5 GiB free, and the threshold 256L << 20
        // is 256 MiB.
        memory.totalMem = 4L << 30;
        memory.availMem = 3L << 29;
        memory.threshold = 256L << 20;
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager.class)).setMemoryInfo(memory);
        // the device's apps: chooser, browser, document/picture viewer, files app, gallery, camera
        outsideApp("android/com.android.internal.app.ChooserActivity", Intent.ACTION_CHOOSER, null, null);
        outsideApp("org.browser/.Main", Intent.ACTION_VIEW, "http", null);
        outsideApp("org.browser/.Main", Intent.ACTION_VIEW, "https", null);
        outsideApp("org.viewer/.Main", Intent.ACTION_VIEW, null, "*/*");
        outsideApp("org.gallery/.Pick", Intent.ACTION_PICK, null, "image/*");
        outsideApp("org.camera/.Capture", android.provider.MediaStore.ACTION_IMAGE_CAPTURE, null, null);
    }

    private static void outsideApp(String component, String action, String scheme, String type) {
        // The component uses the flattened form "package/.Class", which unflattenFromString
        // expands.
        android.content.ComponentName name = android.content.ComponentName.unflattenFromString(component);
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        // The filter has CATEGORY_DEFAULT because implicit activity starts match only filters that
        // have it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null)
            filter.addDataScheme(scheme);
        if (type != null)
            try {
                filter.addDataType(type);
            } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
                // A malformed MIME type is a mistake in this class, so it is rethrown unchecked.
                throw new IllegalArgumentException(type, e);
            }
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(
                RuntimeEnvironment.getApplication().getPackageManager());
        // Since prepareDevice runs for each start and each setUp, the activity is added only if it
        // isn't there yet.
        pm.addActivityIfNotPresent(name);
        pm.addIntentFilterForActivity(name, filter);
    }

    /** For tests: plays the script text (app.out = a new temp dir) and gives the transcript. */
    public String runScript(String script) throws Exception {
        // Each call gets its own temp folder, so transcripts of different runs in one JVM don't
        // mix.
        File dir = Files.createTempDirectory("run").toFile();
        System.setProperty("app.out", dir.getPath());
        File file = new File(dir, "test.script");
        Files.writeString(file.toPath(), script);
        run(file.getPath(), false);
        return Files.readString(new File(dir, "transcript.txt").toPath());
    }

    public Activity activity() {
        // This throws until start has built the controller.
        return controller.get();
    }

    private static org.robolectric.shadows.ShadowApplication shadowApp() {
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The user answers the app's last permission request: all granted or all refused. */
    private void answerPermissions(boolean allow) {
        ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity());
        // The all-files screen is looked for first, because switching an app op on never reaches
        // onRequestPermissionsResult.
        ShadowActivity.IntentForResult screen = takeStarted(i -> String.valueOf(i.getAction()).endsWith("ALL_FILES_ACCESS_PERMISSION"));
        if (screen != null) {
            // the all-files access screen (an app op): the user switches it on or leaves it off, then returns
            grant(allow, "android.permission.MANAGE_EXTERNAL_STORAGE");
            // The screen answers RESULT_CANCELED with no data whatever the user chose, so only the
            // app op tells the app what happened.
            shadow.receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        // Otherwise the last runtime request is answered with one result for all of its
        // permissions.
        ShadowActivity.PermissionsRequest request = org.robolectric.Shadows.shadowOf(activity()).getLastRequestedPermission();
        if (request == null)
            throw new IllegalStateException("the app has asked for no permission");
        String[] perms = request.requestedPermissions;
        int[] results = new int[perms.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        grant(allow, perms);
        // The device state is updated first, so a check the app makes inside the callback already
        // sees the new grants.
        activity().onRequestPermissionsResult(request.requestCode, perms, results);
    }

    /**
     * Google Drive's part: the Drive stand-in serves folder dir (made if missing) on the loopback
     * address; drive.rootUrl points the app's Drive client at it, and the sign-in stand-in hands out
     * token (drive.token), which the stand-in takes.
     */
    private void drive(String dir, String token) throws IOException {
        // The server serves the absolute folder and accepts only this token.
        standin.drive.DriveServer server = new standin.drive.DriveServer(new File(dir).getAbsoluteFile(), token, 100);
        System.setProperty("drive.rootUrl", server.rootUrl());
        System.setProperty("drive.token", token);
        Engine.log("host> drive stand-in at " + server.rootUrl() + " serving " + new File(dir).getAbsolutePath());
    }

    /** The user picks the account NAME in the account chooser the app started last. */
    private void choose(String name) {
        ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity());
        ShadowActivity.IntentForResult started;
        // Any activity started for result counts as the chooser; the loop idles until one appears
        // or the deadline passes.
        while ((started = takeStarted(i -> true)) == null) {
            if (System.currentTimeMillis() >= deadline)
                throw new IllegalStateException("no account chooser was started");
            idle(STEP_MS);
        }
        // The chosen name comes back under KEY_ACCOUNT_NAME with RESULT_OK.
        shadow.receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, name));
    }

    /**
     * Another app puts text on the system clipboard (clip "TEXT"), or a sibling app PKG puts its
     * clip there (clip smdata PKG): its clip files are this app's last ones (<pkg>.smclip.*
     * in the cbdata folder) copied as PKG.smclip.*, and the clip names smdata://PKG.
     */
    private void clip(List<String> args) throws IOException {
        android.content.ClipboardManager cm = activity().getSystemService(android.content.ClipboardManager.class);
        // Any first argument other than smdata is plain text for the clipboard.
        if (!args.get(0).equals("smdata")) {
            cm.setPrimaryClip(android.content.ClipData.newPlainText("text", EngineScript.unquote(args.get(0))));
            return;
        }
        String pkg = args.get(1);
        File dir = new File(Environment.getExternalStorageDirectory(), "GarleRa/Settings/cbdata");
        String own = activity().getPackageName() + ".smclip.";
        // Worked copy: with own = "<app package>.smclip.", a file "<app package>.smclip.0" is
        // copied to "PKG.smclip.0", replacing any earlier copy.
        for (String name : dir.list((d, n) -> n.startsWith(own)))
            Files.copy(new File(dir, name).toPath(), new File(dir, pkg + ".smclip." + name.substring(own.length())).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        cm.setPrimaryClip(new android.content.ClipData(new android.content.ClipDescription(pkg, new String[] {"data/smdata"}),
                new android.content.ClipData.Item(null, null, Uri.parse("smdata://" + pkg))));
    }

    /**
     * The outside app started for result with that request code answers (OK or CANCEL, with the
     * uri as its data); the app's window gets the focus back. A camera answering OK has written
     * a picture to the EXTRA_OUTPUT file; with a NAME, the gallery's picture of that name is added
     * to the media store collection uri (in Pictures/), and the answer is its item uri.
     */
    private void result(int requestCode, boolean ok, String uri, String mediaPath) throws IOException {
        ShadowActivity.IntentForResult started = null;
        while (started == null) { // like a user, waits until the outside app is there
            // The list fills only through logStarted during idle, so the loop has to idle for new
            // starts to appear. When several entries match, the last one is taken.
            for (ShadowActivity.IntentForResult r : startedForResult)
                if (r.requestCode == requestCode)
                    started = r;
            if (started == null && System.currentTimeMillis() >= deadline)
                throw new IllegalStateException("the app started nothing for result " + requestCode);
            if (started == null)
                idle(STEP_MS);
        }
        // The entry is removed, so a later result line with the same code needs a new start.
        startedForResult.remove(started);
        // A chooser carries the real intent in EXTRA_INTENT. A camera intent started directly has
        // none, so output stays null and no file is written.
        Intent target = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri output = target == null ? null : target.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.class);
        if (ok && output != null)
            try (OutputStream os = activity().getContentResolver().openOutputStream(output)) {
                os.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
            }
        // With a media name, a row is inserted into the collection given as uri, its bytes are
        // written, and the answer becomes the new item's uri.
        if (mediaPath != null) {
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("relative_path", "Pictures/");
            row.put("_display_name", mediaPath);
            row.put("mime_type", "image/jpeg");
            Uri item = activity().getContentResolver().insert(Uri.parse(uri), row);
            try (OutputStream os = activity().getContentResolver().openOutputStream(item)) {
                os.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
            }
            uri = item.toString();
            Engine.log("host> media " + uri + " = " + mediaPath);
        }
        // The answer's data grants read, write and persistable access, as a picker's answer does.
        Intent data = uri == null ? null : new Intent().setData(Uri.parse(uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Focus is lost and then regained around the result, as when the user comes back from
        // another app.
        controller.windowFocusChanged(false);
        org.robolectric.Shadows.shadowOf(activity()).receiveResult(started.intent,
                ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        controller.windowFocusChanged(true);
    }

    /**
     * This is the queue of activities started for result: logStarted fills it, and takeStarted and
     * result take entries from it.
     */
    private final List<ShadowActivity.IntentForResult> startedForResult = new ArrayList<>();

    /** An SD card whose volume is the folder dir: the storage provider serves it, the volume scan finds it. */
    private void sdCard(File dir) {
        SdCardDocuments.mount(dir);
        Engine.log("host> sdcard " + SdCardDocuments.volume + " tree " + SdCardDocuments.treeUri());
    }

    /** What the app started (activities, for result or not) goes to the transcript as host> started. */
    /** The first activity the app started for a result that matches, taken from the started ones. */
    private ShadowActivity.IntentForResult takeStarted(java.util.function.Predicate<Intent> match) {
        // The queue is refreshed first, so a start made since the last idle pass is found too.
        logStarted();
        // Entries with a negative request code are never taken here.
        for (ShadowActivity.IntentForResult r : startedForResult)
            if (r.requestCode >= 0 && match.test(r.intent)) {
                startedForResult.remove(r);
                return r;
            }
        return null;
    }

    private void logStarted() {
        ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity());
        ShadowActivity.IntentForResult r;
        // The shadow's for-result queue is drained into the kept list before the plain queue is
        // logged.
        while ((r = shadow.getNextStartedActivityForResult()) != null)
            startedForResult.add(r);
        Intent i;
        // Each started intent becomes one transcript line. If the same intent object is kept for
        // result, its request code goes on the line.
        while ((i = shadow.getNextStartedActivity()) != null) {
            String line = "host> started";
            for (ShadowActivity.IntentForResult f : startedForResult)
                if (f.intent == i && f.requestCode >= 0)
                    line += " for result " + f.requestCode;
            // The loop follows EXTRA_INTENT down the chain, so a chooser's line also shows the
            // intent it wraps.
            for (; i != null; i = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)) {
                line += " act=" + i.getAction() + (i.getType() == null ? "" : " type=" + i.getType())
                        + (i.getData() == null ? "" : " data=" + i.getData())
                        + (i.getCategories() == null ? "" : " cat=" + i.getCategories())
                        + (i.getExtras() == null ? "" : " extras=" + new java.util.TreeSet<>(i.getExtras().keySet()));
                if (i.hasExtra(Intent.EXTRA_STREAM))
                    line += " stream=" + i.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            }
            Engine.log(line);
        }
    }

    /** Runs the main looper for ms of real time (the engine thread runs in real time too). */
    private void idle(long ms) {
        // idle never runs past the deadline. The do-while makes at least one pass, so the looper
        // runs even when the deadline has already passed.
        long until = Math.min(deadline, System.currentTimeMillis() + ms);
        do {
            // The looper's clock moves 10 ms per pass. When a pass takes longer in real time, the
            // looper's time falls behind the wall clock.
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(STEP_MS));
            giveSurfaces();
            fireDueAlarms();
            if (controller != null)
                logStarted();
            if (finished())
                return;
            try {
                // The sleep gives the engine thread, which runs in real time, a chance to run
                // between passes.
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that callers can still see it.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < until);
    }

    /**
     * The window system's part: a shown SurfaceView gets its surface (created, then its size);
     * when the app finishes, the surfaces go and the activity is destroyed (its onDestroy ends
     * the process; RunApp's shutdown hook then prints where the output is).
     */
    private void giveSurfaces() {
        // Once the app is finishing no new surfaces are given; finished() takes the old ones away.
        if (controller == null || activity().isFinishing())
            return;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            for (SurfaceView sv : surfaceViews(root, new ArrayList<>())) {
                // A view gets its surface only once it is shown and has a size. A view still at
                // 0x0 waits for a later pass, and the set makes sure it is given only once.
                if (sv.isShown() && sv.getWidth() > 0 && sv.getHeight() > 0 && surfaces.add(sv)) {
                    ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(sv)).getFakeSurfaceHolder();
                    // The callbacks are copied, so a callback that adds or removes callbacks
                    // doesn't break this loop.
                    for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                        cb.surfaceCreated(holder);
                        // The format -1 is passed; only the view's current size matters here.
                        cb.surfaceChanged(holder, -1, sv.getWidth(), sv.getHeight());
                    }
                }
            }
        }
    }

    /** The device's alarm service: an alarm whose time has come goes off (its intent is sent). */
    private static void fireDueAlarms() {
        ShadowAlarmManager alarms = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // RTC alarms are compared with the wall clock, and the others with elapsed realtime
            // since boot.
            boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            if (alarm.getTriggerAtMs() <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                Engine.log("host> alarm goes off: " + alarm.operation);
                alarms.fireAlarm(alarm);
            }
        }
    }

    /** The status bar: each shown notification (id, title, text, what a tap opens) to the transcript. */
    private static void notifications() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification shown : org.robolectric.Shadows.shadowOf(manager).getActiveNotifications()) {
            Notification n = shown.getNotification();
            Intent tap = n.contentIntent == null ? null : org.robolectric.Shadows.shadowOf(n.contentIntent).getSavedIntent();
            // A notification without FLAG_AUTO_CANCEL gets "(stays)"; one with no tap intent shows
            // "-".
            Engine.log("host> notification " + shown.getId() + " channel " + n.getChannelId() + ": \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\" / \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" tap: " + (tap == null ? "-" : tap.getAction() + " " + tap.getData())
                    + ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0 ? "" : " (stays)"));
        }
    }

    private boolean finished() {
        // In tests a finishing app simply ends the run, and the activity is left finishing and not
        // destroyed.
        if (controller != null && activity().isFinishing() && !endProcess)
            return true;
        // The teardown runs once: after destroy, isDestroyed is true and this branch is skipped.
        if (controller != null && activity().isFinishing() && !activity().isDestroyed()) {
            System.out.println("AppLauncher: the app finished");
            controller.pause();
            for (SurfaceView sv : surfaces) {
                ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(sv)).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks()))
                    cb.surfaceDestroyed(holder);
            }
            controller.stop().destroy();
        }
        // The run is over at the deadline or once the activity is destroyed.
        return System.currentTimeMillis() >= deadline || (controller != null && activity().isDestroyed());
    }

    /**
     * The window system takes the surfaces given so far away ("lost") or gives them back, created
     * and then sized W x H ("W H").
     */
    private void surface(List<String> args) {
        // This acts only on surfaces that giveSurfaces handed out. A view shown later but not yet
        // in the set gets nothing from this line.
        for (SurfaceView sv : surfaces) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(sv)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                // "lost" only destroys the surfaces. Any other first argument is a width, followed
                // by a height, and both get surfaceCreated and then surfaceChanged.
                if (args.get(0).equals("lost")) {
                    cb.surfaceDestroyed(holder);
                } else {
                    cb.surfaceCreated(holder);
                    cb.surfaceChanged(holder, -1, Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)));
                }
            }
        }
    }

    private static List<SurfaceView> surfaceViews(View v, List<SurfaceView> found) {
        // This is a depth-first walk that collects every SurfaceView, nested ones included, into
        // found.
        if (v instanceof SurfaceView)
            found.add((SurfaceView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                surfaceViews(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    /** Like a user, waits (running the main looper) until the view is there. */
    private View find(String target) {
        View v;
        while ((v = lookUp(target)) == null) {
            if (System.currentTimeMillis() >= deadline)
                throw new IllegalStateException("no view " + target);
            idle(STEP_MS);
        }
        return v;
    }

    /** id:name (an id of the app's resources) or "text" (a shown view with that text), top window first. */
    private View lookUp(String target) {
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // The window list is reversed so that the topmost window is searched first.
        java.util.Collections.reverse(roots);
        if (target.startsWith("id:")) {
            String name = target.substring(3);
            int id = activity().getResources().getIdentifier(name, "id", activity().getPackageName());
            // If the name is not among the app's ids, it is tried among the platform's. If neither
            // has it, id stays 0, nothing is found, and find waits until the deadline.
            if (id == 0)
                id = activity().getResources().getIdentifier(name, "id", "android");
            for (View root : roots) {
                View v = id == 0 ? null : root.findViewById(id);
                if (v != null)
                    return v;
            }
        } else {
            String text = EngineScript.unquote(target);
            for (View root : roots) {
                View v = withText(root, text);
                if (v != null)
                    return v;
            }
        }
        return null;
    }

    private static View withText(View v, String text) {
        // This finds, depth first, the first shown TextView whose characters equal the text
        // exactly.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The list row holding v, or null when v is in no list. */
    private static View row(View v) {
        // This climbs until the parent is an AdapterView, giving the row directly under the list,
        // or null when no ancestor is a list.
        while (v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView))
            v = (View) v.getParent();
        return v.getParent() instanceof android.widget.AdapterView ? v : null;
    }

    /** A tap: on a list row without a click listener of its own, it is the list's item click. */
    private static void click(View v) {
        View row = row(v);
        // A view outside any list, or one with its own listener, is clicked directly. Otherwise
        // the list gets an item click with the row's position and id.
        if (row == null || v.hasOnClickListeners()) {
            v.performClick();
            return;
        }
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** A long press on a list row goes to the list's long-click listener. */
    private static void longClick(View v) {
        View row = row(v);
        // The view must sit in a list that has a long-click listener.
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
    }

    /** Typing goes through the view's input connection, as from the keyboard. */
    private static void typeText(View v, String text) {
        if (v == null)
            throw new IllegalStateException("no view to type into");
        v.requestFocus();
        // Text is committed with the cursor placed after it. A view with no input connection that
        // is a TextView gets the text appended instead.
        InputConnection ic = v.onCreateInputConnection(new EditorInfo());
        if (ic != null)
            ic.commitText(text, 1);
        else if (v instanceof TextView)
            ((TextView) v).append(text);
        else
            throw new IllegalStateException("view takes no text: " + v);
    }

    private static float num(List<String> args, int i) {
        return Float.parseFloat(args.get(i));
    }

    /** Meta state: a number, or names joined by '+' (shift, alt, ctrl, sym, meta; left keys). */
    private static int meta(List<String> args, int i) {
        // With no meta argument the meta state is 0.
        if (args.size() <= i)
            return 0;
        int meta = 0;
        // Worked: "shift+alt" gives the shift and left-shift bits plus the alt and left-alt bits.
        // Any other part is parsed as a number and ORed in.
        for (String m : args.get(i).split("\\+")) {
            switch (m.toLowerCase()) {
                case "shift": meta |= KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON; break;
                case "alt": meta |= KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON; break;
                case "ctrl": meta |= KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON; break;
                case "sym": meta |= KeyEvent.META_SYM_ON; break;
                case "meta": meta |= KeyEvent.META_META_ON | KeyEvent.META_META_LEFT_ON; break;
                default: meta |= EngineScript.parseInt(m);
            }
        }
        return meta;
    }

    /** One finger on the touch screen, in window coordinates, dispatched to the window. */
    private void touch(int action, float x, float y, int meta) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN)
            downTime = now;
        // The event carries the gesture's downTime, the current time and the meta state, at window
        // coordinates.
        MotionEvent ev = MotionEvent.obtain(downTime, now, action, x, y, meta);
        ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        Engine.log("host> touch " + MotionEvent.actionToString(action) + " " + x + " " + y + " time=" + now + " meta=" + meta);
        activity().dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** Down, four moves, up; the main looper runs between the events. */
    private void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1, 0);
        // Worked drag from (100, 100) to (300, 300): moves at 150, 200, 250 and 300, then the up
        // at 300, with a looper step before each move.
        for (int i = 1; i <= 4; i++) {
            idle(STEP_MS);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0);
        }
        touch(MotionEvent.ACTION_UP, x2, y2, 0);
    }

    /**
     * Two fingers on a horizontal line through (cx, cy), FROM apart, spread (or closed) to TO
     * apart in four moves: first down, second pointer down, moves, second pointer up, up.
     */
    private void pinch(float cx, float cy, float from, float to) {
        touch(MotionEvent.ACTION_DOWN, cx - from / 2, cy, 0);
        // The pointer index 1 is shifted into the action, so this is the second finger going down.
        fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, from);
        for (int i = 1; i <= 4; i++) {
            idle(STEP_MS);
            fingers(MotionEvent.ACTION_MOVE, cx, cy, from + (to - from) * i / 4);
        }
        fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, to);
        // The first finger lifts last, where the final move left it: cx - to / 2.
        touch(MotionEvent.ACTION_UP, cx - to / 2, cy, 0);
    }

    private void fingers(int action, float cx, float cy, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // The pointer ids 0 and 1 stay the same across events, so the app can follow each
            // finger.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? cx - span / 2 : cx + span / 2;
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // The event has no meta or button state, unit precision, no device, edge flags or event
        // flags, and the touchscreen as its source.
        MotionEvent ev = MotionEvent.obtain(downTime, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        Engine.log("host> touch " + MotionEvent.actionToString(action) + " " + coords[0].x + " " + cy + " "
                + coords[1].x + " " + cy + " time=" + now);
        activity().dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** A mouse hover or wheel (vertical scroll by delta) at (x, y), dispatched to the window. */
    private void generic(int action, float x, float y, float delta) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        // The mouse tool type and source make this a mouse event, not a touch.
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        // The vertical scroll axis carries the wheel's delta, which is 0 for a hover.
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, delta);
        long now = SystemClock.uptimeMillis();
        // The down time equals the event time because no gesture is in progress.
        MotionEvent ev = MotionEvent.obtain(now, now, action, 1, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_MOUSE, 0);
        Engine.log("host> mouse " + MotionEvent.actionToString(action) + " " + x + " " + y + " time=" + now);
        activity().dispatchGenericMotionEvent(ev);
        ev.recycle();
    }

    /** A trackball roll, to the focused view. */
    private void trackball(float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // The trackball's dx and dy are passed as the event's x and y.
        MotionEvent ev = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, dx, dy, 0);
        ev.setSource(InputDevice.SOURCE_TRACKBALL);
        activity().dispatchTrackballEvent(ev);
        ev.recycle();
    }

    /**
     * A key pressed and released (KEYCODE: a name like ENTER or KEYCODE_A, or a number), each
     * event as the window delivers it: first the focused view's pre-IME step, then the window,
     * then, for an unhandled Ctrl down, the shortcut step.
     */
    private void key(String code, int meta) {
        // Worked: "ENTER" and "enter" become KEYCODE_ENTER, "KEYCODE_A" is used as is, and "66" is
        // taken as a number. An unknown name gives KEYCODE_UNKNOWN.
        int keyCode = code.matches("-?\\d+") ? Integer.parseInt(code)
                : KeyEvent.keyCodeFromString(code.startsWith("KEYCODE_") ? code : "KEYCODE_" + code.toUpperCase());
        long now = SystemClock.uptimeMillis();
        View decor = activity().getWindow().getDecorView();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Both events share the down time but each gets a fresh event time. They come from the
            // virtual keyboard with repeat 0.
            KeyEvent ev = new KeyEvent(now, SystemClock.uptimeMillis(), action, keyCode, 0, meta,
                    KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD);
            // The window sees the event only if the pre-IME step didn't take it, and the shortcut
            // step runs only for a Ctrl down that nothing handled.
            if (!decor.dispatchKeyEventPreIme(ev) && !decor.dispatchKeyEvent(ev)
                    && action == KeyEvent.ACTION_DOWN && ev.isCtrlPressed())
                decor.dispatchKeyShortcutEvent(ev);
        }
    }

    /** The keyboard sets the selection (anchor START, caret END) through the view's input connection. */
    private static void select(View v, int start, int end) {
        if (v == null)
            throw new IllegalStateException("no view to select in");
        v.requestFocus();
        InputConnection ic = v.onCreateInputConnection(new EditorInfo());
        // Without an input connection there is no way to set the selection, so this throws.
        if (ic == null)
            throw new IllegalStateException("view takes no selection: " + v);
        ic.setSelection(start, end);
    }

    /** The windows (activity, then dialogs centred on it) drawn into out/NAME.png. */
    private void png(String name) throws IOException {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        View main = activity().getWindow().getDecorView();
        // The size is at least 1 x 1, so a decor view that hasn't been laid out yet still gives a
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, main.getWidth()), Math.max(1, main.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        main.draw(canvas);
        for (View root : roots) {
            if (root == main || !root.isShown())
                continue;
            int save = canvas.save();
            // Worked: a 300-wide dialog on a 1080-wide bitmap is drawn from x = 390, centred.
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        // ".png" is added only when the name lacks it.
        File file = new File(out, name.endsWith(".png") ? name : name + ".png");
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("AppLauncher: wrote " + file);
    }
}
