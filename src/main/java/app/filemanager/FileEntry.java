/*
 * Holds a browser entry's name and path, plus flags for being a folder and being selected; the
 * name-only constructor leaves both flags false.
 */
package app.filemanager;

public class FileEntry {

	public boolean directory = false;
	public boolean selected = false;
	public String name;
	public String path;

	public FileEntry(String name, String path, boolean directory, boolean selected) {
		this.name = name;
		this.path = path;
		this.directory = directory;
		this.selected = selected;
	}

	public FileEntry(String name) {
		this.name = name;
	}

}
