/*
 * Robolectric tests that the full-screen player's SD, USB and local buttons list video titles for
 * their own volume, that the media store answers a LIKE selection in the requested sort order, and
 * that thumbnail lookups fall back to the placeholder drawable. setUp builds the shared SD test
 * folder, adds a video named after that folder inside it, and puts a uniquely titled video on the
 * USB volume; tearDown removes all of them.
 */
package com.lormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lormevex.headunit.HeadUnit;
import com.lormevex.headunit.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MediaStoreTest {

	File folder;
	File usbVideo;
	String usbTitle = "usb-" + System.nanoTime();

	@Before
	public void setUp() throws IOException {
		folder = VideoActivityTest.makeVideoFolder("/mnt/arco_sd");
		// This video's title equals the folder's name, so the SD list must contain that name and
		// the USB list must not.
		new File(folder, folder.getName() + ".mp4").createNewFile();
		usbVideo = new File("/mnt/arco_usb", usbTitle + ".mp4");
		usbVideo.getParentFile().mkdirs();
		usbVideo.createNewFile();
		HeadUnit.powerOn();
	}

	@After
	public void tearDown() {
		VideoActivityTest.delete(folder);
		usbVideo.delete();
	}

	List<String> rows(PlayActivity activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.lv_video)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add((String) adapter.getItem(i));
		}
		return rows;
	}

	@Test
	public void volumeButtonsListTheTitlesOfTheirVideosAndLocalHasNone() throws InterruptedException {
		Intent intent = new Intent().putExtra("path", new File(folder, "b.mp4").getPath());
		PlayActivity activity = HeadUnit.launch(PlayActivity.class, intent).get();

		activity.findViewById(R.id.button_sd).performClick();
		List<String> sd = rows(activity);
		// Titles drop the extension; d comes from the Sub folder, while notes.txt is not a video.
		assertTrue(sd.containsAll(List.of("A", "b", "c", "d", folder.getName())));
		assertFalse(sd.contains("notes"));
		assertFalse(sd.contains(usbTitle));

		// Real time passes before each further press, so the player's press lock does not swallow
		// it.
		Thread.sleep(PlayActivityTest.UNLOCK_MS);
		activity.findViewById(R.id.button_usb).performClick();
		assertTrue(rows(activity).contains(usbTitle));
		assertFalse(rows(activity).contains(folder.getName()));

		Thread.sleep(PlayActivityTest.UNLOCK_MS);
		activity.findViewById(R.id.button_local).performClick();
		assertEquals(List.of(), rows(activity));
	}

	@Test
	public void theMediaStoreAnswersTheSelectionItIsGiven() {
		List<String> names = new ArrayList<String>();
		// The pattern folder + "/%" matches every file under the folder, Sub included; by title
		// descending the order is test-…, d, c, b, A.
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { "_display_name" },
				"_data like ?", new String[] { folder.getPath() + "/%" }, "title DESC")) {
			while (cursor.moveToNext()) {
				names.add(cursor.getString(0));
			}
		}
		assertEquals(List.of(folder.getName() + ".mp4", "d.mp4", "c.MKV", "b.mp4", "A.avi"), names);
	}

	@Test
	public void thumbnailsFallBackToThePlaceholder() {
		Context context = RuntimeEnvironment.getApplication();
		String path = new File(folder, "b.mp4").getPath();
		int id;
		try (Cursor cursor = context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data = ?",
				new String[] { path }, null)) {
			// b.mp4 must already be in the media store, found by its exact _data path.
			assertTrue(cursor.moveToFirst());
			id = cursor.getInt(0);
		}
		Bitmap placeholder = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.image_video);

		// The test files are empty, and both the plain and the reflected thumbnail are expected to
		// equal the placeholder.
		assertTrue(placeholder.sameAs(BitmapCacheMini.getInstance().getBitmap(id, context)));
		assertTrue(placeholder.sameAs(
				BitmapCacheMini.getInstance().createReflectedImages(id, path, context)));

		// From here the media authority answers with GoneThumbnail, so getBitmap must fall back on
		// a missing image file and still close the cursor it got.
		Robolectric.setupContentProvider(GoneThumbnail.class, "media");
		assertTrue(placeholder.sameAs(BitmapCacheMini.getInstance().getBitmap(id, context)));
		assertTrue(GoneThumbnail.cursor.isClosed());
	}

	/** A media store whose thumbnail row names a file that is gone. */
	public static class GoneThumbnail extends MediaStoreProvider {
		/**
		 * Static so the test can check afterwards that the caller closed it.
		 */
		static MatrixCursor cursor;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			cursor = new MatrixCursor(projection);
			// addRow needs one value per projection column, so this row fits only two-column
			// queries that pass at least one selection argument.
			cursor.addRow(new Object[] { selectionArgs[0], "/mnt/arco_sd/gone.jpg" });
			return cursor;
		}
	}
}
