package com.lormevex.headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevex.until.MediaFile;
import com.lormevex.video.R;
import com.lormevex.video.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the head unit that hosts the app under Robolectric: its storage mount points, its
 * video decoder (Robolectric's MediaPlayer told of the videos on the mount points, each of
 * DURATION ms and VIDEO_WIDTH x VIDEO_HEIGHT), its display (which calls the surface callbacks once
 * a screen is laid out), its init service (package com.lormevex.init.service with the
 * "versionShare" settings) and its media store (MediaStoreProvider).
 *
 * Run as a test, it is the start: it launches VideoActivity as the launcher would, prints what
 * the screen shows and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeadUnit {

	public static final String[] MOUNT_POINTS = { "/mnt/arco_sd", "/mnt/arco_usb",
			"/mnt/sdcard" };
	public static final String INIT_SERVICE = "com.lormevex.init.service";
	public static final int DURATION = 60000;
	public static final int VIDEO_WIDTH = 720;
	public static final int VIDEO_HEIGHT = 480;

	/**
	 * Makes the mount points, tells the player of the videos on them, installs the init service
	 * and registers the media store.
	 */
	public static void powerOn() {
		for (String mountPoint : MOUNT_POINTS) {
			File folder = new File(mountPoint);
			folder.mkdirs();
			addVideos(folder);
		}
		// Every player reports 720x480 and every listed video lasts DURATION ms whatever the file
		// holds, unlike a real decoder, which reads both from the file.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", VIDEO_WIDTH);
			ReflectionHelpers.setField(shadow, "videoHeight", VIDEO_HEIGHT);
		});
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = INIT_SERVICE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = INIT_SERVICE;
		info.applicationInfo.dataDir = new File(context.getDataDir().getParentFile(), INIT_SERVICE)
				.getPath();
		info.applicationInfo.targetSdkVersion = 17;
		shadowOf(context.getPackageManager()).installPackage(info);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	private static void addVideos(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addVideos(file);
			} else if (MediaFile.getFileType(file.getPath()) != null) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
						new ShadowMediaPlayer.MediaInfo(DURATION, 0));
			}
		}
	}

	/** Sets the init service's brake check, as its own settings screen would. */
	@SuppressWarnings("deprecation")
	public static void setBrakeCheck(boolean on) throws PackageManager.NameNotFoundException {
		Context service = RuntimeEnvironment.getApplication()
				.createPackageContext(INIT_SERVICE, 0);
		service.getSharedPreferences("versionShare", Context.MODE_WORLD_READABLE).edit()
				.putBoolean("brake", on).commit();
	}

	/** Starts an activity with an intent as the system would, its surfaces created once shown. */
	public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass,
			Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent)
				.setup();
		createSurfaces(controller.get().getWindow().getDecorView());
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static void createSurfaces(View view) {
		if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view)
					.getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
				callback.surfaceCreated(holder);
				// Format 0 is passed for every surface, where Android passes the surface's pixel
				// format.
				callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** What VideoActivity's screen shows: the path, then a line for each row of the list. */
	public static String screen(Activity activity) {
		StringBuilder text = new StringBuilder();
		text.append(((TextView) activity.findViewById(R.id.tv_path)).getText()).append('\n');
		ListView list = (ListView) activity.findViewById(R.id.lv_video);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			ImageView icon = (ImageView) row.findViewById(R.id.ic_logo);
			boolean folder = shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.icon_file;
			text.append(folder ? "[folder] " : "[video]  ")
					.append(((TextView) row.findViewById(R.id.title)).getText()).append('\n');
		}
		return text.toString();
	}

	/** Saves a picture of the activity's screen as a PNG file. */
	public static void savePicture(Activity activity, File file) throws IOException {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void start() throws IOException {
		powerOn();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), VideoActivity.class);
		Activity activity = launch(VideoActivity.class, intent).get();
		System.out.print(screen(activity));
		savePicture(activity, new File("target/screen.png"));
	}
}
