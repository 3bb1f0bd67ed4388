/*
 * Plays one video file through a MediaPlayer drawn on a SurfaceView, and steps through the shared
 * list in VideoActivity.videoList for next, previous and end-of-track moves. Input arrives from
 * button clicks, touches, MCU key broadcasts, device-status broadcasts and media-eject broadcasts,
 * and most of it ends up as numbered messages handled on the main thread by mHandler. A one-second
 * timer posts message 1, which refreshes the time labels and seek bar and saves the position under
 * "pro" in the "mediainfo" preferences. getWarn combines a "brake" flag from another package's
 * "versionShare" preferences with a local "brake" flag to decide whether playback pauses behind a
 * warning dialog. Each track change releases the player and builds a new one, and onStop releases
 * it and finishes the activity.
 */
package com.lormevex.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video.Media;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevex.device.SourceDevice;
import com.lormevex.until.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for every button and mode label, the touch listener for the seek bar
 * and controller bar, the callback for the main video surface, and the listener for all four panel
 * animations.
 */
public class PlayActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, SurfaceHolder.Callback, Animation.AnimationListener {

	/**
	 * These are static, so they belong to the class rather than one instance; createMediaplayer
	 * reassigns the view, holders and player on each track change.
	 */
	private static SurfaceHolder surfaceHolder;
	private static SurfaceHolder surfaceHolder_gone;
	private static SurfaceView surfaceView;
	private static SurfaceView surfaceView_gone;
	/**
	 * Null from destroyMedia until the next createMediaplayer; the handler drops every message
	 * while it is null.
	 */
	private static MediaPlayer mediaPlayer;
	private Context mContext;
	private SourceDevice m_pDevice;
	private Button button_play, button_back, button_next, button_hzh,
			button_bg, button_menu_left, button_menu_right, button_sd,
			button_usb, button_local, button_mode;
	private RelativeLayout controller_bar, layout_video;
	private LinearLayout layout_menu_left, layout_menu_right;
	private TextView allTime, currentTime;
	private Cursor mCursor;
	private SeekBar seekBar;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private String path;
	/**
	 * Selection clauses for the MediaStore query in initData; each keeps rows whose file path
	 * contains the given marker.
	 */
	private String sdSql = "_data like '%arco_sd%'";
	private String usbSql = "_data like '%arco_usb%'";
	private String localSql = "_data like '%sdcard%'";
	private Timer mTimer;
	private boolean isTouch = false;
	private Intent mIntent;
	/**
	 * Position of the current track in VideoActivity.videoList; turnNext and turnBack wrap it at
	 * both ends.
	 */
	private int index = 0;
	/**
	 * Filled in step with videoPaths by initData; this is the activity's own list, separate from
	 * VideoActivity.videoList, which next and back use.
	 */
	private List<Video> videoList;
	private List<String> videoPaths;
	private ArrayAdapter<String> adapter;
	private ListView lv_video;
	private LayoutInflater inflater;
	/**
	 * Created in surfaceCreated and resized by the screen-mode label; it stays null until
	 * surfaceCreated has run with a player present.
	 */
	RelativeLayout.LayoutParams params;
	private TextView tv_mode_screen, tv_mode_play, tv_mode_show;
	/**
	 * Cycles 0 to 3 on each click of tv_mode_screen: 0 goes to 16:9 at 800x450, 1 to 4:3 at
	 * 640x480, 2 to full 800x480, and 3 back to fitting the video's aspect ratio to the screen
	 * width.
	 */
	private int mode_screen = 0;
	/**
	 * Chooses what happens on completion: 0 plays the next track, 1 replays the same file, and 2
	 * releases the player and finishes.
	 */
	private int mode_play = 0;
	private boolean isError = false;
	private boolean init = false;
	private Drawable drawable = null;
	IntentFilter filter = new IntentFilter();
	/**
	 * Message codes: 1 refreshes progress, 2 hides the panels, 4 goes to the next track, 5 to the
	 * previous one, 6 shows the warning and pauses, and 7 closes the warning and resumes. Messages
	 * still queued after destroyMedia are ignored by the null checks.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (surfaceView == null) {
				return;
			}
			if (mediaPlayer == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				try {
					// Progress is refreshed and saved only while playing, so a paused video keeps
					// its last stored position.
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						currentTime.setText(Utils
								.getTime(mediaPlayer.getCurrentPosition()));
						allTime.setText(Utils.getTime(mediaPlayer.getDuration()));
						seekBar.setProgress(mediaPlayer.getCurrentPosition());
						seekBar.setMax(mediaPlayer.getDuration());
						editor.putInt("pro", mediaPlayer.getCurrentPosition());
						editor.commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 2:
				// Only visible panels get the hide animation; onAnimationEnd sets them INVISIBLE
				// when it finishes.
				if (controller_bar.getVisibility() == View.VISIBLE) {
					controller_bar.startAnimation(an_buttom_hidden);
				}
				if (layout_menu_right.getVisibility() == View.VISIBLE) {
					layout_menu_right.startAnimation(an_right_hidden);
				}
				break;
			case 4:
				turnNext();
				break;
			case 5:
				turnBack();
				break;
			case 6:
				showWarnDialog();
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
				break;
			case 7:
				closeWarnDialog();
				if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
					mediaPlayer.start();
				}
			case 8:
				break;
			}

		};
	};
	int screenWidth = 0;
	int screenHeight = 0;
	float height = 0;
	float width = 0;
	int tag = 0;
	int pro = 0;
	private Animation an_buttom_show, an_buttom_hidden, an_right_hidden,
			an_right_show;
	/**
	 * Holds 0 while any panel animation runs and 1 otherwise; the touch and right-menu handlers
	 * start a new animation only at 1, so panel animations never overlap.
	 */
	private int an_tag = 1;
	private boolean isUp = true;// 计时器到时后isUp才为true，否则点击无效
	private static Timer mButtonTimer;
	private static TimerTask mButtonTask;
	// 判断是否按下accoff
	private boolean isACC_STOP = false;
	/**
	 * Context of another installed package, whose "versionShare" preferences supply the external
	 * brake flag; it stays null when that package is not found.
	 */
	Context versionContext = null;
	SharedPreferences versionShare;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		try {
			versionContext = mContext.createPackageContext(
					"com.lormevex.init.service", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		init = true;
		m_pDevice = new SourceDevice(this);
		sp = getSharedPreferences("mediainfo", Context.MODE_PRIVATE);
		editor = sp.edit();

		mTimer = new Timer();

		// The first refresh comes one second after creation and then one per second.
		mTimer.schedule(timeTask, 1000, 1000);
		setContentView(R.layout.video_play);
		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		initView();
		mIntent = getIntent();
		path = mIntent.getStringExtra("path");
		// The 40 is taken off screenHeight only after the display size has been read.
		screenHeight -= 40;
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.lormevex.device.McuReadKeyToApp");
		// With this priority the receiver is among the first to get the ordered key broadcast, and
		// turnReceiver aborts it after handling.
		mFilter.setPriority(1000);
		registerReceiver(turnReceiver, mFilter);
		videoList = new ArrayList<Video>();
		videoPaths = new ArrayList<String>();
		adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, videoPaths);
		lv_video.setAdapter(adapter);
		// Seeds the button timer and task so the first setUp call has something to cancel.
		mButtonTimer = new Timer();
		mButtonTask = new TimerTask() {

			@Override
			public void run() {
				isUp = true;
			}
		};
		// This local filter shadows the field of the same name; only the local one is registered.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry file: URIs, and a filter with no data scheme would not match
		// them.
		filter.addDataScheme("file");
		registerReceiver(deviceInsertReceiver, filter);
		registerReceiver(
				receiver,
				new IntentFilter(
						"com.lormevex.device.McuReadUartToDeviceStatus"));

	}

	/**
	 * Reads the current intent, which onNewIntent may have replaced. It keeps the old path unless
	 * a non-empty "path" extra arrives, rebuilds the player, and seeks to the "pro" extra. For
	 * example, pro 30000 starts the new player at 30 s. It then starts the button lockout and lets
	 * getWarn decide whether playback starts.
	 */
	public void onResume() {
		super.onResume();
		versionShare = versionContext.getSharedPreferences("versionShare",
				Context.MODE_WORLD_READABLE);
		String tempPath = getIntent().getStringExtra("path");
		index = getIntent().getIntExtra("index", 0);
		if (tempPath != null && !tempPath.equals("")) {
			path = tempPath;
			init = true;
		}
		createMediaplayer();
		int pro = getIntent().getIntExtra("pro", 0);
		mediaPlayer.seekTo(pro);
		m_pDevice.EnterSource(0x99);
		setUp();
		getWarn();

	}

	/**
	 * The activity releases its player and ends whenever it leaves the foreground, so a later
	 * return always goes through onCreate again.
	 */
	public void onStop() {
		super.onStop();
		unregisterReceiver(turnReceiver);
		destroyMedia();
		finish();

	}

	/**
	 * Loads the four panel animations with this activity as their listener, binds every view, and
	 * wires the touch, seek and dialog handlers. It must run before onResume, because later
	 * methods use the bound views directly.
	 */
	public void initView() {
		an_buttom_show = AnimationUtils.loadAnimation(this,
				R.anim.layout_buttom_show);
		an_buttom_hidden = AnimationUtils.loadAnimation(this,
				R.anim.layout_buttom_hidden);
		an_right_hidden = AnimationUtils.loadAnimation(this,
				R.anim.layout_right_hidden);
		an_right_show = AnimationUtils.loadAnimation(this,
				R.anim.layout_right_show);
		an_buttom_show.setAnimationListener(this);
		an_buttom_hidden.setAnimationListener(this);
		an_right_show.setAnimationListener(this);
		an_right_hidden.setAnimationListener(this);
		layout_video = (RelativeLayout) findViewById(R.id.layout_video);
		controller_bar = (RelativeLayout) findViewById(R.id.controller_bar);
		surfaceView = (SurfaceView) findViewById(R.id.viodeView);
		surfaceView_gone = (SurfaceView) findViewById(R.id.viodeView_gone);
		currentTime = (TextView) findViewById(R.id.currentTime);
		allTime = (TextView) findViewById(R.id.allTime);
		seekBar = (SeekBar) findViewById(R.id.paly_bar);
		button_play = (Button) findViewById(R.id.button_play);
		button_back = (Button) findViewById(R.id.button_back);
		button_next = (Button) findViewById(R.id.button_next);
		button_hzh = (Button) findViewById(R.id.button_hzh);
		button_bg = (Button) findViewById(R.id.button_bg);
		button_play.setOnClickListener(this);
		button_back.setOnClickListener(this);
		button_next.setOnClickListener(this);
		seekBar.setOnTouchListener(this);
		controller_bar.setOnTouchListener(this);
		button_hzh.setOnClickListener(this);
		button_bg.setOnClickListener(this);
		button_menu_left = (Button) findViewById(R.id.button_menu_left);
		button_menu_right = (Button) findViewById(R.id.button_menu_right);
		button_sd = (Button) findViewById(R.id.button_sd);
		button_usb = (Button) findViewById(R.id.button_usb);
		button_local = (Button) findViewById(R.id.button_local);
		button_menu_left.setOnClickListener(this);
		button_menu_right.setOnClickListener(this);
		button_sd.setOnClickListener(this);
		button_usb.setOnClickListener(this);
		button_local.setOnClickListener(this);
		tv_mode_screen = (TextView) findViewById(R.id.tv_mode_screen);
		tv_mode_play = (TextView) findViewById(R.id.tv_mode_play);
		tv_mode_show = (TextView) findViewById(R.id.tv_mode_show);
		tv_mode_screen.setOnClickListener(this);
		tv_mode_play.setOnClickListener(this);
		tv_mode_show.setOnClickListener(this);
		lv_video = (ListView) findViewById(R.id.lv_video);
		layout_menu_left = (LinearLayout) findViewById(R.id.layout_menu_left);
		layout_menu_right = (LinearLayout) findViewById(R.id.layout_menu_right);
		layout_video.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A tap while the bar is showing hides it (and the right menu if visible). A
					// tap while it is hidden shows it at once, with no animation.
					if (controller_bar.getVisibility() == View.VISIBLE
							&& an_tag == 1) {
						controller_bar.startAnimation(an_buttom_hidden);
						if (layout_menu_right.getVisibility() == View.VISIBLE
								&& an_tag == 1) {
							layout_menu_right.startAnimation(an_right_hidden);
						}
					} else {
						if (an_tag == 1) {
							controller_bar.setVisibility(View.VISIBLE);
						}
					}
					// Cancels a pending auto-hide so the panels do not vanish while the finger is
					// down; lifting the finger schedules a new one 3 s later.
					mHandler.removeMessages(2);
					break;
				case MotionEvent.ACTION_UP:
					mHandler.sendEmptyMessageDelayed(2, 3000);
					break;
				}
				return true;
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Ends a drag: seeks to the chosen point, resumes, and restarts progress updates
				// at a fixed one-second rate starting at once.
				if (mediaPlayer != null && isUp) {
					mediaPlayer.seekTo(seekBar.getProgress());
					mediaStart();
					seekBar.setPressed(true);
					mTimer = new Timer();
					// A new Timer and TimerTask are needed because java.util.Timer and TimerTask
					// cannot be scheduled again once cancelled, and onStartTrackingTouch cancels
					// both.
					timeTask = new TimerTask() {
						@Override
						public void run() {
							Message message = Message.obtain();
							message.what = 1;
							mHandler.sendMessage(message);
						}
					};
					mTimer.scheduleAtFixedRate(timeTask, 0, 1000);
					isTouch = false;
					setUp();
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Pauses and stops the refresh timer for the drag, so message 1 does not move the
				// thumb under the finger.
				if (mediaPlayer != null && isUp) {
					seekBar.setPressed(false);
					mediaPlayer.pause();
					mTimer.cancel();
					timeTask.cancel();
					isTouch = true;
					setUp();
				}

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Saves the player's actual position, but shows the dragged progress in the label,
				// so the label follows the thumb during a drag.
				if (mediaPlayer != null) {
					editor.putInt("pro", mediaPlayer.getCurrentPosition());
					editor.commit();
					currentTime.setText(Utils.getTime(progress));
				}
			}
		});

		// Prepares a builder for the brake warning; showWarnDialog builds its own builder when it
		// opens the dialog.
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warn);
		builder.setMessage(R.string.brake);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
	}

	public void onDestory() {
		unregisterReceiver(turnReceiver);
		super.onDestroy();
	}

	/**
	 * Does nothing when no player exists; afterwards mediaPlayer is null, which also silences the
	 * handler.
	 */
	private void destroyMedia() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and still passes the key on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initMediaListener() {
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Applies mode_play at the end of a track; the default case never occurs, because
				// the label cycle only produces 0 to 2.
				switch (mode_play) {
				case 0:
					turnNext();
					break;
				case 1:
					turnThis();
					break;
				case 2:
					destroyMedia();
					finish();
					break;

				default:
					break;
				}
			}
		});
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				mediaPlayer.start();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			// Any playback error shows a toast, releases the player and ends the activity.
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(mContext, "播放失败！", Toast.LENGTH_SHORT).show();
				destroyMedia();
				finish();
				return false;
			}
		});
	}

	/**
	 * 是否刹车
	 */
	private void getWarn() {
		// Posts message 1 first so the labels update at once. If the external "brake" is false or
		// missing, playback starts and message 7 follows after 1 s. If it is true and the local
		// "brake" (default true) is also true, playback pauses and message 6 opens the warning
		// after 1 s. If the local flag is false, playback pauses now and message 7 restarts it 1 s
		// later.
		Message message = Message.obtain();
		message.what = 1;
		mHandler.sendMessage(message);
		versionShare = versionContext.getSharedPreferences("versionShare",
				Context.MODE_WORLD_READABLE);
		// Trace: external true and local true pauses playback, then shows the dialog after 1 s.
		// External missing gives default false, so start now and close any dialog after 1 s.
		if (versionShare != null && versionShare.getBoolean("brake", false)) {
			if (versionShare != null && versionShare.getBoolean("brake", true)) {
				if (sp.getBoolean("brake", true)) {
					try {
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							mediaPlayer.pause();
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					mHandler.sendMessageDelayed(mHandler.obtainMessage(6), 1000);
				} else {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(7), 1000);
					try {
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							mediaPlayer.pause();
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			} else {
				mHandler.sendMessageDelayed(mHandler.obtainMessage(7), 1000);
				try {
					if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
						mediaPlayer.start();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

			}
		} else {
			mHandler.sendMessageDelayed(mHandler.obtainMessage(7), 1000);
			try {
				if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
					mediaPlayer.start();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onClick(View v) {
		// Each click cancels the pending auto-hide. A click accepted while isUp is true schedules
		// a new hide 3 s later and locks input for 800 ms through setUp.
		mHandler.removeMessages(2);
		if (isUp) {
			switch (v.getId()) {
			// Releases playback before opening the video list, so the player is gone before the
			// list activity starts.
			case R.id.button_menu_left:
				destroyMedia();
				Intent intent = new Intent(this, VideoActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.button_back:
				mHandler.sendMessage(mHandler.obtainMessage(5));
				break;
			case R.id.button_play:
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					button_play.setBackgroundResource(R.drawable.button_play_change);
				} else {
					button_play.setBackgroundResource(R.drawable.button_pause_change);
					mediaStart();
				}
				break;
			case R.id.button_next:
				mHandler.sendMessage(mHandler.obtainMessage(4));
				break;
			case R.id.button_bg:
				// Sends the home broadcast with a bare file: URI; playback is not paused here.
				Intent it = new Intent("com.lormevex.action.home", Uri
						.parse("file://"));
				mContext.sendBroadcast(it);
				break;
			case R.id.button_menu_right:
				if (layout_menu_right.getVisibility() == View.INVISIBLE
						&& an_tag == 1) {
					layout_menu_right.startAnimation(an_right_show);
				} else {
					if (an_tag == 1) {
						layout_menu_right.startAnimation(an_right_hidden);
					}
				}
				break;
			// Each storage button reloads the side list from MediaStore with its own path filter.
			case R.id.button_sd:
				initData(sdSql);
				break;
			case R.id.button_usb:
				initData(usbSql);
				break;
			case R.id.button_local:
				initData(localSql);
				break;
			case R.id.tv_mode_screen:
				switch (mode_screen) {
				case 0:
					tv_mode_screen.setText("16:9");
					drawable = getResources().getDrawable(
							R.drawable.tv_mode_screen_16_9);
					params.width = 800;
					params.height = 450;
					mode_screen = 1;
					break;
				case 1:
					tv_mode_screen.setText("4:3");
					drawable = getResources().getDrawable(
							R.drawable.tv_mode_screen_4_3);
					params.width = 640;
					params.height = 480;
					mode_screen = 2;
					break;
				case 2:
					tv_mode_screen.setText(R.string.mode_screen_full);
					drawable = getResources().getDrawable(
							R.drawable.tv_mode_screen_quan);
					params.width = 800;
					params.height = 480;
					mode_screen = 3;
					break;
				case 3:
					tv_mode_screen.setText(R.string.mode_screen_size);
					drawable = getResources().getDrawable(
							R.drawable.tv_mode_screen_defalut);
					// Fits the video to the screen width at its own aspect ratio: a 1280x720 video
					// gives temp 0.5625, so with screenWidth 800 the surface becomes 800x450.
					float temp = (float) mediaPlayer.getVideoHeight()
							/ (float) mediaPlayer.getVideoWidth();
					height = (float) screenWidth * temp;
					width = screenWidth;
					params.width = (int) width;
					params.height = (int) height;
					mode_screen = 0;
					break;

				}
				// setCompoundDrawables draws using the drawable's bounds, so the bounds must be
				// set first.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tv_mode_screen.setCompoundDrawables(drawable, null, null, null);
				surfaceView.setLayoutParams(params);
				break;
			case R.id.tv_mode_play:
				switch (mode_play) {
				case 0:
					tv_mode_play.setText(R.string.mode_display_one_cycle);
					drawable = getResources().getDrawable(
							R.drawable.tv_mode_play_dan_xunhuan);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					mode_play = 1;
					break;
				case 1:
					tv_mode_play.setText(R.string.mode_display_one);
					drawable = getResources().getDrawable(
							R.drawable.tv_mode_play_dan);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					mode_play = 2;
					break;
				case 2:
					tv_mode_play.setText(R.string.mode_display_all_cycle);
					drawable = getResources().getDrawable(
							R.drawable.tv_mode_play_xunhuan);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					mode_play = 0;
					break;
				}
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tv_mode_play.setCompoundDrawables(drawable, null, null, null);
				break;
			}
			mHandler.sendEmptyMessageDelayed(2, 3000);
			isUp = false;
			setUp();
		}

	}

	/**
	 * Jumps 15 s ahead of the current position; playBack below jumps 5 s back. Neither clamps the
	 * target in this code.
	 */
	public void playNext() {
		int pro = mediaPlayer.getCurrentPosition();
		mediaPlayer.seekTo(pro + 15000);

	}

	public void playBack() {
		int pro = mediaPlayer.getCurrentPosition();
		mediaPlayer.seekTo(pro - 5000);
	}

	/**
	 * Releases any old player, then builds a new one. It attaches the listeners before preparing,
	 * binds the surface callback, and prepares synchronously from path. Any failure in these steps
	 * releases the player and ends the activity.
	 */
	private void createMediaplayer() {
		try {
			destroyMedia();
			surfaceView = (SurfaceView) findViewById(R.id.viodeView);
			mediaPlayer = new MediaPlayer();
			initMediaListener();
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder_gone = surfaceView_gone.getHolder();
			surfaceHolder.addCallback(this);// 设置回调
			surfaceView.requestFocus();
			surfaceView.requestLayout();
			surfaceView.invalidate();
			// Old Android versions needed push buffers for video surfaces; newer ones ignore this
			// setting.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			destroyMedia();
			finish();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			destroyMedia();
			finish();
		} catch (IOException e) {
			e.printStackTrace();
			destroyMedia();
			finish();
		}
	}

	public void turnNext() {
		// Steps through VideoActivity.videoList, not the activity's own list. An empty list ends
		// playback.
		if (VideoActivity.videoList.size() == 0) {
			destroyMedia();
			finish();
		} else {
			// Wraps at the end: with 3 items and index 2, the next track is item 0 and index
			// becomes 0.
			if (index != VideoActivity.videoList.size() - 1) {
				path = VideoActivity.videoList.get(index + 1).getPath();
				index++;
			} else {
				path = VideoActivity.videoList.get(0).getPath();
				index = 0;
			}

			createMediaplayer();
			try {
				// The surface already exists, so surfaceCreated will not run again for the new
				// player; the display has to be attached here.
				mediaPlayer.setDisplay(surfaceHolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void turnThis() {
		createMediaplayer();
		try {
			mediaPlayer.setDisplay(surfaceHolder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void turnBack() {
		if (VideoActivity.videoList.size() == 0) {
			destroyMedia();
			finish();
		} else {
			// Wraps at the start: index 0 with 3 items moves to item 2.
			if (index != 0) {
				path = VideoActivity.videoList.get(index - 1).getPath();
				index--;
			} else {
				path = VideoActivity.videoList.get(
						VideoActivity.videoList.size() - 1).getPath();
				index = VideoActivity.videoList.size() - 1;
			}
			createMediaplayer();
			try {
				mediaPlayer.setDisplay(surfaceHolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that onResume, which follows, reads its "path", "index" and
		// "pro" extras.
		setIntent(intent);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Shared by the seek bar and controller bar: touching either one delays the auto-hide
		// until 3 s after release.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mHandler.removeMessages(2);
			break;
		case MotionEvent.ACTION_UP:
			mHandler.sendEmptyMessageDelayed(2, 3000);
			break;
		}

		// Returns true only for the controller bar; for the seek bar it returns false, so the bar
		// still handles its own drag.
		return v.getId() == R.id.controller_bar;
	}

	float temp1;

	/**
	 * 定时器，用于更新进度条
	 */
	public TimerTask timeTask = new TimerTask() {
		@Override
		public void run() {
			// Runs on the timer thread, so it only posts message 1 and leaves all view updates to
			// mHandler.
			Message message = Message.obtain();
			message.what = 1;
			mHandler.sendMessage(message);
		}
	};

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Builds width-fitted layout params from the video size and attaches the display. The
		// params reach the view only when the screen-mode label is clicked.
		if (mediaPlayer != null) {
			float temp = (float) mediaPlayer.getVideoHeight()
					/ (float) mediaPlayer.getVideoWidth();
			height = (float) screenWidth * temp;
			width = screenWidth;
			params = new RelativeLayout.LayoutParams((int) width, (int) height);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			try {
				mediaPlayer.setDisplay(holder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * 接收MCU按键广播
	 */
	BroadcastReceiver turnReceiver = new BroadcastReceiver() {
		// Acts only on arrays longer than five with 141 in the fourth slot, and the sixth value
		// picks the action: 20 next, 21 back, 17 play or pause. These three are gated by the same
		// 800 ms lockout as clicks, while 146 and 147 are always handled.
		public void onReceive(Context context, Intent intent) {
			int value[] = intent.getIntArrayExtra("McuReadData");
			if (value != null && value.length > 5 && value[3] == 141) {
				switch (value[5]) {
				case 20:
					if (isUp) {
						turnNext();
						isUp = false;
						setUp();
					} else {
						return;
					}
					break;
				case 21:
					if (isUp) {
						turnBack();
						isUp = false;
						setUp();
					} else {
						return;
					}
					break;
				case 17:
					if (isUp) {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.pause();
						} else {
							mediaStart();
						}
						isUp = false;
						setUp();
					} else {
						return;
					}
					break;
				case 146:// 0x92 accoff
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						isACC_STOP = true;
					}
					break;
				case 147:// 0x93 accon
					if (isACC_STOP && !mediaPlayer.isPlaying()) {
						mediaStart();
					}
					break;
				}
			}
			// Runs for every broadcast this receiver gets, including ones whose data matched no
			// case.
			abortBroadcast();

		};
	};
	private BroadcastReceiver deviceInsertReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ends playback only when the ejected volume is the one the current file is on: an
			// eject URI containing "arco_usb" with a path containing "arco_usb" finishes the
			// activity.
			String uri = intent.getDataString();
			if (uri.contains("arco_usb")) {
				if (path.contains("arco_usb")) {
					destroyMedia();
					finish();
				}
			} else if (uri.contains("arco_sd")) {
				if (path.contains("arco_sd")) {
					destroyMedia();
					finish();
				}
			}
		}
	};

	/**
	 * Column indexes follow the projection order: 0 is _ID, 1 DISPLAY_NAME, 2 TITLE, 7 SIZE, 8
	 * DATA. The list shows titles, and the Video objects keep the paths.
	 */
	public void initData(String sql) {
		videoList.clear();
		videoPaths.clear();
		mCursor = mContext
				.getContentResolver()
				.query(Media.EXTERNAL_CONTENT_URI,
						new String[] { Media._ID, Media.DISPLAY_NAME,
								Media.TITLE, Media.DURATION, Media.ARTIST,
								Media.ALBUM, Media.MIME_TYPE, Media.SIZE,
								Media.DATA, }, sql, null, null);
		while (mCursor.moveToNext()) {
			Video video = new Video();
			video.setId(mCursor.getInt(0));
			video.setPath(mCursor.getString(8));
			video.setTitle(mCursor.getString(2));
			video.setName(mCursor.getString(1));
			video.setSize(mCursor.getString(7));
			videoList.add(video);
			videoPaths.add(mCursor.getString(2));
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Non-null only while the warning is open; showWarnDialog builds one only when this is null,
	 * so at most one warning exists at a time.
	 */
	private Dialog dialog;
	AlertDialog.Builder builder;

	@Override
	public void onAnimationEnd(Animation animation) {
		// Visibility changes only when an animation ends, so a panel stays tappable until its hide
		// animation finishes.
		if (animation == an_buttom_hidden) {
			controller_bar.clearAnimation();
			controller_bar.setVisibility(View.INVISIBLE);
		} else if (animation == an_right_hidden) {
			layout_menu_right.clearAnimation();
			layout_menu_right.setVisibility(View.INVISIBLE);
		} else if (animation == an_buttom_show) {
			controller_bar.clearAnimation();
			controller_bar.setVisibility(View.VISIBLE);
		} else if (animation == an_right_show) {
			layout_menu_right.clearAnimation();
			layout_menu_right.setVisibility(View.VISIBLE);
		}
		an_tag = 1;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		an_tag = 0;
	}

	/**
	 * 重置
	 */
	private void setUp() {
		// A cancelled Timer cannot take new tasks, so both are replaced. isUp turns true 800 ms
		// after the last accepted input and again every 800 ms after that, until the next setUp.
		mButtonTask.cancel();
		mButtonTimer.cancel();
		mButtonTimer = new Timer();
		mButtonTask = new TimerTask() {

			@Override
			public void run() {
				isUp = true;
			}
		};
		mButtonTimer.schedule(mButtonTask, 800, 800);
	}

	private void showWarnDialog() {
		if (dialog == null) {
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warn);
			builder.setMessage(R.string.brake);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			dialog = builder.create();
			// Not cancelable, so the warning closes only through its OK button, which finishes the
			// activity, or through message 7.
			dialog.setCancelable(false);
			try {
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void closeWarnDialog() {
		if (dialog != null) {
			try {
				dialog.cancel();
				dialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("video receiver", "onReceive");
			int[] data = intent.getIntArrayExtra("McuReadData");
			// A fourth value of 240 carries the brake state in the fifth: 0 stores false, anything
			// else stores true.
			if (data != null && data.length > 4) {
				switch (data[3]) {
				case 240:
					int isWarn = data[4];
					// Drops pending 6 and 7 messages so only the warning decision from this latest
					// report takes effect.
					mHandler.removeMessages(7);
					mHandler.removeMessages(6);
					if (isWarn == 0) {
						SharedPreferences sp = context.getSharedPreferences("mediainfo",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("brake", false);
						editor.commit();
						// For example, with the external brake on, a 0 here pauses playback, and
						// message 7 resumes it and closes the warning 1 s later.
						getWarn();
					} else {
						SharedPreferences sp = context.getSharedPreferences("mediainfo",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("brake", true);
						editor.commit();
						getWarn();
					}
					break;
				}
			}
		}
	};

	private void mediaStart() {
		mediaPlayer.start();
		// Clearing the flag on every start through here means a later accon does not resume a
		// video the user paused.
		isACC_STOP = false;
	}
}
