package com.myapp.sqview;

/**
 * One entry of FileChooser: the shown name, its tag ("Folder", "Parent Directory" or the file
 * size) and its full path. Sorted by name, ignoring case.
 */
public class Option implements Comparable<Option> {
	private String name;
	private String data;
	private String path;

	public Option(String n, String d, String p) {
		name = n;
		data = d;
		path = p;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getPath() {
		return path;
	}

	@Override
	public int compareTo(Option o) {
		return name.toLowerCase().compareTo(o.getName().toLowerCase());
	}
}
