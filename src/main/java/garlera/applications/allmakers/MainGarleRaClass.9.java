package garlera.applications.allmakers;

import a0.d1_2;

import addons.AddOnState;
import app.ui.AppSpecificsBase;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.PointerIcon;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Scroller;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.text.Collator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Locale;

public abstract class MainGarleRaClass extends Fragment implements View.OnTouchListener, View.OnKeyListener
{
	static boolean bCloseOnPause;
	public static FrameGarleRaClass frameView;
	public IntCallback mCallback;
	public static int clientControlFlags;
	public static ClipboardManager clipBoard;
	static Scroller aScroller;
	public static final String A_TMP_CNT_FILE;
	static int esStatus;
	public static ProgressDialog waitDlg;
	/**
	 * This counts nested hide requests for waitDlg, and 0 means the dialog is shown.
	 */
	public static int wDlgHidden;
	/**
	 * Bit 1 and bit 2 are set from the two bytes of request 55.
	 */
	public static int fullScreenFlags;
	public static int appRunStatus;
	/**
	 * This is compared against appRunStatus in case 74.
	 */
	public static int APPINITSTAGE_ANDROID_FIRSTMAINLOOPIDLE=9;
	/**
	 * libIO(7) must reach this value before case 22 may end the app.
	 */
	public static int APPINITSTAGE_ANDMACIP_AFTERCFINISH=13;
	public static int howToOpenGarleRa;
	public static MainGarleRaClass thisClass;
	public static boolean bNotificationsAlarmCreated;
	public static AppSpecificsBase apc;
	public static int availableClipBoardFormats;
	/**
	 * This stays 0 until request 65 sets it to 1 or 2.
	 */
	public static int consumeBackKeyFlag;
	public static boolean javaQuitRequest;
	public static String mMainTitle;
	public static int openGlInitialized;
	public static OpenGlLayerClass openGlLayer;

	public static class ClipboardStore
    {
		/**
		 * Handles one numbered request from the native side. Requests that expect a reply usually
		 * copy the dwords at offsets 8 and 12 back as the first two reply dwords, so the reply can
		 * be matched to its request. The method returns false after case 22, after case 40, and
		 * after some encoding failures; every other path returns true.
		 */
		public boolean dispatch(boolean aEnabled, int what, int _size, byte[] data, boolean bS)
        {
			switch(what)
			{
				case 16:
				case 17:
				{
					byte[] _lio = new byte[12];

					putDword(_lio, 0, getDword(data, 8));
					putDword(_lio, 4, getDword(data, 12));
					if (what == 16)
					{
						putDword(_lio, 8, GetTotalRam());
					}
					else
					{
						ActivityManager activityManager = (ActivityManager)SystemHelper.getActivity().getSystemService("activity");
						ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

						activityManager.getMemoryInfo(memInfo);
						// availMem is a long. It is capped at Integer.MAX_VALUE so the int cast
						// cannot wrap. Without the cap, 3 GiB (3221225472) would be sent as
						// -1073741824.
						if (memInfo.availMem > 2147483647L)
						{
							memInfo.availMem = 2147483647L;
						}
						putDword(_lio, 8, (int)memInfo.availMem);
					}
					libIO(33, 12, _lio);
				} break;

				case 18:
				{
					processPendingAction();
				} break;

				case 19:
				{
					int key = getDword(data, 4);

					// The bytes are stored under the key written in decimal, so key 42 is stored
					// as "42". The "e" entry also records the key.
					storeBytes("" + key, data);

					byte[] _lio = new byte[16];

					putDword(_lio, 0, 1193046);
					putDword(_lio, 4, 7903932);
					putDword(_lio, 8, 3567);
					putDword(_lio, 12, key);
					storeBytes("e", _lio);
				} break;

				case 20:
				{
					storeBytes("0", data);
					// After "0" is written, the "e" entry is cleared.
					storeBytes("e", null);

					String packageName = SystemHelper.getActivity().getPackageName();
					if (packageName != null)
					{
						Uri uri = Uri.parse("smdata://" + packageName);
						if (uri != null)
						{
							String clipString;

							// A nonzero dword at 16 asks for a plain-text version as well. The
							// text/plain MIME type is listed only when such a string exists.
							if (getDword(data, 16) != 0)
							{
								clipString = GetClipBoardStringIfAny();
							}
							else
							{
								clipString = null;
							}

							ClipDescription description = (clipString != null)
									? new ClipDescription(BillingBridge.getAppTitle(), new String[]{"text/plain", "data/smdata"})
									: new ClipDescription(BillingBridge.getAppTitle(), new String[]{"data/smdata"});
							ClipData clipData = new ClipData(description, new ClipData.Item(clipString, null, uri));
							clipBoard.setPrimaryClip(clipData);
						}
					}
				} break;

				case 21:
				{
					ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
					int tS;

					// Selectors 16, 32, 48 and 64 each choose a tone, and any other value chooses
					// tone 4. The dword at 8 is passed as the duration in milliseconds.
					switch(getDword(data, 4))
					{
						case 16:
						{
							tS = 1;
						} break;

						case 32:
						{
							tS = 15;
						} break;
						case 48:
						{
							tS = 12;
						} break;
						case 64:
						{
							tS = 7;
						} break;
						default:
						{
							tS = 4;
						} break;
					}

					tg.startTone(tS, getDword(data, 8));
				} break;

				case 22:
				{
					int exCode = getDword(data, 4);

					// Ending is delayed until libIO(7) reports an init stage of at least
					// APPINITSTAGE_ANDMACIP_AFTERCFINISH.
					while(libIO(7, 0, null) < APPINITSTAGE_ANDMACIP_AFTERCFINISH)
					{
						SleepIfNeeded();
					}

					endit(exCode, 0);
					return false;
				}

				case 23:
				{
					int sflags, baseFlags;
					byte mode = data[4];

					// The mask 0x708f clears the input class bits (0xf), the text password
					// variation (0x80) and the 0x1000, 0x2000 and 0x4000 flag bits. This lets the
					// new mode replace the old one. 0x20000 is the multi-line text flag, and
					// 0x24000 adds capitalised sentences to it.
					baseFlags = frameView.getInputType() & ~0x708f;
					sflags = 0x20000 | baseFlags;

					if((mode & 8) != 0)
					{
						sflags = 0x24000 | baseFlags;
					}
					if((mode & 16) != 0)
					{
						// The password variation depends on the class. Number classes 2 to 4 use
						// 0x10 and all text classes use 0x80.
						switch(mode & 7)
						{
							case 2:
							case 3:
							case 4:
							{
								sflags |= 0x10;
							} break;

							default:
							{
								sflags |= 0x80;
							} break;
						}
					}

					// The low three bits of mode select the class: 2 is number, 3 is signed number
					// (0x1000), 4 is signed decimal number (0x3002), and 5 is text whose raw type
					// is signed decimal number. Any other value gives plain text.
					switch(mode & 7)
					{
						case 2:
						{
							frameView.setInputType(sflags | 2);
						} break;

						case 3:
						{
							frameView.setInputType(sflags | 0x1002);
						} break;

						case 4:
						{
							frameView.setInputType(sflags | 0x3002);
						} break;

						case 5:
						{
							frameView.setInputType(sflags | 1);
							frameView.setRawInputType(sflags | 0x3002);
							CharSequence currentText = frameView.getText();
							frameView.setText(currentText);
						} break;

						default:
						{
							frameView.setInputType(sflags | 1);
						} break;
					}
				} break;

				case 25:
				{
					// The string follows a 16-byte header, so _size must be at least 16. It is
					// decoded with the platform default charset, unlike the UTF-16LE strings in
					// the other cases.
					int strLen = _size - 16;
					byte[] txtBuf = new byte[strLen];
					System.arraycopy(data, 16, txtBuf, 0, strLen);

					String s = new String(txtBuf);

					SendAssetsHandle(s, getDword(data, 8), getDword(data, 12));
				} break;

				case 26:
				{
					try {
						int strLen;
						byte[] txtBuf;
						clientControlFlags = getDword(data, 4);
						frameView.applyEditMode();
						frameView.sendConfiguration(true, null);

						// UTF-16LE encoding writes no byte-order mark, so each length is two bytes
						// per character. The final libIO(1, 16, data) comes after all settings, so
						// everything sent before it is already in place.
						txtBuf = getProgPath().getBytes("UTF-16LE");
						strLen = txtBuf.length;
						libIO(58, strLen, txtBuf);

						txtBuf = getConfigPath(null).getBytes("UTF-16LE");
						strLen = txtBuf.length;
						libIO(13, strLen, txtBuf);

						txtBuf = Build.BRAND.getBytes("UTF-16LE");
						strLen = txtBuf.length;
						if (strLen != 0)
						{
							libIO(85, strLen, txtBuf);
						}

						txtBuf = Build.MODEL.getBytes("UTF-16LE");
						strLen = txtBuf.length;
						if (strLen != 0)
						{
							libIO(86, strLen, txtBuf);
						}
						String uStr = buildDeviceSignature();
						if((uStr != null) && ((txtBuf = uStr.getBytes("UTF-16LE"))!=null) && ((strLen = txtBuf.length) != 0))
						{
							libIO(87, strLen, txtBuf);
						}

						byte[] _lio = new byte[4];
						// The high bit is always set. Bit 0 is set when scoped access is active,
						// and bit 1 when the availability level is at least 63.
						int _l = isScopedAccessActive(null) ? 0x80000001 : 0x80000000;
						if (GetGooglePlayAvailabilityLevel(null) >= 63) { _l |= 2; }

						putDword(_lio, 0, _l);
						libIO(88, 4, _lio);

						if (getPendingFilePath() != null)
						{
							txtBuf = getPendingFilePath().getBytes("UTF-16LE");
							strLen = txtBuf.length;
							if (strLen != 0)
							{
								libIO(39, strLen, txtBuf);
							}

							setPendingFilePath(null);
						}

						txtBuf = getTempPath().getBytes("UTF-16LE");
						strLen = txtBuf.length;
						libIO(15, strLen, txtBuf);

						txtBuf = getHomePath(null).getBytes("UTF-16LE");
						strLen = txtBuf.length;
						libIO(16, strLen, txtBuf);

						String countryName = Locale.getDefault().getCountry();
						// For example "en_US". If the locale has no country, this gives "en_".
						String langString = Locale.getDefault().getLanguage() + "_" + countryName;

						txtBuf = langString.getBytes("UTF-16LE");
						strLen = txtBuf.length;
						libIO(29, strLen, txtBuf);

						byte[] _eb = new byte[12];
						byte isInitialized;

						// Only these four countries set initialized to true. The byte at offset 4
						// carries the opposite value.
						if (!countryName.equals("US") && !countryName.equals("GB") && !countryName.equals("MM") && !countryName.equals("LR"))
						{
							BillingBridge.initialized = false;
							isInitialized = (byte)1;
						}
						else
						{
							BillingBridge.initialized = true;
							isInitialized = (byte)0;
						}

						putDword(_eb, 0, getCountryCode());
						_eb[4] = isInitialized;
						// Only the low byte of deniedPermissionBits is sent. Bytes 5 and 6 stay
						// zero.
						_eb[7] = (byte)(GarleRaActivity.deniedPermissionBits & 0xFF);
						putDword(_eb, 8, GarleRaActivity.firstDeniedResult);

						libIO(52, 12, _eb);

						DateFormat _t = android.text.format.DateFormat.getTimeFormat(SystemHelper.getActivity());
						SimpleDateFormat _d = (SimpleDateFormat)android.text.format.DateFormat.getLongDateFormat(SystemHelper.getActivity());
						txtBuf = (_d.toPattern() + " " + ((SimpleDateFormat)_t).toPattern()).getBytes("UTF-16LE");

						if (txtBuf != null)
						{
							libIO(53, txtBuf.length, txtBuf);
						} else
						{
							libIO(53, 0, null);
						}

						_d = (SimpleDateFormat)android.text.format.DateFormat.getDateFormat(SystemHelper.getActivity());
						txtBuf = (_d.toPattern() + " " + ((SimpleDateFormat)_t).toPattern()).getBytes("UTF-16LE");

						if (txtBuf != null)
						{
							libIO(54, txtBuf.length, txtBuf);
						} else
						{
							libIO(54, 0, null);
						}

						NumberFormat _nf = NumberFormat.getInstance(Locale.getDefault());

						((DecimalFormat)_nf).setGroupingSize(1);
						_nf.setGroupingUsed(true);
						txtBuf = (_nf.format(11.1) + " ").getBytes("UTF-16LE");
						txtBuf[txtBuf.length - 1] = 0;
						txtBuf[txtBuf.length - 2] = 0;
						libIO(59, txtBuf.length, txtBuf);

						//  currency symbol
						Currency _c = Currency.getInstance(Locale.getDefault());

						txtBuf = _c.getSymbol().getBytes("UTF-16LE");
						libIO(60, txtBuf.length, txtBuf);

						//  currency pattern
						DecimalFormat _df = (DecimalFormat)NumberFormat.getCurrencyInstance(Locale.getDefault());

						txtBuf = (_df.toPattern()).getBytes("UTF-16LE");
						libIO(61, txtBuf.length, txtBuf);

						libIO(1, 16, data);
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 7);
						return false;
					}
				} break;

				case 27:
				{
					int strLen, count;
					AssetManager assetManager = SystemHelper.getActivity().getAssets();
					String[] files = null;
					String soundFilesList;

					try
					{
						files = assetManager.list("");
						// In UTF-16LE the five '#' become 10 bytes. Bytes 0 to 7 are overwritten
						// by the two dwords and byte 8 by the count. Byte 9 is the zero high byte
						// of '#'. The count is stored in one byte, so 256 matches would be sent as
						// 0.
						soundFilesList = new String("#####");   //  room for two dwords and the count byte
						count = 0;

						for(int i=0, to=files.length; i<to; i++)
						{
							boolean bAppendSndFile = files[i].endsWith(".mp3");

							if(bAppendSndFile)
							{
								// Only .mp3 assets whose name before ".mp3" ends in a font
								// extension are listed. The last four characters are dropped, so
								// "x.ttf.mp3" is sent as "x.ttf#".
								boolean bFound = (files[i].endsWith(".pfa.mp3") || files[i].endsWith(".pfb.mp3") ||
                                        files[i].endsWith(".ttc.mp3") || files[i].endsWith(".ttf.mp3") ||
										files[i].endsWith(".otf.mp3"));

								bAppendSndFile = bFound;
							}

							if(bAppendSndFile)
							{
								String fileName = files[i];
								fileName = fileName.substring(0, fileName.length() - 4);

								soundFilesList += fileName;
								soundFilesList += "#";
								count++;
							}
						}

						byte[] filesBuf;
						try
						{
							filesBuf = soundFilesList.getBytes("UTF-16LE");

							putDword(filesBuf, 0, getDword(data, 8));
							putDword(filesBuf, 4, getDword(data, 12));
							filesBuf[8] = (byte)count;

							strLen = filesBuf.length;
							libIO(12, strLen, filesBuf);
						}
						catch(java.io.UnsupportedEncodingException e)
						{
							endit(0, 8);
							return false;
						}
					}
					catch(IOException e)
					{
						endit(0, 9);
						return false;
					}
				} break;

				case 28:
				{
					try
					{
						if (_size > 16)
						{
							int strLen = _size - 16;
							byte[] txtBuf = new byte[strLen];
							System.arraycopy(data, 16, txtBuf, 0, strLen);
							String fn = new String(txtBuf, "UTF-16LE");

							SendSdCardFileHandle(getDword(data, 8), getDword(data, 12), fn, getDword(data, 4), null);
							// This break leaves the switch. The -1 reply below is sent only when
							// no file name follows the header.
							break;
						}
						libSdCardHandle(getDword(data, 8), getDword(data, 12), -1, 0);
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 20);
					}
				} break;

				case 29:
				{
					if (_size > 20)
					{
						try
						{
							String s = "";
							// Layout: first string length at 4, second string length at 16, the
							// first string at 20, and the second string directly after it.
							int strLen = getDword(data, 4);
							byte[] txtBuf = new byte[strLen];
							System.arraycopy(data, 20, txtBuf, 0, strLen);
							String fn = new String(txtBuf, "UTF-16LE");

							int strLen2 = getDword(data, 16);
							if (strLen2 != 0)
							{
								byte[] txtBuf2 = new byte[strLen2];
								System.arraycopy(data, strLen + 20, txtBuf2, 0, strLen2);
								s = new String(txtBuf2, "UTF-16LE");
							}
							SendSdCardFileHandle(getDword(data, 8), getDword(data, 12), fn, 109, s);
						}
						catch(java.io.UnsupportedEncodingException e)
						{
							endit(0, 20);
						}
					}
					else
					{
						libSdCardHandle(getDword(data, 8), getDword(data, 12), -1, 0);
					}
				} break;

				case 30:
				{
					try
					{
						int count = getDword(data, 4);
						int lenPos = 8;
						// The request holds count length dwords from offset 8, and the strings
						// follow right after them. For count 3 the lengths are at 8, 12 and 16,
						// and the first string starts at 20.
						int strPos = (count << 2) + 8;

						BillingBridge.stringTable = new String[count];
						for (int i = 0; i < count; i++)
						{
							int strLen = getDword(data, lenPos);
							lenPos += 4;
							byte[] txtBuf = new byte[strLen];
							System.arraycopy(data, strPos, txtBuf, 0, strLen);
							BillingBridge.stringTable[i] = new String(txtBuf, "UTF-16LE");
							strPos += strLen;
						}
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 70);
					}
				} break;

				case 31:
				{
					int count = getDword(data, 4);

					String s;

					// Bit 0x10000 selects upper case and the low 16 bits hold the character. The
					// lower-case path casts to char, which also drops the high bits. If the
					// mapping gives more than one character, the masked input is returned
					// unchanged.
					if ((count & 0x10000) != 0)
					{
						count &= 0xFFFF;
						s = Character.toString ((char)count).toUpperCase();
					} else
					{
						s = Character.toString((char) count).toLowerCase();
					}

					if (s.length() == 1) {	//  the case mapping may yield more than one char
						count = (int)s.charAt(0);
					}

					byte[] _lio = new byte[12];

					putDword(_lio, 0, getDword(data, 8));
					putDword(_lio, 4, getDword(data, 12));
					putDword(_lio, 8, count);
					libIO(33, 12, _lio);
				} break;

				case 32:
				{
					int strLen, strLen2, compare;
					boolean bCaseSensitive;
					byte[] txtBuf, txtBuf2;
					String s1, s2;

					try
					{
						bCaseSensitive = (getDword(data, 4) != 0);
						strLen = getDword(data, 16);
						strLen2 = getDword(data, 20);
						txtBuf = new byte[strLen];
						System.arraycopy(data, 24, txtBuf, 0, strLen);
						s1 = new String(txtBuf, "UTF-16LE");
						txtBuf2 = new byte[strLen2];
						System.arraycopy(data, 24 + strLen, txtBuf2, 0, strLen2);
						s2 = new String(txtBuf2, "UTF-16LE");

						Collator collator = Collator.getInstance();
						if (collator != null)
						{
							// IDENTICAL strength tells case apart. SECONDARY ignores case but
							// still tells accents apart.
							if (bCaseSensitive)
							{
								collator.setStrength(Collator.IDENTICAL);
							}
							else
							{
								collator.setStrength(Collator.SECONDARY);
							}
							compare = collator.compare(s1, s2);
						}
						else if (bCaseSensitive)
						{
							compare = s1.compareTo(s2);
						}
						else
						{
							compare = s1.compareToIgnoreCase(s2);
						}

						// Collator and compareTo may return any magnitude, so the reply is clamped
						// to -1, 0 or 1.
						if (compare < -1) compare = -1;
						else if (compare > 1) compare = 1;

						byte[] _lio = new byte[12];

						putDword(_lio, 0, getDword(data, 8));
						putDword(_lio, 4, getDword(data, 12));
						putDword(_lio, 8, compare);
						libIO(33, 12, _lio);
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 72);
					}
				} break;

				case 33:
				{
					int i1;
					byte[] txtBuf = null, txtBuf2 = null;
					String s1, s2;

					try
					{
						// The dword at 4 is a length in characters, so it is doubled to get bytes.
						// Both strings have that length: the first starts at 24 and the second at
						// 24 plus the byte length. The reply can be longer, because case mapping
						// may change the length, for example "ß" upper-cases to "SS".
						i1 = getDword(data, 4);
						i1 <<= 1;
						txtBuf = new byte[i1];
						txtBuf2 = new byte[i1];
						System.arraycopy(data, 24, txtBuf, 0, i1);
						System.arraycopy(data, 24 + i1, txtBuf2, 0, i1);
						s1 = new String(txtBuf, "UTF-16LE");
						s2 = new String(txtBuf2, "UTF-16LE");
						s1 = s1.toUpperCase();
						byte[] _lio = null;

						if (s1 != null)
						{
							s2 = s2.toLowerCase();

							if (s2 != null)
							{
								txtBuf = s1.getBytes("UTF-16LE");

								if (txtBuf != null)
								{
									txtBuf2 = s2.getBytes("UTF-16LE");

									if (txtBuf2 != null)
									{
										_lio = new byte[8 + txtBuf.length + txtBuf2.length];

										putDword(_lio, 0, getDword(data, 8));
										putDword(_lio, 4, getDword(data, 12));

										System.arraycopy(txtBuf, 0, _lio, 8, txtBuf.length);
										System.arraycopy(txtBuf2, 0, _lio, 8 + txtBuf.length, txtBuf2.length);
										libIO(12, 8 + txtBuf.length + txtBuf2.length, _lio);
									}
								}
							}
						}
						if (_lio == null)
						{
							libIO(41, 0, null);
						}
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 73);
						break;
					}
				} break;

				case 34:
				{
					int top = 0;
					byte[] _lio = new byte[12];
					putDword(_lio, 0, getDword(data, 8));
					putDword(_lio, 4, getDword(data, 12));
					putDword(_lio, 8, 0);

					Activity activity = SystemHelper.getActivity();
					if (activity != null)
					{
						Window window = activity.getWindow();
						if (window != null)
						{
							View view = window.getDecorView();
							if (view != null)
							{
								WindowInsets insets = view.getRootWindowInsets();
								if (insets != null)
								{
									// The reply value becomes 1 only if every lookup is non-null
									// and the check passes. Otherwise it stays 0.
									d1_2 wrapped = d1_2.x(insets);
									if (wrapped != null && wrapped.p(d1_2.p_2.a()))
									{
										top = 1;
										putDword(_lio, 8, top);
									}
								}
							}
						}
					}
					libIO(33, 12, _lio);
				} break;

				case 37:
				{
					// Codes 8400 to 8408 select system pointer icons. Any other code clears the
					// custom icon.
					switch(getDword(data, 4))
					{
						case 8400:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_ARROW);
						} break;

						case 8401:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_WAIT);
						} break;

						case 8402:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_CROSSHAIR);
						} break;

						case 8403:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW);
						} break;

						case 8404:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW);
						} break;

						case 8405:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW);
						} break;

						case 8406:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW);
						} break;

						case 8407:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_TEXT);
						} break;

						case 8408:
						{
							FrameGarleRaClass.customPointerIcon = PointerIcon.getSystemIcon(SystemHelper.getActivity(),PointerIcon.TYPE_VERTICAL_TEXT);
						} break;

						default:
						{
							FrameGarleRaClass.customPointerIcon = null;
						} break;
					}
				} break;

				case 38:
				{
					int k, l, szX, szY, hotX, hotY, sz, count;
					IntBuffer ib;

					szX = getDword(data, 4);
					szY = getDword(data, 8);
					hotX = getDword(data, 12);
					hotY = getDword(data, 16);
					k = getDword(data, 20);
					l = getDword(data, 24);
					// Pixels are 4-byte ints, so a 32x32 cursor needs 1024 ints, which is 4096
					// bytes starting at offset 28. If the image size differs from the target size
					// k by l, the bitmap is scaled to that size.
					count = szX * szY;
					sz = count << 2;
					ByteBuffer b = ByteBuffer.wrap(data, 28, sz);

					Bitmap bmp;
					// This loop runs at most once. Each break leaves bmp null, and then the
					// current pointer icon is kept.
					do
					{
						bmp = null;
						if ((b == null) || (b.remaining() != sz)) break;
						// Each group of four bytes is read low byte first. The bytes 10 20 30 FF
						// become the ARGB int 0xFF302010, which is alpha FF, red 30, green 20,
						// blue 10.
						b.order(ByteOrder.LITTLE_ENDIAN);
						ib = b.asIntBuffer();
						if ((ib ==null) || (ib.remaining() != count)) break;
						int[] ia = new int[count];
						ib.get(ia);
						bmp = Bitmap.createBitmap(ia, szX, szY, Bitmap.Config.ARGB_8888);
						if (bmp == null) break;
						if ((szX != k) || (szY != l))
						{
							bmp = scaleBitmap(bmp, k, l);
						}
					} while (false);
					if(bmp == null) break;
					FrameGarleRaClass.customPointerIcon = PointerIcon.create(bmp, hotX, hotY);
				} break;

				case 39:
				{
					// The title runs from offset 4 to _size as UTF-16LE.
					int capLen = _size - 4;

					try {
						byte[] cap = new byte[capLen];
						System.arraycopy(data, 4, cap, 0, capLen);
						mMainTitle = new String(cap, "UTF-16LE");

						ActionBar actionBar = SystemHelper.getActivity().getActionBar();
						if (actionBar != null)
						{
							actionBar.setTitle(mMainTitle);
						}
					}
					catch (java.io.UnsupportedEncodingException e) {
						endit(0, 13);
					}

				} break;

				case 40:
				{
					JavaMessage(bS, 0,0, BillingBridge.outOfMemoryText, BillingBridge.okText);
					return false;
				}

				case 41:
				{
					int strLen, pos, cnt, i, count;
					byte[] txtBuf;

					txtBuf = null;
					cnt = 0;
					strLen = 0;
					i = 4;
					pos = 4;

					try
					{
						// The payload is a run of UTF-16LE strings starting at offset 4, each
						// ended by a 00 00 pair at an even offset. Each string fills the next
						// field in order. Any string after the nineteenth is parsed but ignored.
						while(i < _size - 1)
						{
							if((data[i] == 0) && (data[i+1] == 0))
							{
								strLen = i - pos;
								// Dropped '&' characters make the result shorter, so count never
								// exceeds strLen and the buffer is always large enough.
								txtBuf = new byte[strLen];
								count = 0;
								boolean bWaitForIgnoreChars = true;

								//  a single '&' is dropped, "&&" gives one '&'
								while(pos < i)
								{
									byte b1, b2;

									b1 = data[pos];
									b2 = data[pos + 1];
									pos += 2;

									// An '&' is dropped only if the character before it was kept.
									// So "&File" becomes "File", "&&" becomes "&", and "&&&" also
									// becomes "&".
									if(bWaitForIgnoreChars && (b1 == 38) && (b2 == 0))
									{
										bWaitForIgnoreChars = false;
										continue;
									}

									txtBuf[count++] = b1;
									txtBuf[count++] = b2;
									bWaitForIgnoreChars = true;
								}
								pos += 2;

								switch(cnt)
								{
									case 0:
									{
										BillingBridge.appName = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 1:
									{
										BillingBridge.secondAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 2:
									{
										BillingBridge.outOfMemoryText = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 3:
									{
										BillingBridge.fourthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 4:
									{
										BillingBridge.fifthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 5:
									{
										BillingBridge.okText = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 6:
									{
										BillingBridge.seventhAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 7:
									{
										BillingBridge.eighthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 8:
									{
										BillingBridge.ninthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 9:
									{
										BillingBridge.tenthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 10:
									{
										BillingBridge.eleventhAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 11:
									{
										BillingBridge.twelfthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 12:
									{
										BillingBridge.thirteenthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 13:
									{
										BillingBridge.waitMessageText = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 14:
									{
										BillingBridge.infoToast = Toast.makeText(SystemHelper.getActivity(), new String(txtBuf, 0, count, "UTF-16LE"), Toast.LENGTH_LONG);
									} break;

									case 15:
									{
										BillingBridge.sixteenthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 16:
									{
										BillingBridge.seventeenthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 17:
									{
										BillingBridge.eighteenthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;

									case 18:
									{
										BillingBridge.nineteenthAppString = new String(txtBuf, 0, count, "UTF-16LE");
									} break;
								}

								cnt++;
							}
							i += 2;
						}
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 15);
						return false;
					}
				} break;

				case 42:
				{
					AskForReview();
				} break;

				case 43:
				{
					byte[] _lio = new byte[12];
					updateExternalStorageState();
					putDword(_lio, 0, getDword(data, 8));
					putDword(_lio, 4, getDword(data, 12));
					putDword(_lio, 8, esStatus);
					libIO(33, 12, _lio);
				} break;

				case 44:
				{
					byte[] _lio = new byte[12];
					int j = getDword(data, 4);

					// 16384 asks whether any clipboard format is available. Any other value is
					// tested as a bit mask. The reply holds 1 in byte 8 or stays all zero.
					if(j == 16384)
					{
						if(availableClipBoardFormats != 0) _lio[8] = (byte)1;
					}
					else if((j & availableClipBoardFormats) != 0) _lio[8] = (byte)1;

					putDword(_lio, 0, getDword(data, 8));
					putDword(_lio, 4, getDword(data, 12));

					libIO(33, 12, _lio);
				} break;

				case 45:
				{
					int h;

					try {
						h = getDword(data, 4);
						if (h != 0) {
							// If the low two bits are zero, app-specific clipboard data is sent.
							// Otherwise plain text is sent. When nothing is found, an 8-byte reply
							// holding only the two dwords is sent.
							if ((h & 3) == 0) {
								h = GetSmClipBoardData(h, getDword(data, 8), getDword(data, 12), null);
							}
							else {
								String clipString = GetClipBoardStringIfAny();

								if (clipString != null) {
									// "####" is 8 UTF-16LE bytes, which are overwritten by the two
									// dwords. The final '#' is encoded as 23 00. Zeroing its first
									// byte turns it into a 00 00 terminator.
									byte[] txtBuf = ("####" + clipString + "#").getBytes("UTF-16LE");

									putDword(txtBuf, 0, getDword(data, 8));
									putDword(txtBuf, 4, getDword(data, 12));

									txtBuf[txtBuf.length - 2] = 0;
									libIO(12, txtBuf.length, txtBuf);
								} else {
									h = 0;
								}
							}
						} else {
							h = 0;
						}
					} catch(java.io.UnsupportedEncodingException e) {
						h = 0;
					}
					if (0 == h) {
						byte[] _lio = new byte[8];
						putDword(_lio, 0, getDword(data, 8));
						putDword(_lio, 4, getDword(data, 12));
						libIO(12, 8, _lio);
					}
				} break;

				case 46:
				{
					int strLen = _size - 4;
					try
					{
						byte[] txtBuf = new byte[strLen];
						String copiedString;

						System.arraycopy(data, 4, txtBuf, 0, strLen);
						copiedString = new String(txtBuf, "UTF-16LE");

						ClipData b = ClipData.newPlainText(BillingBridge.getAppTitle(), copiedString);
						clipBoard.setPrimaryClip(b);
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 21);
					}
					catch(Exception e)
					{}
				} break;

				case 47:
				{
					try {
						int strLen2, strLen;
						byte[] txtBuf;
						String voidStr, ferr;

						strLen2 = getDword(data, 4);
						strLen = getDword(data, 16);
						// The message is built as "System Error", then " - " and the first string,
						// then a newline and the second string. The lengths are at 4 and 16, and
						// the strings start at 20.
						voidStr = ferr = new String("System Error");

						if (strLen2 > 0) {
							txtBuf = new byte[strLen2];
							System.arraycopy(data, 20, txtBuf, 0, strLen2);
							voidStr = new String(txtBuf, "UTF-16LE");

							ferr = ferr + " - ";
							ferr = ferr + voidStr;
						}
						if (strLen > 0) {
							txtBuf = new byte[strLen];
							System.arraycopy(data, 20 + strLen2, txtBuf, 0, strLen);
							voidStr = new String(txtBuf, "UTF-16LE");

							ferr = ferr + "\n";
							ferr = ferr + voidStr;
						}
						JavaMessage(bS, getDword(data, 8), getDword(data, 12), ferr, BillingBridge.okText);
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 22);
					}
				} break;

				case 51:
				{
					if (bS) {
						int strLen = _size - 8;
						try {
							byte[] txtBuf = new byte[strLen];

							System.arraycopy(data, 8, txtBuf, 0, strLen);
							String fn = new String(txtBuf, "UTF-16LE");
							if (getDword(data, 4) != 4) {
								OpenUrl(fn);
							} else {
								Uri ur = null;

								if (!fn.contains("://")) fn = "file://" + fn;
								ur = Uri.parse(fn);

								if (ur != null) {
									Intent i = new Intent(Intent.ACTION_VIEW);

									i.setType("vnd.android.document/directory");
									i.setData(ur);
									i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

									try {
										if (i.resolveActivity(SystemHelper.getActivity().getPackageManager()) != null) {
											SystemHelper.getActivity().startActivity(i);
										}

									} catch (ActivityNotFoundException anf) {}
								}
							}
						} catch(java.io.UnsupportedEncodingException e) {
							endit(0, 35);
						}
					}
				} break;

				case 53:
				{
					int smsg, state;

					BillingBridge.responseBuilder.load(ParamBundle.secondarySlot, data);
					smsg = BillingBridge.responseBuilder.getSecondaryRevision();
					state = apc.getQueryState(smsg);

					// A state of 0 means unhandled, so the next handler is tried. State 2 keeps
					// the secondary slot loaded, and any other state releases it.
					if(state == 0)
					{
						state = BillingBridge.handleQueryCommand(smsg);
						if (state == 0)
							state = handleQueryFallback(smsg);
					}

					if(state != 2)
					{
						BillingBridge.responseBuilder.release(ParamBundle.secondarySlot);
					}
				} break;

				case 54:
				{
					try
					{
						switch(data[4])
						{
							case 0:
							{
								String title = "";
								String msg;
								int pos = 12;
								int strLen;

								if(waitDlg != null)
								{
									changeWaitDlg(2);
								}

								strLen = getDword(data, 8);
								if(strLen > 0)
								{
									byte[] txtBuf = new byte[strLen];
									System.arraycopy(data, 12, txtBuf, 0, strLen);
									title = new String(txtBuf, "UTF-16LE");
									pos = 12 + strLen;
								}

								strLen = getDword(data, pos);
								pos += 4;
								if(strLen > 0)
								{
									byte[] txtBuf = new byte[strLen];
									System.arraycopy(data, pos, txtBuf, 0, strLen);
									msg = new String(txtBuf, "UTF-16LE");
								}
								else
								{
									msg = BillingBridge.waitMessageText;
								}

								byte progress = data[5];
								waitDlg = new ProgressDialog(SystemHelper.getActivity());
								waitDlg.setTitle(title);
								waitDlg.setMessage(msg);
								waitDlg.setIcon(apc.getAppIconResource());
								waitDlg.setMax(100);
								// data[5] is a signed byte, so only values 101 to 127 select the
								// indeterminate style.
								if(progress > 100)
								{
									waitDlg.getWindow().clearFlags(2);  //  no dimming behind
									waitDlg.setIndeterminate(true);
								}
								else
								{
									waitDlg.setIndeterminate(false);
									waitDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									waitDlg.setProgress(progress);
								}

								if(data[6] != 0)
								{
									waitDlg.setCancelable(true);
									waitDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
									{
										@Override
										public void onCancel(DialogInterface di)
										{
											libIO(35, 0, null);
										}
									});
								}
								else
								{
									waitDlg.setCancelable(false);
								}

								wDlgHidden = 0;
								changeWaitDlg(0);
							} break;

							case 1:
							{
								if(waitDlg != null)
								{
									waitDlg.setProgress(data[5]);
								}
							} break;

							case 2:
							{
								if(waitDlg != null)
								{
									wDlgHidden = 0;
									changeWaitDlg(2);
								}
							} break;

							case 4:
							{
								// Hide requests nest. The first one hides the dialog and the
								// matching last show request reveals it again. Extra show requests
								// at zero are ignored, and cases 0 and 2 reset the count.
								if(wDlgHidden == 0)
								{
									changeWaitDlg(1);
								}
								wDlgHidden++;
							} break;

							case 5:
							{
								if(wDlgHidden > 0)
								{
									if(--wDlgHidden == 0)
									{
										changeWaitDlg(0);
									}
								}
							} break;
						}
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 44);
					}
				} break;

				case 55:
					if(data[4] != 0) fullScreenFlags |= 1;
					else fullScreenFlags &= ~1;
					if(data[5] != 0) fullScreenFlags |= 2;
					else fullScreenFlags &= ~2;
					ToggleFullScreen();
					break;

				case 57:
				{
					int smsg, egallback = 0;

					BillingBridge.responseBuilder.release(ParamBundle.primarySlot);
					BillingBridge.responseBuilder.load(ParamBundle.secondarySlot, data);
					smsg = BillingBridge.responseBuilder.getSecondaryRevision();
					egallback = apc.getSipState(smsg);

					if(egallback == 0)
					{
						egallback = BillingBridge.handleSystemCommand(smsg);
						if (egallback == 0)
							egallback = handleCommandFallback(smsg);
					}

					// 2 keeps the secondary data. When every handler returned 0, the data is saved
					// with its revision.
					if(egallback!=2)
					{
						BillingBridge.responseBuilder.clearSecondary();

						if(egallback == 0)
						{
							BillingBridge.responseBuilder.saveWithRevision(smsg);
						}
					}
				} break;

				case 58:
				{
					View decorView = SystemHelper.getActivity().getWindow().getDecorView();
					int uiOptions = decorView.getSystemUiVisibility();

					uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
					uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
					uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
					decorView.setSystemUiVisibility(uiOptions);
				} break;

				case 60:
				{
					// Without bS, only values of 10 and above are applied.
					if ((bS == false) && (data[4] < 10)) break;
					SetImeKeyboard(data[4]);
				} break;

				case 61:
				{
					try
					{
						int strLen1 = getDword(data, 4);
						int strLen2 = getDword(data, 8);
						int strLen3 = getDword(data, 12);
						byte[] txtBuf = new byte[strLen1];
						System.arraycopy(data, 16, txtBuf, 0, strLen1);
						String s1 = new String(txtBuf, "UTF-16LE");
						byte[] txtBuf2 = new byte[strLen2];
						int pos = strLen1 + 16;
						System.arraycopy(data, pos, txtBuf2, 0, strLen2);
						String s2 = new String(txtBuf2, "UTF-16LE");

						String channelId = NotificationHelper.getChannelId(SystemHelper.getActivity());
						if (channelId != null)
						{
							NotificationHelper.createChannel(SystemHelper.getActivity(), channelId, s1, s2);
							// bNotificationsAlarmCreated is static, so the alarm is created at
							// most once per process, and only when a third string is present.
							if (!bNotificationsAlarmCreated && strLen3 != 0)
							{
								byte[] txtBuf3 = new byte[strLen3];
								System.arraycopy(data, pos + strLen2, txtBuf3, 0, strLen3);
								String s4 = new String(txtBuf3, "UTF-16LE");
								bNotificationsAlarmCreated = apc.createNotificationsAlarm(SystemHelper.getActivity(), channelId,
										getNotificationsDataPath(null), s4, 5, 3);
							}
						}
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 68);
					}
				} break;

				case 62:
				{
					try
					{
						int strLen1 = getDword(data, 4);
						int strLen2 = getDword(data, 8);
						int strLen3 = getDword(data, 12);
						int strLen4 = getDword(data, 16);
						byte[] txtBuf = new byte[strLen1];
						System.arraycopy(data, 20, txtBuf, 0, strLen1);
						String s1 = new String(txtBuf, "UTF-16LE");
						byte[] txtBuf2 = new byte[strLen2];
						int pos = strLen1 + 20;
						System.arraycopy(data, pos, txtBuf2, 0, strLen2);
						String s2 = new String(txtBuf2, "UTF-16LE");
						byte[] txtBuf3 = new byte[strLen3];
						pos += strLen2;
						System.arraycopy(data, pos, txtBuf3, 0, strLen3);
						String s3 = new String(txtBuf3, "UTF-16LE");
						byte[] txtBuf4 = new byte[strLen4];
						System.arraycopy(data, pos + strLen3, txtBuf4, 0, strLen4);
						String s4 = new String(txtBuf4, "UTF-16LE");

						// s4 is passed before s3 here, so the order of arguments differs from the
						// order in the payload.
						NotificationHelper.showNotification(SystemHelper.getActivity(), NotificationHelper.getChannelId(SystemHelper.getActivity()), 0,
								apc.getNotificationSmallIcon(), apc.getNotificationLargeIcon(), s1, s2, s4, true, "", s3);
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 69);
					}
				} break;

				case 63:
				{
					int flags = getDword(data, 4);
					Bundle bundle = new Bundle();

					bundle.putByte("bStore", (byte)1);
					bundle.putByte("fileDataType", (byte)3);
					NotificationHelper.putBundleValue(bundle, "filePath", NotificationHelper.encodePath(getNotificationsDataPath(null)));
					bundle.putInt("purchasedAddOnsFlags", flags);
					NotificationHelper.dispatchBundle(bundle);
				} break;

				case 65:
				{
					// A nonzero byte stores 1 and zero stores 2, so 0 still means the flag was
					// never set.
					consumeBackKeyFlag = (data[4] != 0) ? 1 : 2;
				} break;

				case 67:
				{
					int flags = getDword(data, 4);

					if ((flags & 1) != 0)
					{
						BillingBridge.updateFromData(data);
					}
					if ((flags & 2) != 0)
					{
						BillingBridge.setReloadRequested(true);
						BillingBridge.setBusy(false);
					}
				} break;

				case 69:
				{
					bCloseOnPause = (data[4] != 0);
				} break;

				case 72:
				{
					javaQuitRequest = true;
					DiskCleanUp();
				} break;

				case 73:
				{
					JavaMessage(bS, 0,0, BillingBridge.outOfMemoryText, BillingBridge.okText);
				} break;

				case 74:
				{
					appRunStatus = getDword(data, 4);
					// The pending intent is delivered once on reaching this stage. It is then
					// cleared so it is not delivered again.
					if (appRunStatus == APPINITSTAGE_ANDROID_FIRSTMAINLOOPIDLE)
					{
						onWindowFocusChangedKernel(true);
						if (howToOpenGarleRa == 1)
						{
							thisClass.onNewIntent(GarleRaActivity.pendingIntent);
							GarleRaActivity.pendingIntent = null;
							howToOpenGarleRa = 0;
							thisClass.mCallback.onValue(2);
						}
					}
				} break;

				case 77:
				{
					byte[] _lio;

					// Layer state 3 is required. Otherwise endit is called, but the reply is still
					// sent.
					if (openGlLayer.layerState == 3)
					{
						openGlInitialized |= 5;
					}
					else
					{
						endit(0, 58);
					}

					// A pending size is reported only once, in a 16-byte reply. After that the
					// reply is the 8-byte form.
					if (FrameGarleRaClass.bSizePending)
					{
						FrameGarleRaClass.bSizePending = false;
						_lio = new byte[16];
						putDword(_lio, 0, getDword(data, 8));
						putDword(_lio, 4, getDword(data, 12));
						putDword(_lio, 8, FrameGarleRaClass.pendingWidth);
						putDword(_lio, 12, FrameGarleRaClass.pendingHeight);
						FrameGarleRaClass.bSizeReported = true;
						libIO(83, 16, _lio);
						break;
					}

					_lio = new byte[8];
					putDword(_lio, 0, getDword(data, 8));
					putDword(_lio, 4, getDword(data, 12));
					libIO(83, 8, _lio);
				} break;

				case 78:
				{
					applyStateData(data);
					AddOnState.refresh();
				} break;

				case 79:
				{
					int xd, yd;
					byte[] _lio;

					switch (getDword(data, 4)) {
						case 1: {
							//  (Re)create the scroller
							aScroller = new Scroller(SystemHelper.getActivity());
							aScroller.fling(getDword(data, 8),  //  int startX,
									getDword(data, 12),  //  int startY,
									getDword(data, 16),  //  int velocityX,
									getDword(data, 20),  //  int velocityY,
									getDword(data, 24),  //  int minX,
									getDword(data, 28),  //  int maxX,
									getDword(data, 32),  //  int minY,
									getDword(data, 36)); //  int maxY);
						} break;

						case 2:
						case 5: {
							// When the scroller has finished, it is discarded, so the next poll
							// answers 4 for no active scroller.
							if (aScroller != null) {
								_lio = new byte[20];
								aScroller.computeScrollOffset();

								putDword(_lio, 0, getDword(data, 8));
								putDword(_lio, 4, getDword(data, 12));

								if (aScroller.isFinished()) {
									putDword(_lio, 8, 3); //  send feedback code and x, y values.
								} else {
									putDword(_lio, 8, 2); //  send x, y values from the scroller.
								}

								xd = aScroller.getCurrX();
								yd = aScroller.getCurrY();

								putDword(_lio, 12, xd);
								putDword(_lio, 16, yd);
								libIO(12, 20, _lio);

								if (aScroller.isFinished()) {
									aScroller = null;
								}
							} else {
								_lio = new byte[12];
								putDword(_lio, 0, getDword(data, 8));
								putDword(_lio, 4, getDword(data, 12));
								putDword(_lio, 8, 4);
								libIO(12, 12, _lio);
							}
						} break;

						case 4: {
							if (aScroller != null) {
								xd = aScroller.getFinalX();
								yd = aScroller.getFinalY();
								_lio = new byte[20];
								putDword(_lio, 0, getDword(data, 8));
								putDword(_lio, 4, getDword(data, 12));
								putDword(_lio, 8, 3);       //  send feedback code and final x, y values.
								putDword(_lio, 12, xd);
								putDword(_lio, 16, yd);
								aScroller = null;
							} else {
								_lio = new byte[12];
								putDword(_lio, 0, getDword(data, 8));
								putDword(_lio, 4, getDword(data, 12));
								putDword(_lio, 8, 4);
							}
							libIO(12, _lio.length, _lio);
						} break;
					}
				} break;

				case 83:
				{
					OpenGlLayerClass layer = openGlLayer;

					// The request buffer is reused as the reply. Dword 4 becomes 2 on success and
					// 1 on failure.
					if (layer.layerState == 3)
					{
						if (layer.createLayer((data[4] != 0) ? 2 : 1))
						{
							putDword(data, 4, 2);
						}
						else
						{
							putDword(data, 4, 1);
						}
					}
					else
					{
						putDword(data, 4, 1);
					}
					libIO(2, 16, data);
				} break;

				case 84:
				{
					openGlLayer.releaseLayer((data[4] != 0) ? 2 : 1);
					libIO(1, 16, data);
				} break;

				case 85:
				{
					openGlLayer.makeLayerCurrent(data[4]);
					libIO(1, 16, data);
				} break;

				case 86:
				{
					byte[] _lio = new byte[12];
					int nightMode;

					putDword(_lio, 0, getDword(data, 8));
					putDword(_lio, 4, getDword(data, 12));

					Context context = SystemHelper.getActivity();
					if (context != null)
					{
						Resources resources = context.getResources();
						Configuration configuration;

						if (resources != null && (configuration = resources.getConfiguration()) != null)
						{
							// 0x30 is the night-mode mask of uiMode, and 32 means night. The value
							// falls back to 16 when the configuration cannot be read, and the
							// reply is 1 only for night.
							nightMode = configuration.uiMode & 0x30;
						}
						else
						{
							nightMode = 16;
						}
						GarleRaActivity.uiNightMode = nightMode;
					}
					else
					{
						nightMode = 16;
					}

					if (nightMode != 32)
					{
						putDword(_lio, 8, 0);
					}
					else
					{
						putDword(_lio, 8, 1);
					}
					libIO(33, 12, _lio);
				} break;

				case 87:
				{
					GarleRaActivity activity = SystemHelper.getActivity();

					if (activity != null)
					{
						activity.applyUiOption(getDword(data, 4));
					}
				} break;

				case 88:
				{
					try
					{
						String info = readCpuInfo();
						if (info != null)
						{
							byte[] _lio;

							if (getDword(data, 4) != 0) //  8-bit strings requested?
							{
								// In UTF-8 eight '#' are needed to make room for two dwords, and
								// one zero byte ends the string. In UTF-16LE four '#' are enough,
								// and two zero bytes end it.
								_lio = ("########" + info + "#").getBytes("UTF-8");
								_lio[_lio.length - 1] = 0;
							} else {
								_lio = ("####" + info + "#").getBytes("UTF-16LE");
								_lio[_lio.length - 1] = 0;
								_lio[_lio.length - 2] = 0;
							}

							putDword(_lio, 0, getDword(data, 8));
							putDword(_lio, 4, getDword(data, 12));
							libIO(12, _lio.length, _lio);
						}
					}
					catch(java.io.UnsupportedEncodingException e)
					{
						endit(0, 77);
					}
				} break;

				default:
				{
					// Unknown request codes are passed to apc.
					apc.onDataReceived(what, data);
				} break;
			}
			return true;
		}
	}
}
