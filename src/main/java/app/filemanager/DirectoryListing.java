/*
 * Bundles the folder rows and file rows read for one entry with the FileSystem that read them, so
 * that a receiver can show the listing and ask about the entry.
 */
package app.filemanager;

import java.util.Vector;

public class DirectoryListing {
	private Vector folders;
	private Vector files;
	FileSystem fileSystem;
	FileEntry entry;

	public DirectoryListing(Vector folders, Vector files, FileSystem fileSystem, FileEntry entry) {
		this.folders = folders;
		this.files = files;
		this.fileSystem = fileSystem;
		this.entry = entry;
	}

	public Vector getFolders() {
		return folders;
	}

	public Vector getFiles() {
		return files;
	}

	public String getEntryName() {
		return entry.name;
	}

	public boolean isEntryDirectory() {
		return entry.directory;
	}
}
