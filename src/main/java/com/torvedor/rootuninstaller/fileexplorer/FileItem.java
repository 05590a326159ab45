/*
 * Holds the text, path and icon name for one row of the file browser. Items sort by name ignoring
 * case, and the icon name also tells folder entries from other entries.
 */
package com.torvedor.rootuninstaller.fileexplorer;

public class FileItem implements Comparable<FileItem> {
	private String name;
	private String date;
	private String detail;
	private String path;
	private String icon;

	public FileItem(String name, String detail, String date, String path, String icon) {
		this.name = name;
		this.detail = detail;
		this.date = date;
		this.path = path;
		this.icon = icon;
	}

	@Override
	public int compareTo(FileItem other) {
		// A null name on this item throws IllegalArgumentException, and the other item must also
		// have a non-null name.
		if (this.name != null) {
			return this.name.toLowerCase().compareTo(other.getName().toLowerCase());
		} else {
			throw new IllegalArgumentException();
		}
	}

	public String getDetail() {
		return detail;
	}

	public String getDate() {
		return date;
	}

	public String getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
