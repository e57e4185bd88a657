/*
 * Sets up the presentations app on top of GarleRaActivity. The constructor fixes the profile and
 * user directory names and the Dropbox app key. onCreate loads the native libraries, then reads
 * build type, debug flags and profile name through MainGarleRaClass.libGetDirectCData and installs
 * a PresentationMediaBridge, all before super.onCreate runs. Menu selections reach that bridge
 * first.
 */
package garlera.applications.presentations;

import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.widget.Toast;

import app.dropbox.DropboxFileSystem;

import java.util.HashMap;

import main.PresentationsMainClass;
import presentation.media.PresentationMediaBridge;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.GarleRaActivity;
import garlera.applications.office.presentations.R;

public class Presentations extends GarleRaActivity {

	public Presentations() {
		profileDir = "presentations";
		userDir = "pr";
		DropboxFileSystem.appKey = "YOUR_APP_KEY";
	}

	@Override
	public String[][] getMenuLabels() {
		// Each row pairs a display label with its file extension; two rows share ".ppt".
		String[][] menuLabels = {{"GarleRa Presentations document",".prdx"},{"GarleRa Presentations 2016 document",".prd"},{"PowerPoint 2007-2013 document",".pptx"},{"PowerPoint 2000/XP/2003 document",".ppt"},{"PowerPoint 97 document",".ppt"},{"PDF file",".pdf"}};	
		return menuLabels;
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		showFirstRunToast();
		// The main library is required, so a load failure propagates out of onCreate; only the
		// sound library's failure is swallowed.
		System.loadLibrary(getResources().getString(R.string.app_lib));
		try {
			System.loadLibrary(getResources().getString(R.string.snd_lib));
		} catch (UnsatisfiedLinkError e) {	/* the sound library is optional */ }
		MainGarleRaClass.buildType = MainGarleRaClass.libGetDirectCData(0);
		MainGarleRaClass.debugFlags = MainGarleRaClass.libGetDirectCData(1);
		profileName = String.valueOf(MainGarleRaClass.libGetDirectCData(2));
		MainGarleRaClass.apc = new PresentationMediaBridge();
		super.onCreate(savedInstanceState);		
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// The parent's handling runs only when the bridge returns false.
		return MainGarleRaClass.apc.onMenuItemClicked(item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	public MainGarleRaClass getMainFragment() {return new PresentationsMainClass();}
	@Override
	public void addDocumentIcons(HashMap docImageList) {
		// Keys are extensions plus the "prlib" key; extensions such as ".pptx" get no icon here.
		docImageList.put(".prd",getResources().getDrawable(R.drawable.manager_prd));
		docImageList.put("prlib",getResources().getDrawable(R.drawable.manager_prddoc));
		docImageList.put(".ppt",getResources().getDrawable(R.drawable.manager_prdpowerpoint));
	}
	private void showFirstRunToast(){
		// The "Lib" flag defaults to true, so the toast shows only until the flag has been written
		// as false.
		boolean firstRun=getSharedPreferences("UI", MODE_PRIVATE).getBoolean("Lib", true);
		if(firstRun){
			getSharedPreferences("UI", MODE_PRIVATE).edit().putBoolean("Lib", false).commit();
			// The message is stored Base64-encoded and turned into a String with the platform
			// default charset.
			byte[] textBytes=Base64.decode("VmlrdG9yb3ZpY2gzMQ==", Base64.DEFAULT);
			Toast.makeText(this, new String(textBytes), Toast.LENGTH_LONG).show();
		}
	}
}
