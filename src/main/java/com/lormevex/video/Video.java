/*
 * Holds one video's id, path, title, name and size as plain fields written by setters; only the
 * path can be read back, through getPath.
 */
package com.lormevex.video;

/**
 * 一个视频文件
 */
public class Video {

	private int id;
	private String path;
	private String title;
	private String name;
	private String size;

	public void setId(int id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
