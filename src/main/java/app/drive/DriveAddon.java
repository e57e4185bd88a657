/*
 * Carries out one Google Drive request described by an Intent. init builds an OAuth2 credential
 * for the full Drive scope and reads the request type, then either logs out or calls checkAndRun.
 * checkAndRun requires Play services, a selected account and a network connection before
 * runRequest starts a DriveTask. Play services updates, account picking and authorization come
 * back through handleActivityResult, which stores the chosen account and calls checkAndRun again.
 * Results are reported through sendResult to the main class's ActivityResultHelper. init must run
 * before the other instance methods, because it sets credential and intent.
 */
package app.drive;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.DriveScopes;

import java.util.ArrayList;
import java.util.Arrays;

import app.cloud.drive.GoogleDriveFileSystem;
import app.filemanager.ItemTypes;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.SystemHelper;

public class DriveAddon extends ItemTypes {

	/**
	 * Each constructor call overwrites this field, so it refers to the most recently created
	 * addon.
	 */
	public static DriveAddon instance;

	public String serviceName= "Google Drive";

	private static final String[] SCOPES = {DriveScopes.DRIVE};

	/**
	 * These request codes are the ones handleActivityResult switches on, so a code used to start
	 * an activity must have a matching case there.
	 */
	private static final int REQUEST_ACCOUNT_PICKER = 1000;
	private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
	private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
	static final int REQUEST_AUTHORIZATION = 1005;
	/**
	 * This is the request code under which every result is handed to ActivityResultHelper, for
	 * both success and failure.
	 */
	private static final int GOOGLE_DRIVE_REQUEST_CODE = 19;
	private static final String PREF_ACCOUNT_NAME = "accountName";

	/**
	 * This request name is looked up in typesByName to choose the ItemKind that runRequest
	 * dispatches on.
	 */
	String requestType;
	GoogleAccountCredential credential;

	private final String typeExtra = "google.drive.type";
	private final String guidExtra = "google.drive.guid";

	Intent intent;

	GoogleDriveFileSystem listener;
	String  fileGuid;
	public DriveAddon(GoogleDriveFileSystem listener) {
		this.listener = listener;
		instance = this;
	}
	/**
	 * Check that Google Play services APK is installed and up to date. Will
	 * launch an error dialog for the user to update Google Play Services if
	 * possible.
	 */
	private void checkPlayServices() {

		// Only a status the user can resolve opens the dialog. Its outcome returns under
		// REQUEST_GOOGLE_PLAY_SERVICES.
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		int status = availability.isGooglePlayServicesAvailable(SystemHelper.getActivity());
		if (availability.isUserResolvableError(status)) {
			showPlayServicesError(status);
		}
	}
	/**
	 * Selects the Google account to use: the stored one if there is one,
	 * otherwise lets the user pick one. Asks for the GET_ACCOUNTS permission
	 * first if it has not been granted.
	 */
	@AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
	private void chooseAccount() {

		// The annotation makes EasyPermissions call this method again once GET_ACCOUNTS is
		// granted, so the account lookup resumes after the permission dialog.
		if (EasyPermissions.hasPermissions(SystemHelper.getActivity(), Manifest.permission.GET_ACCOUNTS)) {
			String accountName = SystemHelper.getActivityPreferences(Context.MODE_PRIVATE)
					.getString(PREF_ACCOUNT_NAME, null);
			if (accountName != null) {
				// The account name has just been set, so the silent flag cannot route back here.
				// It only stops a second chooser from opening.
				credential.setSelectedAccountName(accountName);
				checkAndRun(true);
			} else {
				// Start a dialog from which the user can choose an account
				SystemHelper.getActivity().startActivityForResult(
						credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			}
		} else {
			// Request the GET_ACCOUNTS permission via a user dialog
			EasyPermissions.requestPermissions(SystemHelper.getActivity(),
					"This app needs to access your Google account (via Contacts).",
					REQUEST_PERMISSION_GET_ACCOUNTS,
					Manifest.permission.GET_ACCOUNTS);
		}
	}
	public static String getStringResource(int id) {
		return SystemHelper.getActivity().getResources().getString(id);
	}

	/**
	 * silent decides what happens when no account is selected. With false it opens the account
	 * flow, and with true it returns without prompting.
	 */
	private void checkAndRun(boolean silent){
		if (!isPlayServicesAvailable()) {
			checkPlayServices();
			return;
		}

		if (credential.getSelectedAccountName()==null){
			if(!silent)
				chooseAccount();
			return;
		}if (!isNetworkAvailable()) {
			DriveUtils.showDialog("No network connection available.");
			Log.d("GoogleAddon", "No network connection available.");
		} else {
			runRequest();
		}

	}
	/**
	 * Check whether the device is connected, and if so, whether the
	 * connection available.
	 */
	private boolean isNetworkAvailable() {

		return  SystemHelper.isNetworkAvailable();
	}

	/**
	 * Check that Google Play services is available
	 * @return true if available, false otherwise
	 */
	private boolean isPlayServicesAvailable() {
		return GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(SystemHelper.getActivity()) == ConnectionResult.SUCCESS;
	}


	// --------------------------------------------------------------------------------
	//	runRequest
	// --------------------------------------------------------------------------------
	private void runRequest() {

		// An mName extra, when present, replaces the default service name.
		String name = intent.getStringExtra("mName");
		if (name != null)
			serviceName = name;

		// typesByName comes from ItemTypes. The stored request name, such as "DIR", maps to the
		// ItemKind chosen here.
		ItemKind type = (ItemKind) typesByName.get(requestType);
		Log.d("makeRequest", requestType);
		switch (type){

			// Listing requests pass the listener, so the folder contents reach the
			// GoogleDriveFileSystem. The guid extra names the folder to open.
			case INTO:
			case DIR:{
				fileGuid = intent.getStringExtra(guidExtra);
				new DriveTask(listener, credential, type,fileGuid
				).execute();
			}
			break;

			// File operations use the DriveTask constructor without a listener. CreateBackup
			// defaults to true when the extra is absent.
			case UPLOAD:
			case DELETE_FILE:
			case DOWNLOAD_NOID:
			case CREATEFOLDER:
			{
				String folderId = intent.getStringExtra("GoogleFolderId");

				String fileId = intent.getStringExtra("GoogleFileId");
				String uri = intent.getStringExtra("LocalFileName");
				boolean createBackup = intent.getBooleanExtra("CreateBackup", true);

				new DriveTask(credential, type, folderId, uri, fileId, createBackup).execute();
			}
			break;
			// Renaming goes through the forRename factory with the file id and its new name.
			case RENAME:{
				String toRenameid = intent.getStringExtra("ToRenamefileId");
				String newName =intent.getStringExtra("mToRenameNewFilename");
				DriveTask.forRename(listener, credential, toRenameid, newName).execute();
			}
			break;

		}

	}

	public void init(Intent mIntent ){

		// A fresh credential is built on each init with exponential back-off. It has no selected
		// account until chooseAccount or handleActivityResult sets one.
		credential = GoogleAccountCredential
				.usingOAuth2(SystemHelper.getActivity().getApplicationContext(), Arrays.asList(SCOPES))
				.setBackOff(new ExponentialBackOff());
		this.intent = mIntent;

		requestType = intent.getStringExtra(typeExtra);
		// A missing type extra ends the call with no request run and no result sent.
		if(requestType == null){
			return;
		}else if(requestType.equals("LOGOUT")){
			logout();
			return;
		}
		checkAndRun(false);

	}

	public void sendResult(boolean result, ArrayList<String> files, ArrayList<String> dirs,
						   ArrayList<String> mNames,ArrayList<String> mIds,
						   String downloadFileName,String downloadFileId, String realDownloadFileName){

		// The request intent is reused, so its extras travel back together with the results. A new
		// Intent is used only if init was never called.
		Intent toReturn = (intent == null)? new Intent() : intent;
		if(result){
			ArrayList<String> fileList = (files == null) ? new ArrayList<>() : files;
			ArrayList<String> dirList = (dirs == null) ? new ArrayList<>() : dirs;
			Bundle bundle = new Bundle();
			bundle.putString("results", "Thanks Thanks");

			// If either list is given, both are written, with an empty list replacing the missing
			// one, and the type is marked as "DIR".
			if(files != null || dirs != null){
				toReturn.putStringArrayListExtra("files", fileList);
				toReturn.putStringArrayListExtra("dirs", dirList);
				toReturn.putExtra(typeExtra, "DIR");
			}
			// mIds is written only together with mNames.
			if(mNames != null){
				toReturn.putStringArrayListExtra("mNames", mNames);
				toReturn.putStringArrayListExtra("mIds", mIds);
			}

			if (downloadFileName != null){
				toReturn.putExtra("downloadFileName", downloadFileName);
				toReturn.putExtra("downloadFileId", downloadFileId);
				toReturn.putExtra("realDownloadFileName", realDownloadFileName);
			}

			// Every successful result carries the selected account name, which is null after a
			// logout.
			toReturn.putExtra("accountName", credential.getSelectedAccountName());
			MainGarleRaClass.thisClass.ActivityResultHelper(
					GOOGLE_DRIVE_REQUEST_CODE, Activity.RESULT_OK,
					toReturn);
		}else{
			// On failure the request intent goes back unchanged with RESULT_CANCELED.
			MainGarleRaClass.thisClass.ActivityResultHelper(
					GOOGLE_DRIVE_REQUEST_CODE, Activity.RESULT_CANCELED,
					toReturn);
		}
	}

	public void logout(){

		// Removing the stored name and clearing the credential means the next request goes through
		// the account chooser again. The logout itself is then reported as a success.
		if(SystemHelper.getActivityPreferences(Context.MODE_PRIVATE).getString(
				PREF_ACCOUNT_NAME, null) != null)
			SystemHelper.getActivityPreferences(Context.MODE_PRIVATE).edit().remove(
					PREF_ACCOUNT_NAME).commit();
		credential.setSelectedAccount(null);
		sendResult(true,null,null,null,null,null,null,null);
	}
	/**
	 * Called from the on Activity result
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {

		switch(requestCode) {
			case REQUEST_GOOGLE_PLAY_SERVICES:
				if (resultCode == Activity.RESULT_OK) {
					checkAndRun(false);
				} else {
					Log.d("GoogleAddon", "This app requires Google Play Services. Please install " + "Google Play Services on your device and relaunch this app.");
				}
				break;
			case REQUEST_ACCOUNT_PICKER:
				// The picked account is saved with apply, which writes asynchronously. The
				// credential is updated directly, so the rerun does not depend on that write.
				if (resultCode == Activity.RESULT_OK && data != null
						&& data.getExtras() != null) {
					String accountName = data
							.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						
						SharedPreferences settings = SystemHelper.getActivityPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString(PREF_ACCOUNT_NAME, accountName);
						editor.apply();
						credential.setSelectedAccountName(accountName);
						checkAndRun(false);
					}
				}
				break;

			// A refused authorization logs the user out, which also sends the result back.
			case REQUEST_AUTHORIZATION:
				if (resultCode == Activity.RESULT_OK) {
					checkAndRun(false);
				} else {
					logout();
				}

		}
	}

	/**
	 * The dialog is tied to REQUEST_GOOGLE_PLAY_SERVICES, so the user's choice comes back through
	 * handleActivityResult.
	 */
	void showPlayServicesError(int code) {
		Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
				SystemHelper.getActivity(), code, REQUEST_GOOGLE_PLAY_SERVICES);
		dialog.show();
	}
}
