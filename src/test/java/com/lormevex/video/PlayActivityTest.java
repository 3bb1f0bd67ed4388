/*
 * Robolectric tests of the full-screen PlayActivity, reached as a user reaches it: open() lists
 * the saved SD test folder in VideoActivity, plays a row, clicks btn_big and launches PlayActivity
 * with the intent that click produced. Helpers read the static mediaPlayer by reflection, run the
 * main looper, send MCU broadcasts and read back sent ones. Two clocks matter: looper time, moved
 * by idleFor, drives posted work and playback, while presses are spaced with real Thread.sleep.
 * The tests cover playback start, buttons, list wrapping, auto-hide, screen and play modes, the
 * seek bar, MCU keys, eject and the brake check.
 */
package com.lormevex.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lormevex.headunit.HeadUnit;
import com.lormevex.until.Utils;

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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PlayActivityTest {

	/** Real time after a press until the player takes the next one (its 800 ms lock). */
	static final long UNLOCK_MS = 1000;

	File folder;
	/**
	 * controller and activity stay null until open() runs.
	 */
	ActivityController<PlayActivity> controller;
	Intent intent;
	PlayActivity activity;

	@Before
	public void setUp() throws IOException {
		folder = VideoActivityTest.makeVideoFolder("/mnt/arco_sd");
		HeadUnit.powerOn();
	}

	@After
	public void tearDown() {
		// Only an opened activity that has not finished itself is paused and stopped here.
		if (activity != null && !activity.isFinishing()) {
			controller.pause().stop();
		}
		VideoActivityTest.delete(folder);
	}

	/** Plays a video of the folder on the main screen, then opens it full screen with btn_big. */
	void open(String name) {
		// With the folder saved, VideoActivity starts by listing its videos, so clickRow finds the
		// name on the first screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("video", Context.MODE_PRIVATE)
				.edit().putString("videoPath", folder.getPath()).commit();
		VideoActivityTest main = new VideoActivityTest();
		main.launch(new Intent());
		main.clickRow(name);
		// Two seconds of looper time move playback on, so the pro extra is at least 2000.
		idleFor(2000);
		main.click(R.id.btn_big);
		intent = shadowOf(main.activity).getNextStartedActivity();
		main.controller.pause().stop();
		// The captured intent, with its path, index and pro extras, starts PlayActivity.
		controller = HeadUnit.launch(PlayActivity.class, intent);
		activity = controller.get();
	}

	static MediaPlayer player() {
		// A new player object appears when a video restarts, so this is read again on every call.
		return ReflectionHelpers.getStaticField(PlayActivity.class, "mediaPlayer");
	}

	String playing() {
		// Only the three top-level videos are checked; any other source gives null.
		for (String name : new String[] { "A.avi", "b.mp4", "c.MKV" }) {
			if (DataSource.toDataSource(new File(folder, name).getPath())
					.equals(shadowOf(player()).getDataSource())) {
				return name;
			}
		}
		return null;
	}

	/** Presses a view once the lock of the last press has passed. */
	void press(int id) throws InterruptedException {
		Thread.sleep(UNLOCK_MS);
		activity.findViewById(id).performClick();
		// idleFor(0) runs what the click posted without moving looper time.
		idleFor(0);
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void send(Intent intent) {
		// Ordered broadcast with no receiver permission; idleFor(0) runs the looper so receivers
		// get it before returning.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
		idleFor(0);
	}

	static void sendKey(int... frame) {
		send(new Intent("com.lormevex.device.McuReadKeyToApp").putExtra("McuReadData", frame));
	}

	static void sendBrake(int on) {
		// The last value is the brake state: the receiver test expects 1 to store true and 0
		// false.
		send(new Intent("com.lormevex.device.McuReadUartToDeviceStatus").putExtra("McuReadData",
				new int[] { 90, 165, 3, 240, on }));
	}

	static Intent lastSent(String action) {
		// Scans every broadcast sent so far and keeps the last one with the action; null if none
		// matches.
		Intent last = null;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(sent.getAction())) {
				last = sent;
			}
		}
		return last;
	}

	int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	int background(int id) {
		// The drawable resource id the view's background was created from.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void playsFromWhereTheMainScreenStood() throws InterruptedException {
		open("b.mp4");

		assertEquals("b.mp4", playing());
		// b.mp4 is second in the list A.avi, b.mp4, c.MKV, hence index 1.
		assertEquals(1, intent.getIntExtra("index", -1));
		int pro = intent.getIntExtra("pro", -1);
		assertTrue(pro >= 2000);
		// Playback resumes from pro, within 100 ms of it.
		assertTrue(player().getCurrentPosition() >= pro && player().getCurrentPosition() < pro + 100);
		assertTrue(player().isPlaying());
		// The last McuWriteUart frame sent by now must be exactly this one.
		assertArrayEquals(new int[] { 90, 165, 4, 6, 153, 153, -316 },
				lastSent("com.lormevex.device.McuWriteUart").getIntArrayExtra("McuWriteData"));

		idleFor(5000);
		Thread.sleep(1500);
		idleFor(0);
		// The time label, seek bar and saved pro must all show this same position.
		int position = player().getCurrentPosition();
		assertEquals(Utils.getTime(position), text(R.id.currentTime));
		// The test expects a 60000 ms duration, shown as 00:01:00 and used as the bar's maximum.
		assertEquals("00:01:00", text(R.id.allTime));
		SeekBar bar = activity.findViewById(R.id.paly_bar);
		assertEquals(60000, bar.getMax());
		assertEquals(position, bar.getProgress());
		assertEquals(position, activity.getSharedPreferences("mediainfo", 0).getInt("pro", -1));
	}

	@Test
	public void playButtonPausesAndResumesButNotTwiceWithin800Ms() throws InterruptedException {
		open("b.mp4");

		press(R.id.button_play);
		assertFalse(player().isPlaying());
		assertEquals(R.drawable.button_play_change, background(R.id.button_play));
		// A second click inside the lock is ignored, so playback stays paused.
		activity.findViewById(R.id.button_play).performClick();
		assertFalse(player().isPlaying());

		press(R.id.button_play);
		assertTrue(player().isPlaying());
		assertEquals(R.drawable.button_pause_change, background(R.id.button_play));
	}

	@Test
	public void nextAndBackStepThroughTheListWrappingAtBothEnds() throws InterruptedException {
		// c.MKV is last, so next wraps to A.avi, back from A.avi wraps to c.MKV, and back again
		// reaches b.mp4.
		open("c.MKV");

		press(R.id.button_next);
		assertEquals("A.avi", playing());
		assertTrue(player().isPlaying());
		press(R.id.button_back);
		assertEquals("c.MKV", playing());
		press(R.id.button_back);
		assertEquals("b.mp4", playing());
	}

	@Test
	public void anEmptyListClosesTheScreen() throws InterruptedException {
		open("b.mp4");
		// Emptied after open, the list leaves the next press nothing to play, and the screen must
		// finish.
		VideoActivity.videoList.clear();

		press(R.id.button_next);

		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuButtonsOpenTheListGoHomeAndShowTheModes() throws InterruptedException {
		open("b.mp4");

		press(R.id.button_bg);
		assertNotNull(lastSent("com.lormevex.action.home"));

		press(R.id.button_menu_right);
		idleFor(500);
		assertEquals(View.VISIBLE, visibility(R.id.layout_menu_right));
		press(R.id.button_menu_right);
		idleFor(500);
		assertEquals(View.INVISIBLE, visibility(R.id.layout_menu_right));

		// The left menu button starts VideoActivity and finishes this screen.
		press(R.id.button_menu_left);
		assertEquals(VideoActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void barAndMenuHideAfter3SecondsAndATouchShowsTheBar() throws InterruptedException {
		open("b.mp4");
		press(R.id.button_menu_right);

		// Counting from the menu press, the bar and menu stay visible at 2000 ms of looper time
		// and are hidden by 3500 ms.
		idleFor(2000);
		assertEquals(View.VISIBLE, visibility(R.id.controller_bar));
		assertEquals(View.VISIBLE, visibility(R.id.layout_menu_right));
		idleFor(1500);
		assertEquals(View.INVISIBLE, visibility(R.id.controller_bar));
		assertEquals(View.INVISIBLE, visibility(R.id.layout_menu_right));

		View screen = activity.findViewById(R.id.layout_video);
		long now = SystemClock.uptimeMillis();
		// A touch down at 400,100 on the video area brings the bar back.
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 100, 0));
		assertEquals(View.VISIBLE, visibility(R.id.controller_bar));
	}

	@Test
	public void theBackKeyClosesTheScreen() {
		open("b.mp4");

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertTrue(activity.isFinishing());
	}

	void assertVideoSize(int width, int height) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity
				.findViewById(R.id.viodeView).getLayoutParams();
		assertEquals(width, params.width);
		assertEquals(height, params.height);
	}

	int icon(int id) {
		return shadowOf(((TextView) activity.findViewById(id)).getCompoundDrawables()[0])
				.getCreatedFromResId();
	}

	@Test
	public void screenModeCyclesTheVideoSize() throws InterruptedException {
		open("b.mp4");

		press(R.id.tv_mode_screen);
		assertEquals("16:9", text(R.id.tv_mode_screen));
		assertEquals(R.drawable.tv_mode_screen_16_9, icon(R.id.tv_mode_screen));
		// 16:9 on the 800 px width gives 800 × 9 / 16 = 450.
		assertVideoSize(800, 450);
		press(R.id.tv_mode_screen);
		assertEquals("4:3", text(R.id.tv_mode_screen));
		assertEquals(R.drawable.tv_mode_screen_4_3, icon(R.id.tv_mode_screen));
		// 4:3 on the 480 px height gives 480 × 4 / 3 = 640.
		assertVideoSize(640, 480);
		press(R.id.tv_mode_screen);
		assertEquals(activity.getString(R.string.mode_screen_full), text(R.id.tv_mode_screen));
		assertEquals(R.drawable.tv_mode_screen_quan, icon(R.id.tv_mode_screen));
		assertVideoSize(800, 480);
		press(R.id.tv_mode_screen);
		assertEquals(activity.getString(R.string.mode_screen_size), text(R.id.tv_mode_screen));
		assertEquals(R.drawable.tv_mode_screen_defalut, icon(R.id.tv_mode_screen));
		// The original-size mode keeps the video's aspect at full width; the integer expression
		// rounds down.
		assertVideoSize(800, 800 * HeadUnit.VIDEO_HEIGHT / HeadUnit.VIDEO_WIDTH);
	}

	@Test
	public void playModeDecidesWhatFollowsAVideosEnd() throws InterruptedException {
		open("c.MKV");
		// Advancing a full duration ends c.MKV; the default mode wraps to A.avi.
		idleFor(HeadUnit.DURATION);
		assertEquals("A.avi", playing());

		press(R.id.tv_mode_play);
		assertEquals(activity.getString(R.string.mode_display_one_cycle), text(R.id.tv_mode_play));
		assertEquals(R.drawable.tv_mode_play_dan_xunhuan, icon(R.id.tv_mode_play));
		MediaPlayer first = player();
		idleFor(HeadUnit.DURATION);
		assertEquals("A.avi", playing());
		// One-cycle mode replays A.avi on a new player object.
		assertTrue(player() != first && player().isPlaying());

		press(R.id.tv_mode_play);
		assertEquals(activity.getString(R.string.mode_display_one), text(R.id.tv_mode_play));
		assertEquals(R.drawable.tv_mode_play_dan, icon(R.id.tv_mode_play));
		idleFor(HeadUnit.DURATION);
		// Single mode finishes the screen when the video ends.
		assertTrue(activity.isFinishing());

		press(R.id.tv_mode_play);
		// The modes cycle all-cycle, one-cycle, single, then back to all-cycle.
		assertEquals(activity.getString(R.string.mode_display_all_cycle), text(R.id.tv_mode_play));
		assertEquals(R.drawable.tv_mode_play_xunhuan, icon(R.id.tv_mode_play));
	}

	@Test
	public void seekBarPausesWhileTouchedAndSeeksOnRelease() throws InterruptedException {
		open("b.mp4");
		Thread.sleep(1500);
		idleFor(0);
		SeekBar bar = activity.findViewById(R.id.paly_bar);
		long now = SystemClock.uptimeMillis();
		// Touching the middle of the bar should seek near 30000 of its 60000 maximum, hence the
		// 20000 to 40000 window.
		float x = bar.getWidth() / 2f;

		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		assertFalse(player().isPlaying());
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
		idleFor(0);

		assertTrue(player().isPlaying());
		assertTrue(bar.getProgress() > 20000 && bar.getProgress() < 40000);
		assertEquals(bar.getProgress(), player().getCurrentPosition());
	}

	@Test
	public void mcuKeysStepPauseAndFollowAcc() throws InterruptedException {
		open("b.mp4");

		// The frames differ only in the last value: the test expects 20 to step to the next video,
		// 21 back, 17 to toggle pause, 146 to pause and 147 to resume.
		sendKey(90, 165, 3, 141, 0, 20);
		assertEquals("c.MKV", playing());
		// Sent inside the lock, this back key is ignored.
		sendKey(90, 165, 3, 141, 0, 21);
		assertEquals("c.MKV", playing());
		Thread.sleep(UNLOCK_MS);
		sendKey(90, 165, 3, 141, 0, 21);
		assertEquals("b.mp4", playing());
		Thread.sleep(UNLOCK_MS);
		sendKey(90, 165, 3, 141, 0, 17);
		assertFalse(player().isPlaying());
		Thread.sleep(UNLOCK_MS);
		sendKey(90, 165, 3, 141, 0, 17);
		assertTrue(player().isPlaying());

		// 146 and 147 act with no wait between them or after the previous key.
		sendKey(90, 165, 3, 141, 0, 146);
		assertFalse(player().isPlaying());
		sendKey(90, 165, 3, 141, 0, 147);
		assertTrue(player().isPlaying());
	}

	@Test
	public void accOnPlaysOnlyWhatAccOffPaused() throws InterruptedException {
		open("b.mp4");
		press(R.id.button_play);

		// The user paused first, so 147 must not resume; only a pause made by 146 is undone.
		sendKey(90, 165, 3, 141, 0, 146);
		sendKey(90, 165, 3, 141, 0, 147);

		assertFalse(player().isPlaying());
	}

	@Test
	public void otherOrShortFramesChangeNothing() throws InterruptedException {
		open("b.mp4");

		// The first frame has 140 in place of 141 and the second is one value short; the valid
		// third frame pauses, showing that frames reach the player while the first two changed
		// nothing.
		sendKey(90, 165, 3, 140, 0, 20);
		sendKey(90, 165, 3, 141, 20);
		sendKey(90, 165, 3, 141, 0, 146);

		assertEquals("b.mp4", playing());
		assertFalse(player().isPlaying());
	}

	@Test
	public void ejectClosesTheScreenOnlyForTheVolumePlaying() {
		open("b.mp4");

		// Ejecting another volume leaves playback running; ejecting the volume of the playing
		// video finishes the screen.
		send(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///mnt/arco_usb")));
		assertFalse(activity.isFinishing());
		assertTrue(player().isPlaying());

		send(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///mnt/arco_sd")));
		assertTrue(activity.isFinishing());
	}

	boolean brakeStored() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mediainfo", 0)
				.getBoolean("brake", false);
	}

	@Test
	public void theReceiverStoresTheBrakeStatus() {
		// From N on, the platform refuses world-readable preferences.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		sendBrake(1);
		assertTrue(brakeStored());
		sendBrake(0);
		assertFalse(brakeStored());
	}

	@Test
	public void withTheBrakeCheckOnBrakeOnWarnsAndPauses() throws Exception {
		HeadUnit.setBrakeCheck(true);
		// The brake is off before open, so playback starts normally with the check on.
		sendBrake(0);
		open("b.mp4");
		idleFor(1000);
		assertTrue(player().isPlaying());

		// Brake on pauses at once; the warning dialog is read after a second of looper time.
		sendBrake(1);
		assertFalse(player().isPlaying());
		idleFor(1000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.brake), shadowOf(dialog).getMessage().toString());

		// Brake off again closes the warning and resumes playback.
		sendBrake(0);
		idleFor(1000);
		assertFalse(dialog.isShowing());
		assertTrue(player().isPlaying());

		sendBrake(1);
		idleFor(1000);
		// Confirming the warning finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withTheBrakeCheckOffBrakeOnPlays() throws Exception {
		// With no setBrakeCheck(true) call, the brake state is still stored but playback
		// continues.
		open("b.mp4");

		sendBrake(1);
		idleFor(1000);

		assertTrue(brakeStored());
		assertTrue(player().isPlaying());
	}
}
