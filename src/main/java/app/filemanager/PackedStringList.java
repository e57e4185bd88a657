/*
 * Holds an ordered list of strings and converts it to and from one byte layout: a count dword, one
 * length dword per string in UTF-16 code units, then the UTF-16LE bytes of every string back to
 * back. Dword byte order is whatever MainGarleRaClass.getDword and putDword use, and both
 * directions go through them.
 */
package app.filemanager;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Vector;

import garlera.applications.allmakers.MainGarleRaClass;

public class PackedStringList {

	public static int encodingFailedStatus = 3;
	public static int defaultStatus = 0;

	private int status = defaultStatus;
	private Vector strings = new Vector();

	// Helper method that is not supported by Java
	public static byte[] concatBytes(byte[] bt1, byte[] bt2) {
		// Copies both arrays in one loop up to the longer length, so either may be empty; a null
		// argument throws.
		byte sum[] = new byte[bt1.length + bt2.length];
		for (int i = 0; i < Math.max(bt1.length, bt2.length); i++) {
			if (i < bt1.length) {
				sum[i] = bt1[i];
			}
			if (i < bt2.length) {
				sum[bt1.length + i] = bt2[i];
			}
		}
		return sum;
	}

	public static int readDword(byte[] buf, int pos) {
		return MainGarleRaClass.getDword(buf, pos);
	}

	public static byte[] toDwordBytes(int value) {
		byte[] retArr = new byte[4];
		MainGarleRaClass.putDword(retArr, 0, value);
		return retArr;
	}

	public PackedStringList() {
	}

	public PackedStringList add(String str) {
		strings.add(str);
		return this;
	}

	public String get(int n) {
		// An index out of range gives an empty string instead of throwing.
		if ((n < strings.size()) && (n >= 0)) {
			return (String) strings.get(n);
		} else {
			return "";
		}
	}

	public byte[] toBytes() {
		byte[] retArr;
		int i;
		retArr = toDwordBytes(strings.size());
		for (i = 0; i < strings.size(); i++) {
			// String.length() counts UTF-16 code units, which is half the UTF-16LE byte count;
			// "ab" stores length 2 and 4 bytes, matching the reader's 2 * length.
			retArr = concatBytes(retArr, toDwordBytes(((String) strings.get(i)).length()));
		}
		for (i = 0; i < strings.size(); i++) {
			try {
				retArr = concatBytes(retArr, ((String) strings.get(i)).getBytes("UTF-16LE"));
			} catch (UnsupportedEncodingException e) {
				Log.d("encode failed", "encode failed");
			}
		}
		return retArr;

	}

	public int size() {
		return strings.size();
	}

	@Override
	public String toString() {
		String result = new String();
		Iterator i = strings.iterator();
		while (i.hasNext()) {
			result += (String) i.next();
		}
		return result;
	}

	public PackedStringList(byte[] buf) {
		// A null buffer gives an empty list with the default status.
		if (buf != null) {
			int num, i;
			int strPos, posCount;
			int curStrLen;
			num = readDword(buf, 0);
			posCount = 0;
			// Text starts after the count and num length dwords; num 2 gives offset 12, while
			// posCount steps to 4 and then 8 for the lengths.
			strPos = 4 + 4 * num;
			for (i = 0; i < num; i++) {
				posCount += 4;
				curStrLen = readDword(buf, posCount);
				try {
					strings.add(new String(buf, strPos, 2 * curStrLen, "UTF-16LE"));
					strPos += 2 * curStrLen;
				} catch (UnsupportedEncodingException e) {
					Log.d("encode failed", "encode failed");
					// Stops at the first decode failure, keeping the strings read so far and
					// recording encodingFailedStatus in status.
					status = encodingFailedStatus;
					break;
				}
			}
		}
	}
}
