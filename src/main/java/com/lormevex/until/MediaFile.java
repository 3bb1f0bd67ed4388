/*
 * Maps a file path to a video type number using the extension after the last dot of the file's own
 * name, matched regardless of case; isVideoFileType checks whether a number falls in the range
 * those lookups can produce.
 */
package com.lormevex.until;

import java.io.File;
import java.util.Locale;

/**
 * 按扩展名判断媒体文件类型
 */
public class MediaFile {

	/** 车机能播放的视频格式, 类型值从 FIRST_VIDEO_FILE_TYPE 起依次排列 */
	private static final String[] VIDEO_EXTENSIONS = { "MP4", "M4V", "3GP",
			"AVI", "MKV", "MOV", "WMV", "ASF", "FLV", "MPG", "MPEG", "TS",
			"VOB", "RM", "RMVB", "WEBM" };

	private static final int FIRST_VIDEO_FILE_TYPE = 21;

	public static class MediaFileType {

		private final int fileType;

		MediaFileType(int fileType) {
			this.fileType = fileType;
		}

		public int getFileType() {
			return fileType;
		}
	}

	/**
	 * @param path 文件路径
	 * @return 文件类型, 不是媒体文件时为 null
	 */
	public static MediaFileType getFileType(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		// Locale.ROOT keeps upper-casing independent of the device locale; a.RmVb gives RMVB,
		// index 14, type 21 + 14 = 35.
		String extension = name.substring(dot + 1).toUpperCase(Locale.ROOT);
		for (int i = 0; i < VIDEO_EXTENSIONS.length; i++) {
			if (VIDEO_EXTENSIONS[i].equals(extension)) {
				return new MediaFileType(FIRST_VIDEO_FILE_TYPE + i);
			}
		}
		return null;
	}

	public static boolean isVideoFileType(int fileType) {
		return fileType >= FIRST_VIDEO_FILE_TYPE
				&& fileType < FIRST_VIDEO_FILE_TYPE + VIDEO_EXTENSIONS.length;
	}
}
