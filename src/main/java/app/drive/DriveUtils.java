/*
 * Static helpers for Drive code. They create local files, format dates and sizes for display,
 * derive backup names and show alert dialogs titled with the drive dialog title. Several of them
 * reach the current activity through SystemHelper.
 */
package app.drive;

import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import garlera.applications.allmakers.StringIds;
import garlera.applications.allmakers.SystemHelper;

/**
* Common utility methods for Google Drive access.
*/
public abstract class DriveUtils {
	/**
	 * When the size is unknown, this text is shown in its place by formatSizeAndDate.
	 */
	public static  String UNKNOWN_TYPE = "unknowntype";

	/**
	* Creates a file in the given directory, or in a new randomly named
	* directory inside the app's files directory if none is given.
	*/
	public static File createFile(String dirPath, String filename) throws IOException {
		File filePath = null;

		if(dirPath == null){
			// The folder name is a random number from 0 to 9999 inside the app's files directory.
			int folderNumber = (int) (Math.random() * 10000);
			File directory = appFilesDir();
			filePath = new File(directory, folderNumber +"");
		}
		else
			filePath = new File(dirPath);

		// An existing writable directory is used as it is, and otherwise mkdirs creates it. Null
		// is returned if the directory cannot be made or the file already exists.
		if(filePath.canWrite() || filePath.mkdirs()){
			filePath = new File(filePath, filename);
			if(filePath.createNewFile())
				return filePath;
		}
		return null;
	}

	public static String formatDate(long millis){

		Date date = new Date(millis);
		return formatDateTime(date);
	}

	/**
	* Given some time, format up a pretty string for the time.
	*/
	public static String formatDateTime(Date date) {

		String text = "";
		// The result is the abbreviated weekday and a comma, then the locale's date, " | ", and
		// the locale's time.
		text += DateFormat.format("E,", date);
		text += " " + DateFormat.getDateFormat(SystemHelper.getActivity()).format(date);
		text += " | ";
		text += DateFormat.getTimeFormat(SystemHelper.getActivity()).format(date);

		return text;
	}

	public static String backupName(String name){
		// Only the last extension is replaced. "a.b.txt" gives "a.b.bak", and "README" gives
		// "README.bak".
		int index = name.lastIndexOf('.');

		if(index != -1)
			return name.substring(0, index+1) + "bak";
		else
			return name + ".bak";
	}

	public static File appFilesDir(){
		return SystemHelper.getActivity().getFilesDir();
	}

	public static String formatSizeAndDate(Long fileSize, Long modificationTime){
		String timeText = "";
		// With no size, the unknown-type text is joined to the date with no separator. The
		// separator is added only after a real size.
		String fileSizeText = UNKNOWN_TYPE;
		if (modificationTime != null) {
			timeText = formatDate(modificationTime);
			timeText +="";
		}
		if(fileSize != null){
			fileSizeText = formatSize(fileSize);
			fileSizeText += " | ";
		}
		return fileSizeText+timeText;
	}

	private static String formatSize(long size){

		// Integer division truncates, so 1536 bytes shows "1 KB" and 1048575 shows "1023 KB".
		if(size  < 1024)
			return size +" Bytes";
		if(size  < 1048576)
			return (size/1024) + " KB";
		if(size  < 1073741824)
			return (size/1048576) + " MB";
		return (size/1073741824) + " GB";
	}
	/**
	 * id is a string resource, passed to setMessage as the dialog body.
	 */
	public static void showDialogResource(int id){
		androidx.appcompat.app.AlertDialog.Builder builder =
				new androidx.appcompat.app.AlertDialog.Builder(SystemHelper.getActivity());


		builder.setTitle(StringIds.driveDialogTitle)

				.setMessage(id);

		builder.show();
	}
	public static void showDialog(String message) {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(SystemHelper.getActivity());

		builder.setTitle(StringIds.driveDialogTitle)

				.setMessage(message);

		builder.show();
	}

}
