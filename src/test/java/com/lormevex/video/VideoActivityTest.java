/*
 * Robolectric tests of the VideoActivity browser: the saved folder in list mode, volume buttons,
 * folder rows and back buttons, small-window playback with its auto-hiding play button, the
 * hand-off to full screen, storage events and the brake warning. Screens are read as text lines,
 * with the current path first and then rows prefixed "[folder] " or "[video]  ". The static
 * helpers here also build and remove the test folders that PlayActivityTest and MediaStoreTest
 * use.
 */
package com.lormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lormevex.headunit.HeadUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class VideoActivityTest {

	/**
	 * Text colour expected on the selected volume button; the others stay white.
	 */
	static final int HIGHLIGHT = Color.rgb(0, 192, 180);

	File folder;
	ActivityController<VideoActivity> controller;
	VideoActivity activity;

	@Before
	public void setUp() throws IOException {
		folder = makeVideoFolder("/mnt/arco_sd");
		HeadUnit.powerOn();
	}

	@After
	public void tearDown() {
		// controller is null in a test that never launched, so there is nothing to tear down.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		delete(folder);
	}

	/** A folder with videos, other files and two sub-folders. */
	static File makeVideoFolder(String volume) throws IOException {
		// A nanoTime suffix gives each test its own folder.
		File folder = new File(volume, "test-" + System.nanoTime());
		new File(folder, "zeta").mkdirs();
		new File(folder, "Sub").mkdirs();
		// Both sub-folders exist before this loop, since createNewFile on Sub/d.mp4 throws
		// IOException when Sub is missing.
		for (String name : new String[] { "b.mp4", "A.avi", "c.MKV", "notes.txt", "Sub/d.mp4" }) {
			new File(folder, name).createNewFile();
		}
		return folder;
	}

	static void delete(File file) {
		// Children go first, since a non-empty directory can't be deleted; listFiles gives null
		// for a plain file, which ends the recursion.
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				delete(child);
			}
		}
		file.delete();
	}

	void launch(Intent intent) {
		controller = HeadUnit.launch(VideoActivity.class, intent);
		activity = controller.get();
	}

	void saveVideoPath(String path) {
		// commit writes synchronously, so the value is stored before the next launch reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("video", Context.MODE_PRIVATE)
				.edit().putString("videoPath", path).commit();
	}

	List<String> screen() {
		return Arrays.asList(HeadUnit.screen(activity).split("\n"));
	}

	void clickRow(String name) {
		// Skips the path row and the 9-character prefix, so "[video]  b.mp4" and "[folder] Sub"
		// both become their names, and the index matches the list position.
		int position = screen().subList(1, screen().size()).stream()
				.map(row -> row.substring(9)).toList().indexOf(name);
		assertTrue(name + " is listed", position >= 0);
		ListView list = activity.findViewById(R.id.lv_video);
		// No view is passed; the position doubles as the row id.
		list.performItemClick(null, position, position);
		idle();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	int background(int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	int textColor(int id) {
		return ((Button) activity.findViewById(id)).getCurrentTextColor();
	}

	static MediaPlayer player() {
		return ReflectionHelpers.getStaticField(VideoActivity.class, "mediaPlayer");
	}

	void sendStorageEvent(String action, String volume) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(action, Uri.parse("file://" + volume)));
		idle();
	}

	@Test
	public void startsWithTheSavedFolderInListMode() {
		saveVideoPath(folder.getPath());
		launch(new Intent());

		// List mode shows only the saved folder's own videos: no sub-folders, no Sub/d.mp4 and no
		// notes.txt.
		assertEquals(Arrays.asList(folder.getPath(), "[video]  A.avi", "[video]  b.mp4",
				"[video]  c.MKV"), screen());
		assertEquals(3, VideoActivity.videoList.size());
		// The static videoList holds the same videos in the same order.
		assertEquals(new File(folder, "A.avi").getPath(), VideoActivity.videoList.get(0).getPath());
		assertEquals(R.drawable.btn_list_down, background(R.id.btn_songlist));
		assertEquals(R.drawable.button_sd_change, background(R.id.btn_sd));
		assertEquals(HIGHLIGHT, textColor(R.id.btn_sd));
		assertEquals(Color.WHITE, textColor(R.id.btn_usb));
		assertEquals(Color.WHITE, textColor(R.id.btn_sdcard));
	}

	@Test
	public void startsAtTheSdRootWhenNoFolderIsSaved() {
		launch(new Intent());

		assertEquals("/mnt/arco_sd", screen().get(0));
		assertFalse(screen().contains("[folder] " + folder.getName()));
	}

	@Test
	public void aSavedFolderThatIsGoneLeavesTheListAsItWas() {
		saveVideoPath(folder.getPath());
		launch(new Intent());
		List<String> before = screen();

		// A saved path to a folder that does not exist must leave the shown list unchanged across
		// pause and resume.
		saveVideoPath(new File(folder, "gone").getPath());
		controller.pause().resume();

		assertEquals(before, screen());
	}

	@Test
	public void volumeButtonsListTheirRootAndRowsBrowseFolders() {
		launch(new Intent());

		// Each volume button lists its root and swaps the button backgrounds, leaving list mode.
		click(R.id.btn_usb);
		assertEquals("/mnt/arco_usb", screen().get(0));
		assertEquals(R.drawable.btn_usb_down, background(R.id.btn_usb));
		assertEquals(R.drawable.button_list_change, background(R.id.btn_songlist));

		click(R.id.btn_sdcard);
		assertEquals("/mnt/sdcard", screen().get(0));
		assertEquals(R.drawable.btn_sdcard_down, background(R.id.btn_sdcard));
		assertEquals(R.drawable.button_usb_change, background(R.id.btn_usb));

		click(R.id.btn_sd);
		assertEquals("/mnt/arco_sd", screen().get(0));
		assertEquals(R.drawable.btn_sd_down, background(R.id.btn_sd));

		// At the SD root the test folder is a folder row; opening it lists sub-folders before
		// videos.
		clickRow(folder.getName());
		assertEquals(Arrays.asList(folder.getPath(), "[folder] Sub", "[folder] zeta",
				"[video]  A.avi", "[video]  b.mp4", "[video]  c.MKV"), screen());

		clickRow("Sub");
		assertEquals(Arrays.asList(new File(folder, "Sub").getPath(), "[video]  d.mp4"), screen());

		// btn_file_back and layout_file_back each go up one level.
		click(R.id.btn_file_back);
		assertEquals(folder.getPath(), screen().get(0));
		click(R.id.layout_file_back);
		assertEquals("/mnt/arco_sd", screen().get(0));
	}

	@Test
	public void aVideoRowPlaysInTheSmallWindow() {
		launch(new Intent());
		click(R.id.btn_sd);
		clickRow(folder.getName());
		clickRow("b.mp4");

		assertTrue(player().isPlaying());
		assertEquals(DataSource.toDataSource(new File(folder, "b.mp4").getPath()),
				shadowOf(player()).getDataSource());
		View play = activity.findViewById(R.id.btn_play);
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(R.drawable.button_small_pause, background(R.id.btn_play));
		// Playing a row stores its folder as videoPath and switches the view to that folder's list
		// mode.
		assertEquals(folder.getPath(), RuntimeEnvironment.getApplication()
				.getSharedPreferences("video", Context.MODE_PRIVATE).getString("videoPath", null));
		assertEquals(Arrays.asList(folder.getPath(), "[video]  A.avi", "[video]  b.mp4",
				"[video]  c.MKV"), screen());
		assertEquals(R.drawable.btn_list_down, background(R.id.btn_songlist));

		// The play button hides exactly 3000 ms after the row click: still shown at 2999, gone one
		// millisecond later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
		assertEquals(View.VISIBLE, play.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(View.INVISIBLE, play.getVisibility());

		View video = activity.findViewById(R.id.videoView);
		long now = SystemClock.uptimeMillis();
		// A touch on the video shows the play button again.
		video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, play.getVisibility());

		click(R.id.btn_play);
		assertFalse(player().isPlaying());
		assertEquals(R.drawable.button_small_play, background(R.id.btn_play));
		// While paused the button stays visible even after 5 s; once resumed it hides again within
		// 3 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, play.getVisibility());

		click(R.id.btn_play);
		assertTrue(player().isPlaying());
		assertEquals(R.drawable.button_small_pause, background(R.id.btn_play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.INVISIBLE, play.getVisibility());
	}

	@Test
	public void fullScreenStartsThePlayerWherePlayingStands() {
		saveVideoPath(folder.getPath());
		launch(new Intent());
		clickRow("b.mp4");
		// Two seconds of looper time put the position past 2000 before the hand-off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		int position = player().getCurrentPosition();

		click(R.id.btn_big);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(new File(folder, "b.mp4").getPath(), intent.getStringExtra("path"));
		assertEquals(1, intent.getIntExtra("index", -1));
		assertTrue(position >= 2000);
		assertEquals(position, intent.getIntExtra("pro", -1));
		// The static player field is null once full screen has been started.
		assertNull(player());
	}

	@Test
	public void fullScreenNeedsAPlayingVideo() {
		launch(new Intent());

		click(R.id.btn_big);

		// With nothing playing, btn_big starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void storageEventsReleaseAndRelistOnlyTheirVolume() {
		saveVideoPath(folder.getPath());
		launch(new Intent());
		clickRow("b.mp4");

		// An event for the USB volume leaves the SD player and list alone; removal of the SD
		// volume clears the player and lists the SD root again.
		sendStorageEvent(Intent.ACTION_MEDIA_UNMOUNTED, "/mnt/arco_usb");
		assertNotNull(player());
		assertEquals(folder.getPath(), screen().get(0));

		sendStorageEvent(Intent.ACTION_MEDIA_BAD_REMOVAL, "/mnt/arco_sd");
		assertNull(player());
		assertEquals("/mnt/arco_sd", screen().get(0));
		assertTrue(screen().contains("[folder] " + folder.getName()));
	}

	@Test
	public void aStorageEventAfterBackingPastTheRootChangesNothing() {
		launch(new Intent());
		// Three back presses go past the SD root; a mount event for that volume then leaves the
		// screen as it was.
		for (int i = 0; i < 3; i++) {
			click(R.id.btn_file_back);
		}
		List<String> before = screen();

		sendStorageEvent(Intent.ACTION_MEDIA_MOUNTED, "/mnt/arco_sd");

		assertEquals(before, screen());
	}

	@Test
	public void aMountedVolumeIsListedAgainWhenShown() throws IOException {
		launch(new Intent());
		click(R.id.btn_usb);
		File usbFolder = new File("/mnt/arco_usb", "test-" + System.nanoTime());
		try {
			// The folder is created after the USB root is shown, so it appears only if the mount
			// event makes the list reload.
			usbFolder.mkdirs();

			sendStorageEvent(Intent.ACTION_MEDIA_MOUNTED, "/mnt/arco_usb");

			assertTrue(screen().contains("[folder] " + usbFolder.getName()));
		} finally {
			// Runs even when the assertion fails, so the folder never outlives the test.
			delete(usbFolder);
		}
	}

	@Test
	public void theBrakeExtraShowsTheWarning() {
		launch(new Intent().putExtra("brake", true));
		assertWarningShown();
	}

	@Test
	public void aNewIntentWithTheBrakeExtraShowsTheWarning() {
		launch(new Intent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The brake extra arrives through onNewIntent between pause and resume.
		controller.pause().newIntent(new Intent().putExtra("brake", true)).resume();
		idle();

		assertWarningShown();
	}

	/**
	 * The warning must be showing with the warn title, the brake message and the platform OK label
	 * on its positive button.
	 */
	void assertWarningShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.warn), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.brake), shadowOf(dialog).getMessage().toString());
		assertEquals(activity.getString(android.R.string.ok),
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}
}
