/*
 * Runs a repeating notification alarm loop for an app on Android's AlarmManager. beginAlarmLoop
 * optionally sets up the global info file, builds the alarm Intent with its extras and can place
 * the first alarm. Each onReceive starts an ExecutionThread, which first places a 30-second alarm,
 * then runs the one static NotificationScheduler shared by all instances, and then either
 * reschedules from the time it returns or cancels the alarm. An Intent whose instance id extra is
 * 0 is handled as the reboot case: the loop is rebuilt from the stored file before the thread
 * runs. Subclasses supply the app id, the icons and the Intent the alarm broadcasts.
 */
package garlera.applications.allmakers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.File;

////////////////////////////////////////////////////////////////////////////
// Abstract broadcast receiver that drives the notification alarm loop of an
// app.  beginAlarmLoop() prepares the alarm Intent and may place the first
// alarm; every onReceive() starts an ExecutionThread that runs the parser
// and then either places the next alarm or cancels the loop.
//_______________________________________________________________________


public abstract class NotificationAlarmClass
   extends    BroadcastReceiver
   {
   ////////////////////////////////////////////////////
   // Debug logging is written only while this is non-null.
   ////////////////////////////////////////////////////

   public static final String debugTag = null;

   ////////////////////////////////////////////////////////////////
   // Counts the instances of this class created during runtime.
   ////////////////////////////////////////////////////////////////

   public static long startUptime;
         /**
          * Starts at 1, so every instanceId is at least 1. The value 0 is left for onReceive,
          * which reads a missing instance id extra as 0 and treats it as the reboot alarm.
          */
         private static int instanceCount        = 1;
   /**
    * Lets ExecutionThread, an inner class, pass this receiver to the parser and the logger.
    */
   private NotificationAlarmClass owner = this; // Convenience var.
   /**
    * Set once in the constructor and sent in the Intent's instance id extra, where a non-zero
    * value marks a normal loop alarm.
    */
   private long instanceId;

         /**
          * Shared by every instance and every ExecutionThread. The first constructor creates it,
          * and beginAlarmLoop clears its init flags after an app file init.
          */
         static NotificationScheduler parser = null; // Class static Parser, single for all instances.

   ////////////////////////////////
   // Constructor
   ////////////////////////////////

   public NotificationAlarmClass ()
      {if (debugTag != null) AndroidVersionClass.writeDebugLog (this, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "---");
      if (debugTag != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationAlarmClassIn [app: " + getAppId() + " ; " + "id: " + instanceCount + " ; parser: " +  ((parser != null) ? "1" : "0") + "]");
      instanceId =  instanceCount;
      // Set only while it is still 0, so it keeps the uptime at which the first instance was
      // built.
      if (startUptime == 0) startUptime = SystemClock.uptimeMillis();
      if (parser      == null) parser    = new NotificationScheduler();
      instanceCount++;
      if (debugTag != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "NotificationAlarmClassOut");}

   ////////////////////////////////
   // checkAndPlaceAlarm ()
   ////////////////////////////////

   private void checkAndPlaceAlarm (Context context, Intent ia, int timeShiftInSeconds)
      {
      // Floor for any alarm delay. A shift of -12 s, for a next time that has already passed,
      // becomes 5 s.
      final int minimumTimeShiftInSeconds = 5;
      if (debugTag != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "CheckAndPlaceAlarmIn [ctx: " + ((context != null) ? "1" : "0") + " ; ia: " + ((ia != null) ? "1" : "0") + " ; timeShiftInSeconds: " + timeShiftInSeconds + " ; minimumTimeShiftInSeconds: " + minimumTimeShiftInSeconds + "]");
      // With a null context or Intent nothing is placed, and the call just returns.
      if (context != null)
         if  (ia != null)
            {if (timeShiftInSeconds < minimumTimeShiftInSeconds) timeShiftInSeconds = minimumTimeShiftInSeconds;
            placeAlarmKernel (context, ia, timeShiftInSeconds);}
      if (debugTag != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "CheckAndPlaceAlarmOut [ctx: " + ((context != null) ? "1" : "0") + " ; ia: " + ((ia != null) ? "1" : "0") + " ; timeShiftInSeconds: " + timeShiftInSeconds + " ; minimumTimeShiftInSeconds: " + minimumTimeShiftInSeconds + "]");}

   ////////////////////////////////
   // createMainIntent ()
   ////////////////////////////////

   private Intent createMainIntent (Context context)
      {Intent intent = createAlarmIntent (context);
      // cancelAlarm builds its Intent the same way when it gets none. PendingIntent matching
      // ignores extras, so that fresh Intent can find the alarm placed with the extras-laden one.
      if (intent!= null) intent.setAction (Intent.ACTION_MAIN);
      return intent;}

   ////////////////////////////////
   // placeAlarmKernel ()
   ////////////////////////////////

   private void placeAlarmKernel (Context context, Intent ia, int timeShiftInSeconds)
      {final String ntInfoFolder = ia.getStringExtra ("garlera.applications.allmakers.alarm.string.ntInfoFolder");
      if  (ntInfoFolder != null)
         {final String pathToTerminateFile = NotificationScheduler.getTerminateFilePath (ntInfoFolder);
         // No alarm is placed while the terminate file exists.
         if (pathToTerminateFile != null && new File (pathToTerminateFile).exists())
            return;}
      // A missing AlarmManager or PendingIntent means no alarm is placed and no error is raised.
      final AlarmManager alarmManager = (AlarmManager) context.getSystemService (Context.ALARM_SERVICE);
      if  (alarmManager != null)
         {final PendingIntent alarmIntent = PendingIntent.getBroadcast (context, 0, ia, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
         if  (alarmIntent != null)
            {final int    appId                 = getAppId();
            // Spreads apps apart by app id: appId 1 gets 0 s, 2 gets 5 s and 3 gets 10 s. An appId
            // of 0 or less is not reduced by one, so 0 gets 0 s.
            final int    extraAppIdDelayInSeconds = (5 * ((appId > 0) ? appId - 1 : appId));

            if (debugTag != null)
               {final int timeInSeconds = NotificationScheduler.toSecondsSinceBase (System.currentTimeMillis());

               AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "PlaceAlarmKernelMid [app: " + getAppId() + " ; timeInSec: " + timeInSeconds + " ; timShiftInSeconds: " + timeShiftInSeconds + " ; extraAppIdDelayInSeconds: " + extraAppIdDelayInSeconds + "]");
               }

            // For example, a 30 s shift with appId 3 gives 30 + 10 = 40 s.
            final long totalTimeShiftInSeconds = timeShiftInSeconds + extraAppIdDelayInSeconds;
            // millisPerSecond is a long, which keeps the millisecond product in long. For example,
            // 3,000,000 s would overflow int milliseconds. RTC uses wall-clock time and does not
            // wake the device.
            alarmManager.set (AlarmManager.RTC, (System.currentTimeMillis() + (NotificationScheduler.millisPerSecond * (totalTimeShiftInSeconds))), alarmIntent);
            }}}

   ////////////////////////////////////////////////////////////////

   public Intent beginAlarmLoop (Context context, String channelId, String ntInfoFolder, String ntServerUrl, int timeShiftInSeconds, int flags)
      {String ntServerUrlDefaultStr = ntServerUrl;
      if (debugTag != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "BeginAlarmLoopIn [app: " + getAppId() + " ; id: " + instanceId + " ; parser: " +  ((parser != null) ? "1" : "0") + " ; ctx: " + ((context != null) ? "1" : "0") + " ; channel: " + channelId + " ; server: " + ntServerUrl + " ; time: " + timeShiftInSeconds + " ; flags: " + flags + "]");
      // Stays null, so null is returned, when context or parser is null or when Phase 1 does not
      // run.
      Intent ia = null;
      if (context != null)
         if (parser != null)

            {int phase0Result;

            // Phase 0: Data initialization

                 if ((flags & 2)!= 0) // App file init
                    {final File ntInfoFolderOrFile = new File (ntInfoFolder);
                    // Bit 2 is checked before bit 4, so when both are set only the app file init
                    // runs.
                    if  (ntInfoFolderOrFile.exists())
                       {if (! ntInfoFolderOrFile.isDirectory())
                          {// Exceptionally, it is a file and not a folder: Recover by erasing it and create the folder where it should be.
                          // Deletes the file that sits where the folder should be, then creates
                          // the folder only if the delete worked.
                          ntInfoFolderOrFile.delete();
                          if (! ntInfoFolderOrFile.exists())
                             ntInfoFolderOrFile.mkdirs();}} else ntInfoFolderOrFile.mkdirs();
                    // Checked again because mkdirs or delete may fail. A failure yields 2, which
                    // skips Phase 1 and returns null.
                    if (ntInfoFolderOrFile.exists() && ntInfoFolderOrFile.isDirectory())
                          {final Bundle globalInfoData = new Bundle();
                          if (debugTag != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "BeginAlarmLoopMid [AppFileInit]");
                          // bStore is 1 here and 0 in the reboot branch, where serverUrl is read
                          // back from the bundle afterwards. This branch saves the app id and
                          // server URL under the folder.
                          globalInfoData.putByte ("bStore", (byte) 1);
                          globalInfoData.putByte ("fileDataType", (byte) 0);
                          globalInfoData.putInt ("smoExecutor", getAppId());
                          globalInfoData.putString ("serverUrl", ntServerUrl);
                          NotificationScheduler.putStringOrEmpty (globalInfoData, "filePath", NotificationScheduler.getGlobalInfoFilePath (ntInfoFolder));
                          // Phase 1 only runs if this returns 3, the same value used when no Phase
                          // 0 runs.
                          phase0Result = NotificationScheduler.readWriteDataFile (globalInfoData);

                          // Reset the parser's state flags after data initialization.
                          parser.bConstantsInitDone = false;
                          parser.bNotificationsDataInitDone = false;
                          }
                       else phase0Result = 2;}

                 else if ((flags & 4)!= 0) // Reboot file init
                    {final Bundle globalInfoData = new Bundle();
                    if (debugTag != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "BeginAlarmLoopMid [RebootFileInit]");
                    globalInfoData.putByte ("bStore", (byte) 0);
                    globalInfoData.putByte ("fileDataType", (byte) 0);
                    NotificationScheduler.putStringOrEmpty (globalInfoData, "filePath", NotificationScheduler.getGlobalInfoFilePath (ntInfoFolder));
                    phase0Result = NotificationScheduler.readWriteDataFile (globalInfoData);
                    // Read back after readWriteDataFile has filled the bundle from the file; this
                    // URL goes into the Intent's server URL extra.
                    ntServerUrlDefaultStr =  NotificationScheduler.getBundleString (globalInfoData, "serverUrl");}

                 else phase0Result = 3; // Do not perform Phase 0

                 // When only bit 1 is set, Phase 0 is skipped and phase0Result is 3. Otherwise the
                 // result of readWriteDataFile decides whether the Intent is built.
                 if (phase0Result == 3)
                    {
                    // Phase 1: Standard initialization

                    ia = createMainIntent (context); // Obtain an Intent.
                    if  (ia != null)
                       {ia.putExtra ("garlera.applications.allmakers.alarm.long.origAlarmInstancePseudoId", instanceId);
                       ia.putExtra ("garlera.applications.allmakers.alarm.string.channelId", channelId);
                       ia.putExtra ("garlera.applications.allmakers.alarm.string.ntInfoFolder", ntInfoFolder);
                       // placeAlarmKernel later reads the folder extra set above to check for the
                       // terminate file.
                       ia.putExtra ("garlera.applications.allmakers.alarm.string.ntServerUrl", ntServerUrlDefaultStr);
                       ia.putExtra ("garlera.applications.allmakers.alarm.int.flags", flags);
                       // Without bit 1 the caller gets the filled Intent but no alarm is placed.
                       if  ((flags & 1)!= 0) // Alarm init
                          checkAndPlaceAlarm (context, ia, timeShiftInSeconds);}}}

      if (debugTag != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "BeginAlarmLoopOut [ia: " + ((ia != null) ? "1" : "0") + "]");
      return ia;}

   /**
    * With a null Intent it cancels through a freshly built main Intent. That works because
    * PendingIntent matching ignores the extras.
    */
   public void cancelAlarm (Context context, Intent ia)
      {if (context != null)
         {if (ia == null)
                ia = createMainIntent (context);
         if  (ia != null)
            {PendingIntent alarmIntent = PendingIntent.getBroadcast (context, 0, ia, PendingIntent.FLAG_IMMUTABLE);
            if  (alarmIntent != null)
               {final AlarmManager alarmManager = (AlarmManager) context.getSystemService (Context.ALARM_SERVICE);
               if (alarmManager != null)
                  alarmManager.cancel (alarmIntent);}}}}

   @Override
   public void onReceive (Context context, Intent ia)
      {if (debugTag != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "onReceiveIn [app: " + getAppId() + " ; ia: " + ((ia != null) ? "1" : "0") + " ; id: " + instanceId + " ; parser: " +  ((parser != null) ? "1" : "0") + " ; ctx: " + ((context != null) ? "1" : "0") + "]");

      if (context != null)
         if (ia != null)
            {final long origAlarmInstanceId = ia.getLongExtra ("garlera.applications.allmakers.alarm.long.origAlarmInstancePseudoId", 0);
            if (debugTag != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "onReceiveMid [origAlarmInstancePseudoId: " + origAlarmInstanceId + "]");
            // Rebuilds the loop with flags 4 only: reboot file init, no alarm placed here. The
            // server URL comes from the stored file. If Phase 0 does not yield 3, ia becomes null
            // and no thread starts.
            if (origAlarmInstanceId == 0) // Means "this is the reboot alarm (or a callback thereof)".
               ia = beginAlarmLoop (context, NotificationScheduler.buildChannelId (context), MainGarleRaClass.getNotificationsDataPath (context), "", 5, 4);
            if  (parser != null)
               if (ia != null)
                  {// Perform alarm operation.
                  // The parser runs on this thread, so onReceive returns without waiting for it.
                  Thread et = new ExecutionThread (context, ia);

                  if (debugTag != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "onReceiveMid [et.start.success]");
                  et.start ();
                  }}
      if (debugTag != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "onReceiveOut [ia: " + ((ia != null) ? "1" : "0") + "]");}

   /**
    * Abstract members are filled in by each app's subclass; getAppId also sets the alarm stagger.
    */
   public abstract int getNotificationSmallIcon();

   public abstract int getNotificationLargeIcon();

   public abstract int getAppId();

   /**
    * createMainIntent sets ACTION_MAIN on this Intent for both placing and cancelling alarms.
    */
   public abstract Intent createAlarmIntent (Context context);  // Intent that the alarm broadcasts.

   /**
    * Worker thread that runs the parser for one alarm occurrence.
    */

   protected class ExecutionThread extends Thread
      {Context context;
      Intent ia;

      ExecutionThread (Context context_, Intent ia_) {context = context_; ia = ia_;}

      @Override
      public void run()
         {if (debugTag != null)
            {if (owner != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "ExecutionThreadRunIn [app: " + getAppId() + " ; id: " + instanceId + " ; parser: " +  ((parser != null) ? "1" : "0") + " ; ctx: " + ((context != null) ? "1" : "0") + " ; ia: " + ((ia != null) ? "1" : "0") + "]");}
            if  (parser != null)
               if (context != null)
                  if (ia      != null)
                     {int nextAlarmTimeIfAnyInSeconds;
                     if  (owner != null)
                        {checkAndPlaceAlarm (context, ia, 30);
                        if (debugTag != null)
                           {if  (owner != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "ExecutionThreadRunMid [crashorkillstateA: " + ia.getIntExtra ("garlera.applications.allmakers.alarm.int.crashorkillstate", -1) + "]");
                           // Marker kept in the Intent only while debug logging is on: 1 while
                           // execute runs, reset to 0 afterwards.
                           ia.putExtra ("garlera.applications.allmakers.alarm.int.crashorkillstate", 1);
                           if  (owner != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "ExecutionThreadRunMid [crashorkillstateB: " + ia.getIntExtra ("garlera.applications.allmakers.alarm.int.crashorkillstate", -1) + "]");}

                        // Returns the next alarm time in seconds on the toSecondsSinceBase scale,
                        // or 0 to stop the loop.
                        nextAlarmTimeIfAnyInSeconds = parser.execute (owner, context, ia);

                        if (debugTag != null)
                           {ia.putExtra ("garlera.applications.allmakers.alarm.int.crashorkillstate", 0);
                           if  (owner != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "ExecutionThreadRunMid [crashorkillstateC: " + ia.getIntExtra ("garlera.applications.allmakers.alarm.int.crashorkillstate", -1) + "]");}}

                     else nextAlarmTimeIfAnyInSeconds = 0;
                     if (debugTag != null) {if  (owner != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "ExecutionThreadRunMid [nextAlarmTimeIfAnyInSeconds: " + nextAlarmTimeIfAnyInSeconds + "]");}
                     if  (nextAlarmTimeIfAnyInSeconds != 0)
                        {final int timeShiftInSeconds = nextAlarmTimeIfAnyInSeconds - NotificationScheduler.toSecondsSinceBase (System.currentTimeMillis());
                        if (debugTag != null) {if  (owner != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "ExecutionThreadRunMid [timeShiftInSeconds: " + timeShiftInSeconds + " ; crashorkillstateD: " + ia.getIntExtra ("garlera.applications.allmakers.alarm.int.crashorkillstate", -1) + "]");}
                        checkAndPlaceAlarm (context, ia, timeShiftInSeconds);
                        }
                     else{if (debugTag != null) {if  (owner != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "ExecutionThreadRunMid [stopAlarmLoopInForApp: " + getAppId() + " ; ctx: " + ((context != null) ? "1" : "0") + " ; ia: " + ((ia != null) ? "1" : "0") + "]");}
                           // Removes the 30-second alarm placed at the start of run, which ends
                           // the loop.
                           cancelAlarm (context, ia);
                        if (debugTag != null) {if  (owner != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "ExecutionThreadRunMid [stopAlarmLoopOutForApp: " + getAppId() + " ; ctx: " + ((context != null) ? "1" : "0") + " ; ia: " + ((ia != null) ? "1" : "0") + "]");}}}
            // Drops the Context and Intent so the finished thread object no longer holds them.
            ia = null;
            context = null;
            if  (debugTag != null)
               if  (owner != null) AndroidVersionClass.writeDebugLog (owner, false, MainGarleRaClass.DEBUGJAVAFLAG_NOTIFICATIONSFLOW, "ExecutionThreadRunOut");}}

   }
