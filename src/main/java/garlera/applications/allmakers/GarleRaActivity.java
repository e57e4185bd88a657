/*
 * Runs the app's activity: it hosts a main fragment (tag "MainGarleRa") and a file browser
 * fragment (tag "FileManagerFragment") in two containers of one layout, and showFragment swaps
 * which container is visible. onCreate first records missing permissions as bit masks in static
 * fields. If any are missing, a handler polls every 100 ms until a permission or settings result
 * clears the mask, and only then does setupWindow build the layout and show the main fragment.
 * Intents, key events, activity results and configuration changes go on to
 * MainGarleRaClass.thisClass or to SafFileDialog. Cloud uploads and downloads run through the file
 * browser's FileSystem objects and report back through BillingBridge.responseBuilder; most state
 * is static and shared with those classes.
 */
package garlera.applications.allmakers;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.cloud.drive.GoogleDriveFileSystem;
import app.filemanager.FileBrowserFragment;
import app.filemanager.FileSystem;
import pub.devrel.easypermissions.EasyPermissions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class GarleRaActivity extends FragmentActivity implements MainGarleRaClass.IntCallback{
    public static int activeFragmentId=-1;
    public static Map settingsMap = new HashMap<String,String>();
    public static String pendingFilePath = null;
    public static String pendingUri = null;
    /**
     * Set at the start of onCreate, before any other work.
     */
    public static GarleRaActivity current;
    /**
     * Set by restartApp on Android 10 and later; onDestroy starts it just before it ends the
     * process.
     */
    static Intent restartIntent;

    /**
     * Last night-mode bits seen by onConfigurationChanged. It starts at 0, the value of
     * UI_MODE_NIGHT_UNDEFINED, so the first change that reports NIGHT_NO or NIGHT_YES is always
     * passed on.
     */
    public static int uiModeCache=0;

    /**
     * The order is relied on: bit i of the permission masks stands for entry i. Entries 0 and 1
     * are the two storage permissions and entry 2 is INTERNET, and several places test, trim or
     * skip exactly the first two.
     */
    public static String[] requiredPermissions= {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET
    };
    /**
     * One bit per denied entry of requiredPermissions. Unlike missingPermissionMask, it is not
     * narrowed by the marker-file check.
     */
    public static int deniedPermissionBits= 0;
    /**
     * Bits still blocking startup. PermissionRetryTask waits for this mask to become 0, and it is
     * cleared by a granted permission result or by a granted all-files-access result.
     */
    public static int missingPermissionMask= 0;
    /**
     * Entries to ask for. It is either all of requiredPermissions, just the two storage entries,
     * or, after all-files access is granted, the entries from index 2 onward.
     */
    public static String[] permissionsToRequest= null;
    /**
     * The first non-granted value from checkSelfPermission in the last check, or
     * PERMISSION_GRANTED if every checked entry was granted.
     */
    public static int firstDeniedResult= 0;
    /**
     * Request code for the storage permission request; onRequestPermissionsResult treats it and
     * 1001 as permission results.
     */
    static final int STOREPERM_REQ= 1000;
    /**
     * Request code for the all-files-access settings screen opened by requestAllFilesAccess; the
     * screen's result is handled in onActivityResult.
     */
    private static final int STORAGETRANS_REQ= 99;
    /**
     * Both are non-null only while onCreate is waiting for permissions. onNewIntent checks
     * retryTask to know that the layout does not exist yet.
     */
    public static Handler retryHandler= null;
    public static PermissionRetryTask retryTask= null;
    /**
     * 1 below Android 11, 2 on Android 11+ without all-files access, 3 on Android 11+ with it.
     */
    public static int storageMode=0; // Android 11+ storage access mode
    public static int pendingCount= 0;
    public static int startMode = 1;
    /**
     * Follows onResume and onPause.
     */
    public static boolean isResumed = false;
    /**
     * An intent parked for the main fragment while it cannot take it directly;
     * MainGarleRaClass.howToOpenGarleRa is set to 1 alongside it.
     */
    public static Intent pendingIntent=null;
    /**
     * An upload held back until a cloud login finishes; afterCloudLogin moves it into
     * activeUploadRequest.
     */
    public static UploadRequest pendingUploadRequest= null;
    public static UploadRequest activeUploadRequest= null;
    /**
     * Same hand-over as pendingUploadRequest, for a file to open after login.
     */
    public static String pendingOpenIFilename= null;
    public static String activeOpenIFilename= null;

    public final String mainTag;
    private final String fileManagerTag;

    public String profileDir = "not set";
    public String userDir = "not set";
    public String profileName= "not set";

    /**
     * When set, onResume shows the main container and clears the flag.
     */
    boolean resumeFragmentPending = false;
    /**
     * While set, the C loop thread waits before it creates the EGL context.
     */
    public boolean stateFlag = false;
    /**
     * Set once the fatal dialog for a device without an ARM CPU has been built.
     */
    public boolean noArmCpu = false;
    /**
     * The help language code for German, as numbered by NotificationScheduler.getLanguageIndex.
     */
    public static final int LANGUAGE_GERMAN = 1;

    /**
     * Registered through setFileManagerFragment. It is only used for the menu icon, remote refresh
     * on resume and onValue(7); the fragment methods here look it up by tag instead.
     */
    private FileBrowserFragment fileManagerFragment;
    /**
     * The last cloud download request, kept so that onValue(7) can run it again.
     */
    private OpenRequest pendingOpen = null;

    public GarleRaActivity()
    {
        mainTag = "MainGarleRa";
        fileManagerTag = "FileManagerFragment";
    }

    /**
     * Restarts the app with its own launch intent. On Android 10 and later it only stores the
     * intent, and the restart happens when onDestroy runs. On older versions an RTC alarm fires
     * the intent 100 ms later and the process exits at once. If the context, package manager,
     * package name, launch intent, PendingIntent or AlarmManager is missing, the method returns
     * without restarting or exiting.
     */
    public static void restartApp()
     {
        Context ctx= SystemHelper.getActivity();

        if (ctx == null)
            return;

       PackageManager pm = ctx.getPackageManager();
        if (pm == null)
            return;

        String pkgName= ctx.getPackageName();
        if (pkgName == null)
            return;

       Intent intent = pm.getLaunchIntentForPackage(pkgName);

       if (intent != null)
       {
          // CLEAR_TOP makes the relaunch drop activities above the launch activity instead of
          // stacking a new one on them.
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
               // started again from onDestroy()
               restartIntent= intent;
           else
           {
              // schedule the restart, then end the process
              PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
                                                                      PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

              if (pendingIntent != null)
              {
                 AlarmManager am= (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

                 if (am != null)
                 {
                    am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                    System.exit(0);
                 }
              }
           }
       }
    }

    /**
     * Polls every 100 ms and reposts itself until missingPermissionMask is 0. It then clears the
     * handler, the task and the request list and builds the window. setupWindow is therefore
     * deferred until every permission that counts has been granted.
     */
    private class PermissionRetryTask implements Runnable
    {
        @Override
        public void run()
        {

           if (missingPermissionMask != 0)
           {
              retryHandler.postDelayed(retryTask, 100);
              return;
           }

           // A null retryTask tells onNewIntent that the window now exists.
           retryHandler= null;
           retryTask= null;

           permissionsToRequest= null;

           GarleRaActivity.this.setupWindow();
        }
    }

    /**
     * Rebuilds the permission state from scratch: storageMode, the two bit masks,
     * firstDeniedResult and permissionsToRequest. If something is still missing, it shows an
     * explanatory popup. It does not request anything itself. On Android 11+ the storage bits
     * depend only on all-files access, and checkSelfPermission is asked only about the entries
     * from index 2 on.
     */
    public static void checkStoragePermissions()
    {
        missingPermissionMask= 0;
        deniedPermissionBits= 0;
        firstDeniedResult= PackageManager.PERMISSION_GRANTED;
        int firstMissingPerm= 0;
        int i;

        // Android 11+ storage access is completely different
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
           if (android.os.Environment.isExternalStorageManager())
              storageMode= 3;
           else
              storageMode= 2;
        }
        else
           storageMode= 1;

        if (storageMode == 1)
           firstMissingPerm= 0;
        else
        {
           if (storageMode == 2)  // no all files access yet: both storage permissions count as missing
           {
              // missingPermissionMask was reset to 0 above, so this loop always ends with
              // deniedPermissionBits equal to 3 (bits 0 and 1).
              for (i= 0; i < 2; i++)
                 deniedPermissionBits|= (1L << i) | missingPermissionMask;

              missingPermissionMask= deniedPermissionBits;
           }
           // On Android 11+ the two storage entries are never checked one by one, so the loop
           // below starts at INTERNET.
           firstMissingPerm= 2;
        }

        // Example: below Android 11 with both storage permissions denied and INTERNET granted,
        // both masks end up as 3 and firstDeniedResult holds the result for READ_EXTERNAL_STORAGE.
        for (i= firstMissingPerm; i < requiredPermissions.length; i++)
        {
           int mode= androidx.core.content.ContextCompat.checkSelfPermission(
                   SystemHelper.getActivity(), requiredPermissions[i]);

           if (mode != PackageManager.PERMISSION_GRANTED)
           {
              if (firstDeniedResult == PackageManager.PERMISSION_GRANTED)
                 firstDeniedResult= mode; // save the first cause
              // Both masks get the bit, so they agree until the marker-file step narrows the
              // missing mask.
              deniedPermissionBits|= 1L << i;
              missingPermissionMask|= 1L << i;
           }
        }

        if (missingPermissionMask != 0)
        {
           // Starts with all three entries; it may be cut down to the two storage entries below.
           permissionsToRequest= requiredPermissions;

           // smif_nepam.dat is written once the requested permissions were granted
           if (new File(MainGarleRaClass.getProgPath(), "smif_nepam.dat").exists())
           {
              // Once the marker file exists, only storage bits still count. permMask is 3 in mode
              // 1 but 0 in modes 2 and 3, where the loop starts at 2. A missing INTERNET bit is
              // dropped in every mode.
              int permMask= 0;
              for (i= firstMissingPerm; i < 2; i++)
                 permMask|= 1L << i;
              missingPermissionMask&= permMask;

              // Without all-files access the storage bits are put back, so mode 2 always ends up
              // missing. Example: mode 2 with INTERNET granted gives 3, then 3 & 0 = 0, then 0 | 3
              // = 3.
              if (storageMode == 2)
                 missingPermissionMask|= 3;

              if (missingPermissionMask != 0)
              {
                 // Keeps only the first two entries (the storage permissions), so a later request
                 // does not ask for INTERNET again.
                 String[] temp= new String[2];
                 System.arraycopy(permissionsToRequest, 0, temp, 0, temp.length);

                 permissionsToRequest= temp;
              }
           }

           if (missingPermissionMask != 0)
           {
              String errorStr;

              // Mode 1 explains the runtime storage permissions; modes 2 and 3 explain all-files
              // access.
              if (storageMode == 1)
                 errorStr= SystemHelper.getActivity().getResources().getString(StringIds.storagePermissionMessage);
              else
                 errorStr= SystemHelper.getActivity().getResources().getString(StringIds.allFilesAccessMessage);

              if (errorStr != null)
                 BillingBridge.showPopupDialog(0, 0, 131072,
                   SystemHelper.getActivity().getString(StringIds.permissionDialogTitle), errorStr);
           }
        }
    }

    /**
     * Judges the result by asking checkSelfPermission again rather than reading grantResults. For
     * STOREPERM_REQ only the first two entries of permissionsToRequest, both storage entries in
     * either form of the list, are checked, and each denied one shows its own popup. For 1001
     * nothing is checked. An accepted result writes the marker file and clears
     * missingPermissionMask, which lets PermissionRetryTask go on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if ((requestCode == STOREPERM_REQ) || (requestCode == 1001))
        {
           boolean acceptCheck= true;

           // Stays 0 for code 1001, which therefore always counts as accepted.
           int permCount= 0;

           if (requestCode == STOREPERM_REQ)
              permCount= 2;

           if (permissionsToRequest != null)
           for (int i= 0; i < permCount; i++)
           {
             if (androidx.core.content.ContextCompat.checkSelfPermission(SystemHelper.getActivity(),
                permissionsToRequest[i])
                                       != PackageManager.PERMISSION_GRANTED)
             {
                String errorStr= getString(StringIds.storageAccessDeniedMessage);
                BillingBridge.showPopupDialog(0, 0, 327728,
                     getString(StringIds.permissionDialogTitle), errorStr);
                acceptCheck= false;
             }
           }

           if (acceptCheck)
           {
              File file= new File(MainGarleRaClass.getProgPath(), "smif_nepam.dat");
              try
              {
                 // A failure to create the marker file is ignored. The mask is still cleared, and
                 // the next start will ask again, as if the file had never been written.
                 file.createNewFile();
              }
              catch (IOException e)
              {
              }

              missingPermissionMask= 0;
           }
       }
       else if (requestCode == 1003 && GoogleDriveFileSystem.instance != null)
       {
           // GET_ACCOUNTS for Google Drive: the request that asked goes on once it is granted
           EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, GoogleDriveFileSystem.instance);
       }
    }

    /**
     * A plain commit throws IllegalStateException once the activity has saved its state. The
     * transaction is then committed allowing state loss, and a second failure is dropped, so the
     * fragment may simply not be added.
     */
    private void commitFragmentTransaction(FragmentTransaction transaction)
    {
        try
        {
            transaction.commit();
        }
        catch (IllegalStateException e)
        {
            try
            {
                transaction.commitAllowingStateLoss();
            }
            catch (IllegalStateException ignored)
            {
                ;
            }
        }
    }

    /**
     * Returns the file browser fragment under its tag, switching it to the given manager type with
     * the filterAll filter. If none exists, it creates one, initializes it and queues it into the
     * file manager container. The returned fragment may therefore still be waiting for its
     * transaction to run.
     */
    private FileBrowserFragment openFileManagerFragment(FileBrowserFragment.ManagerType type)
    {
        FileBrowserFragment fm = (FileBrowserFragment) this.getSupportFragmentManager()
                                  .findFragmentByTag("FileManagerFragment");
        if (fm == null)
        {
            fm = new FileBrowserFragment();
            fm.setManagerType(type, FileBrowserFragment.filterAll);
            fm.initialize();
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            if (transaction != null)
            {
                transaction.add(ViewIds.fileManagerContainer, fm,
                        "FileManagerFragment");
                this.commitFragmentTransaction(transaction);
            }
        }
        else
        {
            fm.setManagerType(type, FileBrowserFragment.filterAll);
        }
        return fm;
    }

    public String getImagePreviewPath()
    {
        // The pieces are joined with no separator, so userDir has to carry its own separators.
        return MainGarleRaClass.getConfigPath(null) + userDir + "imgprv.dat";
    }

    public String getResourceString(int resourceId)
    {
        return this.getResources().getString(resourceId);
    }
    public String[] getResourceStringArray(int resourceId)
    {
        return this.getResources().getStringArray(resourceId);
    }

    /**
     * Means the main fragment has been added under its tag, not that its loop thread is running.
     */
    public boolean isMainGarleRaCreated()
    {
        return this.getSupportFragmentManager()
                   .findFragmentByTag("MainGarleRa") != null;
    }

    /**
     * Builds the window once permissions are settled. It empties the cache directory, sets the
     * layout, and records whether the device has a permanent menu key. It also sets the no-ARM
     * warning from the build flags and hides the action bar. onValue(2) then shows the main
     * container and adds the main fragment if none exists.
     */
    protected void setupWindow()
    {
       AndroidVersionClass.writeDebugLog(null, true, MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW | MainGarleRaClass.DEBUGJAVAFLAG_CLEAROUTPUT,
          "JavaStartFromActivity");

       // Runs before the layout exists, so files from the previous run are removed before anything
       // new is cached.
       SystemHelper.deleteRecursively(this.getCacheDir());

       AndroidVersionClass.writeDebugLog(null, false, MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW,
          "Sma.OnCreate1");

       this.setContentView(LayoutIds.activityMain);

       try
       {
           // The result is only stored in BillingBridge; a failure leaves the earlier value.
           BillingBridge.hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
       }
       catch (Exception e)
       {
           ;
       }

       AndroidVersionClass.writeDebugLog(null, false, MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW,
          "Sma.OnCreate2");

       if ((MainGarleRaClass.buildType & MainGarleRaClass.BUILDJAVAFLAG_NOINTEL) != 0)
           SystemHelper.updateNoArmCpuWarning(true);
       else
           SystemHelper.updateNoArmCpuWarning(false);


       AndroidVersionClass.writeDebugLog(null, false, MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW,
          "Sma.OnCreate3");

       Drawable drawable = this.getResources().getDrawable(DrawableIds.actionBarBackground);
       this.getActionBar().setBackgroundDrawable(drawable);
       this.getActionBar().hide();
       // Needs the layout set above, since it finds the two containers and adds the main fragment
       // into one of them.
       this.onValue(2);

       AndroidVersionClass.writeDebugLog(null, false, MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW,
          "Sma.OnCreate4");

       // The volume keys control media volume.
       this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
       try
       {
           Method ignore = StrictMode.class.getMethod("disableDeathOnFileUriExposure", new Class<?>[0]);
           ignore.invoke(null);
       }
       catch (Exception e)
       {
           StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
           StrictMode.setVmPolicy(vmPolicy);
       }
    }

    /**
     * The intent is copied before being handed on. If the main fragment exists and its loop thread
     * is running, the intent is delivered now. Otherwise it is parked in pendingIntent with
     * howToOpenGarleRa 1. If the fragment exists but is not running, its loop thread is started.
     * The main container is shown in every case.
     */
    public void handleIntent(Intent newIntent)
    {
        Intent intent = new Intent(newIntent);
        boolean mainGarleRaCreated = this.isMainGarleRaCreated();
        boolean mainGarleRaRunning = MainGarleRaClass.smLt
                                       != null;
        if (mainGarleRaCreated && mainGarleRaRunning)
        {
            MainGarleRaClass.thisClass.onNewIntent(intent);
        }
        else
        {
            // Parking has to happen before the loop thread starts, so that the thread finds the
            // intent when it comes up.
            MainGarleRaClass.howToOpenGarleRa = 1;
            pendingIntent = intent;
            if (mainGarleRaCreated && !mainGarleRaRunning)
            {
                MainGarleRaClass.StartCLoopThread();
            }
        }

        // The main fragment is added only after the intent is parked, so a newly created fragment
        // finds it in pendingIntent.
        if (!mainGarleRaCreated)
        {
            this.showMainFragment(this.getMainFragment());
        }

        this.showFragment("MainGarleRa");
    }

    /**
     * Wraps a local file in an ACTION_VIEW intent, with the internal name in the "iFileName"
     * extra. It parks the intent and also delivers it straight to MainGarleRaClass.thisClass,
     * which therefore must already exist.
     */
    public void openFileInViewer(String filename, String ifilename)
    {
        File extFile = new File(filename);
        Intent newIntent = new Intent();
        newIntent.setAction(Intent.ACTION_VIEW);
        newIntent.setData(Uri.fromFile(extFile));
        newIntent.putExtra("iFileName", ifilename);
        MainGarleRaClass.howToOpenGarleRa = 1;
        pendingIntent = newIntent;
        MainGarleRaClass.thisClass.onNewIntent(newIntent);
    }

    /**
     * Opens the file dialog that the native side asks for. It shows the file manager container
     * first, maps the type string to a manager type, and then either configures and adds a new
     * fragment or reconfigures the one already there. On a reused fragment, setManagerType must
     * come after the option states and the filters.
     */
    public void openFileManagerFromC(
            String action, String txtTitleText, String btnLabel,
            String ifilename, String[] filterArray, String type,
            int pictureOption, int databaseOption, int filterIndex)
    {
        Log.d("fromC", "openFileManagerFromC");
        this.showFragment("FileManagerFragment");
        FileBrowserFragment fm = (FileBrowserFragment) this.getSupportFragmentManager()
                                  .findFragmentByTag("FileManagerFragment");
        FileBrowserFragment.ManagerType managerType;
        // Mapping: "saveAsDialog" to FILE_SAVE, "insertPicture" to INSERT_PICTURE, "setDatabase"
        // to SET_DATABASE, "media", "mediaSound" and "mediaVideo" to MEDIA, "chooseFolder" to
        // FOLDER_CHOOSER. Every other string opens a FILE_OPEN dialog. A null type throws here.
        if (type.equals("saveAsDialog"))
        {
            managerType = FileBrowserFragment.ManagerType.FILE_SAVE;
        }
        else if (type.equals("insertPicture"))
        {
            managerType = FileBrowserFragment.ManagerType.INSERT_PICTURE;
        }
        else if (type.equals("setDatabase"))
        {
            managerType = FileBrowserFragment.ManagerType.SET_DATABASE;
        }
        else if (!type.equals("mediaSound") && !type.equals("mediaVideo")
                 && !type.equals("media"))
        {
            if (type.equals("chooseFolder"))
            {
                managerType = FileBrowserFragment.ManagerType.FOLDER_CHOOSER;
            }
            else
            {
                managerType = FileBrowserFragment.ManagerType.FILE_OPEN;
            }
        }
        else
        {
            managerType = FileBrowserFragment.ManagerType.MEDIA;
        }
        if (fm == null)
        {
            Log.d("fromC", "fragment == null");
            fm = new FileBrowserFragment();
            fm.setActionBarTitle(action);
            fm.setManagerType(managerType, filterIndex);
            if (managerType == FileBrowserFragment.ManagerType.INSERT_PICTURE)
            {
                fm.setSaveWithinDocumentState(pictureOption);
            }
            else if (managerType == FileBrowserFragment.ManagerType.SET_DATABASE)
            {
                fm.setFieldNamesState(databaseOption);
            }
            // A folder chooser gets no file filters; every other type gets filterArray.
            if (managerType != FileBrowserFragment.ManagerType.FOLDER_CHOOSER)
                fm.setFilterTypes(filterArray);
            fm.setTexts(txtTitleText, btnLabel, ifilename);
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            if (transaction != null)
            {
                transaction.add(ViewIds.fileManagerContainer, fm,
                        "FileManagerFragment");
                this.commitFragmentTransaction(transaction);
            }
            // The action bar and menu are refreshed again here because the new fragment was
            // configured after showFragment had already refreshed them.
            MainGarleRaClass.apc.toggleActionBar();
            invalidateOptionsMenu();
        }
        else
        {
            Log.d("fromC", "fragment != null");
            // A cancelled dialog took the views out of the container (cancelFileDialog): the
            // reused fragment's view goes back in.
            View view = fm.getView();
            if (view != null && view.getParent() == null)
                ((ViewGroup) this.findViewById(ViewIds.fileManagerContainer)).addView(view);
            fm.setActionBarTitle(action);
            if (managerType == FileBrowserFragment.ManagerType.INSERT_PICTURE)
            {
                fm.setSaveWithinDocumentState(pictureOption);
            }
            else if (managerType == FileBrowserFragment.ManagerType.SET_DATABASE)
            {
                fm.setFieldNamesState(databaseOption);
            }
            else if (managerType == FileBrowserFragment.ManagerType.FILE_OPEN)
            {
                // Only a reused open dialog reloads its history; a new fragment loads it on its
                // own setup.
                fm.getHistorySource().reloadHistory();
            }
            if (managerType != FileBrowserFragment.ManagerType.FOLDER_CHOOSER)
            {
                fm.setFilterTypes(filterArray);
                fm.syncSpinnerSelection();
            }
            // After the option states and the filters, which setManagerType shows on the reused
            // views (the filter index selected in the new list).
            fm.setManagerType(managerType, filterIndex);

            fm.setTexts(txtTitleText, btnLabel, ifilename);
        }
    }

    /**
     * Opens the settings screen for all-files access, trying the app-specific screen (package:
     * URI) first. If building or starting that screen throws, it opens the general screen instead.
     * It returns true on Android 11+ once a screen has been started and false below Android 11.
     * The answer arrives in onActivityResult under STORAGETRANS_REQ.
     */
    public boolean requestAllFilesAccess()
    {
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
       {
          boolean handled= false;

          try
	  {
	     Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
             intent.addCategory(Intent.CATEGORY_DEFAULT);

             String packageName= getPackageName();
             if (packageName != null)
             {
                // Example: a package "a.b" gives the URI "package:a.b", which opens the settings
                // page for this app only.
                Uri uri= Uri.parse(String.format("package:%s", packageName));
                if (uri != null)
                {
                   intent.setData(uri);
                   startActivityForResult(intent, STORAGETRANS_REQ);
                   handled= true;
                }
             }
          }
          catch (Exception e)
	  {
          }

          // An exception from this fallback call is not caught and reaches the caller.
          if (!handled)
	  {
	     Intent intent= new Intent();
             intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
             startActivityForResult(intent, STORAGETRANS_REQ);
	     handled= true;
	  }

	  return handled;
       }
       else
        return false;
    }

    public void setFileManagerFragment(FileBrowserFragment fragment)
    {
        this.fileManagerFragment = fragment;
    }

    public void setPendingOpen(OpenRequest openRequest)
    {
        this.pendingOpen = openRequest;
    }

    /**
     * Swaps visibility between the main container and the file manager container. Names other than
     * the two tags change no visibility but still refresh the action bar and the options menu.
     */
    public void showFragment(String fragment)
    {
        if (fragment != null)
        {
            View mainGarleRaFragmentView;
            View fileManager;
            if (fragment.equals("MainGarleRa"))
            {
                fileManager = this.findViewById(ViewIds.fileManagerContainer);
                if (fileManager != null)
                {
                    if (fileManager.getVisibility()!= View.GONE )
                        fileManager.setVisibility(View.GONE);
                }

                mainGarleRaFragmentView = this.findViewById(ViewIds.mainContainer);
                if (mainGarleRaFragmentView != null)
                {
                    mainGarleRaFragmentView.setVisibility(View.VISIBLE);
                }

                // Stamps the current uptime for the main class's delayed focus handling.
                MainGarleRaClass.setFocusDelayed= SystemClock.uptimeMillis();
            }
            else if (fragment.equals("FileManagerFragment"))
            {
                mainGarleRaFragmentView = this.findViewById(ViewIds.mainContainer);
                if (mainGarleRaFragmentView != null)
                {
                    if (mainGarleRaFragmentView.getVisibility() != View.GONE)
                        mainGarleRaFragmentView.setVisibility(View.GONE);
                }

                // The main view is hidden without a window focus change, so the native side is
                // told itself that focus is gone.
                MainGarleRaClass.onWindowFocusChangedKernel(false);

                fileManager = this.findViewById(ViewIds.fileManagerContainer);
                if (fileManager != null)
                {
                    fileManager.setVisibility(View.VISIBLE);
                }
            }
            MainGarleRaClass.apc.toggleActionBar();
            this.invalidateOptionsMenu();
        }
    }

    /**
     * Sends a local file to where iFilename points. "URI_DIRKEY" keys are saved into a chosen
     * folder and "URI_KEY" keys into a single document; other names go to the FileSystem that the
     * file browser finds for them. Callers waiting on BillingBridge.responseBuilder get a false
     * answer when no FileSystem matches, when offline, or when a login is needed. iFilename must
     * not be null.
     */
    public void uploadFile(String iFilename, String filename, boolean openFileAfter)
    {
        Log.d("upload", "iFilename filename=" + iFilename + " " + filename);
        if (iFilename.startsWith("URI_DIRKEY"))
        {
            Log.d("SAF", "upload Folder seleted.");
            if (SafFileDialog.hasValidDocument(iFilename))
            {
                SafFileDialog.saveFileByKey(iFilename, filename);
            }
        }
        else if (iFilename.startsWith("URI_KEY"))
        {
            Log.d("SAF", "uploadCloudFile");
            SafFileDialog.saveFile(iFilename, new File(filename), null, openFileAfter);
        }
        else
        {
            // Opening the browser in CLOUD_FILE_UPLOAD mode is needed here because only the
            // fragment resolves a FileSystem for an internal name.
            FileBrowserFragment fm = this.openFileManagerFragment(FileBrowserFragment.ManagerType.CLOUD_FILE_UPLOAD);
            FileSystem fs = fm.getFileSystem(iFilename);
            if (fs == null)
            {
                Log.d("SAF", "no FileSystem found. iFilename=" + iFilename);
                BillingBridge.responseBuilder.sendAnswer(null, false);
            }
            else if (!fs.isWritable())
            {
                // A system that can neither be written nor edited needs a login. The answer
                // carries logedOut=1 together with both names, so the caller can retry after
                // afterCloudLogin.
                if (!fs.canEdit())
                {
                    if (!SystemHelper.isNetworkAvailable())
                    {
                        SystemHelper.showMessageDialog(this.getString(StringIds.noInternetMessage));
                        BillingBridge.responseBuilder.sendAnswer(null, false);
                        return;
                    }

                    FileBrowserFragment.showLoginBeforeOpen(fs);
                    BillingBridge.responseBuilder.setString("filename", filename);
                    BillingBridge.responseBuilder.setInt("logedOut", 1);
                    BillingBridge.responseBuilder.setString("iFilename", iFilename);
                    BillingBridge.responseBuilder.sendAnswer(null, false);
                }
                else
                {
                    if (!SystemHelper.isNetworkAvailable())
                    {
                        SystemHelper.showMessageDialog(this.getString(StringIds.noInternetMessage));
                        BillingBridge.responseBuilder.sendAnswer(null, false);
                        return;
                    }

                    // Editable but not writable: the file is imported and no answer is sent from
                    // this method.
                    BillingBridge.responseBuilder.setString("filename", filename);
                    BillingBridge.responseBuilder.setString("iFilename", iFilename);
                    if (filename != null)
                    {
                        fs.importFile(iFilename, new File(filename), null, openFileAfter);
                    }
                }
            }
            else
            {
                BillingBridge.responseBuilder.setString("filename", filename);
                BillingBridge.responseBuilder.setString("iFilename", iFilename);
                if (filename != null)
                {
                    fs.importFile(iFilename, new File(filename), null, openFileAfter);
                }
                // For a writable system the false answer goes out right after the import has been
                // started.
                BillingBridge.responseBuilder.sendAnswer(null, false);
            }
        }
    }

    /**
     * Callback from MainGarleRaClass. Value 2 returns to the main container and adds the main
     * fragment if it is absent. Value 7 runs the stored cloud download again through the
     * registered file browser. Other values only log.
     */
    @Override
    public void onValue(int num)
    {
        Log.d("refa", "here1");
        FileBrowserFragment fileManager = this.getFileManagerFragment();
        OpenRequest pendingOpen = this.getPendingOpen();
        Log.d("AppSpecificsCall", "onSomething_GarleRaActivity num: " + num);
        if (num != 2)
        {
            if (num == 7)
            {
                if (pendingOpen != null)
                {
                    fileManager.downloadCloudFile(pendingOpen);
                }
            }
        }
        else
        {
            Log.d("refa", "here4");
            this.showFragment("MainGarleRa");
            if (!this.isMainGarleRaCreated())
            {
                this.showMainFragment(this.getMainFragment());
            }
        }
    }

    /**
     * Sorts results by request code: 40, 21 and 22 are file pickers, 23 the folder picker,
     * STORAGETRANS_REQ the all-files-access screen and 41 the save-as document creation. Every
     * other code goes to MainGarleRaClass.thisClass.ActivityResultHelper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("SAF", "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled open-file or open-folder picker still delivers an empty result, so the
        // waiting dialog gets an answer.
        if (requestCode == 40 || requestCode == 21 || requestCode == 22)
        {
            if (resultCode == RESULT_OK)
            {
                SafFileDialog.handleOpenFile(data);
            }
            else
            {
                SafFileDialog.deliverResult(null, 0, null, null, null, null);
            }
        }
        else if (requestCode == 23)
        {
            if (resultCode == RESULT_OK)
            {
                SafFileDialog.handleOpenFolder(data);
            }
            else
            {
                SafFileDialog.deliverResult(null, 0, null, null, null, null);
            }
        }
        else if (requestCode == STORAGETRANS_REQ)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
               if (Environment.isExternalStorageManager())
               {
                  // Granted: the storage bits are cleared in both masks. Any bit left in
                  // missingPermissionMask belongs to entries from index 2 on.
                  storageMode= 3;
                  deniedPermissionBits&= ~3;
                  missingPermissionMask&= ~3;

                  if (missingPermissionMask != 0)
                  {
                     if (permissionsToRequest != null)
                     {
                        // The first two entries are storage permissions already covered by
                        // all-files access. Example: the full three-entry list leaves only
                        // INTERNET, which is requested under code 1001, and that result clears the
                        // mask. The two-entry list leaves nothing, so the mask is cleared right
                        // here.
                        if ((permissionsToRequest.length - 2) > 0)
                        {
                           String[] temp= new String[permissionsToRequest.length - 2];
                           System.arraycopy(permissionsToRequest, 2, temp, 0, temp.length);
                           permissionsToRequest= temp;
                           androidx.core.app.ActivityCompat.requestPermissions(SystemHelper.getActivity(), permissionsToRequest, 1001);
                        }
                        else
                           missingPermissionMask= 0;
                     }
                  }
               }
               else
               {
                  // Access still not granted: only the denial popup is shown,
                  // missingPermissionMask keeps its bits, and PermissionRetryTask keeps waiting.
                  String errorStr= getString(StringIds.storageAccessDeniedMessage);
                  BillingBridge.showPopupDialog(0, 0, 327728,
                      getString(StringIds.permissionDialogTitle), errorStr);
               }
            }
            else
            {
               String errorStr= getString(StringIds.storageAccessDeniedMessage);
               BillingBridge.showPopupDialog(0, 0, 327728,
                    getString(StringIds.permissionDialogTitle), errorStr);
            }
        }
        else if (requestCode == 41)
        {
            Log.d("SAF", "onActivityResult DWANDDLG_REQUEST_SAF_SAVEAS_CREATE");
            if (resultCode == RESULT_OK)
            {
                // Only on RESULT_OK, where data carries the created document's URI.
                Uri uri = data.getData();
                SafFileDialog.finishCreateFile(uri);
                if (SafFileDialog.activeUri != null)
                {
                    Log.d("SAF", "Created file Uri=" + SafFileDialog.activeUri.toString());
                }
                else
                {
                    Log.d("SAF", "NativeFileDialog.mSaveAsUri = null");
                }
            }
            else
            {

                // A cancelled creation ends the waiting save-as dialog.
                SafFileDialog.cancelDialog();
            }
        }
        else
        {
            MainGarleRaClass.thisClass.ActivityResultHelper(requestCode, resultCode, data);
        }
    }

    /**
     * Passes a configuration change to the native view and the file browser, and reports
     * light/dark switches to the native library.
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);

        if (MainGarleRaClass.frameView != null)
        {
           MainGarleRaClass.frameView.applyEditMode();
           MainGarleRaClass.frameView.updateTouchMode();

           // Before the app reaches APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG, the change is only
           // flagged in bUpdateHwConfig, to be picked up later.
           if (MainGarleRaClass.appRunStatus >= MainGarleRaClass.APPINITSTAGE_GENERIC_BEFOREFIRSTDIALOG)
              MainGarleRaClass.frameView.sendConfiguration(false, config);
           else
              MainGarleRaClass.bUpdateHwConfig= true;
        }

        FileBrowserFragment fm = this.getFileManagerFragment();
        if (fm != null && SystemHelper.isApcEnabled())
        {
            fm.updateGridColumnWidth();
        }

        int newNightMode= (config.uiMode & Configuration.UI_MODE_NIGHT_MASK);

        if (uiModeCache != newNightMode)
        {
           // The message layout is 8 bytes: the command as a dword at offset 0, then 1 for night
           // mode or 0 for anything else at offset 4. It is queued through libIO with length 8.
           byte[] buf= new byte[8];

           if (newNightMode != Configuration.UI_MODE_NIGHT_YES)
              MainGarleRaClass.putDword(buf, 4, 0);
           else
              MainGarleRaClass.putDword(buf, 4, 1);

           uiModeCache= newNightMode;

           // inform about a light->dark or dark->light
           MainGarleRaClass.putDword(buf, 0, MainGarleRaClass.INCOMMAND_QUEUE_SETSTYLEBYSYSTEM);
           MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, 8, buf);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The start time is taken before anything else, including the superclass, so it covers the
        // whole creation.
        MainGarleRaClass.appStartTime = SystemClock.uptimeMillis();
        current= this;

        // The superclass gets null, so it restores nothing from a saved state and the fragments
        // are always created fresh by this class.
        super.onCreate(null);

        checkStoragePermissions();

        // Building the window is put off while any permission counts as missing;
        // PermissionRetryTask calls setupWindow once the mask is 0.
        if (missingPermissionMask != 0)
        {
           // wait until the missing permissions are granted
           retryHandler= new Handler();
           retryTask= new PermissionRetryTask();
           retryHandler.postDelayed(retryTask, 100);
           if (retryTask == null)
               setupWindow();
           return;
        }
        setupWindow();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
    {
        MainGarleRaClass.thisClass.onCreateContextMenu(menu, view, info);
    }


    /**
     * Disconnects billing, starts the restart intent stored by restartApp if there is one, then
     * ends the whole process with System.exit(0).
     */
    @Override
    protected void onDestroy()
    {
        AndroidVersionClass.writeDebugLog(null, false, MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW,
                                          "Sma.onDestroy1");

        super.onDestroy();
        BillingBridge.connectBilling(false);

         if (restartIntent != null)
            this.startActivity(restartIntent);

        System.exit(0);

        AndroidVersionClass.writeDebugLog(null, false, MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW,
                                          "Sma.onDestroy2");
    }

    /**
     * Key handling in order. While the C loop thread is still starting, Back and Escape call
     * endit(0, 0) but are also passed to the superclass. With the file manager shown, they return
     * to the main fragment and cancel the file dialog, and the key is consumed. Otherwise the key
     * goes to MainGarleRaClass.thisClass, and the superclass gets it only if that does not consume
     * it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (MainGarleRaClass.smLtStartPending)
        {
           switch (keyCode)
           {
              case KeyEvent.KEYCODE_BACK:
              case KeyEvent.KEYCODE_ESCAPE:
                 MainGarleRaClass.endit(0, 0);
                 break;
           }
        }
        else if (MainGarleRaClass.apc.isManagerShown())
        {
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    this.onValue(2);
                    MainGarleRaClass garleRa = (MainGarleRaClass) this.getSupportFragmentManager()
                                            .findFragmentByTag("MainGarleRa");
                    // The main fragment is looked up by tag and used without a null check, so it
                    // must exist while the file manager is shown.
                    garleRa.cancelFileDialog(0);
                    return true;
                default:
            }
        }
        else if ((MainGarleRaClass.thisClass != null)
                 && MainGarleRaClass.thisClass.onKeyDown(keyCode, event))
               return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
       // Applies only when bit 0x200 of AVCoreTextView.featureFlags is set. With a hardware
       // keyboard, an Enter key-up whose key-down already had its fix applied clears that mark and
       // skips the main class.
       if ((AVCoreTextView.featureFlags & 0x200) != 0)
       {
          if (SystemHelper.checkKeyboardPresent()
              && (keyCode == KeyEvent.KEYCODE_ENTER)
              && (MainGarleRaClass.thisClass != null))
          {
             // Enter key fix pending: clear it and leave the key to the system
             if ((MainGarleRaClass.wasKeyDownFixes
                 & MainGarleRaClass.WASKEYDOWNDFIXES_KEYUPWASHANDLED) != 0)
             {
                MainGarleRaClass.wasKeyDownFixes&= ~MainGarleRaClass.WASKEYDOWNDFIXES_KEYUPWASHANDLED;

                return super.onKeyUp(keyCode, event);
             }
          }
       }

       // Otherwise the main class decides, and the superclass handles the key if there is no main
       // class or it declines.
       if ((MainGarleRaClass.thisClass == null)
           || !MainGarleRaClass.thisClass.onKeyUp(keyCode, event))

              return super.onKeyUp(keyCode, event);

       return true;
    }

    @Override
    public void onNewIntent(Intent newIntent)
    {
        Log.d("Wizard", "onNewIntent");
        super.onNewIntent(newIntent);
        Intent intent;
        // ACTION_MAIN intents, as from a relaunch, are ignored. Any other intent goes to the main
        // fragment if it has been added, or is parked for it.
        if (!newIntent.getAction().equals(Intent.ACTION_MAIN))
        {
            intent = new Intent(newIntent);
            if (this.isMainGarleRaCreated())
            {
                Log.d("Wizard", "isMainGarleRaCreated");
                MainGarleRaClass.thisClass.onNewIntent(intent);
            }
            else
            {
                Log.d("Wizard", "MainGarleRa not Created");
                // Parked the same way handleIntent does it, so the main fragment picks the intent
                // up when it starts.
                MainGarleRaClass.howToOpenGarleRa = 1;
                pendingIntent = intent;
                // While the permission popup holds back setupWindow there is no container yet;
                // setupWindow shows the main fragment itself.
                if (retryTask == null)
                    this.onValue(2);

                if (!newIntent.getAction().equals(Intent.ACTION_MAIN))
                {
                   Log.d("Wizard", "not exit to wizard set");
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The main class's handler sees every item first; the superclass result is what gets
        // returned.
        MainGarleRaClass.apc.handleOptionsItem(item);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isResumed = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The file manager menu item shows the registered browser's current view mode icon.
        MenuItem item = menu.findItem(ViewIds.fileManagerMenuItem);
        if (item != null && this.fileManagerFragment != null)
            item.setIcon(this.fileManagerFragment.getViewModeIcon());

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        AndroidVersionClass.writeDebugLog(null, false, MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW,
                                          "Sma.onRestoreInstanceState1: " + savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);

        AndroidVersionClass.writeDebugLog(null, false, MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW,
                                          "Sma.onRestoreInstanceState2: " + savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        AndroidVersionClass.writeDebugLog(null, false, MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW,
                                          "Sma.OnResume1");

        super.onResume();
        isResumed = true;
        // Set elsewhere when the main container must come back on the next resume.
        if (this.resumeFragmentPending)
        {
            this.showFragment("MainGarleRa");
            this.resumeFragmentPending = false;
        }

        // Remote file system state is refreshed each time the activity comes back, for example
        // after a browser login.
        FileBrowserFragment fragment = this.fileManagerFragment;
        if (fragment != null)
        {
            fragment.refreshRemoteFileSystems();
        }

        // Reset on every resume, so a URL opening counts as finished once the user returns.
        SystemHelper.urlOpening= false;

        AndroidVersionClass.writeDebugLog(null, false, MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW,
                                          "Sma.OnResume2");
    }


    /**
     * Forwards focus changes to the main fragment class. Without one, the change is only logged.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        MainGarleRaClass main = MainGarleRaClass.thisClass;
        if (main != null)
        {
            main.onWindowFocusChanged(hasFocus);
        }
        else
        {
            Log.w("jdoe", "thisClass = null");
        }
    }

    /**
     * Queues the main fragment under the tag that isMainGarleRaCreated looks for. Callers check
     * that tag first.
     */
    public void showMainFragment(MainGarleRaClass fragment)
    {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        if (transaction != null)
        {
            transaction.add(ViewIds.mainContainer, fragment,
                    "MainGarleRa");
            this.commitFragmentTransaction(transaction);
        }
    }

    /**
     * Called once a cloud login has finished. It clears the browser's login flag and moves a
     * held-back upload or open request into its active field, clearing the pending one. The upload
     * is copied field by field, not shared.
     */
    public void afterCloudLogin()
    {
        FileBrowserFragment.loginShown = false;
        if (pendingUploadRequest != null)
        {
            Log.d("asmith", "afterLoginCloud() sLaterUploadFileBackup=" + pendingUploadRequest);
            this.activeUploadRequest = new UploadRequest(pendingUploadRequest);
            pendingUploadRequest = null;
        }

        if (pendingOpenIFilename != null)
        {
            Log.d("asmith", "afterLoginCloud() sLaterOpenIFilenameBackup=" + pendingOpenIFilename);
            this.activeOpenIFilename = pendingOpenIFilename;
            pendingOpenIFilename = null;
        }
    }

    public void applyStatusBarColor(int color)
    {
        Window window = this.getWindow();
        // Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS setStatusBarColor has no visible effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * Opens a file named by an internal name. "URI_KEY" names go to the document dialog. A Google
     * Drive entry while offline shows a message and returns false. Anything else opens the browser
     * in CLOUD_FILE_DOWNLOAD mode and starts the download, returning its result.
     */
    public boolean downloadFile(String iFileName, int height, String filename)
    {
        if (iFileName.startsWith("URI_KEY"))
        {
            return SafFileDialog.returnSelectedFile(iFileName);
        }
        else if (!SystemHelper.isNetworkAvailable()
                 && SystemHelper.isGoogleDriveEntry(iFileName))
        {
            Log.d("FileManager", "no internet");
            SystemHelper.showMessageDialog(this.getString(StringIds.noInternetMessage));
            return false;
        }
        else
        {
            FileBrowserFragment fm = this.openFileManagerFragment(FileBrowserFragment.ManagerType.CLOUD_FILE_DOWNLOAD);
            // The arguments are reordered: height becomes position, filename becomes localPath and
            // iFileName becomes fileName. The request is kept so that onValue(7) can run it again.
            this.setPendingOpen(new OpenRequest(height, filename, iFileName));
            if (this.getPendingOpen() != null)
            {
                return fm.downloadCloudFile(this.getPendingOpen());
            }

            return false;
        }
    }

    public String getConfigFilePath()
    {
        // Pieces are joined without separators. Example: userDir "u/" and profileName "p/" end in
        // ".../u/p/config.ini".
        return MainGarleRaClass.getConfigPath(null) + userDir + profileName
                + "config.ini";
    }

    public OpenRequest getPendingOpen()
    {
        return this.pendingOpen;
    }

    public FileBrowserFragment getFileManagerFragment()
    {
        return fileManagerFragment;
    }

    /**
     * Copy of an upload target. A null source leaves both names null, and upload() then only shows
     * an error dialog.
     */
    public class UploadRequest
    {
        String iFilename;
        String filename;
        boolean overwrite;
        public UploadRequest(UploadRequest source)
        {
            if (source != null)
            {
                iFilename = source.iFilename;
                filename = source.filename;
                overwrite = source.overwrite;
            }
        }

        public void upload()
        {
            if (iFilename != null && filename != null)
            {
                // overwrite is passed as uploadFile's openFileAfter argument.
                uploadFile(iFilename, filename, overwrite);
            }
            else
            {
                SystemHelper.showMessageDialog("Error: Want to save unknown file.");
            }
        }
    }

    /**
     * A cloud download target: position holds the height given to downloadFile, localPath the
     * local file name and fileName the internal name. Only fileName can be read from outside.
     */
    public class OpenRequest
    {
        private int position;
        private String localPath;
        private String fileName;

        public OpenRequest(int position, String localPath, String fileName)
        {
            this.position = position;
            this.localPath = localPath;
            this.fileName = fileName;
        }

        public String getFileName()
        {
            return fileName;
        }
    }

    /**
     * Supplies the fragment that handleIntent and onValue(2) add when none exists under the
     * "MainGarleRa" tag.
     */
    public abstract MainGarleRaClass getMainFragment();

    public abstract void addDocumentIcons(HashMap iconMap);

    public abstract String[][] getMenuLabels();


}
