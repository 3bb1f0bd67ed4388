/*
 * Browses video files on three storage roots, plays a chosen file on an embedded surface, and
 * hands it off to PlayActivity for full-screen playback. getFiles is the hub. It fills fileList,
 * which the adapter renders. In playlist mode it also rebuilds the static videoList and sets the
 * button highlights. Click, touch and broadcast callbacks share path (the current folder or
 * clicked file), videoPath (the last played folder, saved in preferences), playPath and a static
 * MediaPlayer. The player is torn down when the activity stops, before the handoff, and when the
 * volume holding videoPath changes state.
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
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevex.until.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The activity is its own list-item and click listener, so the list and every button route through
 * onItemClick and onClick below, which branch on which view was hit.
 */
public class VideoActivity extends Activity implements SurfaceHolder.Callback,
        AdapterView.OnItemClickListener, View.OnClickListener {

    private ListView listView;

    private SurfaceView surfaceView, surfaceView_gone;

    /**
     * Static like mediaPlayer, so every instance of this activity shares it; it is assigned in
     * createSurfaceHolder and used by onItemClick and surfaceCreated.
     */
    private static SurfaceHolder surfaceHolder;

    private LinearLayout layout_file_back;

    private SharedPreferences sp;

    private SharedPreferences.Editor editor;
    AlertDialog.Builder builder;
    private Context mContext;
    private Dialog dialog;

    /**
     * A null value means nothing is loaded; destroyMedia stops, releases and nulls it, and callers
     * outside player setup check for null before use.
     */
    private static MediaPlayer mediaPlayer;

    private LayoutInflater inflater;

    /**
     * Display order is directories first, then files, each group sorted by lower-case name;
     * getFiles rebuilds it.
     */
    private List<File> fileList = new ArrayList<File>();

    private Button btn_list, btn_sd, btn_usb, btn_sdcard, btn_play, btn_big,
            btn_file_back;

    private TextView tv_path;
    private String sdPath = "/mnt/arco_sd";
    private String usbPath = "/mnt/arco_usb";
    private String sdcardPath = "/mnt/sdcard";
    /**
     * Holds a directory after getFiles, or the clicked file after onItemClick; the back buttons
     * list its parent and initMediaPlayer uses it as the data source.
     */
    private String path = sdPath;
    private int deviceType = 1;
    /**
     * Holds the videos in videoPath and is rebuilt only when getFiles runs with update_songList
     * true; the full-screen button looks up playPath here to pass an index.
     */
    public static List<Video> videoList = new ArrayList<Video>();
    /**
     * Folder of the last played file, saved under the "videoPath" preference and restored in
     * onResume; the list button shows it, and it decides which storage button is highlighted.
     */
    private String videoPath = sdPath;
    /**
     * File loaded by onItemClick; it stays empty until something plays, and the full-screen button
     * checks its type before handing off.
     */
    private String playPath = "";

    /**
     * getItem returns the position itself rather than a File, so callers index fileList directly,
     * as onItemClick does.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates only when no recycled row is given; the icon and title are set on every
            // call so a recycled row never keeps an earlier entry's content.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item, null);
            }
            ImageView iconImage = (ImageView) convertView
                    .findViewById(R.id.ic_logo);
            if (fileList.get(position).isDirectory()) {
                iconImage.setImageResource(R.drawable.icon_file);
            } else {
                iconImage.setImageResource(R.drawable.icon_video);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.title);
            textView.setText(fileList.get(position).getName());
            return convertView;
        }

        public long getItemId(int position) {
            return position;
        }

        public Object getItem(int position) {
            return position;
        }

        public int getCount() {
            return fileList.size();
        }
    };

    /**
     * Message 1 hides the play button, message 2 shows it; callers post 1 with a three-second
     * delay after removing any pending one, so each interaction restarts the timer instead of
     * stacking hides.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1:
                    btn_play.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    btn_play.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;

            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mContext = this;
        // The editor is kept so onItemClick can commit the last played folder.
        sp = getSharedPreferences("video", Context.MODE_PRIVATE);
        editor = sp.edit();
        inflater = LayoutInflater.from(this);
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter1.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter1.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: URI for the volume, and a filter without a data scheme
        // would not match intents that carry data.
        filter1.addDataScheme("file");
        // Unregistered in onDestroy, so the receiver stays active while the activity is stopped as
        // well.
        registerReceiver(receiver, filter1);
        initView();
        // Must follow initView, which assigns listView.
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the last played folder in playlist mode, falling back to the SD root; this runs
        // on every return to the foreground because onStop released the player.
        String tempPath = sp.getString("videoPath", sdPath);
        getFiles(tempPath, false, true);

        // Reads the latest intent, which onNewIntent stores; showWarnDialog builds its dialog only
        // once per instance.
        boolean brake = getIntent().getBooleanExtra("brake", false);
        if (brake) {
            showWarnDialog();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would keep returning the launch intent and miss
        // a newer brake flag.
        setIntent(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the player so playback stops once the activity is no longer visible.
        destroyMedia();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private void initView() {
        btn_list = (Button) findViewById(R.id.btn_songlist);
        btn_sd = (Button) findViewById(R.id.btn_sd);
        btn_usb = (Button) findViewById(R.id.btn_usb);
        btn_sdcard = (Button) findViewById(R.id.btn_sdcard);
        btn_play = (Button) findViewById(R.id.btn_play);
        btn_big = (Button) findViewById(R.id.btn_big);
        btn_file_back = (Button) findViewById(R.id.btn_file_back);
        surfaceView = (SurfaceView) findViewById(R.id.videoView);
        surfaceView_gone = (SurfaceView) findViewById(R.id.viodeView_gone);
        listView = (ListView) findViewById(R.id.lv_video);
        tv_path = (TextView) findViewById(R.id.tv_path);
        layout_file_back = (LinearLayout) findViewById(R.id.layout_file_back);
        listView.setOnItemClickListener(this);
        btn_list.setOnClickListener(this);
        btn_play.setOnClickListener(this);
        btn_big.setOnClickListener(this);
        btn_file_back.setOnClickListener(this);
        btn_sd.setOnClickListener(this);
        btn_usb.setOnClickListener(this);
        btn_sdcard.setOnClickListener(this);
        layout_file_back.setOnClickListener(this);
        createSurfaceHolder();
        // A tap with a loaded player reveals the play button; while playing it also shows the
        // pause icon and restarts the three-second hide. Returning false leaves the touch
        // unconsumed.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        btn_play.setBackgroundResource(R.drawable.button_small_pause);
                        mHandler.removeMessages(1);
                        mHandler.sendMessageDelayed(
                                mHandler.obtainMessage(1), 3000);
                    }
                    btn_play.setVisibility(View.VISIBLE);
                    surfaceView.invalidate();
                }
                return false;
            }
        });
    }

    /**
     * SURFACE_TYPE_PUSH_BUFFERS is a legacy setting that newer platform versions apply
     * automatically and ignore when set.
     */
    private void createSurfaceHolder() {
        surfaceHolder = surfaceView.getHolder();
        surfaceView.requestFocus();
        surfaceView.requestLayout();
        surfaceView.invalidate();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void getFiles(String path, boolean IsIterative,
                         boolean update_songList) {
        // path is updated before the null and listing checks. Example: at "/", File.getParent
        // returns null, so the back button stores null and later back presses do nothing.
        this.path = path;
        if (path != null) {
            File file = new File(path);
            File[] files = file.listFiles();
            // listFiles returns null for a missing, unreadable or non-directory path; the old
            // list, label and highlights then stay as they were.
            if (files == null)
                return;
            fileList.clear();
            tv_path.setText(path);
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                // A null type means MediaFile does not recognise the path, and the file is left
                // out.
                MediaFile.MediaFileType type = MediaFile.getFileType(f.getPath());
                if (f.isDirectory()) {
                    if (update_songList == false) {
                        fileList.add(f);
                    }

                } else if (type != null
                        && MediaFile.isVideoFileType(type.getFileType())) {
                    fileList.add(f);
                }
            }
            // Example: "b.mp4", "Movies" and "a.avi" sort to Movies, a.avi, b.mp4, because a
            // directory compared with a file returns -1.
            Collections.sort(fileList, new Comparator<File>() {

                public int compare(File object1, File object2) {

                    if ((object1.isFile() && object2.isFile())
                            || (object1.isDirectory() && object2.isDirectory()))
                        return object1.getName().toLowerCase()
                                .compareTo(object2.getName().toLowerCase());
                    else if (object1.isFile())
                        return 1;
                    else
                        return -1;
                }
            });
            // Directories were already excluded in this mode, so every entry passes this check and
            // videoList mirrors fileList.
            if (update_songList) {
                videoList.clear();
                for (int i = 0; i < fileList.size(); i++) {
                    MediaFile.MediaFileType type = MediaFile.getFileType(fileList.get(i)
                            .getPath());
                    if (type != null
                            && MediaFile.isVideoFileType(type.getFileType())) {
                        Video video = new Video();
                        video.setPath(fileList.get(i).getPath());
                        videoList.add(video);
                    }
                }
                updateButtonSelect(btn_list);
            } else {
                // This matches by substring in the order SD, internal card, USB, and the first
                // root found in videoPath is highlighted.
                if (videoPath.contains(sdPath)) {
                    updateButtonSelect(btn_sd);
                } else if (videoPath.contains(sdcardPath)) {
                    updateButtonSelect(btn_sdcard);
                } else if (videoPath.contains(usbPath)) {
                    updateButtonSelect(btn_usb);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    // 初始化MediaPlayer.
    public void initMediaPlayer(SurfaceHolder sh) {
        // Any previous player is dropped first, so only one instance is bound to the surface.
        destroyMedia();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (sh != null) {
            mediaPlayer.setDisplay(sh);
        }
        try {
            // The source is the path field, so it must name a playable file when this runs.
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaStart();
            initMediaListener();
        } catch (Exception e) {
            e.printStackTrace();
            destroyMedia();
            finish();
        }
    }

    private void mediaStart() {
        mediaPlayer.start();
    }

    /**
     * A second call finds null and does nothing, so callers need no check of their own.
     */
    private void destroyMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void initMediaListener() {

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

            }
        });
        // Releases the player on any playback error; returning false makes MediaPlayer then call
        // the completion listener, which is empty here.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                destroyMedia();
                return false;
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Builds and starts a player from path, bound to the shared holder rather than the holder
        // passed in.
        initMediaPlayer(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long arg3) {
        // Set before branching: for a directory getFiles overwrites it, and for a file it becomes
        // the source, so the back buttons then list that file's folder.
        path = fileList.get(position).getPath();
        if (fileList.get(position).isDirectory()) {
            getFiles(fileList.get(position).getPath(), false, false);

        } else {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDisplay(surfaceHolder);
            try {
                mediaPlayer.setDataSource(path);
                playPath = path;
                mediaPlayer.prepare();
                mediaPlayer.start();
                btn_play.setBackgroundResource(R.drawable.button_small_pause);
                btn_play.setVisibility(View.VISIBLE);
                // Posts the three-second hide for the play button after clearing any pending one.
                mHandler.removeMessages(1);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 3000);
                // Runs only after playback starts: the file's folder becomes videoPath, is shown
                // as the playlist, and is committed so onResume reopens it.
                videoPath = fileList.get(position).getParent();
                getFiles(videoPath, false, true);
                editor.putString("videoPath", videoPath);
                editor.commit();
            } catch (Exception e) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Pausing cancels the pending hide so the play icon stays visible, and resuming posts it
        // again.
        if (v == btn_play) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    btn_play.setBackgroundResource(R.drawable.button_small_play);
                    mHandler.removeMessages(1);
                } else {
                    btn_play.setBackgroundResource(R.drawable.button_small_pause);
                    mediaPlayer.start();
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 3000);
                }
            }
        } else if (v == btn_big) {
            // Scans the whole playlist, so the last match wins; 0 is passed when playPath is not
            // in videoList.
            int index = 0;
            for (int i = 0; i < videoList.size(); i++) {
                if (videoList.get(i).getPath().equals(playPath)) {
                    index = i;
                }
            }

            MediaFile.MediaFileType type = MediaFile.getFileType(playPath);
            if (type != null
                    && MediaFile.isVideoFileType(type.getFileType())
                    && mediaPlayer != null) {

                // Sends the file, its playlist index and the current position in milliseconds so
                // PlayActivity can continue there; the position must be read before destroyMedia
                // releases the player.
                Intent intent = new Intent(mContext, PlayActivity.class);
                intent.putExtra("path", playPath);
                intent.putExtra("index", index);
                intent.putExtra("pro", mediaPlayer.getCurrentPosition());
                mContext.startActivity(intent);
                destroyMedia();

            }
        } else if ((v == btn_file_back)) {
            // Both back controls list the parent of path, which is the file's own folder right
            // after a file was clicked.
            if (path != null) {
                File file = new File(path);
                getFiles(file.getParent(), false, false);
            }
        } else if ((v == layout_file_back)) {
            if (path != null) {
                File file = new File(path);
                getFiles(file.getParent(), false, false);
            }
        } else if (v == btn_sd) {
            // In this mode getFiles highlights by videoPath, so this call then marks the chosen
            // root instead.
            getFiles(sdPath, false, false);
            updateButtonSelect(btn_sd);

        } else if (v == btn_usb) {
            getFiles(usbPath, false, false);
            updateButtonSelect(btn_usb);

        } else if (v == btn_sdcard) {
            getFiles(sdcardPath, false, false);
            updateButtonSelect(btn_sdcard);
        } else if (v == btn_list) {
            // Shows only the videos in the last played folder and marks the list button.
            getFiles(videoPath, false, true);
            updateButtonSelect(btn_list);
        }
    }

    /**
     * 切换按钮的背景
     */
    private void updateButtonSelect(View v) {
        // Resets all four backgrounds and the three storage buttons' white text, then marks only
        // v. In list mode it also tints the text of the root holding videoPath: a folder under the
        // SD root gives the SD button the accent colour.
        btn_sd.setBackgroundResource(R.drawable.button_sd_change);
        btn_sdcard.setBackgroundResource(R.drawable.button_sdcard_change);
        btn_usb.setBackgroundResource(R.drawable.button_usb_change);
        btn_list.setBackgroundResource(R.drawable.button_list_change);
        btn_sd.setTextColor(Color.rgb(255, 255, 255));
        btn_sdcard.setTextColor(Color.rgb(255, 255, 255));
        btn_usb.setTextColor(Color.rgb(255, 255, 255));
        if (v == btn_sd) {
            btn_sd.setBackgroundResource(R.drawable.btn_sd_down);
        } else if (v == btn_usb) {
            btn_usb.setBackgroundResource(R.drawable.btn_usb_down);
        } else if (v == btn_sdcard) {
            btn_sdcard.setBackgroundResource(R.drawable.btn_sdcard_down);
        } else if (v == btn_list) {
            btn_list.setBackgroundResource(R.drawable.btn_list_down);
            if (videoPath.contains(sdPath)) {
                btn_sd.setTextColor(Color.rgb(0, 192, 180));
            } else if (videoPath.contains(sdcardPath)) {
                btn_sdcard.setTextColor(Color.rgb(0, 192, 180));
            } else if (videoPath.contains(usbPath)) {
                btn_usb.setTextColor(Color.rgb(0, 192, 180));
            }
        }
    }

    /**
     * 添加监听 监听sd usb状态.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context cxt, Intent intent) {
            String action = intent.getAction();
            // For these media broadcasts the data URI's path is the mount point of the affected
            // volume.
            String mPath = intent.getData().getPath();
            if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_MOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
                // Any of the three events on the volume holding the last played folder stops
                // playback, including a mount.
                if (videoPath != null && videoPath.contains(mPath)) {
                    destroyMedia();
                }
                // If the current location lies on the affected volume, getFiles lists that
                // volume's root again; if the listing fails, the old entries stay.
                if (mPath.contains(sdPath) && path != null && (path.contains(mPath))) {
                    getFiles(sdPath, false, false);
                } else if (mPath.contains(usbPath) && path != null && path.contains(mPath)) {
                    getFiles(usbPath, false, false);
                } else if (mPath.contains(sdcardPath) && path != null && path.contains(mPath)) {
                    getFiles(sdcardPath, false, false);
                }

            }
        }
    };

    /**
     * The dialog is built and shown only while the field is null, so later brake intents to the
     * same instance show nothing new; the OK button does only the default dismiss, and a failure
     * in show is only logged.
     */
    private void showWarnDialog() {
        if (dialog == null) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warn);
            builder.setMessage(R.string.brake);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            dialog = builder.create();
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
