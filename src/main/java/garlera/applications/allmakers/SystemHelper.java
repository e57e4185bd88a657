package garlera.applications.allmakers;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import garlera.applications.office.presentations.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import dialogs.NoArmCpuDialog;
import app.dropbox.DropboxFileSystem;

/**
 * Helper class for having most of the Android fuss out of the way. Making a
 * call here, and you'll save a lot of code. Note that all methods and members
 * are static.
 */
abstract public class SystemHelper {

	public static Map objectMap = new HashMap<>();
	public static boolean urlOpening = false;
	public static int operationConfirm = 0;
	public static int operationDefault = 1;

	public static class MessageDialogFragment extends DialogFragment {
		static DialogInterface.OnClickListener positiveListener;
		static DialogInterface.OnClickListener negativeListener;

		public static MessageDialogFragment newInstance(String title, int iconId, String message, int positiveTextId, int negativeTextId, DialogInterface.OnClickListener posiListener, DialogInterface.OnClickListener negaListener) {
			MessageDialogFragment fragment = new MessageDialogFragment();
			Bundle args = new Bundle();
			args.putString("title", title);
			// The "message" key is written only for a non-null message; onCreateDialog then reads
			// null and leaves the dialog without a message.
			if (message != null) {
				args.putString("message", message);
			}
			args.putInt("positivButton", positiveTextId);
			args.putInt("negativButton", negativeTextId);
			args.putInt("icon", iconId);
			fragment.setArguments(args);
			// Setting these overwrites the listeners of any fragment created earlier and not yet
			// shown.
			positiveListener = posiListener;
			negativeListener = negaListener;
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			String title = getArguments().getString("title");
			String message = getArguments().getString("message");
			int positivButton = getArguments().getInt("positivButton");
			int negativButton = getArguments().getInt("negativButton");
			int icon = getArguments().getInt("icon");

			// Listeners live in static fields rather than the arguments bundle, so every dialog
			// uses those of the most recent newInstance call.
			AlertDialog.Builder builder = new AlertDialog.Builder(SystemHelper.getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
					.setIcon(icon)
					.setTitle(title)
					.setPositiveButton(positivButton, positiveListener)
					.setNegativeButton(negativButton, negativeListener);

			if (message != null) {
					builder.setMessage(message);
			}
			return builder.create();
		}
	}

	public static boolean isKeyboardPresent() {

		return keyboardPresent;
	}

	static private boolean keyboardPresent;

	/**
	 * marks that a physical keyboard was found
	 */
	public static void markKeyboardPresent() {
		keyboardPresent = true;
	}

	/**
	 * checks the configuration for a physical keyboard; if one is reported, this is stored to
	 * keyboardPresent, so that it can later be requested using isKeyboardPresent()
	 *
	 * @return true, if the configuration reports a physical keyboard
	 */
	public static boolean checkKeyboardPresent() {

		Fragment fragment = MainGarleRaClass.thisClass;
		if (fragment != null) {
			Resources resources = fragment.getResources();
			if (resources != null) {
				Configuration config = resources.getConfiguration();
				if (config != null) {
					// This only ever sets keyboardPresent to true; a configuration without keys
					// never clears an earlier mark.
					if (config.keyboard != Configuration.KEYBOARD_NOKEYS) {
						// according to configuration there is a physical keyboard
						keyboardPresent = true;
						return true;
					}
				}
			}
		}
		return false;
	}

	public static boolean isNetworkAvailable() {
		boolean result = false;
		ConnectivityManager connectivityManager = (ConnectivityManager)SystemHelper.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager != null) {
			Network network = connectivityManager.getActiveNetwork();
			if(network != null) {
				NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
				if(networkCapabilities != null) {
					// Only Wi-Fi, cellular, Ethernet and Bluetooth transports count; an active
					// network with any other transport gives false.
					if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
							|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
							|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
							|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	public static boolean isPortrait() {
		return SystemHelper.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Works because the screen size constants ascend from small through normal and large to
	 * xlarge; an undefined size (0) counts as not large.
	 */
	public static boolean isLargeScreen() { return SystemHelper.getScreenSizeClass() >= Configuration.SCREENLAYOUT_SIZE_LARGE; }

	public static int getScreenSizeClass() {
		return SystemHelper.getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/**
	 * This acquires an editor for the static preferences.
	 */
	public static SharedPreferences.Editor getPreferenceEditor() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
	}

	/**
	 * Stores the given boolean value with the given key.
	 */
	public static void putBooleanPreference( String prefKey, final boolean value) {
		getPreferenceEditor().putBoolean(prefKey, value).commit();
	}

	/**
	 * Stores the given int value with the given key.
	 */
	public static void putIntPreference( String prefKey, final int value) {
		getPreferenceEditor().putInt(prefKey, value).commit();
	}

	/**
	 * Retrieves the static integer value with the given key, or, if that key
	 * isn't there, the given default.
	 */
	public static int getIntPreference( String prefKey, int defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(prefKey, defaultValue);
	}

	/**
	 * Retrieves the static boolean value with the given key, or, if that key isn't
	 * there, the given default.
	 */
	public static boolean getBooleanPreference( String prefKey, boolean deFault) {
		return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(prefKey, deFault);
	}

	/**
	 * Returns the activity's own preferences, opened with the given mode.
	 */
	public static SharedPreferences getActivityPreferences( int mode) {
		return getActivity().getPreferences(mode);
	}

	/**
	 * Retrieves a String resource from the given resource id.
	 */
	public static String getResourceString( int id) {
		return getActivity().getResources().getString(id);
	}

	/**
	 * Retrieves the size of the current screen.
	 */
	public static Point getScreenSize() {

		Point size = new Point(0, 0);
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getSize(size);
		return size;
	}

	/**
	 * Returns the width and height of the soft keyboard over the window, or 0, 0 while none is
	 * shown or before the window has insets.
	 */
	@SuppressWarnings("deprecation")
	public static Point getSoftKeyboardSize() {
		Point size = new Point(0, 0);
		GarleRaActivity activity = getActivity();
		if (activity != null && activity.getWindow() != null) {
			View root = activity.getWindow().getDecorView();
			WindowInsets insets = root.getRootWindowInsets();
			if (insets != null) {
				// Below API 30 the system window inset minus the stable one (the navigation bar) is
				// the keyboard.
				int height = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? insets.getInsets(WindowInsets.Type.ime()).bottom
						: insets.getSystemWindowInsetBottom() - insets.getStableInsetBottom();
				if (height > 0) {
					size.x = root.getWidth();
					size.y = height;
				}
			}
		}
		return size;
	}

	/**
	 * True when there is no activity or action bar, or the action bar is not showing.
	 */
	public static boolean isActionBarHidden() {
		GarleRaActivity activity = getActivity();
		ActionBar actionBar = (activity != null) ? activity.getActionBar() : null;
		return actionBar == null || !actionBar.isShowing();
	}

	/**
	 * True while the OpenGL layer is usable (eglState 3): the document is drawn there, so the frame
	 * view over it must draw nothing of its own (focus highlight, scroll bars).
	 */
	public static boolean isDrawingSuppressed() {
		return MainGarleRaClass.openGlLayer != null && MainGarleRaClass.openGlLayer.eglState == 3;
	}

	/**
	 * Returns the input method manager of the active activity, or null.
	 */
	public static InputMethodManager getInputMethodManager() {
		Context context = getActivity();
		if (context != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				return inputMethodManager;
			}
		}
		return null;
	}

	/**
	 * Reads a UTF-16LE string of numChars characters at the given offset of a raf.
	 */
	public static String readUtf16String( RandomAccessFile raf, int offset, int numChars) throws IOException {

		// Two bytes per UTF-16 code unit, so numChars 5 reads 10 bytes starting at offset.
		int len = 2 * numChars;
		byte[] bytes = new byte[len];
		raf.seek(offset);
		raf.read(bytes, 0, len);
		return new String(bytes, 0, len, "UTF-16LE");
	}

	/**
	 * Helper method for reading dwords out of a raf.
	 */
	public static int readDwordAt( RandomAccessFile raf, int offset) throws IOException {

		byte[] bPartialFile = new byte[4];
		raf.seek(offset);
		raf.read(bPartialFile, 0, 4);
		return MainGarleRaClass.getDword(bPartialFile, 0);
	}

	/**
	 * Collects the system font files, each prefixed with the language code of its font family.
	 */
	public static List getSystemFontFiles() {
		List<String> fontFiles = new ArrayList<>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// fonts.xml is preferred; fallback_fonts.xml is read only when fonts.xml is absent,
			// and isFontsXml selects the matching element layout below.
			File configFile = new File("/system/etc/fonts.xml");
			boolean isFontsXml;
			if (configFile.exists()) {
				isFontsXml = true;
			} else {
				configFile = new File("/system/etc/fallback_fonts.xml");
				isFontsXml = false;
			}
			if (isFontsXml || configFile.exists()) {
				FileInputStream stream = new FileInputStream(configFile);
				DocumentBuilder builder = factory.newDocumentBuilder();
				if (builder != null) {
					Document document = builder.parse(stream);
					if (document != null) {
						Element root = document.getDocumentElement();
						if (root != null) {
							// fonts.xml lists <family> elements, fallback_fonts.xml lists <file> elements
							NodeList entries;
							if (isFontsXml) {
								entries = root.getElementsByTagName("family");
							} else {
								entries = root.getElementsByTagName("file");
							}
							if (entries != null) {
								int count = entries.getLength();
								for (int i = 0; i < count; i++) {
									Node entry = entries.item(i);
									if (entry != null && entry.getNodeType() == Node.ELEMENT_NODE) {
										if (isFontsXml) {
											NodeList fonts = ((Element) entry).getElementsByTagName("font");
											if (fonts != null) {
												int fontCount = fonts.getLength();
												for (int j = 0; j < fontCount; j++) {
													Node font = fonts.item(j);
													if (font != null) {
														String text = font.getTextContent();
														if (text != null) {
															String fontName = text.trim();
															String code = getFontLanguageCode(((Element) entry).getAttribute("lang"));
															// Families without a lang attribute ("D") or with an
															// unlisted language ("U") are dropped here, but the
															// fallback_fonts.xml branch keeps them.
															if (code != null && !code.equals("D") && !code.equals("U")) {
																// Each entry is the one-letter code glued to the
																// path, e.g. "J" and "a.ttf" give
																// "J/system/fonts/a.ttf".
																fontFiles.add(code + "/system/fonts/" + fontName);
															}
														}
													}
												}
											}
										} else {
											Node firstChild = entry.getFirstChild();
											if (firstChild != null) {
												String fontName = firstChild.getNodeValue();
												if (fontName != null) {
													fontFiles.add(getFontLanguageCode(((Element) entry).getAttribute("lang")) + "/system/fonts/"
															+ fontName);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// the font list stays as far as it was read
		}
		return fontFiles;
	}

	/**
	 * Maps a font family language attribute to a one-letter code: "D" if there is none,
	 * "U" for any other language.
	 */
	public static String getFontLanguageCode(String lang) {
		if (lang != null) {
			// Exact matches are tested before the contains() checks, so a list such as
			// "zh-Hans,zh-Hant" falls through to "S" because zh-Hans is tested first.
			if (lang.equals("zh-Hans")) {
				return "S";
			}
			if (lang.equals("zh-Hant")) {
				return "C";
			}
			if (lang.equals("ja")) {
				return "J";
			}
			if (lang.equals("ko")) {
				return "K";
			}
			if (lang.equals("thai")) {
				return "T";
			}
			// "arabic" maps to "A" only when build type bit 0x400 is set; otherwise it becomes
			// "U".
			if ((MainGarleRaClass.buildType & MainGarleRaClass.BUILDJAVAFLAG_ARABICFONT) != 0 && lang.equals("arabic")) {
				return "A";
			}
			if (lang.contains("zh-Hans")) {
				return "S";
			}
			if (lang.contains("zh-Hant")) {
				return "C";
			}
			return "U";
		}
		return "D";
	}

	/**
	 * Opens the given url with a browser.
	 */
	public static void openUrl(Context context, String url) {
		// The flag is set and never cleared in this method, so later calls return at once until
		// other code resets it.
		if(urlOpening) {
			return;
		}
		urlOpening = true;
		String fixedUrl = SystemHelper.toHttpUrl(url);
		Intent browserIntent = null;

		browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fixedUrl));
		List<ResolveInfo> resolvedActivityList = context.getPackageManager().queryIntentActivities(browserIntent, 0);
		// With no activity able to handle the intent, an error dialog with an empty message is
		// shown instead.
		if(resolvedActivityList.size() == 0) {
			SystemHelper.showMessageDialog("");
			return;
		}
		context.startActivity(browserIntent);
	}

	public static void openHelpPdf(int iLang) {
		// The name is appPrefix followed by "nx_de.pdf" for German and "nx_en.pdf" for every other
		// language.
		String fileName = getActivity().userDir + "nx";
		if(iLang == GarleRaActivity.LANGUAGE_GERMAN) {
			fileName += "_de";
		} else {
			fileName += "_en";
		}
		fileName +=  ".pdf";

		File helpDir = getHelpDir();
		File temp = new File(helpDir, fileName);
			Log.d("pdfHelp", "openHelpFileForView name= " + temp.getAbsolutePath());

		// The asset is copied only when no file exists yet, so an existing copy is never replaced.
		if(!temp.exists()) {
			Log.d("pdfHelp", "file not exists");
			copyAsset(SystemHelper.getActivity().getAssets(), fileName, temp.getAbsolutePath());
		} else {
			Log.d("pdfHelp", "file exists");
		}

		MainGarleRaClass.sendDocument(MainGarleRaClass.SENDFLAGS_PDF, temp, temp.getName());
	}

	/**
	 * Returns the "help" folder inside the home path, creating it if needed.
	 */
	public static File getHelpDir() {

		File helpDir = new File(MainGarleRaClass.getHomePath(null), "help");
		if (!helpDir.exists()) {
			// mkdir creates only the last level; the File is returned even if creation failed.
			helpDir.mkdir();
		}
		return helpDir;
	}

	/**
	 * Returns the "cache" folder inside the home path, or null if it can neither be written nor created.
	 */
	public static File getHomeCacheDir() {

		File cacheDir = new File(MainGarleRaClass.getHomePath(null), "cache");
		// canWrite is also false for a folder that does not exist yet, which is what triggers the
		// mkdir.
		if (!cacheDir.canWrite() && !cacheDir.mkdir()) {
			return null;
		}
		return cacheDir;
	}

	/**
	 * Simple wrapper for Activity.startActivityForResult.
	 *
	 * For starting an openFileDialog and for handling the resulting URI.
	 *
	 * @param dialogAction: the appropriate intent action
	 * @param name: name of the new file (null if it isn't a file in the sense of a create dialog)
	 * @param mimeType: mime type of the files to offer
	 * @param requestCode to identify the request in the activity result
	 */
	public static void openFileDialog(String dialogAction, String name, String mimeType, int requestCode) {

		Intent intent;

		intent = new Intent(dialogAction);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mimeType);
		if (name != null) {
			intent.putExtra(Intent.EXTRA_TITLE, name);
		}
		// Without a matching document picker the request is dropped silently; the log line below
		// runs either way.
		try {
			SystemHelper.getActivity().startActivityForResult(intent, requestCode);
		} catch (android.content.ActivityNotFoundException ex) {
			// nothing
		}
		Log.d("SAF", "OpenNativeFileDialog requestCode=" + requestCode + " type= " + mimeType);
	}

	public static void handleOpenFileOperation(int operation, String name) {
		AlertDialog.Builder alertDialogBuilder;

		String fileName = name;
			Log.d("SAF", "OpenNativeFileDialog operation=" + operation);

		// if there is a temp file, switch to the temp file name
		if (name != null && name.indexOf("aTmpUriFile_") != -1) {
			fileName = name.substring(12);
		}

		// Any operation other than operationConfirm opens the picker for all types with request
		// code 40.
		if (operation == operationConfirm) {
			// alert the user, that there can not be more files because there is one active by now
			alertDialogBuilder = SystemHelper.createDialogBuilder(false);
			alertDialogBuilder.setMessage(R.string.alert_no_more_file_yet).setTitle(R.string.alert_no_more_file_yet)
					.setPositiveButton(R.string.alert_no_more_file_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					})
					.setNegativeButton(R.string.alert_no_more_file_Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			Dialog alert = alertDialogBuilder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
		}
		else {
			// trigger event to show the open file dialog
			SystemHelper.openFileDialog(Intent.ACTION_OPEN_DOCUMENT, null, "*/*", 40);
		}
	}

	/**
	 * Creates a dialog builder with the dark or the light alert theme.
	 */
	public static AlertDialog.Builder createDialogBuilder(boolean dark) {
		return new AlertDialog.Builder(getActivity(),
				dark ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert);
	}

	public static void updateNoArmCpuWarning(boolean fatal) {

		if (isX86Device()) {

			if (fatal) {

				NoArmCpuDialog.show(true);

			} else {
				// The preference defaults to true, so the warning appears until false has been
				// stored under this key.
				if (getBooleanPreference("DO_NOT_SHOW_NO_ARM_CPU", true)) {

					NoArmCpuDialog.show(false);
				}
			}
		}
	}

	public static boolean isX86Device() {
		boolean isX86 = false;

		// Each source counts as x86 when it starts with "x86" or "intel", ignoring case; the three
		// sources are checked the same way.
		String abi = Build.CPU_ABI;
		if(abi != null) {
			int abiLen = abi.length();
			if (abiLen >= 3) {
				if (abi.substring(0, 3).equalsIgnoreCase("x86")) {
					isX86 = true;
				}
			}
			if (abiLen >= 5) {
				if (abi.substring(0, 5).equalsIgnoreCase("intel")) {
					isX86 = true;
				}
			}
		}

		abi = Build.CPU_ABI2;
		if(abi != null) {
			int abiLen = abi.length();
			if (abiLen >= 3) {
				if (abi.substring(0, 3).equalsIgnoreCase("x86")) {
					isX86 = true;
				}
			}
			if (abiLen >= 5) {
				if (abi.substring(0, 5).equalsIgnoreCase("intel")) {
					isX86 = true;
				}
			}
		}
		abi = System.getProperty("os.arch");
		if(abi != null) {
			int abiLen = abi.length();
			if (abiLen >= 3) {
				if (abi.substring(0, 3).equalsIgnoreCase("x86")) {
					isX86 = true;
				}
			}
			if (abiLen >= 5) {
				if (abi.substring(0, 5).equalsIgnoreCase("intel")) {
					isX86 = true;
				}
			}
		}

		// look at the values in /proc/cpuinfo
		if(!isX86) {
			try {
				if ((new File("/proc/cpuinfo")).exists()) {
					BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
					String line;
					while (((line = br.readLine()) != null) && !isX86) {
						// The limit 2 keeps any further colons inside the value part.
						String[] pair = line.split(":", 2);
						if (pair != null && pair.length > 1) {
							String val = pair[1].trim();
							if (val != null) {
								int valLen = val.length();
								if (valLen >= 3) {
									if (val.substring(0, 3).equalsIgnoreCase("x86")) {
										isX86 = true;
									}
								}
								if (valLen >= 5) {
									if (val.substring(0, 5).equalsIgnoreCase("intel")) {
										isX86 = true;
									}
								}
							}
						}
					}
					br.close();
				}
			} catch (IOException ex) {
			}
		}
		return isX86;
	}

	public static String getStringById(int id) { return getActivity().getString(id); }

	public static String getFormattedString(int id, String insertedString) {

		// Only the first "%s" is replaced, and insertedString is a regex replacement, so a "$" or
		// "\" in it is interpreted.
		return getActivity().getString(id).replaceFirst("%s", insertedString);
	}

	/**
	 * return the context for this active Activity.
	 */
	public static GarleRaActivity getActivity() {
		return GarleRaActivity.current;
	}

	/**
	 * Convert, for example "test.odt" to "test.bak".
	 */
	public static String backupFileName(String fileName) {

		String bakName = "";
		// The last dot anywhere in the string is used: "a.b.odt" gives "a.b.bak", and "readme"
		// gives "readme.bak".
		int index = fileName.lastIndexOf('.');
		if (index != -1) {
			bakName = fileName.substring(0, index + 1);
			bakName = bakName + "bak";
		} else {
			bakName = fileName + ".bak";
		}
		return bakName;
	}

	/**
	 * Helper method for reading a bitmap out of a raf, starting at the first signature found
	 * at a 4-byte boundary from the given index.
	 */
	public static Drawable readBitmapDrawable(RandomAccessFile raf, int index, int length) throws IOException {

		byte[] bheader = new byte[8];
		int offset = -1;
		// The scan starts at index rounded down to a multiple of 4, e.g. index 10 starts at 8,
		// then tries 12, 16 and so on, with no upper bound.
		int startOffset = index / 4;
		while (offset == -1) {
			int raOffset = 4 * (startOffset);
			raf.seek(raOffset);
			raf.read(bheader, 0, 8);
			if (Arrays.equals(bheader, HistoryFiles.pngSignature)) {
				offset = raOffset;
			}
			startOffset++;
		}

		BitmapDrawable bitmapDrawable = null;
		// length bytes are read from the signature position, not from index; a failed decode
		// returns null.
		byte[] bgraphics = new byte[length];
		raf.seek(offset);
		raf.read(bgraphics, 0, length);
		Bitmap bitmap = BitmapFactory.decodeByteArray(bgraphics, 0, bgraphics.length);
		if (bitmap != null) {
			bitmapDrawable = new BitmapDrawable(SystemHelper.getActivity().getResources(), bitmap);
		}
		return bitmapDrawable;
	}

	/**
	 * helper function for copying a stream.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {

		// The streams are neither flushed nor closed here; that stays with the caller.
		final int BUFFER_SIZE = 1024;
		byte[] buffer = new byte[BUFFER_SIZE];

		for (;;) {
			int count = input.read(buffer);
			if (count == -1) {
				break;
			}
			output.write(buffer, 0, count);
		}
	}

	/**
	 * Copies an asset to a given path.
	 */
	public static boolean copyAsset(AssetManager assetManager, String assetName, String copyPath) {

		// Any exception, including a missing asset, makes this return false.
		boolean result = false;
		try {
			InputStream myInput;
			myInput = assetManager.open(assetName);
			File destFile = new File(copyPath);
			destFile.createNewFile();
			OutputStream myOutput = new FileOutputStream(copyPath);
			copyStream(myInput, myOutput);
			myInput.close();
			myOutput.flush();
			myOutput.close();
			myOutput = null;
				Log.d("pdfHelp", "copyAsset ok");
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
				Log.d("pdfHelp", "copyAsset failed");
		}
		return result;
	}

	/**
	 * Log a debug message.
	 */
	public static void logDebug(String message) {
		Log.d("garlera", message);
		return;
	}

	/**
	 * Returns if any dictionary is installed.
	 */
	public static boolean hasDictionaryInstalled() {
		Log.d("Dict", "begin existAnyDictionary()");

		String hunspellPath = MainGarleRaClass.getHomePath(null) + "hunspell/";
		File hunspellDir = new File(hunspellPath);
		if (hunspellDir.exists()) {
			File[] files = hunspellDir.listFiles();
			// Any subfolder of "hunspell" counts as an installed dictionary.
			for (File file : files) {
				if (file.isDirectory()) {
					Log.d("Dict", "Folder Name = " + file.getName());
					if (!file.getName().equals(".") && !file.getName().equals("..")) {
						return true;
					}
				}
			}
		}
		String spellPath = MainGarleRaClass.getHomePath(null) + "spell/";
		File spellDir = new File(spellPath);
		if (spellDir.exists()) {
			File[] files = spellDir.listFiles();
			for (File file : files) {
				// In "spell", a file whose path ends in "zip.status" counts as an installed
				// dictionary.
				if (file.getAbsolutePath().endsWith("zip.status")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * deletes the contents of a directory recursively
	 */
	public static boolean deleteRecursively(File dir) {

		if (dir == null) {
			return false;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return false;
		}
		boolean success = true;

		for (File file: files) {
			if (file != null) {
				if (file.isDirectory()) {
					// The result of the recursive call is ignored; a subfolder that could not be
					// emptied shows up when its own delete fails.
					deleteRecursively(file);
				}
				// Once success is false, the short-circuit skips delete() for the remaining
				// entries, though subfolders are still emptied.
				if (!success || !file.delete()) {
					success = false;
				}
			}
		}
		return success;
	}

	/**
	 * creates a new numbered directory inside the cache dir, or returns null
	 */
	public static File createTempDir() {

		File maxetaDir = null;
		// Starts at a random number 0..99998; the modulo keeps names within 0..99999 as the
		// counter moves past existing folders.
		int maxetaCount = (int) (Math.random() * 99999);
		do {
			maxetaDir = new File(getActivity().getCacheDir().getAbsolutePath(), maxetaCount % 100000 + "");
			maxetaCount++;
		} while (maxetaDir.exists());
		// Another process may create the chosen folder between the exists check and mkdir, in
		// which case null is returned.
		if (maxetaDir.mkdir()) {
			return maxetaDir;
		}
		return null;
	}

	/**
	 * creates a new file with the given name, in the given directory or in a numbered cache directory
	 */
	public static File createTempFile(String prefix, String suffix) throws IOException {

		File tempFile = null;

		// With no prefix, candidate folders are named 10000..99999 in the cache dir; e.g.
		// candidate 89999 tries "99999", then wraps to candidate 0 and tries "10000".
		if(prefix == null) {
			int candidate = (int) (Math.random() * 90000);
			int firstCandidate = candidate;
			do {
				tempFile = SystemHelper.createFileInDir(candidate + 10000, prefix, suffix);
				candidate++;
				candidate %= 90000;
			} while ((tempFile == null) && (candidate != firstCandidate));
		} else {
			// With a prefix, it is used as the folder path and suffix as the file name; the
			// candidate number is unused.
			tempFile = SystemHelper.createFileInDir(0, prefix, suffix);
		}
		return tempFile;
	}

	/**
	 * return null if fails, otherwise return selected or created file handler
	 */
	public static File createFileInDir(int candidate, String prefix, String suffix) throws IOException {

		File fileHandler;
		if(prefix == null) {
			fileHandler = new File(SystemHelper.getActivity().getCacheDir().getAbsolutePath() + "/" + candidate);
		} else {
			fileHandler = new File(prefix);
		}
		// A folder that does not exist is created; if that fails, null is returned.
		if(!fileHandler.canWrite() && !fileHandler.mkdir()) {
			return null;
		}
		File file = new File(fileHandler, suffix);
		// An already existing file gives null rather than the existing file.
		if(file.createNewFile()) {
			return file;
		} else {
			return null;
		}
	}

	/**
	 * copy file newFile to oldFile path
	 */
	public static void copyFile(File newFile, File oldFile) throws IOException {

		InputStream myInput;
		myInput = new FileInputStream(newFile);
		// Copies from newFile into oldFile, overwriting oldFile's contents.
		OutputStream myOutput = new FileOutputStream(oldFile);
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		//Close the streams
		myOutput.close();
		myInput.close();
	}

	/**
	 * prepends "http://" unless the url starts with http://, https:// or market://
	 */
	public static String toHttpUrl(String url) {

		String lowerUrl = url.toLowerCase(Locale.getDefault());
		if(!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://") && !lowerUrl.startsWith("market://")) {
			url = "http://" + url;
		}
		return url;
	}

	public static String formatTimestamp(long timestamp) {

		Date date = new Date(timestamp);
		return formatDate(date);
	}

	public static String formatDate(Date date) {

		String formatted;
		formatted = "";
		// Produces the abbreviated weekday and a comma, then the locale's short date, " | " and
		// the locale's time.
		formatted += DateFormat.format("E,", date);
		formatted += " " + DateFormat.getDateFormat(getActivity()).format(date);
		formatted += " | " + DateFormat.getTimeFormat(getActivity()).format(date);
		return formatted;
	}

	/**
	 * show dialog with info text for user
	 */
	public static void showStringDialog(int stringId) {
		String message;

		message = SystemHelper.getActivity().getResources().getString(stringId);
		if(message != null) {
			SystemHelper.showMessageDialog(message);
		}
	}

	/**
	 * show dialog with info text for user
	 */
	public static void showMessageDialog(String message) {
		// The title is always the error string, whatever the message says.
		int titleId = R.string.alertdialog_error;
		String alertdialog_error = SystemHelper.getActivity().getString(titleId);

		BillingBridge.showPopupDialog(0, 0, 65584, alertdialog_error, message);
	}

	/**
	 * Shares a PDF file through a chooser, after copying it to the "export" folder.
	 * @param file: the PDF file
	 * @param name: name of the shared file, made to end with ".pdf"
	 * @param appPackage: package to share with, or null
	 */
	public static void sharePdf(File file, String name, String appPackage) {
		Context context = getActivity();
		if (context != null) {
			Intent targetIntent = new Intent();
			targetIntent.setAction(Intent.ACTION_SEND);
			File directory = new File(MainGarleRaClass.getHomePath(null), "export");
			if (!directory.exists()) {
				directory.mkdirs();
			}
			// "report.docx" becomes "report.pdf"; a leading dot, as in ".x", only gets ".pdf"
			// appended; an empty name takes the file's own name plus ".pdf".
			if (name != null && !name.endsWith(".pdf")) {
				if (name.indexOf(".") > 0) {
					name = name.substring(0, name.lastIndexOf(".")) + ".pdf";
				} else if (name.length() > 0) {
					name = name + ".pdf";
				} else {
					name = file.getName() + ".pdf";
				}
			}
			if (name == null) {
				name = file.getName();
				if (name != null && !name.endsWith(".pdf")) {
					name = name + ".pdf";
				}
			}
			if (name != null) {
				File shareFile = new File(directory, name);
				try {
					// If the copy into "export" fails, the original file is shared instead.
					SystemHelper.copyFile(file, shareFile);
					file = shareFile;
				} catch (IOException e) {
					// share the original file
				}
				String packageName = context.getPackageName();
				Uri fileUri;
				if (packageName != null) {
					// FileProvider rejects files outside its configured paths, in which case a
					// plain file Uri is used.
					try {
						fileUri = FileProvider.getUriForFile(context, packageName + ".fileprovider", file);
					} catch (IllegalArgumentException e) {
						fileUri = Uri.fromFile(file);
					}
				} else {
					fileUri = Uri.fromFile(file);
				}
				if (fileUri != null) {
					targetIntent.setDataAndType(fileUri, "application/pdf");
					targetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					targetIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
					if (appPackage != null) {
						targetIntent.setPackage(appPackage);
					}
				}
				Intent chooserIntent = Intent.createChooser(targetIntent, name);
				if (chooserIntent != null) {
					context.startActivity(chooserIntent);
				}
			}
		}
	}

	public static String buildSystemInfoReport() {
		StringBuilder builder = new StringBuilder();

		builder.append(formatInfoLine("Android OS Version", Build.VERSION.RELEASE));
		builder.append(formatInfoLine("Manufacturer", Build.MANUFACTURER));
		builder.append(formatInfoLine("Model (Model Number in About)", Build.MODEL));
		builder.append(formatInfoLine("Product Name", Build.PRODUCT));

		builder.append("\n");
		builder.append(formatInfoLine("Oem Brand", Build.BRAND));
		builder.append(formatInfoLine("Industrial Design Name", Build.DEVICE));
		builder.append(formatInfoLine("Hardware Name", Build.HARDWARE));
		builder.append(formatInfoLine("Underlying Board", Build.BOARD));

		builder.append("\n");
		builder.append(formatInfoLine("Build ID String (Build Number in About)", Build.DISPLAY));
		builder.append(formatInfoLine("Unique Build ID", Build.FINGERPRINT));
		builder.append(formatInfoLine("Generic ID", Build.ID));
		builder.append(formatInfoLine("System Bootloader Version", Build.BOOTLOADER));
		builder.append(formatInfoLine("Host", Build.HOST));
		builder.append(formatInfoLine("Build Tags", Build.TAGS));
		builder.append(formatInfoLine("Build Type", Build.TYPE));
		builder.append(formatInfoLine("Build Alternate Info", "unknown"));

		builder.append("\n");
		builder.append(formatInfoLine("Linux OS Kernel Architecture", System.getProperty("os.arch")));
		builder.append(formatInfoLine("Linux OS Kernel Name", System.getProperty("os.name")));
		builder.append(formatInfoLine("Linux OS Kernel Version (Kernel Version in About)", System.getProperty("os.version")));

		builder.append("\n");
		builder.append(formatInfoLine("Java VM Vendor", System.getProperty("java.vendor")));
		builder.append(formatInfoLine("Java VM URL", System.getProperty("java.vendor.url")));
		builder.append(formatInfoLine("Java VM Location", System.getProperty("java.home")));
		builder.append(formatInfoLine("Java Class Path", System.getProperty("java.class.path")));
		builder.append(formatInfoLine("Java IO TmpDir", System.getProperty("java.io.tmpdir")));
		builder.append(formatInfoLine("Java Library Path", System.getProperty("java.library.path")));
		builder.append(formatInfoLine("VM Implementation Vendor", System.getProperty("java.vm.vendor")));
		builder.append(formatInfoLine("VM Implementation Name", System.getProperty("java.vm.name")));
		builder.append(formatInfoLine("VM Implementation Version", System.getProperty("java.vm.version")));
		builder.append(formatInfoLine("VM Libraries Vendor", System.getProperty("java.specification.vendor")));
		builder.append(formatInfoLine("VM Libraries Name", System.getProperty("java.specification.name")));
		builder.append(formatInfoLine("VM Libraries Version", System.getProperty("java.specification.version")));
		builder.append(formatInfoLine("VM Specification Vendor", System.getProperty("java.vm.specification.vendor")));
		builder.append(formatInfoLine("VM Specification Name", System.getProperty("java.vm.specification.name")));
		builder.append(formatInfoLine("VM Specification Version", System.getProperty("java.vm.specification.version")));
		builder.append(formatInfoLine("System Class Path", System.getProperty("java.class.path")));
		builder.append(formatInfoLine("File Separator", System.getProperty("file.separator")));
		builder.append(formatInfoLine("Path Separator", System.getProperty("path.separator")));
		builder.append(formatInfoLine("Base of non-absolute paths", System.getProperty("user.dir")));

		return builder.toString();
	}

	private static String formatInfoLine(String name, String value) {
		StringBuilder builder = new StringBuilder();

		builder.append(name).append(": ");
		if(value != null) {
			builder.append(value);
		} else {
			// Missing properties show as "*null*" so that every line keeps its label.
			builder.append("*null*");
		}
		builder.append("\n");

		return builder.toString();
	}

	/**
	 * Entries have the form "label/package"; the default entry is placed at index 0, so the result
	 * is one longer than the input.
	 */
	public static String[] prependDefaultOption(String[] labelAndPackageList) {
		String[] resultList = new String[labelAndPackageList.length + 1];

		System.arraycopy(labelAndPackageList, 0, resultList, 1, labelAndPackageList.length);
		resultList[0] = SystemHelper.getActivityString(R.string.pdf_share_default) + "/" + SystemHelper.getActivity().getResources().getString(R.string.pdf_share_default_package);

		return resultList;
	}

	/**
	 * Retrieves a string through the resource lookup of the active activity.
	 *
	 * @param stringId the resource id of the string
	 */
	public static String getActivityString(int stringId) {
		return getActivity().getResourceString(stringId);
	}

	/**
	 * returns true if the build type flag 0x8000 is set
	 */
	public static boolean isBuildFlagSet() {
		return (MainGarleRaClass.buildType & MainGarleRaClass.BUILDJAVAFLAG_RUAN) != 0;
	}

	public static boolean isGoogleDriveEntry(String uriFilePath) {
		// Also true for paths starting with DropboxFileSystem.rootName.
		return (uriFilePath.startsWith("Google Drive") || (uriFilePath.startsWith(DropboxFileSystem.rootName)));
	}

	/*
	 * Is APC support enabled
	 */
	public static boolean isApcEnabled() {
		return MainGarleRaClass.apc.supportsFeature();
	}

	public static String[] getPdfShareTargets() {
		Intent sendIntent;
		List<ResolveInfo> appsList;
		String[] result;

		PackageManager pm = SystemHelper.getActivity().getPackageManager();
		sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("application/pdf");
		appsList = pm.queryIntentActivities(sendIntent, 0);
		// One "label/package" entry per activity that accepts a sent PDF, in the order the package
		// manager returns them.
		result = new String[appsList.size()];
		int i = 0;
		for (ResolveInfo appEntry : appsList) {
			ActivityInfo appEntryActivityInfo = appEntry.activityInfo;
			result[i] = appEntryActivityInfo.loadLabel(pm).toString() + "/" + appEntryActivityInfo.packageName;
			Log.d("bbDebug", "label and package: " + result[i]);
			i++;
		}
		// Now add default entry
		result = prependDefaultOption(result);

		return result;
	}

}
