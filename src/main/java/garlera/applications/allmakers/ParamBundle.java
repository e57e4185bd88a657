/*
 * Keeps typed key/value entries in two slots and turns them into, and back from, one byte layout
 * exchanged through MainGarleRaClass. The public set* methods append to primarySlot; sendAnswer
 * and sendWithRevision serialize that slot, which also empties it, and pass the bytes to libIO.
 * load parses incoming bytes into a given slot and records a revision and two flags for the whole
 * bundle, while the public get* methods read only secondarySlot. The flags from the last load
 * decide which libIO command the next send uses, and that send zeroes them.
 */
package garlera.applications.allmakers;

import android.content.DialogInterface;

import java.io.UnsupportedEncodingException;

public class ParamBundle {

	/**
	 * Each slot has an array of reusable entries whose length is entryCapacities[slot]; only the
	 * first entryCounts[slot] entries hold data. The array is null until the slot's first
	 * growEntries and becomes null again after clearSlot.
	 */
	private ParamEntry[][] entries;
	private static int slotCount = 2;
	/**
	 * These are public and not final, so assigning them changes which slot every public method
	 * works on.
	 */
	public static int primarySlot = 0;
	public static int secondarySlot = 1;
	/**
	 * Number of entries added each time addEntry runs past the capacity.
	 */
	private static int growStep = 10;
	private int[] entryCounts;
	private int[] slotRevisions;
	private int[] entryCapacities;
	/**
	 * Copied from the last load and written into every serialized header. A non-zero value sends
	 * the next message through the PASS command, and that send resets both flags.
	 */
	private int savedFlagA;
	private int savedFlagB;
	/**
	 * Revision from the last load, kept apart from slotRevisions because serialize zeroes the
	 * slot's copy; sendAnswer resends with this value.
	 */
	private int revision;

	/**
	 * Sizes the arrays for both slots; each slot's entry array stays null until something is added
	 * or loaded.
	 */
	ParamBundle() {
		slotRevisions = new int[slotCount];

		entries = new ParamEntry[slotCount][];

		entryCounts = new int[slotCount];

		entryCapacities = new int[slotCount];
	}

	/**
	 * The revision is stamped before serialize so it lands in the header. serialize writes the
	 * flags into the buffer before this method resets them, so a PASS message still carries the
	 * loaded flags.
	 */
	private void sendSlot(int slot, int slotRevision) {
		this.setSlotRevision(slot, slotRevision);
		byte[] buffer = this.serialize(slot, MainGarleRaClass.INCOMMAND_QUEUE_ANDCOMM);
		if (savedFlagA == 0 && savedFlagB == 0) {
			MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_INSTREAM_PUTCOMMAND, buffer.length, buffer);
		} else {
			revision = 0;
			savedFlagA = 0;
			savedFlagB = 0;
			MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_DATA_ANDCOMM_PASS, buffer.length, buffer);
		}
	}

	private void setSlotRevision(int slot, int revision) {
		this.slotRevisions[slot] = revision;
	}

	/**
	 * Copies the used part of the array and fills the new tail with fresh ParamEntry objects, so
	 * addEntry and load can call setters at any index below capacity without a null check. For
	 * example, capacity 10 with amount 10 gives 20 entries, and indices 10 to 19 are new.
	 */
	private void growEntries(int slot, int amount) {
		int capacity = entryCapacities[slot];
		ParamEntry[] newEntries = new ParamEntry[capacity + amount];

		if (capacity != 0) {
			System.arraycopy(entries[slot], 0, newEntries, 0, capacity);
		}

		for (int i = 0; i < amount; ++i) {
			newEntries[entryCapacities[slot] + i] = new ParamEntry();
		}

		entries[slot] = newEntries;
		entryCapacities[slot] += amount;
	}

	/**
	 * Reserves the next index and grows by growStep once the count passes capacity: count 10 and
	 * capacity 10 become count 11 and capacity 20, and the call returns 10. Keys are not checked
	 * for duplicates, so a repeated key adds a second entry and lookups find the first one.
	 */
	private int addEntry(int slot, String key) {
		int slotEntries = entryCounts[slot];
		++entryCounts[slot];
		if (entryCounts[slot] > entryCapacities[slot]) {
			this.growEntries(slot, growStep);
		}

		this.entries[slot][slotEntries].setKey(key);
		return slotEntries;
	}

	/**
	 * Scans the used entries in order. A null key throws NullPointerException from compareTo, and
	 * -1 means the key is absent.
	 */
	private int indexOfEntry(int slot, String key) {
		for (int i = 0; i < entryCounts[slot]; ++i) {
			if (key.compareTo(entries[slot][i].getKey()) == 0) {
				return i;
			}
		}

		return -1;
	}

	private void putIntArray(int slot, String key, int[] array) {
		int slotEntry = addEntry(slot, key);
		entries[slot][slotEntry].setInts(array);
	}

	private void putStringArray(int slot, String key, String[] strings) {
		int slotEntry = addEntry(slot, key);
		entries[slot][slotEntry].setStringArray(strings);
	}

	private void putInt(int slot, String key, int value) {
		int slotEntry = addEntry(slot, key);
		entries[slot][slotEntry].setInt(value);
	}

	private void putString(int slot, String key, String value) {
		int slotEntry = addEntry(slot, key);
		entries[slot][slotEntry].setString(value);
	}

	// Layout: command, revision, two flags and entry count, then per entry the key, the type and the value.
	private byte[] serialize(int slot, int command) {
		// This is the sizing pass. The 20 bytes are the five header dwords. Each entry adds 4 for
		// the key length plus 2 bytes per UTF-16 char; sizeWithType adds the type dword, and each
		// "size += 8" counts that type dword plus one count or value dword. Strings add 2 bytes
		// per char plus 2 for a zero terminator. For example, key "ab" holding an int adds 4+4+8 =
		// 16, so the buffer is 36 bytes.
		int size = 20;

		int index;
		for (index = 0; index < entryCounts[slot]; ++index) {
			size += 4;
			size += entries[slot][index].getKey().length() << 1;
			int sizeWithType = size + 4;
			int entryType = entries[slot][index].getType();
			String[] strings;
			int i;
			switch (entryType) {
				case 1:
					size += 8;
					break;
				case 2:
					size += 8;
					size += entries[slot][index].getString().length() << 1;
					size += 2;
					break;
				case 3:
				case 4:
					if (entryType == 3) {
						strings = entries[slot][index].getStrings();
					} else {
						strings = entries[slot][index].getStringArray();
					}

					size += 8;
					size += strings.length << 2;

					for (i = 0; i < strings.length; ++i) {
						size += strings[i].length() << 1;
						size += 2;
					}
					break;
				case 5:
					size += 8;
					size += entries[slot][index].getInts().length << 2;
					break;
				case 6:
					byte[] data = entries[slot][index].getBytes();
					if (data != null && data.length != 0) {
						size += 8;
						size += data.length;
					} else {
						// An empty byte entry keeps only its type dword, matching the write pass,
						// which writes no length for it.
						size = sizeWithType;
					}
					break;
				default:
					// An unknown type likewise takes only its type dword.
					size = sizeWithType;
			}
		}

		byte[] buffer = new byte[size];
		MainGarleRaClass.putDword(buffer, 0, command);
		int offset = 4;
		MainGarleRaClass.putDword(buffer, offset, this.getSlotRevision(slot));
		offset += 4;
		MainGarleRaClass.putDword(buffer, offset, savedFlagA);
		offset += 4;
		MainGarleRaClass.putDword(buffer, offset, savedFlagB);
		offset += 4;
		MainGarleRaClass.putDword(buffer, offset, entryCounts[slot]);
		offset += 4;

		// This is the write pass. Its offsets must follow the sizing pass exactly, or arraycopy
		// runs past the end of the buffer.
		try {
			for (index = 0; index < entryCounts[slot]; ++index) {
				int pos = offset;
				String text = entries[slot][index].getKey();
				// A null key is written as length 0 with no chars, and load reads that back as an
				// empty string.
				if (text != null && text != "") {
					MainGarleRaClass.putDword(buffer, pos, text.length());
					pos += 4;
					byte[] keyBytes = text.getBytes("UTF-16LE");
					System.arraycopy(keyBytes, 0, buffer, pos, keyBytes.length);
					pos += keyBytes.length;
				} else {
					MainGarleRaClass.putDword(buffer, pos, 0);
					pos += 4;
				}

				MainGarleRaClass.putDword(buffer, pos, entries[slot][index].getType());
				pos += 4;
				int type = entries[slot][index].getType();
				String[] strings;
				int i;
				switch (type) {
					case 1:
						MainGarleRaClass.putDword(buffer, pos, entries[slot][index].getInt());
						offset = pos + 4;
						break;
					case 2:
						text = entries[slot][index].getString();
						MainGarleRaClass.putDword(buffer, pos, text.length());
						offset = pos + 4;
						// Appending "x" and zeroing that char's low byte gives the string's
						// UTF-16LE bytes followed by a zero char, so "hi" becomes 6 bytes ending
						// in 0,0. The length dword before it counts chars without the terminator.
						byte[] valueBytes = (text + "x").getBytes("UTF-16LE");
						valueBytes[valueBytes.length - 2] = 0;
						System.arraycopy(valueBytes, 0, buffer, offset, valueBytes.length);
						offset += valueBytes.length;
						break;
					case 3:
					case 4:
						if (type == 3) {
							strings = entries[slot][index].getStrings();
						} else {
							strings = entries[slot][index].getStringArray();
						}

						MainGarleRaClass.putDword(buffer, pos, strings.length);
						offset = pos + 4;

						for (i = 0; i < strings.length; ++i) {
							MainGarleRaClass.putDword(buffer, offset, strings[i].length());
							offset += 4;
							byte[] itemBytes = (strings[i] + "x").getBytes("UTF-16LE");
							itemBytes[itemBytes.length - 2] = 0;
							System.arraycopy(itemBytes, 0, buffer, offset, itemBytes.length);
							offset += itemBytes.length;
						}
						break;
					case 5:
						int[] ints = entries[slot][index].getInts();
						MainGarleRaClass.putDword(buffer, pos, ints.length);
						offset = pos + 4;

						for (i = 0; i < ints.length; ++i) {
							MainGarleRaClass.putDword(buffer, offset, ints[i]);
							offset += 4;
						}
						break;
					case 6:
						byte[] data = entries[slot][index].getBytes();
						if (data != null && data.length != 0) {
							MainGarleRaClass.putDword(buffer, pos, data.length);
							offset = pos + 4;
							System.arraycopy(data, 0, buffer, offset, data.length);
							offset += data.length;
						} else {
							offset = pos;
						}
						break;
					default:
						offset = pos;
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-16LE, so this branch is not expected to run.
			MainGarleRaClass.endit(0, 65);
		}

		// Sending consumes the slot: its entries, count, capacity and revision are reset once the
		// bytes are built.
		this.clearSlot(slot);
		return buffer;
	}

	/**
	 * Returns null when the key is absent or the entry's type is not 4, so loaded type-3 lists
	 * cannot be reached through this lookup.
	 */
	private String[] findStringArray(int slot, String key) {
		int index = indexOfEntry(slot, key);
		return index != -1 ? entries[slot][index].getStringArray() : null;
	}

	private int getSlotRevision(int slot) {
		return this.slotRevisions[slot];
	}

	/**
	 * Returns 0 both for a missing key and for an entry of another type, so neither case can be
	 * told apart from a stored 0.
	 */
	private int findInt(int slot, String key) {
		int index = indexOfEntry(slot, key);
		return index != -1 ? this.entries[slot][index].getInt() : 0;
	}

	/**
	 * Returns null for a missing key and also for an entry that is not type 2.
	 */
	private String findString(int slot, String key) {
		int index = this.indexOfEntry(slot, key);
		return index != -1 ? this.entries[slot][index].getString() : null;
	}

	/**
	 * Each public setter appends to primarySlot, even when the key is already there.
	 */
	public void setIntArray(String key, int[] values) {
		this.putIntArray(primarySlot, key, values);
	}

	public void setStringArray(String key, String[] values) {
		this.putStringArray(primarySlot, key, values);
	}

	public void setInt(String key, int value) {
		this.putInt(primarySlot, key, value);
	}

	public void setString(String key, String value) {
		this.putString(primarySlot, key, value);
	}

	/**
	 * Acts only while a flag read by load is non-zero. sendSlot zeroes them, so a repeated call
	 * does nothing and the dialog is not dismissed.
	 */
	public void sendAnswer(DialogInterface dialog, boolean clear) {
		if (savedFlagA != 0 || savedFlagB != 0) {
			if (clear) {
				this.clearSlot(primarySlot);
			}

			this.sendSlot(primarySlot, this.revision);
			if (dialog != null) {
				dialog.dismiss();
			}
		}

	}

	public void clearSecondary() {
		this.clearSlot(secondarySlot);
	}

	/**
	 * The public getters read secondarySlot only, so they see data only after load has filled that
	 * slot.
	 */
	public String[] getStringArray(String key) {
		return this.findStringArray(secondarySlot, key);
	}

	public int getSecondaryRevision() {
		return this.getSlotRevision(secondarySlot);
	}

	public int getInt(String key) {
		return this.findInt(secondarySlot, key);
	}

	public String getString(String key) {
		return this.findString(secondarySlot, key);
	}

	public void clearPrimary() {
		this.clearSlot(primarySlot);
	}

	/**
	 * Sends whatever the flags hold. If a load left them non-zero, this send takes the PASS path
	 * and clears them.
	 */
	public void sendWithRevision(int slotRevision) {
		this.sendSlot(primarySlot, slotRevision);
	}

	/**
	 * Offset 0 is skipped. The revision is kept both per slot and in the bundle-wide field used by
	 * sendAnswer.
	 */
	public void load(int slot, byte[] data) {
		// Clearing first lets the growEntries below start from zero capacity and create exactly
		// count fresh entries.
		this.clearSlot(slot);
		this.revision = MainGarleRaClass.getDword(data, 4);
		this.setSlotRevision(slot, this.revision);
		this.savedFlagA = MainGarleRaClass.getDword(data, 8);
		this.savedFlagB = MainGarleRaClass.getDword(data, 12);
		// A count of 0 leaves the slot empty but still keeps the revision and the flags.
		int count = MainGarleRaClass.getDword(data, 16);
		if (count != 0) {
			this.growEntries(slot, count);
			entryCounts[slot] = count;
			int pos = 20;

			try {
				for (int index = 0; index < count; ++index) {
					// Lengths are stored in chars, and the left shift by one turns them into
					// bytes, so 3 chars become 6 bytes.
					int keyLength = MainGarleRaClass.getDword(data, pos) << 1;
					pos += 4;
					String key = new String(data, pos, keyLength, "UTF-16LE");
					this.entries[slot][index].setKey(key);
					pos += keyLength;
					int type = MainGarleRaClass.getDword(data, pos);
					pos += 4;
					int i;
					int length;
					String[] strings;
					// Any other type reads nothing after its type dword, matching serialize's
					// default case.
					switch (type) {
						case 1:
							this.entries[slot][index].setInt(MainGarleRaClass.getDword(data, pos));
							pos += 4;
							break;
						case 2:
							length = MainGarleRaClass.getDword(data, pos) << 1;
							pos += 4;
							this.entries[slot][index].setString(new String(data, pos, length, "UTF-16LE"));
							// Skips the 2-byte zero terminator that serialize writes after each
							// string.
							pos += length + 2;
							break;
						// Types 3 and 4 share one byte layout and differ only in which setter
						// stores the result.
						case 3:
						case 4:
							length = MainGarleRaClass.getDword(data, pos);
							pos += 4;
							strings = new String[length];

							for (i = 0; i < length; ++i) {
								int itemLength = MainGarleRaClass.getDword(data, pos) << 1;
								pos += 4;
								strings[i] = new String(data, pos, itemLength, "UTF-16LE");
								pos += itemLength;
								pos += 2;
							}

							if (type == 3) {
								this.entries[slot][index].setStrings(strings);
							} else {
								this.entries[slot][index].setStringArray(strings);
							}
							break;
						case 5:
							length = MainGarleRaClass.getDword(data, pos);
							pos += 4;
							int[] ints = new int[length];

							for (i = 0; i < length; ++i) {
								ints[i] = MainGarleRaClass.getDword(data, pos);
								pos += 4;
							}

							this.entries[slot][index].setInts(ints);
							break;
						case 6:
							length = MainGarleRaClass.getDword(data, pos);
							pos += 4;
							// A zero-length byte entry is left unset with type 0, so getBytes
							// returns null for it.
							if (length != 0) {
								byte[] bytes = new byte[length];
								System.arraycopy(data, pos, bytes, 0, bytes.length);
								this.entries[slot][index].setBytes(bytes);
								pos += length;
							}
					}
				}
			} catch (UnsupportedEncodingException e) {
				// Parsing stops here; the entries already read stay in the slot, and entryCounts
				// still counts all of them.
				MainGarleRaClass.endit(0, 66);
				return;
			}

		}
	}

	/**
	 * Drops the entry array instead of resetting each entry, so the next add or load allocates a
	 * new one.
	 */
	public void clearSlot(int slot) {
		this.slotRevisions[slot] = 0;
		this.entries[slot] = null;
		this.entryCounts[slot] = 0;
		this.entryCapacities[slot] = 0;
	}

	/**
	 * Each entry holds one typed value: type 1 is an int, 2 a string, 3 and 4 string lists, 5 an
	 * int array, 6 bytes, and 0 means unset. Every value setter calls reset first, so only the
	 * fields of the current type are non-null.
	 */
	private class ParamEntry {
		private String key;
		private int type;
		private String[] stringValues;
		private int[] intValues;
		private byte[] bytesValue;

		private void reset() {
			this.type = 0;
			this.bytesValue = null;
			this.intValues = null;
			this.stringValues = null;
		}

		/**
		 * Every getter returns null or 0 when the stored type differs; for example, getInt on a
		 * type-2 entry gives 0.
		 */
		protected byte[] getBytes() {
			return this.type == 6 && this.bytesValue != null ? this.bytesValue : null;
		}

		protected int[] getInts() {
			return this.type != 5 ? null : (this.intValues != null ? this.intValues : null);
		}

		protected String[] getStringArray() {
			return this.type != 4 ? null : (this.stringValues != null ? this.stringValues : null);
		}

		/**
		 * A single int is kept as a one-element intValues array, and getInt returns it only in
		 * exactly that shape.
		 */
		protected int getInt() {
			return this.type == 1 && this.intValues != null && this.intValues.length == 1 ? this.intValues[0] : 0;
		}

		protected String getKey() {
			return this.key;
		}

		protected String getString() {
			return this.type == 2 && this.stringValues != null && this.stringValues.length == 1 ? this.stringValues[0] : null;
		}

		protected String[] getStrings() {
			return this.type != 3 ? null : (this.stringValues != null ? this.stringValues : null);
		}

		protected int getType() {
			return this.type;
		}

		protected void setBytes(byte[] bytes) {
			this.reset();
			this.type = 6;
			this.bytesValue = bytes;
		}

		protected void setInts(int[] ints) {
			this.reset();
			this.type = 5;
			this.intValues = ints;
		}

		protected void setStringArray(String[] strings) {
			this.reset();
			this.type = 4;
			this.stringValues = strings;
		}

		protected void setInt(int value) {
			this.reset();
			this.type = 1;
			this.intValues = new int[1];
			this.intValues[0] = value;
		}

		protected void setKey(String key) {
			this.key = key;
		}

		protected void setString(String value) {
			this.reset();
			this.type = 2;
			this.stringValues = new String[1];
			this.stringValues[0] = value;
		}

		protected void setStrings(String[] strings) {
			this.reset();
			this.type = 3;
			this.stringValues = strings;
		}
	}
}
