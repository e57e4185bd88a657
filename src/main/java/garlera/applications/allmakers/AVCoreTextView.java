/*
 * Keeps an always-editable TextView in step with a native text editor reached through
 * MainGarleRaClass.libIO, so an Android input method can edit native text. loadTextFromNative, run
 * from syncFromIme, pulls the native text and selection into the view. It turns LF into CR and,
 * when featureFlags bit 0x80 is set, adds a CR LF prefix. The EditableFactory makes every setText
 * build an EditBuffer whose edits set its dirty flag. commitEdit then sends the dirty text,
 * selection and composing range back as UTF-16LE, or turns prefix edits and typed line feeds into
 * synthesized key events. The parts coordinate through shared statics: featureFlags,
 * AndroidVersionClass.sharedState, MainGarleRaClass.wasKeyDownFixes, selectionState and cursorPos.
 */
package garlera.applications.allmakers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class AVCoreTextView extends TextView
{
/**
 * Bit set read across the class: 0x80 adds the CR LF prefix, 0x10 lets onKeyShortcut forward keys,
 * 0x100 and 0x200 steer onKeyPreIme, and 0x20, 0x40, 4 and 1 gate cases in commitEdit and
 * updateInputMethodState. 621 is 0x26D, so 0x200, 0x40, 0x20, 8, 4 and 1 start set, while 0x80,
 * 0x100 and 0x10 start clear.
 */
public static int featureFlags = 621;
/**
 * 0 until applyEditMode first runs, then 1 without a hardware keyboard and 2 with one.
 */
private static int movementMode = 0;
/**
 * 0 until updateTouchMode first runs, then 2 in touch mode and 1 otherwise.
 */
public static int touchMode = 0;
/**
 * True only while loadTextFromNative calls setText, so the EditBuffer built then gets textSetFlag
 * set.
 */
public static boolean replacingText = false;
/**
 * Blocks a nested syncFromIme while a native load is running.
 */
private boolean updatingText = false;
/**
 * Set by commitEdit when it sends the reversed one-character selection flag; cleared once the
 * native call returns.
 */
private boolean pendingChange = false;
/**
 * Last collapsed caret position commitEdit accepted, in view coordinates; it tells a step left
 * from a step up when the caret enters the prefix.
 */
private static int cursorPos = 0;
/**
 * Bit 1 means the caret is at the start of the real text and bit 2 means it is at the end; any
 * non-empty selection gives 0.
 */
public static int selectionState = 0;
public static int imeLockRequestLevel = 0;
/**
 * The view most recently initialised; loadTextFromNative and setSelection read text through it.
 */
public static AVCoreTextView instance = null;
/**
 * The buffer the EditableFactory made last; each setText replaces it.
 */
public EditBuffer editBuffer = null;

/**
 * Default input method seen by the last updateInputMethodState call that ran with the prefix bit
 * set.
 */
private String lastInputMethod = null;

/**
 * Installed by init so each setText wraps its text in a fresh EditBuffer, which becomes
 * editBuffer.
 */
class EditableFactory extends Editable.Factory
	{
	@Override
	public Editable newEditable(CharSequence txt)
		{
		editBuffer = new EditBuffer();
		// The copy runs before textSetFlag is assigned, so it leaves dirty false.
		editBuffer.replace(0, editBuffer.length(), txt, 0, txt.length());
		// A buffer made during a native load reports later edits as dirty; a buffer made by any
		// other setText clears dirty on each edit.
		editBuffer.textSetFlag = replacingText;
		
		return editBuffer;
		}
	}

/**
 * Editable that tracks through dirty whether commitEdit has text to send; every mutating override
 * sets dirty to textSetFlag.
 */
class EditBuffer extends SpannableStringBuilder
	{
	/**
	 * Re-entry guard: commitEdit returns false while a commit is already running.
	 */
	boolean inProgress = false;
	boolean textSetFlag = false;
	public boolean dirty = false;
	
	// sends a key press followed by a key release to the native side
	private void sendEditEvent (int vkCode, int charCode, int connState)
		{
		// connState replaces whatever sharedState the caller set just before.
		AndroidVersionClass.sharedState = connState;
		
		// Five dwords: command, virtual key, modifiers (0 here), character, and a final 1. Only
		// the first dword changes between the press and the release.
		byte[] inBuff = new byte[20];
		MainGarleRaClass.putDword(inBuff, 0, MainGarleRaClass.INCOMMAND_QUEUE_KEYDOWN);
		MainGarleRaClass.putDword(inBuff, 4, vkCode);
		MainGarleRaClass.putDword(inBuff, 8, 0);
		MainGarleRaClass.putDword(inBuff, 12, charCode);
		MainGarleRaClass.putDword(inBuff, 16, 1);
		MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, inBuff.length, inBuff);
		MainGarleRaClass.putDword(inBuff, 0, MainGarleRaClass.INCOMMAND_QUEUE_KEYUP);
		MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, inBuff.length, inBuff);
		}
	
	/**
	 * Returns false without acting when IME communication is off, the main view lacks focus,
	 * nothing is dirty, sharedState is non-zero, or a commit is running; otherwise it acts and
	 * returns true. dirty stays set only when the native call returns -1, so that edit is retried
	 * on the next call.
	 */
	public boolean commitEdit()
		{
		byte[] inBuff = null;
		int textOffset = 0;
		int startSel;
		int endSel;
		int startComp;
		int endComp;
		int result;
		int i;
		char ch;

		if (MainGarleRaClass.imeCommunicationDisabled != MainGarleRaClass.IMCDF_NONE)
			return false;

		if ((MainGarleRaClass.bMainFocus == false) || (dirty == false) || (AndroidVersionClass.sharedState != 0) || (inProgress != false))
			return false;

		AndroidVersionClass.writeDebugLog (null, false, MainGarleRaClass.DEBUGJAVAFLAG_ACTIVITYFLOW, "EditWrapper");
		
		// Runs first, so an Enter queued by the previous commit goes out before this edit, and a
		// changed input method clears the Enter-arrived bit.
		AVCoreTextView.this.updateInputMethodState();

		inProgress = true;

		int tLen = this.length();

		int[] testChars = new int[2];

		// An edit that breaks the two-character prefix is sent as a Backspace key instead of a
		// text change, and the native text is not touched.
		if ((AVCoreTextView.featureFlags & 0x80) != 0)
			{
			// the text is expected to start with a CR LF prefix
			testChars[0] = (tLen > 0) ? (int) this.charAt(0) : 0;
			testChars[1] = (tLen > 1) ? (int) this.charAt(1) : 0;

			// A CR without its LF means the LF was removed; the else branch covers text not
			// starting with CR; both send the same key.
			if ((testChars[0] == 13) && (testChars[1] != 10))
				{
				AndroidVersionClass.sharedState = 11;
				
				sendEditEvent (MainGarleRaClass.VK_BACK, 8, 5);

				// With the prefix, (2, 2, 2) puts the caret at both the text start and the text
				// end, so selectionState becomes 3 and the left, right and backspace flags are all
				// set.
				updateSelectionState(2, 2, 2);

				dirty = false;
				inProgress = false;

				return true;
				}

			else if ((testChars[0] == 13) && (testChars[1] == 10))
				textOffset += 2;

			else
				{
				AndroidVersionClass.sharedState = 6;
				
				sendEditEvent (MainGarleRaClass.VK_BACK, 8, 5); 

				updateSelectionState(2, 2, 2);

				dirty = false;
				inProgress = false;

				return true;
				}
			}

		// Loaded text has its LFs turned into CR, so an LF here came from the input method; the
		// scan starts past the prefix, which skips the prefix's own LF. Each LF sets sharedState
		// 2, which skips the text send below.
		if (tLen > textOffset)
			{
			if ((AVCoreTextView.featureFlags & 4) != 0)
				MainGarleRaClass.wasKeyDownFixes &= ~MainGarleRaClass.WASKEYDOWNDFIXES_SHIFTSELECTION;
			
			for (i = textOffset; i < tLen; i++)
				{
				if (this.charAt(i) != 10)
					continue;

				AndroidVersionClass.sharedState = 2;

				// With bit 0x40 and no Enter already handled or arrived, the LF becomes a pending
				// Enter that updateInputMethodState sends on the next commit.
				if (((AVCoreTextView.featureFlags & 0x40) != 0) &&
							((MainGarleRaClass.wasKeyDownFixes & (MainGarleRaClass.WASKEYDOWNDFIXES_KEYUPWASHANDLED | MainGarleRaClass.WASKEYDOWNDFIXES_SONYKEYUPENTERARRIVED)) == 0))
					MainGarleRaClass.wasKeyDownFixes |= MainGarleRaClass.WASKEYDOWNDFIXES_SONYKEYUPENTERPENDING;
				}
			}

		else
			{
			// With bit 4 and a shift selection active, an empty edit is dropped and the native
			// text is not touched.
			if (((AVCoreTextView.featureFlags & 4) != 0) && ((MainGarleRaClass.wasKeyDownFixes & MainGarleRaClass.WASKEYDOWNDFIXES_SHIFTSELECTION) != 0))
				{
				dirty = false;
				inProgress = false;

				return true;
				}
			
			if (tLen < 0)
				tLen = 0;
			}

		// A non-zero state means a key event took the place of the text send; result 0 then turns
		// sharedState into 4.
		if (AndroidVersionClass.sharedState != 0)
			result = 0;
		
		else
			{
			Editable text = AVCoreTextView.this.getText();

			startSel = Selection.getSelectionStart(text);
			endSel = Selection.getSelectionEnd(text);

			if ((AVCoreTextView.featureFlags & 0x80) != 0)
				{
				// With the prefix, startSel == 1 is a caret between CR and LF. It is forwarded as
				// key VK_LEFT or VK_UP, as onKeyShortcut sends them.
				if ((startSel == (textOffset - 1)) && (startSel == endSel))
					{
					// cursor moved into the prefix: forward it as a key press

					if (AVCoreTextView.getCursorPos() == textOffset)
						{
						AndroidVersionClass.sharedState = 12;
						sendEditEvent(MainGarleRaClass.VK_LEFT, 0, 7);
						}

					else
						{
						AndroidVersionClass.sharedState = 13;
						sendEditEvent(MainGarleRaClass.VK_UP, 0, 8);
						}

					dirty = false;
					inProgress = false;

					return true;
					}

				// Clamps both ends out of the prefix; for example, startSel 0 becomes 2.
				startSel = (startSel >= textOffset) ? startSel : textOffset;
				endSel = (endSel >= textOffset) ? endSel : textOffset;

				// Only a collapsed caret updates cursorPos, which the prefix test above reads on
				// the next commit.
				if (startSel == endSel)
					AVCoreTextView.setCursorPos(startSel);
				}

			AVCoreTextView.updateSelectionState(startSel, endSel, tLen);

			// These return -1 when there is no composing span; an empty, reversed or out-of-range
			// span collapses to textOffset, which is sent as 0.
			startComp = BaseInputConnection.getComposingSpanStart(text);
			endComp = BaseInputConnection.getComposingSpanEnd(text);

			if ((endComp <= startComp) || (startComp < textOffset) || (endComp > tLen))
				{
				startComp = textOffset;
				endComp = textOffset;
				}

			// A selection outside the text sets state 3, but the send still goes ahead.
			if ((tLen != textOffset) && ((startSel < textOffset) || (startSel > tLen) || (endSel < textOffset) || (endSel > tLen)))
				AndroidVersionClass.sharedState = 3;

			AVCoreTextView.setPendingChange(AVCoreTextView.this, false);
			// The native text call is bracketed by imeLockRequestLevel and 0, as in syncFromIme.
			AndroidVersionClass.setLockRequestLevel(AVCoreTextView.imeLockRequestLevel, false);

			// Subtraction binds before the shift. Text "\r\nab" with the prefix (tLen 4,
			// textOffset 2) gives 20 + 4 = 24 bytes: UTF-16LE text in bytes 0 to 3, then dwords at
			// 4, 8, 12, 16 and 20. Those hold selection start, selection end, composing start,
			// composing end and the flag, each minus textOffset.
			inBuff = new byte[20 + (tLen - textOffset << 1)];

			MainGarleRaClass.putDword(inBuff, inBuff.length - 20, startSel - textOffset);
			MainGarleRaClass.putDword(inBuff, inBuff.length - 16, endSel - textOffset);
			MainGarleRaClass.putDword(inBuff, inBuff.length - 12, startComp - textOffset);
			MainGarleRaClass.putDword(inBuff, inBuff.length - 8, endComp - textOffset);

			// Flag 1 marks a one-character selection whose start is one past its end and which
			// covers the composing span exactly, e.g. startSel 5, endSel 4, startComp 4, endComp
			// 5.
			if (((AVCoreTextView.featureFlags & 0x20) != 0) && (tLen > textOffset) && (endSel >= textOffset) && (startSel <= tLen) &&
					(startSel - endSel == 1) && (startComp == endSel) &&
					(endComp == startSel))
				{
				// Setting pendingChange makes the check after the call reset sharedState to 0.
				AVCoreTextView.setPendingChange(AVCoreTextView.this, true);
				MainGarleRaClass.putDword(inBuff, inBuff.length - 4, 1);
				}

			else
				MainGarleRaClass.putDword(inBuff, inBuff.length - 4, 0);

			int pos = 0;

			for (i = textOffset; i < tLen; i++)
				{
				ch = this.charAt(i);

				// Undoes the LF to CR swap made by loadTextFromNative, so the native side gets LF.
				if (ch == 13)
					ch = 10; /* filter \r */

				// copy to UTF-16 LE

				inBuff[pos++] = (byte) (ch & 0xff);
				inBuff[pos++] = (byte) ((ch >> 8) & 0xff);
				}

			result = MainGarleRaClass.libIO (MainGarleRaClass.INCOMMAND_DIRECT_NEWKBD_SELECTREPLACEANDSETCARET, inBuff.length, inBuff);

			AndroidVersionClass.setLockRequestLevel(MainGarleRaClass.LOCKREQUEST_DANGEROUS, false);
			}

		// A zero result and a skipped send both end as sharedState 4, and commitEdit returns false
		// while sharedState is non-zero.
		if (result == 0)
			AndroidVersionClass.sharedState = 4;

		if (AVCoreTextView.isPendingChange(AVCoreTextView.this))
			{
			AndroidVersionClass.sharedState = 0;
			AVCoreTextView.setPendingChange(AVCoreTextView.this, false);
			}

		if (result != -1)
			dirty = false;

		inProgress = false;

		return true;
		}

	@Override
	public void clear()
		{
		super.clear();
		// Each mutating override ends this way, so textSetFlag decides whether an edit counts as
		// pending.
		dirty = textSetFlag;
		}

	@Override
	public void clearSpans()
		{
		super.clearSpans();
		dirty = textSetFlag;
		}

	@Override
	public void removeSpan(Object what)
		{
		super.removeSpan(what);
		dirty = textSetFlag;
		}

	@Override
	public void setSpan(Object what, int start, int end, int flags)
		{
		super.setSpan(what, start, end, flags);
		dirty = textSetFlag;
		}

	@Override
	public SpannableStringBuilder	delete(int start, int end)
		{
		SpannableStringBuilder ret =  super.delete(start, end);
		dirty = textSetFlag;
		return ret;
		}

	@Override
	public SpannableStringBuilder append(char text)
		{
		super.append(text);
		dirty = textSetFlag;
		return(this);
		}

	@Override
	public SpannableStringBuilder append(CharSequence text)
		{
		super.append(text);
		dirty = textSetFlag;
		return(this);
		}

	@Override
	public SpannableStringBuilder append(CharSequence text, int start, int end)
		{
		super.append(text, start, end);
		dirty = textSetFlag;
		return(this);
		}

	@Override
	public SpannableStringBuilder insert(int where, CharSequence tb)
		{
		super.insert(where, tb);
		dirty = textSetFlag;
		return(this);
		}

	@Override
	public SpannableStringBuilder replace(int st, int en, CharSequence source)
		{
		super.replace(st, en, source);
		dirty = textSetFlag;
		return(this);
		}

	@Override
	public SpannableStringBuilder insert(int where, CharSequence tb, int start, int end)
		{
		super.insert(where, tb, start, end);
		dirty = textSetFlag;
		return(this);
		}

	@Override
	public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend)
		{
		super.replace(start, end, tb, tbstart, tbend);
		dirty = textSetFlag;
		return(this);
		}
	}

/**
 * Clears the left, right and backspace emulation flags, then sets flags only for a collapsed
 * caret. At the text start (2 with the prefix, else 0) it sets bit 1 with the left and backspace
 * flags; at length it sets bit 2 with the right flag. Without the prefix, caret 5 in length 5
 * gives 2, caret 0 in empty text gives 3, and any range gives 0.
 */
public static void updateSelectionState(int startSelection, int endSelection, int length)
	{
	MainGarleRaClass.wasKeyDownFixes &= ~(MainGarleRaClass.WASKEYDOWNDFIXES_LEFTFLAG_EMULATED | MainGarleRaClass.WASKEYDOWNDFIXES_RIGHTFLAG_EMULATED | MainGarleRaClass.WASKEYDOWNDFIXES_BKSPFLAG_EMULATED);
	selectionState = 0;

	if (startSelection == endSelection)
		{
		selectionState = 0;

		if (startSelection == ((AVCoreTextView.featureFlags & 0x80) != 0 ? 2 : 0))
			{
			selectionState = 1;
			MainGarleRaClass.wasKeyDownFixes |= MainGarleRaClass.WASKEYDOWNDFIXES_LEFTFLAG_EMULATED | MainGarleRaClass.WASKEYDOWNDFIXES_BKSPFLAG_EMULATED;
			}

		if (startSelection == length)
			{
			selectionState |= 2;
			MainGarleRaClass.wasKeyDownFixes |= MainGarleRaClass.WASKEYDOWNDFIXES_RIGHTFLAG_EMULATED;
			}

		return;
		}

	else
		selectionState = 0;
	}

static boolean isPendingChange(AVCoreTextView baseTextView)
	{
	return baseTextView.pendingChange;
	}

static void setPendingChange(AVCoreTextView baseTextView, boolean pending)
	{
	baseTextView.pendingChange = pending;
	}

static int getCursorPos()
	{
	return AVCoreTextView.cursorPos;
	}

static void setCursorPos(int newCursorPos)
	{
	AVCoreTextView.cursorPos = newCursorPos;
	}

/**
 * Both constructors call this, so the view constructed last becomes instance. It also sets the
 * lock level, installs the EditableFactory and turns off the full-screen extract editor.
 */
public void init()
	{
	AVCoreTextView.instance = this;

	AVCoreTextView.imeLockRequestLevel = MainGarleRaClass.LOCKREQUEST_DIALOG;

	this.setEditableFactory(new EditableFactory());
	this.setImeOptions(this.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

void syncFromIme(int flags)
	{
	if (MainGarleRaClass.imeCommunicationDisabled != MainGarleRaClass.IMCDF_NONE)
		return;

	// With bit 4 and a shift selection active, nothing is fetched; non-empty text is just marked
	// dirty and sharedState reset, so the next commitEdit can run.
	if ((((AVCoreTextView.featureFlags & 4) != 0) && (MainGarleRaClass.wasKeyDownFixes & MainGarleRaClass.WASKEYDOWNDFIXES_SHIFTSELECTION) != 0))
		{
		if (this.length() > 0)
			{
			AndroidVersionClass.sharedState = 0; // allow hardware key event

			editBuffer.dirty = true;
			}

		return;
		}

	if (MainGarleRaClass.bMainFocus == false || instance == null || updatingText == true)
		return;

	// Native text is loaded only when this query returns 0.
	int iFlags = MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_STREAMS_HAS_INSTREAM_MSG, 0, null);

	if (iFlags == 0)
		{
		// The guard is held for the whole load, which runs between the IME lock level and
		// LOCKREQUEST_DANGEROUS.
		updatingText = true;

		AndroidVersionClass.setLockRequestLevel(AVCoreTextView.imeLockRequestLevel, false);

		boolean fetched = loadTextFromNative();

		AndroidVersionClass.setLockRequestLevel(MainGarleRaClass.LOCKREQUEST_DANGEROUS, false);

		if (fetched == true)
			{
			// loadTextFromNative leaves dirty true; clearing it after a successful fetch stops
			// commitEdit from sending the loaded text straight back.
			editBuffer.dirty = false;
			AndroidVersionClass.sharedState = 0; // allow hardware key event
			}

		updatingText = false;
		}
	}

@Override
protected boolean getDefaultEditable()
	{
	return true;
	}

@Override
protected MovementMethod getDefaultMovementMethod()
	{
	// Until applyEditMode picks a mode, arrow-key movement is the default; after that, the view
	// keeps whatever movement method applyEditMode set.
	if (movementMode != 0)
		return super.getMovementMethod();

	return ArrowKeyMovementMethod.getInstance();
	}

public AVCoreTextView(Context context, AttributeSet attrs)
	{
	super(context, attrs);
	init();
	}

public AVCoreTextView(Context context, AttributeSet attrs, int defStyle)
	{
	super(context, attrs, defStyle);
	init();
	}

/**
 * Returns false only when the length query returns -1. The length comes back in characters and is
 * doubled into bytes; the text arrives as UTF-16LE followed by two selection dwords.
 */
boolean loadTextFromNative()
	{
	byte[] inBuff = new byte[4];
	// The timeout set first is undone by the 0 after, so it only brackets the length query.
	MainGarleRaClass.putDword(inBuff, 0, MainGarleRaClass.GUITHREADSIGNALTIMEOUT);
	MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_SETJAVASIGNALTIMEOUT, 4, inBuff);
	int len = MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_NEWKBD_GETTEXTLEN, 0, null);
	MainGarleRaClass.putDword(inBuff, 0, 0);
	MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_SETJAVASIGNALTIMEOUT, 4, inBuff);

	if (len == -1) // failed to get text
		return false;

	len *= 2;
	// The two dwords after the text hold the native selection: end at offset len, start at len +
	// 4. If the text is empty, the fetch is skipped and both read as zero, so the caret lands at
	// textOffset.
	inBuff = new byte[len + 2 * 4];
	Editable.Factory factory = Editable.Factory.getInstance();
	String s = "";

	if (len > 0)
		{
		MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_NEWKBD_GETTEXTDATA, inBuff.length, inBuff);

		String encodingResult = "";
		int i;

		try
			{
			// replace LF by CR
			for (i = 0; i < len; i += 2)
				{
				// A little-endian LF is the bytes 10, 0; rewriting the low byte gives CR, and
				// commitEdit converts it back.
				if ((inBuff[i] == 10) && (inBuff[i + 1] == 0))
					inBuff[i] = 13;
				}

			encodingResult = new String(inBuff, 0, len, "UTF-16LE");
			}

		catch (UnsupportedEncodingException e)
			{
			// A missing charset leaves the text empty.
			encodingResult = s;
			}

		s = encodingResult;
		}

	int textOffset = 0;

	if ((AVCoreTextView.featureFlags & 0x80) != 0) // insert leading CRLF
		{
		s = "\r\n" + s;
		// textOffset is the prefix length, so native positions are shifted into view
		// positions.
		textOffset += 2;
		}

	// Equal text skips setText; the existing buffer still gets textSetFlag, so later edits count
	// as dirty.
	boolean textsAreEqual = (s.compareTo(AVCoreTextView.instance.getText().toString()) == 0);

	if (!textsAreEqual)
		{
		// setText with the EDITABLE type wraps this platform editable in an EditBuffer through the
		// EditableFactory while replacingText is true. If the view's text still differs after the
		// repeat compare, the selection is left alone.
		replacingText = true;
		AVCoreTextView.instance.setText(factory.newEditable(s));
		replacingText = false;

		textsAreEqual = (s.compareTo(AVCoreTextView.instance.getText().toString()) == 0);
		}
	else
		editBuffer.textSetFlag = true;

	if (textsAreEqual)
		{
		// set selection

		int newStart = MainGarleRaClass.getDword(inBuff, len + 4) + textOffset;
		int newEnd = MainGarleRaClass.getDword(inBuff, len) + textOffset;
		int tmp;

		// Both pairs are put in order before comparing; native start 7 and end 3 become 3 and 7.
		if (newStart > newEnd) // swap
			{
			tmp = newStart;
			newStart = newEnd;
			newEnd = tmp;
			}

		int selStart = this.getSelectionStart();
		int selEnd = this.getSelectionEnd();

		if (selStart > selEnd) // swap
			{
			tmp = selEnd;
			selEnd = selStart;
			selStart = tmp;
			}

		// Only a real change calls setSelectionRange, which also refreshes selectionState.
		if ((selStart != newStart) || (selEnd != newEnd))
			setSelectionRange(newStart, newEnd);
		}

	editBuffer.dirty = true;

	return true;
	}

@Override
public boolean hasOverlappingRendering ()
	{
	return false; //return true if our contents overlap when alpha is applied to them
	}

/**
 * Sends touch mode, touchscreen type and UI mode to the native side; returns false only when no
 * configuration can be found. With a null cfg the activity's configuration is used, and force then
 * selects HWCONFIG_INIT.
 */
public boolean sendConfiguration(boolean force, Configuration cfg)
	{
	int configMode = MainGarleRaClass.INCOMMAND_DIRECT_DATA_HWCONFIG_CHANGE;

	if (cfg == null)
		{
		Context context = SystemHelper.getActivity();

		if ((context == null) || (context.getResources () == null))
			return false;

		cfg = SystemHelper.getActivity().getResources().getConfiguration();

		// HWCONFIG_INIT is used only for a forced refresh with the activity's configuration. A
		// passed configuration always uses HWCONFIG_CHANGE.
		if (force == true)
			configMode = MainGarleRaClass.INCOMMAND_DIRECT_DATA_HWCONFIG_INIT;
		}

	if (cfg != null)
		{
		// Touch-mode dword is 1 in touch mode and stays 0 otherwise, since a new array starts
		// zeroed.
		byte[] inBuff = new byte[3 * 4];

		if (isInTouchMode())
			MainGarleRaClass.putDword(inBuff, 0, 1);

		MainGarleRaClass.putDword(inBuff, 4, cfg.touchscreen);
		MainGarleRaClass.putDword(inBuff, 8, cfg.uiMode);

		MainGarleRaClass.libIO(configMode, inBuff.length, inBuff);
		return(true);
		}

	return(false);
	}

/**
 * Returns true only when it sends a queued Enter. The input method check runs only with the prefix
 * bit set; the Enter send runs whenever the pending bit is set.
 */
public boolean updateInputMethodState()
	{
	boolean changeInputMethod = false;
	
	if ((AVCoreTextView.featureFlags & 0x80) != 0)
		{
		Context context = SystemHelper.getActivity();
		ContentResolver resolver = (context == null) ? null : context.getContentResolver();
		String inputMethod = (resolver == null) ? null : Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD);
		
		// Strings are compared by value when both are set; the reference test below sees a change
		// only when exactly one side is null, such as the first non-null read.
		if ((inputMethod != null) && (lastInputMethod != null))
			{
			if (inputMethod.equals (lastInputMethod) == false)
				{
				lastInputMethod = inputMethod;
				MainGarleRaClass.wasKeyDownFixes &= ~MainGarleRaClass.WASKEYDOWNDFIXES_SONYKEYUPENTERARRIVED;
				}
			}
		
		else if (inputMethod != lastInputMethod) // default input method
			{
			lastInputMethod = inputMethod;
			MainGarleRaClass.wasKeyDownFixes &= ~MainGarleRaClass.WASKEYDOWNDFIXES_SONYKEYUPENTERARRIVED;
			}
		}
	
	if ((MainGarleRaClass.wasKeyDownFixes & MainGarleRaClass.WASKEYDOWNDFIXES_SONYKEYUPENTERPENDING) != 0)
		{
		// send a key press and release to the native side

		byte[] commandBuffer = new byte[20];
		MainGarleRaClass.putDword(commandBuffer, 0, MainGarleRaClass.INCOMMAND_QUEUE_KEYDOWN);
		MainGarleRaClass.putDword(commandBuffer, 4, MainGarleRaClass.VK_RETURN);
		MainGarleRaClass.putDword(commandBuffer, 8, 0);
		MainGarleRaClass.putDword(commandBuffer, 12, 13);
		MainGarleRaClass.putDword(commandBuffer, 16, 1);
		MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, commandBuffer.length, commandBuffer);
		MainGarleRaClass.putDword(commandBuffer, 0, MainGarleRaClass.INCOMMAND_QUEUE_KEYUP);
		MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, commandBuffer.length, commandBuffer);
		
		MainGarleRaClass.wasKeyDownFixes &= ~MainGarleRaClass.WASKEYDOWNDFIXES_SONYKEYUPENTERPENDING;

		if ((AVCoreTextView.featureFlags & 1) != 0)
			MainGarleRaClass.wasKeyDownFixes |= MainGarleRaClass.WASKEYDOWNDFIXES_ENTERFLAG;
		
		changeInputMethod = true;
		}
	
	return (changeInputMethod);
	}

/**
 * Returns true only when it switches modes, chosen by whether a hardware keyboard is present. With
 * a keyboard the view drops its movement method and clears bit 0x10, so onKeyShortcut consumes
 * shortcuts. Without one the view uses arrow-key movement and sets 0x10, so onKeyShortcut forwards
 * keys as native events. Each switch also clears the Enter-arrived bit.
 */
public boolean applyEditMode()
	{
	if (SystemHelper.checkKeyboardPresent())
		{
		if (movementMode != 2)
			{
			movementMode = 2;

			// Enables or disables native input of key events
			AVCoreTextView.this.setMovementMethod(null);

			AndroidVersionClass.applyNextFocusIds (MainGarleRaClass.frameView, ViewIds.focusIds, 15);

			AVCoreTextView.featureFlags &= ~0x10;

			MainGarleRaClass.wasKeyDownFixes &= ~MainGarleRaClass.WASKEYDOWNDFIXES_SONYKEYUPENTERARRIVED;

			return true;
			}
		}

	else
		if (movementMode != 1)
			{
			movementMode = 1;

			AVCoreTextView.this.setMovementMethod(ArrowKeyMovementMethod.getInstance());

			AndroidVersionClass.applyNextFocusIds (MainGarleRaClass.frameView, ViewIds.focusIds, 7);

			AVCoreTextView.featureFlags |= 0x10;

			MainGarleRaClass.wasKeyDownFixes &= ~MainGarleRaClass.WASKEYDOWNDFIXES_SONYKEYUPENTERARRIVED;

			return true;
			}

	return false;
	}

/**
 * Returns true when touch mode differs from the previous call; the first call always returns true,
 * since touchMode starts at 0.
 */
public boolean updateTouchMode()
	{
	if (isInTouchMode())
		{
		if (touchMode != 2)
			{
			touchMode = 2;
			return true;
			}
		}

	else
		if (touchMode != 1) // change
			{
			touchMode = 1;
			return true;
			}

	return false;
	}

/**
 * Only the upper bound is clamped to the text length; the length includes the prefix, so
 * selectionState is measured against the whole view text.
 */
public void setSelectionRange(int start, int end)
	{
	int len = this.getText().length();

	if (start > len)
		start = len;

	if (end > len)
		end = len;

	Selection.setSelection(this.getText(), start, end);

	updateSelectionState(start, end, len);
	}

/**
 * Empty body that skips the base class, so this view adds no menu items.
 */
@Override
protected void onCreateContextMenu(ContextMenu menu)
	{
	}

/**
 * With bit 0x100, a Back or Escape key-up records the IME-back bit and its time, and any other key
 * clears both. With bit 0x200, a hardware keyboard, Enter and a non-null thisClass, the key is
 * consumed before the input method. The press sets KEYUPWASHANDLED, which stops commitEdit from
 * queuing its own Enter, and the release goes to thisClass.onKeyUp.
 */
@Override
public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
	if ((AVCoreTextView.featureFlags & 0x100) != 0)
		{
		if (((event.getKeyCode() == KeyEvent.KEYCODE_BACK) || (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE)) && (event.getAction() == KeyEvent.ACTION_UP))
			{
			MainGarleRaClass.wasKeyDownFixes |= MainGarleRaClass.WASKEYDOWNDFIXES_IMEBACKFLAG;
			MainGarleRaClass.lastPreImeKeyTime = SystemClock.uptimeMillis();
			}
		else
			{
			MainGarleRaClass.wasKeyDownFixes &= ~MainGarleRaClass.WASKEYDOWNDFIXES_IMEBACKFLAG;
			MainGarleRaClass.lastPreImeKeyTime = 0;
			}
		}

	if (((AVCoreTextView.featureFlags & 0x200) != 0) && SystemHelper.checkKeyboardPresent() && (keyCode == KeyEvent.KEYCODE_ENTER))
		{
		if (MainGarleRaClass.thisClass != null)
			{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				MainGarleRaClass.wasKeyDownFixes |= MainGarleRaClass.WASKEYDOWNDFIXES_KEYUPWASHANDLED;
			else if (event.getAction() == KeyEvent.ACTION_UP)
				MainGarleRaClass.thisClass.onKeyUp(keyCode, event);

			return true;
			}
		}

	return super.onKeyPreIme(keyCode, event);
	}

/**
 * With bit 0x10, arrow keys map to virtual keys and other keys are mapped through their Unicode
 * character; a key with no virtual key goes to the base class. Without bit 0x10, every shortcut is
 * consumed and nothing is sent.
 */
@Override
public boolean onKeyShortcut(int keyCode, KeyEvent event)
	{
	if ((AVCoreTextView.featureFlags & 0x10) != 0)
		{
		int chIn = 0;
		int vkCode;
		byte[] commandBuffer = null;

		switch (keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_DOWN:
				vkCode = MainGarleRaClass.VK_DOWN;
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				vkCode = MainGarleRaClass.VK_LEFT;
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				vkCode = MainGarleRaClass.VK_RIGHT;
				break;

			case KeyEvent.KEYCODE_DPAD_UP:
				vkCode = MainGarleRaClass.VK_UP;
				break;

			default:
				chIn = event.getUnicodeChar(event.getMetaState());

				// A character lost to the meta state, such as with Ctrl held, is looked up again
				// with no meta state.
				if (chIn == 0)
					chIn = event.getUnicodeChar(0);

				vkCode = MainGarleRaClass.GetKeyCodeFromUniCode(chIn);
				break;
			}

		if (vkCode != 0)
			{
			// Makes commitEdit return false until sharedState is reset.
			AndroidVersionClass.sharedState = 10;
			
			if ((AVCoreTextView.featureFlags & 4) != 0) 
				MainGarleRaClass.wasKeyDownFixes &= ~MainGarleRaClass.WASKEYDOWNDFIXES_SHIFTSELECTION;
			
			int modifiers = 0;
		
			if (event.isCtrlPressed() || event.isSymPressed())
				modifiers |= MainGarleRaClass.VKC;

			if (event.isShiftPressed())
				modifiers |= MainGarleRaClass.VKS;

			if (event.isAltPressed())
				modifiers |= MainGarleRaClass.VKA;

			// chIn stays 0 for the arrow keys, so only their virtual key is sent.
			commandBuffer = new byte[5 * 4];

			MainGarleRaClass.putDword(commandBuffer, 4, vkCode);
			MainGarleRaClass.putDword(commandBuffer, 8, modifiers);
			MainGarleRaClass.putDword(commandBuffer, 12, chIn);
			MainGarleRaClass.putDword(commandBuffer, 16, 1);
			MainGarleRaClass.putDword(commandBuffer, 0, MainGarleRaClass.INCOMMAND_QUEUE_KEYDOWN);
			MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, commandBuffer.length, commandBuffer);
			MainGarleRaClass.putDword(commandBuffer, 0, MainGarleRaClass.INCOMMAND_QUEUE_KEYUP);
			MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, commandBuffer.length, commandBuffer);
			return true;
			}

		return super.onKeyShortcut(keyCode, event);
		}

	return true;
	}

@Override
public void setEllipsize(TextUtils.TruncateAt where)
	{
	// Marquee scrolling is refused with an exception; other modes pass to the base class.
	if (where == TextUtils.TruncateAt.MARQUEE)
		throw new IllegalArgumentException("");

	super.setEllipsize(where);
	}

/**
 * Places a clamped caret and measures selectionState against the length of instance's text.
 */
public void setSelection(int start)
	{
	int len = this.getText().length();

	if (start > len)
		start = len;

	Selection.setSelection(this.getText(), start);

	updateSelectionState(start, start, AVCoreTextView.instance.getText().length());
	}

@Override
public void setText(CharSequence text, TextView.BufferType type)
	{
	// Forces the EDITABLE type, so the EditableFactory always runs and the cast in getText holds.
	super.setText(text, TextView.BufferType.EDITABLE);
	}

@Override
public Editable getText()
	{
	return (Editable) super.getText();
	}
}
