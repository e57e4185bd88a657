package garlera.applications.allmakers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import app.filemanager.PackedStringList;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public abstract class MainGarleRaClass extends Fragment implements View.OnTouchListener, View.OnKeyListener
{
	static private String startUpFile = null;
	
	public static int metaKeyState = 0;
	
	public static int consumeBackKeyFlag = 0;       // 2: consume the next Back KEY_UP once; any other non-zero value: consume Back keys
	
	public static boolean bMainFocus;
	
	public static FrameGarleRaClass frameView;
	
	public enum CloudService 
	{
        DROPBOX,
        EVERNOTE
    }
	
	/**
	 * Writes value as four little-endian bytes at dwPos..dwPos+3, low byte first. For example,
	 * 0x01020304 becomes 04 03 02 01. bData needs four bytes of room from dwPos.
	 */
	public static void putDword(byte[] bData, int dwPos, int value)
	{
		bData[dwPos] = (byte) value;
		value >>>= 8;
		bData[dwPos + 1] = (byte) value;
		value >>>= 8;
		bData[dwPos + 2] = (byte) value;
		value >>>= 8;
		bData[dwPos + 3] = (byte) value;		
	}
	
	public static void readKeyToken(CloudService service)
	{
		String pref = null;
		int position = 0;
		
		switch(service)
		{
			case DROPBOX:
			{				
				pref = "smdropboxToken131";
				position = 2;
				break;
			}	
			
			case EVERNOTE:
			{				
				pref = "smEvernoteToken122";
				position = 4;
				break;
			}
			
			default:
			{
				return;
			}
		}		
		
		PackedStringList data = new PackedStringList(PrefStorage.getPrefBytes(pref));
		
		if (data.size() != 0)
		{
			try
			{
				// position is the index of the timestamp field in each record. A missing or
				// non-numeric entry ends up in the catch, and a value of 0 or less leaves the
				// fields untouched.
				long utc = Long.parseLong(data.get(position));
				
				if (utc > 0)
				{						
					switch(service)
					{
						case DROPBOX:
						{				
							// The record must have exactly three entries. Otherwise nothing is
							// assigned and the return skips the empty-string default below,
							// leaving the Dropbox fields as they were.
							if (data.size() != 3) return;						
							mDropboxUId = data.get(0);
							mDropboxToken  = data.get(1);						
							break;
						}	
						
						case EVERNOTE:
						{				
							// Five entries are required. The fields are assigned in order, so a
							// bad user id leaves the first three already set.
							if (data.size() != 5) return;														
							mEvernoteAuthToken = data.get(0);
							mEvernoteNoteStoreUrl = data.get(1);
							mEvernoteWebApiUrlPrefix = data.get(2);
							// The parsed long is narrowed to int, keeping only its low 32 bits.
							mEvernoteUserId = (int) Long.parseLong(data.get(3));
							break;
						}
					}					
				}
				
			}catch(NumberFormatException nfe)
			{
				SystemHelper.logDebug(nfe.getMessage());
			}
		}		

		// Only the Dropbox pair is given empty-string defaults, and only when this point is
		// reached. The Evernote fields may stay null.
		if (mDropboxUId == null)
		{
			mDropboxToken = mDropboxUId = "";
		}
		
		SystemHelper.logDebug(mDropboxUId + " / " + mDropboxToken);
	}		
	
	public static long lastBusyJavaTime = 0;
	public static boolean javaQuitRequest = false;
	public static String  mDropboxToken = null;
	public static String  mDropboxUId 	= null;
	
	public static String  mEvernoteAuthToken	  	 = null;
	public static String  mEvernoteNoteStoreUrl   	 = null;
	public static String  mEvernoteWebApiUrlPrefix 	 = null;
	public static int     mEvernoteUserId    		 = 0;
	
	// iTypeCode: 6 = key down, 7 = key up
	public static boolean onKeyKernel(final int iTypeCode, final int iEventKeyCode, final KeyEvent kev, final boolean bFromIme)
	{
		// After a quit request no key is handled or consumed.
		if (javaQuitRequest == true)
		{
			return false;
		}
		
		// Every key event is dumped to the debug log only when the build flag is not set.
		if (SystemHelper.isBuildFlagSet() == false)
		{
			if (kev != null)
			{
				AndroidVersionClass.writeDebugLog(null, false, 2, "OnKeyKernel: " + iTypeCode + " ;w " + iEventKeyCode + " ;u " + kev.getFlags() + 
					 " ;x " + kev.getKeyCode() + " ;y " + kev.getUnicodeChar() + " ;z " + kev.getMetaState() + " ;a " + kev.describeContents() + 
					 " ;b " + kev.getAction() + " ;c " + kev.getCharacters() + " ;d " + kev.getDisplayLabel() + " ;e " + kev.getCharacters() + 
					 " ;f " + kev.isSystem() + " ;g " + kev.isAltPressed() + " ;h " + kev.isCanceled() + " ;i " + kev.isLongPress() + 
					 " ;k " + kev.isPrintingKey() + " ;l " + kev.isShiftPressed() + " ;m " + kev.isSymPressed() + " ;n " + kev.isTracking() + 
					 " ;p " + kev.getEventTime() + " ;q " + kev.getNumber()    + " ;r " + kev.getDownTime() + " ;s " + bFromIme);
				
				KeyCharacterMap.KeyData kd = new KeyCharacterMap.KeyData();				
				AndroidVersionClass.writeDebugLog(null, false, 2, "DeprecatedA: " + kev.getKeyData(kd));				
				AndroidVersionClass.writeDebugLog(null, false, 2, "DeprecatedB: " + kd.number + " ; " + kd.displayLabel + " ; " + kd.meta.toString());
			}
			else
			{						
				AndroidVersionClass.writeDebugLog(null, false, 2, "NullCall: " + iEventKeyCode);
			}		
		}

		// The busy time is stamped before the focus check, so keys arriving while unfocused still
		// count as activity.
		lastBusyJavaTime = SystemClock.uptimeMillis();
		
		if (bMainFocus == false) 
		{
			return false;
		}
		
		// Menu is consumed on both down and up, but the options menu opens only on key-down.
		if (iEventKeyCode == KeyEvent.KEYCODE_MENU) 
		{
			if (iTypeCode == 6)
			{
				SystemHelper.getActivity().openOptionsMenu();
			}
			
			return true;
		}
		
		ResetImeKeyCode(bFromIme, iTypeCode, iEventKeyCode, true, 10);	
		
		int      iKeyCode = 0;
		int		 iUniCode = 0;
		
		if (iEventKeyCode == KeyEvent.KEYCODE_CTRL_LEFT)
		{
			if (iTypeCode == 6)							
			{
				metaKeyState |= KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_ON;
			}
			else
			{
				metaKeyState &= ~KeyEvent.META_CTRL_LEFT_ON;
				
				// The shared META_CTRL_ON bit is cleared only once neither side is held. Releasing
				// one Ctrl while the other is down keeps Ctrl active.
				if ((metaKeyState & KeyEvent.META_CTRL_RIGHT_ON) == 0)
				{
					metaKeyState &= ~(KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_ON);
				}							
			}	
			
			iKeyCode = 17;
		}
		else if (iEventKeyCode == KeyEvent.KEYCODE_CTRL_RIGHT)
		{
			if (iTypeCode == 6)							
			{
				metaKeyState |= KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_ON;
			}
			else
			{
				metaKeyState &= ~KeyEvent.META_CTRL_RIGHT_ON;
				
				if ((metaKeyState & KeyEvent.META_CTRL_LEFT_ON) == 0)
				{
					metaKeyState &= ~(KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_ON);
				}							
			}		
			
			iKeyCode = 17;
		}
		else if (iEventKeyCode == AndroidVersionClass.getKeyCodeForwardDel())
		{
			iKeyCode = 46;
		}
		else if (iEventKeyCode == AndroidVersionClass.getKeyCodePageUp())
		{
			iKeyCode = 33;
		}
		else if (iEventKeyCode == AndroidVersionClass.getKeyCodePageDown())
		{
			iKeyCode = 34;
		}
		else if (iEventKeyCode == AndroidVersionClass.getKeyCodeMoveHome())
		{
			iKeyCode = 36;
		}
		else if (iEventKeyCode == AndroidVersionClass.getKeyCodeMoveEnd())
		{
			iKeyCode = 35;
		}
		else 
		{
			switch(iEventKeyCode)
			{
	    		// Back and Escape share code 27, which the Back-consumption logic below relies on.
	    		case KeyEvent.KEYCODE_BACK:
	    		case KeyEvent.KEYCODE_ESCAPE:
	    		{
	    			iKeyCode = 27;
	    			iUniCode = 27;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_ENTER:
	    		{	    			
	    			iKeyCode = 13;
	    			iUniCode = 13;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_DEL:
	    		{	    			
	    			iKeyCode = 8;
	    			iUniCode = 8;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_DPAD_UP:
	    		{
	    			iKeyCode = 38;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_DPAD_DOWN:
	    		{	    			
	    			iKeyCode = 40;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_DPAD_LEFT:
	    		{	    			
	    			iKeyCode = 37;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_DPAD_RIGHT:
	    		{	    			
	    			iKeyCode = 39;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_TAB:
	    		{
	    			iKeyCode = 9;
	    			iUniCode = 9;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F1:
	    		{
	    			iKeyCode = 112;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F2:
	    		{
	    			iKeyCode = 113;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F3:
	    		{
	    			iKeyCode = 114;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F4:
	    		{
	    			iKeyCode = 115;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F5:
	    		{
	    			iKeyCode = 116;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F6:
	    		{
	    			iKeyCode = 117;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F7:
	    		{
	    			iKeyCode = 118;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F8:
	    		{	    			
	    			iKeyCode = 119;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F9:
	    		{	    			
	    			iKeyCode = 120;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F10:
	    		{	    			
	    			iKeyCode = 121;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F11:
	    		{	    			
	    			iKeyCode = 122;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_F12:
	    		{	    			
	    			iKeyCode = 123;	    			
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_SYM:
	    		{
	    			if (iTypeCode == 6) 							
	    			{
	    				metaKeyState |= KeyEvent.META_SYM_ON;
	    			}
	    			else
	    			{
	    				metaKeyState &= ~KeyEvent.META_SYM_ON;	    					
	    			}	
	    			
	    			iKeyCode = 0;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_ALT_LEFT:
	    		{
	    			if (iTypeCode == 6) 							
	    			{
	    				metaKeyState |= KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_ON;
	    			}
	    			else
	    			{
	    				metaKeyState &= ~KeyEvent.META_ALT_LEFT_ON;
	    						
	    				if ((metaKeyState & KeyEvent.META_ALT_RIGHT_ON) == 0) 
	    				{
	    					metaKeyState &= ~(KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_ON);
	    				}							
	    			}	
	    			
	    			iKeyCode = 18;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_ALT_RIGHT:
	    		{
	    			if (iTypeCode == 6) 							
	    			{
	    				metaKeyState |= KeyEvent.META_ALT_RIGHT_ON | KeyEvent.META_ALT_ON;
	    			}
	    			else
	    			{
	    				metaKeyState &= ~KeyEvent.META_ALT_RIGHT_ON;
	    						
	    				if ((metaKeyState & KeyEvent.META_ALT_LEFT_ON) == 0) 
	    				{
	    					metaKeyState &= ~(KeyEvent.META_ALT_RIGHT_ON | KeyEvent.META_ALT_ON);
	    				}							
	    			}	
	    			
	    			iKeyCode = 18;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_SHIFT_LEFT:
	    		{
	    			if (iTypeCode == 6) 							
	    			{
	    				metaKeyState |= KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_ON;
	    			}
	    			else
	    			{
	    				metaKeyState &= ~KeyEvent.META_SHIFT_LEFT_ON;
	    						
	    				if ((metaKeyState & KeyEvent.META_SHIFT_RIGHT_ON) == 0) 
	    				{
	    					metaKeyState &= ~(KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_ON);
	    				}							
	    			}	
	    			
	    			iKeyCode = 16;
	    			break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_SHIFT_RIGHT:
	    		{
	    			if (iTypeCode == 6) 							
	    			{
	    				metaKeyState |= KeyEvent.META_SHIFT_RIGHT_ON | KeyEvent.META_SHIFT_ON;
	    			}
	    			else
	    			{
	    				metaKeyState &= ~KeyEvent.META_SHIFT_RIGHT_ON;
	    						
	    				if ((metaKeyState & KeyEvent.META_SHIFT_LEFT_ON) == 0) 
	    				{
	    					metaKeyState &= ~(KeyEvent.META_SHIFT_RIGHT_ON | KeyEvent.META_SHIFT_ON);
	    				}							
	    			}	
	    			
	    			iKeyCode = 16;
	    			break;
	    		}
	    		
	    		default:
	    		{
	    			// Feature bit 2 adds the modifiers tracked here to the event's own meta state.
	    			if ((AVCoreTextView.featureFlags & 2) != 0)
	    			{
	    				iUniCode = kev.getUnicodeChar(metaKeyState | kev.getMetaState());	    				
	    			}
	    			else
	    			{
	    				iUniCode = kev.getUnicodeChar(kev.getMetaState());
	    			}
	    			
	    			// If no character exists under the current meta state, the character without
	    			// modifiers is used. Ctrl+letter still carries the letter this way.
	    			if (iUniCode == 0) 
	    			{
	    				iUniCode = kev.getUnicodeChar(0);
	    			}
	    			
	    			AndroidVersionClass.writeDebugLog(null, false, 2, "UniChar: " + iUniCode);
	    			iKeyCode = GetKeyCodeFromUniCode(iUniCode);	    			
	    		}
			}    	
		}
		
		AndroidVersionClass.writeDebugLog(null, false, 2, "OnKeyKernel-Send: " + iKeyCode + " ; " + iUniCode);
		
		int iModifiers = 0;
						
		if ((AVCoreTextView.featureFlags & 2) != 0)
		{			
			if ((metaKeyState & KeyEvent.META_SHIFT_ON) != 0 || kev.isShiftPressed() == true)  	    
			{
				iModifiers = 0x100;
			}	
			
			if ((metaKeyState & KeyEvent.META_ALT_ON) != 0 || kev.isAltPressed() == true)  	    
			{
				iModifiers |= 0x400;
			}
			
			// In this mode, the tracked Ctrl state counts only while a hardware keyboard is
			// reported present. Sym sets the same 0x200 bit as Ctrl.
			if (kev.isCtrlPressed() == true || (SystemHelper.checkKeyboardPresent() && (metaKeyState & KeyEvent.META_CTRL_ON) != 0))
			{
				iModifiers |= 0x200;
			}	
			
			if (kev.isSymPressed() == true || (metaKeyState & KeyEvent.META_SYM_ON) != 0)
			{
				iModifiers |= 0x200;
			}
		}
		else
		{			
			if (kev.isShiftPressed() == true)  	    
			{
				iModifiers = 0x100;
			}	
			
			if (kev.isAltPressed() == true)  	    
			{
				iModifiers |= 0x400;
			}
			
			if (kev.isCtrlPressed() == true || kev.isSymPressed() == true)
			{
				iModifiers |= 0x200;
			}	
		}
		
		// When feature bit 0x10 is set, Ctrl or Sym combinations are not forwarded. Enter (13) and
		// Escape/Back (27) are forwarded regardless, so they still reach the other side.
		if (((iModifiers & 0x200) == 0) || (AVCoreTextView.featureFlags & 0x10) == 0 || iKeyCode == 13 || iKeyCode == 27)
		{
			byte[] bData = new byte[20];
		
			putDword(bData,  0, iTypeCode);
			putDword(bData,  4, iKeyCode);
			putDword(bData,  8, iModifiers);
			putDword(bData, 12, iUniCode);
			putDword(bData, 16, kev.getRepeatCount() + 1);
			// The record is 20 bytes: type, key code, modifiers, Unicode value and repeat count
			// plus one. A first press therefore reports 1. Each field is a little-endian dword.
			libIO(6, 20, bData);
		}
		
		if (iKeyCode == 27)
		{
			// A flag of 2 is cleared by the first Back or Escape event of either kind, and only a
			// key-up is consumed. A key-down arriving first clears it and passes through, because
			// the check below then sees 0.
			if (consumeBackKeyFlag == 2)
			{
				consumeBackKeyFlag = 0;
				
				if (iTypeCode == 7)
				{
					return true;
				}
			}
			
			if (consumeBackKeyFlag != 0)
			{
				return true;
			}
		}	
		
		return false;		
	}
	
	public static void onWindowFocusChangedKernel(final boolean hasFocus)
	{			
		// The caret blink is held while the window is unfocused. bMainFocus gates all key handling
		// in onKeyKernel.
		HoldBlink(!hasFocus);
				
		bMainFocus = hasFocus;
		
		if (frameView != null && hasFocus)
		{
			frameView.requestFocus();
		}					
	}
	
	/**
	 * Returns "0" + path + "*" + path when the content can be used in place, and "1" + cache path
	 * after a copy. It returns null when nothing usable was found. If the cache name was built but
	 * no stream was opened, or an IOException hit during the copy, the cache name comes back
	 * without a prefix.
	 */
	public static String prepareContentStartUp(final Uri uri, String cacheFileType, String stringType, boolean bAllowCreate)
	{
		AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp content handling entered.");
				
		String filePath = null;
		
		try
		{		
			boolean bFileCheckDoneAndOk = false;
			
			String iUriPath = uri.getPath();			
			
			if (iUriPath != null)
			{
				AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp direct iUriPath retrieved: " + iUriPath);
				
				int iFilePathIndex = iUriPath.indexOf("file://");
				
				AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp index of result: " + iFilePathIndex);
				
				if (iFilePathIndex != -1)
				{				
					filePath = iUriPath.substring(iFilePathIndex + 7);
					
					if (filePath != null)
					{
						File file = new File(filePath);
						
						if (file.exists() && file.canWrite())							
						{
							bFileCheckDoneAndOk = true;
							Log.d("SAF", "bFileCheckDoneAndOk filePath=" + filePath);
						}
						else
						{
							// A path that cannot be written is replaced by the resolver's answer,
							// which is checked again below.
							filePath = getRealPathFromContentUri(uri);
							AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp direct filePath access failure. Trying alternative.");							
						}
					}
					else
					{
						AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp direct filePath substring failure. Trying alternative.");
					}
				}
				else
				{
					AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp getRealPathFromContentUri going in");
					filePath = getRealPathFromContentUri(uri);
					AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp getRealPathFromContentUri going out");
					
					if (filePath == null)
					{						
						AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp getRealPathFromContentUri failure. Trying hack.");
						
						// 14 is the length of "/external_dir/". Adding 4 gives 18, the length of
						// "/document/primary:". The remainder is then taken relative to the root
						// path.
						final int elementCount = 14;
						
						if (iUriPath.startsWith("/external_dir/"))
						{
							filePath = iUriPath.substring(elementCount);
							
							if (filePath != null)
							{
								filePath = MainGarleRaClass.getRootPath(null, true) + filePath;
								AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp hack A successful: " + filePath);
							}							
						}
						else if (iUriPath.startsWith("/document/primary:"))
						{
							filePath = iUriPath.substring(elementCount + 4);
							
							if (filePath != null)
							{
								filePath = MainGarleRaClass.getRootPath(null, true) + filePath;
								AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp hack B successful: " + filePath);
							}							
						}						
					}
					
					Log.d("SAF", "filepath=" + filePath);
					
					AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp direct filePath format failure. Trying alternative if any.");
				}
				
				if (filePath != null)
				{
					AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp final filePath candidate: " + filePath);
					
					if (bFileCheckDoneAndOk == false)
					{
						File file = new File(filePath);
						
						if (file.exists() && file.canWrite())							
						{							
							AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp alternative file name access successful:" + filePath);
							bFileCheckDoneAndOk = true;
						}
						else
						{
							AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp alternative file name access failure:" + filePath);
						}
					}
					
					if (bFileCheckDoneAndOk)
					{
						boolean bContentDetectedAsFile = true;
						
						String iInternalPath = getRootPath(null, true);
						
						if (iInternalPath != null)
						{
							iInternalPath += "Android/data/";
							
							// Paths under another app's data folder are not opened directly.
							// Leaving bContentDetectedAsFile false makes them go through the cache
							// copy below.
							if (filePath.startsWith(iInternalPath) == true)
							{
								AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp file name detected as internal:" + iInternalPath);
								
								Context context;
								String packageName;
								
								// under scoped storage only files outside the own app folder are used directly
								if (isScopedAccessActive(null) == true
										&& (context = SystemHelper.getActivity()) != null
										&& (packageName = context.getPackageName()) != null
										&& filePath.startsWith(iInternalPath + packageName + "/") == false)
								{
									AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp file name detected as internal exception.");
								}
								else
								{
									bContentDetectedAsFile = false;
								}								
							}
						}
						
						if (bContentDetectedAsFile)
						{
							AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp content as file successful.");
							filePath = "0" + filePath + "*" + filePath;
						}
						else
						{
							filePath = null;
						}
					}
					else
					{
						filePath = null;
					}
				}
			}
			
			if (filePath == null)
			{
				AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp content retrieval.");
				filePath = buildFilenameInCache(stringType, bAllowCreate);
				
				Log.d("SAF", "finalReturnString=" + (filePath != null ? filePath : "null"));
				
				if (filePath != null)
				{
		        	AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp content data copy.");
					
					// Content is copied through a 32 KiB buffer until read returns -1.
					final int  iBlockSize  	 	  = 32768;
					final byte[] bData 	   		  = new byte[iBlockSize];
					final Context context = SystemHelper.getActivity();
					
					if (context != null)
					{					
						final ContentResolver contentResolver = context.getContentResolver();
									
						if (contentResolver != null)
						{
							InputStream iStream = contentResolver.openInputStream(uri);
							
							if (iStream != null)
							{
								FileOutputStream oStream = new FileOutputStream(filePath);
								int           countA;
								
								while ((countA = iStream.read(bData)) != -1) 
								{
									oStream.write(bData, 0, countA);
								}
								
								oStream.close();
								iStream.close();
							
								filePath = "1" + filePath;
								
								Log.d("SAF", "file " + filePath.toString() + " created.");							
							}
						}
					}								
				}				
			}		
		}
		catch (IOException e) 
		{
			AndroidVersionClass.writeDebugLog(null, false, 32, "GetOrPrepareStartUp io exception triggered.");
		}
		
		return filePath;		
	}
	
	// bit 0 of iFlags: view as PDF, otherwise share
	public static void sendDocument(final int iFlags, final File file, final String title)
	{	
		if (file.exists() == true)
		{
			final Context context = SystemHelper.getActivity();
			
			if (context != null)
			{				
				Intent shareIntent = new Intent();				
				
				Uri fileUri = null;
				final String authority = context.getPackageName();
				
				if (authority != null)
				{
					try
					{							
						// The authority must match the app's declared provider. A file outside the
						// provider's configured paths throws IllegalArgumentException and falls
						// back to a plain file Uri.
						fileUri = FileProvider.getUriForFile(context, authority + ".fileprovider", file);
					}
					catch (IllegalArgumentException e)
					{
						fileUri = Uri.fromFile(file);
					}						
				}
				else
				{
					fileUri = Uri.fromFile(file);
				}
				
				if (fileUri != null)
				{		
					// Only the view branch grants read permission on the Uri. The share branch
					// attaches the Uri as a stream with a generic application type.
					if ((iFlags & 1) != 0)
					{
						shareIntent.setAction(Intent.ACTION_VIEW);
						shareIntent.setDataAndType(fileUri, "application/pdf");
						shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					else
					{
						shareIntent.setAction(Intent.ACTION_SEND);
					    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		                shareIntent.setType("application/*");
					}
					
					final Intent intent = Intent.createChooser(shareIntent, file.getName());
					      
					if (intent != null)
					{
						context.startActivity(intent);
					}
				}
			}
		}
		else
		{
			SystemHelper.showMessageDialog("failed to save file.");
		}
	}
	
	public static void openCacheFile(final String name, final Uri uri)
	{		
		if (name != null)
		{
			try
			{
				String iExt = name.substring(1);		
						
				iExt = name + "*" + iExt;
				
				byte[] myBytes = iExt.getBytes("UTF-16LE");
				
				if (myBytes.length != 0)
				{					
					// The pending start-up file is cleared before the open request is handed over.
					startUpFile = null;						
					libIO(39, myBytes.length, myBytes);
				}
			} 
			catch (UnsupportedEncodingException e) 
			{			
				SystemHelper.showMessageDialog("Open file error.\r\n " + e.getMessage());
			}
		}
	}
}
