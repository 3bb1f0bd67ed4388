/*
 * Supplies video thumbnails as Bitmaps and falls back to a bundled default image when none is
 * found. getBitmap finds a thumbnail file for a media id in the MediaStore video thumbnail table,
 * decodes it and keeps it under that id behind a soft reference. createReflectedImages builds a
 * thumbnail straight from a video file. Soft references that the collector clears land in a queue,
 * and later calls prune them from the table.
 */
package com.lormevex.video;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class BitmapCacheMini {
	/**
	 * Maps each Integer id to a BitmapRef; an entry stays after its bitmap is collected until
	 * cleanCache removes it.
	 */
	Hashtable bitmapRefs;
	ReferenceQueue q;
	private Cursor cursor;
	static BitmapCacheMini cache=null;

	/**
	 * 内部类，该类是个关键，用于保存bitmap对象，重点在其后的方法实现
	 * 
	 */
	class BitmapRef extends SoftReference {
		/**
		 * Stored on the reference itself so that an entry taken from the queue can still be found
		 * and removed from the table.
		 */
		Integer _key = 0; // 缓存键

		public BitmapRef(Bitmap bmp, ReferenceQueue q, int key) {
			super(bmp, q); // 调用父类方法，把要缓存的值及与引用绑定的队列传递进去
			_key = key;
		}
	}
	BitmapCacheMini() {
		bitmapRefs = new Hashtable();
		q = new ReferenceQueue();
	}
	/**
	 * Created on the first call and reused afterward.
	 */
	public static BitmapCacheMini getInstance(){
		if(cache==null)
			cache=new BitmapCacheMini();
		return cache;
	}
	/**
	 * 加入缓冲bitmap方法
	 * 
	 * @param bmp
	 */
	void addCacheBitmap(Bitmap bmp, Integer key) {
		// Stale entries are pruned before each insert. A second put under the same key replaces
		// the earlier reference.
		cleanCache(); // 清除垃圾引用
		BitmapRef ref = new BitmapRef(bmp, q, key);
		bitmapRefs.put(key, ref); // 放入集合
	}

	public Bitmap getBitmap(int resId,Context context) {
		// 先从缓冲中找是否有
		Bitmap bmp = null;
		BitmapRef ref = null;
		if (bitmapRefs.containsKey(resId)) {
			ref = (BitmapRef) bitmapRefs.get(resId);
			bmp = (Bitmap) ref.get(); // 缓冲中有，取之
		}
		// The first matching row's DATA column is decoded and cached. When no row matches, the
		// result is null and the default drawable is returned.
		cursor = context.getContentResolver().query(
				MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, new String[] {
						MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA },
				MediaStore.Video.Thumbnails.VIDEO_ID + " = ?",
				new String[] { String.valueOf(resId) }, null);
		if (cursor != null && cursor.moveToNext()) {
			String imagePath = cursor.getString(1);
			bmp=getSDBitmapMini(imagePath);
			if (bmp != null)
				addCacheBitmap(bmp, resId);
		}else{
			bmp = null;
		}
		if (cursor != null)
			cursor.close();
		// A row whose file is gone or does not decode gets the default image too.
		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(context
					.getResources(), R.drawable.image_video);
		}
		return bmp;
	}
	/**
	 * Returns null when the file is absent or does not decode; any exception from building the
	 * File or decoding is swallowed the same way.
	 */
	private Bitmap getSDBitmapMini(String pathString) {
		Bitmap map = null;
		try {
			File file = new File(pathString);
			if (file.exists()) {
				map = BitmapFactory.decodeFile(pathString);

			}
		} catch (Exception e) {
		}
		return map;
	}
	public Bitmap createReflectedImages(int id,String videoPath,Context mContext) {
		// Runs under the instance lock. The frame is taken at MINI_KIND, then scaled and cropped
		// to 200x140, and the default drawable is used when the video yields none.
		synchronized (this) {

			Bitmap tempBit = getVideoThumbnail(videoPath, 200, 140, MediaStore.Video.Thumbnails.MINI_KIND);
			if (tempBit==null) {
				tempBit=BitmapFactory.decodeResource(mContext.getResources(), R.drawable.image_video);
			}
			return tempBit;
		}
	}

	/***
	 * 通过q.poll不断获取已死的引用并移除它们与hashmap里面值的联系，从而实现清空级联引用和内存的目的
	 */
	void cleanCache() {
		BitmapRef ref = null;
		while ((ref = (BitmapRef) q.poll()) != null) {
			bitmapRefs.remove(ref._key); // 清除引用
		}
	}
	private Bitmap getVideoThumbnail(String videoPath, int width, int height,
			int kind) {
		Bitmap bitmap = null;

		// 获取视频的缩略图
		bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		// OPTIONS_RECYCLE_INPUT recycles the full-size frame once it is cropped; a null frame from
		// the first call gives null here.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	private Bitmap getVideoThumbnail(ContentResolver cr, String path) {

		Bitmap bitmap = null;
		String whereClause = MediaStore.Video.Media.DATA + " = ?";
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media._ID }, whereClause, new String[] { path },
				null);
		if (cursor == null || cursor.getCount() == 0) {
			bitmap = ThumbnailUtils.createVideoThumbnail(path,
					MediaStore.Video.Thumbnails.MINI_KIND);
		} else if (cursor != null) {
			cursor.moveToFirst();
			String id = cursor.getString(cursor
					.getColumnIndex(MediaStore.Video.Media._ID));
			if (id == null) {
				bitmap = ThumbnailUtils.createVideoThumbnail(path,
						MediaStore.Video.Thumbnails.MINI_KIND);
			} else {
				cursor.close();
				long videoId = Long.parseLong(id);
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, videoId,
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
			}

		}
		if (cursor != null)
			cursor.close();
		return bitmap;
	}
	/**
	 * Drops every entry, not only the stale ones, then asks the VM to collect and run finalizers.
	 */
	public void clearCache() {
		cleanCache();
		bitmapRefs.clear();

		System.gc();
		System.runFinalization();
	}
}
