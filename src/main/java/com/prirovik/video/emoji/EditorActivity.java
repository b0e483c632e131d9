/*
 * Lets the user place stickers over a chosen video, set when each sticker shows, and export the
 * result as a square 480x480 MP4 that can then be shared. onCreate reads the video path and its
 * MediaInfo and sizes the square preview views. onSurfaceTextureAvailable prepares the MediaPlayer
 * and starts a 100 ms timer whose handler shows or hides each sticker by its time range. Each
 * sticker tap adds a StickerImageView to selectedSticker and a range row to
 * rangeScrollContainerView; the two lists must stay in step by index. SaveTask snapshots sticker
 * geometry on the UI thread, composes and encodes every frame in the background, registers the
 * file, then opens the share panel.
 */
package com.prirovik.video.emoji;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.flurry.android.FlurryAgent;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.prirovik.common.share.FacebookSharer;
import com.prirovik.common.share.ShareManager;
import com.prirovik.common.share.Sharer;
import com.prirovik.common.ui.RangeSeekBar;
import com.prirovik.common.ui.StickerGridAdapter;
import com.prirovik.common.ui.StickerImageView;
import com.prirovik.common.util.AdManager;
import com.prirovik.common.util.AppRater;
import com.prirovik.common.util.AppTool;
import com.prirovik.common.util.FrameToMp4V18;
import com.prirovik.common.util.ImageTool;
import com.prirovik.common.util.UITool;
import com.brilano.video.medialib.FrameExtractor;
import com.brilano.video.medialib.MediaApi;
import com.brilano.video.medialib.MediaInfo;
import com.brilano.video.medialib.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 编辑工具折页
 */

public class EditorActivity extends Activity
        implements View.OnClickListener, AdManager.AdManagerCallback, TextureView.SurfaceTextureListener {

    /**
     * File name for the encoded intermediate video inside IMAGE_SAVE_PATH; doInBackground deletes
     * any old copy before encoding and passes it to mergeVideoEx as the first input.
     */
    public static final String TEMP_FILE_NAME = "video_square_temp.mp4";
    /**
     * Side length in pixels of the square output video; it is also used to scale on-screen sticker
     * sizes and positions into output coordinates, as in the SaveTask example where a screen width
     * of 1080 maps to 480.
     */
    private static final int videoSize = 480;
    public static EditorActivity instance;
    /**
     * Most recently used sticker asset paths, newest first and capped at 20 by the sticker click
     * handler; it is static, so it outlives this activity and is reloaded from preferences on the
     * first resume.
     */
    public static ArrayList<String> recentStickerList = new ArrayList<String>(20);
    /**
     * Screen pixel sizes measured in onCreate; screenWidth is also the side of the square preview
     * (mainView, bgImageView and the texture view) and the divisor when mapping screen coordinates
     * to the 480 px output.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static final String IMAGE_SAVE_PATH = Environment.getExternalStorageDirectory().toString() +
            File.separator + "VideoEmoji";
    /**
     * One count per sticker group index, from 0 to 4.
     */
    public static final int[] stickerCountOfGroup = new int[]{60, 30, 30, 30, 30};
    public View mainMenuView, rangeMenuView;    // menu layout
    public ViewGroup mainMenu;                  // main menu
    public ScrollView rangeScrollView;
    public LinearLayout rangeScrollContainerView;
    public RelativeLayout mainView;             // 贴纸控件合成的布局
    /**
     * Parallel to the children of rangeScrollContainerView: entry i is the sticker whose timing
     * row is child i. The handler, the range listeners and SaveTask all look stickers up by that
     * shared index, so both lists must be added to and ordered together.
     */
    public ArrayList<StickerImageView> selectedSticker = new ArrayList<>();
    Bitmap bgImage;
    Bitmap originalImage;
    long dateTaken;
    TextView shareVideoPathTextView;
    /**
     * isFirstRun guards the one-time work in onResume; isFirstPlay makes only the first available
     * surface start playback automatically, while later surfaces restore the paused position
     * instead.
     */
    private boolean isFirstRun = true, isFirstPlay = true;
    /**
     * isSaving blocks back navigation while SaveTask runs and is cleared in onPostExecute or
     * onCancelled; isPaused tracks whether playback was stopped by the user, by completion, by a
     * range drag or by onPause.
     */
    private boolean isSaving = false, isPaused = true;
    private ImageButton currentMenuButton = null;
    private String videoPath;
    private MediaInfo mediaInfo;
    private Bitmap previewImage;
    private View topView, saveMaskView;
    private ImageView bgImageView, saveDoneImageView;
    private TextureView frontVideoTextureView;
    private GridView stickerGridView;
    private DonutProgress saveProgress;
    private long totalDuration;
    private ImageButton playButton, buttonSharePreview, itemPlayButton, itemPauseButton;
    private boolean mSurfaceTextureReady = false;
    private MediaPlayer mediaPlayerFront = new MediaPlayer();
    private Timer timer = new Timer();
    private GoogleApiClient client;
    private View shareView;
    private Uri savedVideoUri;
    private Drawable sharePreviewDrawable;
    private FacebookSharer facebookSharer;
    private Sharer shareFacebook, shareFBMessenger, shareInstagram, shareTwitter, shareYoutube;
    private Sharer shareMore;
    /**
     * Created on the main thread, so handleMessage runs there even though the Timer task that
     * sends the messages runs on the timer's own thread; this is what lets it change view
     * visibility.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Visibility only follows the ranges while the player runs; when paused, stickers keep
            // whatever visibility they last had, so a range drag can force its sticker visible for
            // editing.
            if (mediaPlayerFront != null && mediaPlayerFront.isPlaying()) {
                // Walks range rows and stickers by the same index i; a missing sticker for a row
                // would throw here.
                for (int i = 0; i < rangeScrollContainerView.getChildCount(); i++) {
                    RangeSeekBar rangeSeekBar = (RangeSeekBar) rangeScrollContainerView.getChildAt(i)
                            .findViewById(R.id.item_sticker_range_seek_bar);
                    // Range values are percentages of the whole clip. Example: totalDuration 8000
                    // ms and range [25, 50] give startMs 2000 and endMs 4000, so the sticker is
                    // shown at 3000 ms and hidden at 4500 ms.
                    int startMs = (int) (totalDuration * rangeSeekBar.getCurrentRange()[0] / 100);
                    int endMs = (int) (totalDuration * rangeSeekBar.getCurrentRange()[1] / 100);
                    if (mediaPlayerFront.getCurrentPosition() >= startMs
                            && mediaPlayerFront.getCurrentPosition() <= endMs) {
                        if (selectedSticker.get(i).getVisibility() != View.VISIBLE) {
                            selectedSticker.get(i).setVisibility(View.VISIBLE);
                        }
                    } else {
                        selectedSticker.get(i).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        instance = this;
        Intent intent = getIntent();
        if (intent != null) {
            // The chosen video's file path arrives as the "videoPath" string extra; a null path
            // leads to the error toast and finish below.
            videoPath = intent.getExtras().getString("videoPath");
        }
        if (videoPath == null) {
            Toast.makeText(getApplicationContext(), R.string.pick_video_error, Toast.LENGTH_SHORT).show();
            finish();
        }
        // MediaInfo supplies width, height, rotation and fps; fitVideo and SaveTask read it later,
        // so a null result ends the activity with the same error toast.
        MediaApi mediaApi = new MediaApi();
        mediaInfo = mediaApi.getMediaInfo(videoPath);
        if (mediaInfo == null) {
            Toast.makeText(getApplicationContext(), R.string.pick_video_error, Toast.LENGTH_SHORT).show();
            finish();
        }
        // Full-screen thumbnail of the video; initMainView blurs it into the square background,
        // and a null result only shows a toast.
        previewImage = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
        screenWidth = UITool.getDisplaymetrics(this).widthPixels;
        screenHeight = UITool.getDisplaymetrics(this).heightPixels;

        topView = findViewById(R.id.editor_top_view);
        mainView = (RelativeLayout) findViewById(R.id.editor_main_view);

        mainMenuView = findViewById(R.id.editor_main_menu_view);
        mainMenu = (ViewGroup) findViewById(R.id.editor_main_menu);
        rangeMenuView = findViewById(R.id.editor_range_menu_view);
        rangeScrollView = (ScrollView) findViewById(R.id.editor_range_scroll_view);
        rangeScrollContainerView = (LinearLayout) findViewById(R.id.editor_range_scroll_container_view);

        frontVideoTextureView = (TextureView) findViewById(R.id.editor_front_video_texture_view);
        frontVideoTextureView.setSurfaceTextureListener(this);
        frontVideoTextureView.setOnClickListener(this);
        stickerGridView = (GridView) findViewById(R.id.editor_sticker_grid_view);

        bgImageView = (ImageView) findViewById(R.id.editor_bg_image_view);

        saveMaskView = findViewById(R.id.editor_save_mask_view);
        saveProgress = (DonutProgress) findViewById(R.id.editor_save_progress);
        saveDoneImageView = (ImageView) findViewById(R.id.editor_save_done_image_view);

        playButton = (ImageButton) findViewById(R.id.button_play);
        itemPlayButton = (ImageButton) findViewById(R.id.button_item_play);
        itemPauseButton = (ImageButton) findViewById(R.id.button_item_pause);
        playButton.setOnClickListener(this);
        findViewById(R.id.button_top_back).setOnClickListener(this);
        findViewById(R.id.button_top_save).setOnClickListener(this);

        initMainView();
        initShareView();
        initFacebookShare();

        // Client for app indexing; onStart connects it and starts the view action, onStop ends the
        // action and disconnects.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Sets the player's data source, sizes the background, the container and the texture view to a
     * screenWidth square, and fills the background with a blurred 480 px centre crop of the
     * thumbnail.
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private void initMainView() {
        // Only the data source is set here; prepare waits for onSurfaceTextureAvailable, because
        // the player needs the texture's Surface first.
        try {
            mediaPlayerFront.setDataSource(videoPath);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.pick_video_error, Toast.LENGTH_SHORT).show();
            finish();
        }
        ViewGroup.LayoutParams layoutParams;
        layoutParams = mainView.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenWidth;
        mainView.setLayoutParams(layoutParams);

        layoutParams = bgImageView.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenWidth;
        bgImageView.setLayoutParams(layoutParams);
        // scaleCenterCrop first crops the thumbnail to 480x480, then blurBitmap blurs it with
        // radius 20, matching the size and radius SaveTask uses for the exported background.
        if (previewImage != null) {
            bgImageView.setImageBitmap(ImageTool.blurBitmap(ImageTool.getInstance().scaleCenterCrop(previewImage,
                    videoSize, videoSize), 20, false));
        } else {
            Toast.makeText(getApplicationContext(), R.string.preview_image_error, Toast.LENGTH_SHORT).show();
        }
        layoutParams = frontVideoTextureView.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenWidth;
        frontVideoTextureView.setLayoutParams(layoutParams);

        // The play button stays disabled until the texture surface exists;
        // onSurfaceTextureAvailable sets mSurfaceTextureReady and re-enables it.
        playButton.setEnabled(mSurfaceTextureReady);
    }

    /**
     * The callback only reports success, cancel or error with a toast; facebookSharer is handed to
     * every doShare call on the share panel.
     */
    private void initFacebookShare() {
        facebookSharer = new FacebookSharer(this, new FacebookCallback<com.facebook.share.Sharer.Result>() {
            @Override
            public void onSuccess(com.facebook.share.Sharer.Result result) {
                Toast.makeText(getApplicationContext(), R.string.share_successfully, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(getApplicationContext(), R.string.share_cancelled, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(getApplicationContext(), R.string.share_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Looks up a sharer per target app package; a null sharer means that app is not available, so
     * its icon is disabled and swapped for the off image. The "more" sharer has no matching icon
     * check.
     */
    private void initShareView() {
        shareView = findViewById(R.id.editor_share_view);
        shareVideoPathTextView = (TextView) findViewById(R.id.editor_share_video_path_text_view);
        buttonSharePreview = (ImageButton) findViewById(R.id.button_share_preview);
        buttonSharePreview.setOnClickListener(this);
        findViewById(R.id.button_share_back).setOnClickListener(this);
        findViewById(R.id.button_share_home).setOnClickListener(this);

        ShareManager shareManager = new ShareManager();
        shareFacebook = shareManager.getSharer(this, "com.facebook.katana");
        shareFBMessenger = shareManager.getSharer(this, "com.facebook.orca");
        shareInstagram = shareManager.getSharer(this, "com.instagram.android");
        shareTwitter = shareManager.getSharer(this, "com.twitter.android");
        shareYoutube = shareManager.getSharer(this, "com.google.android.youtube");
        shareMore = shareManager.getSharer(this, "OTHERS_PACKAGE_NAME");

        ImageView shareFacebookView = (ImageView) findViewById(R.id.item_facebook);
        ImageView shareFBMessengerView = (ImageView) findViewById(R.id.item_fb_messenger);
        ImageView shareInstagramView = (ImageView) findViewById(R.id.item_instagram);
        ImageView shareTwitterView = (ImageView) findViewById(R.id.item_twitter);
        ImageView shareYoutubeView = (ImageView) findViewById(R.id.item_youtube);
        if (shareFacebook == null) {
            shareFacebookView.setEnabled(false);
            shareFacebookView.setImageResource(R.drawable.button_share_facebook_off);
        }
        if (shareFBMessenger == null) {
            shareFBMessengerView.setEnabled(false);
            shareFBMessengerView.setImageResource(R.drawable.button_share_fbmessenger_off);
        }
        if (shareInstagram == null) {
            shareInstagramView.setEnabled(false);
            shareInstagramView.setImageResource(R.drawable.button_share_instagram_off);
        }
        if (shareTwitter == null) {
            shareTwitterView.setEnabled(false);
            shareTwitterView.setImageResource(R.drawable.button_share_twitter_off);
        }
        if (shareYoutube == null) {
            shareYoutubeView.setEnabled(false);
            shareYoutubeView.setImageResource(R.drawable.button_share_youtube_off);
        }
    }

    /**
     * Starts the app-index view action after connecting the client; onStop ends the same action
     * before disconnecting, so the calls stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        Action viewAction = Action.newAction(Action.TYPE_VIEW, "Editor Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.prirovik.video.emoji/http/host/path"));
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    /**
     * Each resume re-applies the video transform; the recent-sticker load and the simulated tap on
     * the emoji menu button happen only on the first resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isFirstRun) {
            isFirstRun = false;
            // Recents are loaded before the simulated tap, so any click handler that reads
            // recentStickerList sees the stored entries.
            loadRecentStickerArray();
            findViewById(R.id.button_item_emoji).performClick();
        }
        fitVideo();
        // AdManager.isActive is static, so the rating prompt and the analytics session start only
        // when it was false; this activity sets it to true and never resets it.
        if (!AdManager.isActive) {
            AdManager.isActive = true;
            AppRater.promptUserToRate(this);
            if (AppTool.isAppOnForeground(this)) {
                FlurryAgent.onStartSession(this);
            }
        }
    }

    /**
     * Pausing stores the position in lastPauseMs; when the surface is recreated later,
     * onSurfaceTextureAvailable seeks back to it and shows the play button instead of
     * auto-playing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayerFront.isPlaying()) {
            mediaPlayerFront.pause();
            lastPauseMs = mediaPlayerFront.getCurrentPosition();
            isPaused = true;
            playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * load sticker array
     */
    public void loadRecentStickerArray() {
        // Rebuilds the recent list from preferences: "sticker_size" holds the count and
        // "recentSticker0" onward hold the paths; missing keys read as 0 entries or null strings.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        recentStickerList.clear();
        // Only the first sticker_size keys are read, so leftover higher-numbered keys from an
        // earlier, longer list are ignored.
        int size = sharedPreferences.getInt("sticker_size", 0);
        for (int i = 0; i < size; i++) {
            recentStickerList.add(sharedPreferences.getString("recentSticker" + i, null));
        }
    }

    /**
     * save sticker array
     */
    public boolean saveRecentStickerArray() {
        // Writes the count and every path under indexed keys, in the same layout
        // loadRecentStickerArray reads; commit runs synchronously and its boolean result is
        // returned.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("sticker_size", recentStickerList.size());

        for (int i = 0; i < recentStickerList.size(); i++) {
            editor.remove("recentSticker" + i);
            editor.putString("recentSticker" + i, recentStickerList.get(i));
        }
        return editor.commit();
    }

    /**
     * Clears the active state on every StickerImageView child of mainView, leaving other children
     * alone; it does nothing when mainView has fewer than two children.
     */
    public void resetAllStickerActive() {
        if (mainView != null && mainView.getChildCount() >= 2) {
            for (int i = 0; i < mainView.getChildCount(); i++) {
                View temp = mainView.getChildAt(i);
                if (temp instanceof StickerImageView) {
                    ((StickerImageView) temp).setActive(false);
                }
            }
        }
    }

    /**
     * Deselects every range row; callers then select the one row they mean, so at most one row is
     * highlighted.
     */
    public void resetAllStickerRangeView() {
        for (int i = 0; i < rangeScrollContainerView.getChildCount(); i++) {
            rangeScrollContainerView.getChildAt(i).setSelected(false);
        }
    }

    /**
     * Makes every sticker child of mainView visible, ignoring their time ranges; like
     * resetAllStickerActive it skips containers with fewer than two children.
     */
    public void showAllSticker() {
        if (mainView != null && mainView.getChildCount() >= 2) {
            for (int i = 0; i < mainView.getChildCount(); i++) {
                View temp = mainView.getChildAt(i);
                if (temp instanceof StickerImageView) {
                    ((StickerImageView) temp).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * fit video size
     */
    private void fitVideo() {
        float scaleX, scaleY;
        int pivotPointX, pivotPointY;
        int newSurfaceWidth, newSurfaceHeight;

        // Computes the displayed video size inside the square. Portrait video is narrowed;
        // landscape with rotation 0 or 180 is flattened; landscape stored with another rotation is
        // narrowed, because it plays upright as portrait.
        if (mediaInfo.getWidth() < mediaInfo.getHeight()) {
            newSurfaceWidth = screenWidth * mediaInfo.getWidth() / mediaInfo.getHeight();
            newSurfaceHeight = screenWidth;
        } else if (mediaInfo.getRotate() == 0 || mediaInfo.getRotate() == 180) {
            newSurfaceWidth = screenWidth;
            newSurfaceHeight = screenWidth * mediaInfo.getHeight() / mediaInfo.getWidth();
        } else {
            newSurfaceWidth = screenWidth * mediaInfo.getHeight() / mediaInfo.getWidth();
            newSurfaceHeight = screenWidth;
        }

        scaleX = 1.0f;
        scaleY = 1.0f;
        pivotPointX = 0;
        pivotPointY = 0;

        // The texture view is a screenWidth square, so scaling around its centre letterboxes the
        // video. Example: 1920x1080, rotation 0, screenWidth 1080 gives height 1080*1080/1920 =
        // 607 and scaleY about 0.562 around y = 540; 720x1280 gives width 607 and scaleX about
        // 0.562 around x = 540.
        Matrix matrix = new Matrix();
        if (mediaInfo.getWidth() < mediaInfo.getHeight()) {
            newSurfaceWidth = screenWidth * mediaInfo.getWidth() / mediaInfo.getHeight();
            pivotPointX = screenWidth / 2;
            scaleX = (float) newSurfaceWidth / (float) screenWidth;
        } else if (mediaInfo.getRotate() == 0 || mediaInfo.getRotate() == 180) {
            scaleY = (float) newSurfaceHeight / (float) screenWidth;
            pivotPointY = screenWidth / 2;
        } else {
            scaleX = (float) newSurfaceWidth / (float) screenWidth;
            pivotPointX = screenWidth / 2;
        }

        matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);
        frontVideoTextureView.setTransform(matrix);
        frontVideoTextureView.invalidate();
    }

    /**
     * @param firstBitmap   第一个位图
     * @param secondBitmap  第二个位图
     * @param secondMatrix  要叠加图片所在的矩阵
     */
    private Bitmap mergeBitmap(Bitmap firstBitmap, Bitmap secondBitmap, Matrix secondMatrix) {
        // Returns a new bitmap with firstBitmap's size and config: firstBitmap is drawn unchanged
        // at the origin, then secondBitmap on top through secondMatrix. Parts of secondBitmap
        // outside the bounds are clipped, and neither input is modified.
        Bitmap bitmap = Bitmap.createBitmap(firstBitmap.getWidth(), firstBitmap.getHeight(), firstBitmap.getConfig());
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(firstBitmap, new Matrix(), paint);
        canvas.drawBitmap(secondBitmap, secondMatrix, paint);

        return bitmap;
    }

    public void onMainMenuItemClicked(final View v) {
        // Tapping the group that is already selected does nothing; otherwise every menu button is
        // deselected, the tapped one is selected, and the grid gets a new adapter and click
        // listener for that group.
        if (currentMenuButton == null || currentMenuButton.getId() != v.getId()) {
            for (int i = 0; i < mainMenu.getChildCount(); i++) {
                mainMenu.getChildAt(i).setSelected(false);
            }
            currentMenuButton = (ImageButton) v;
            currentMenuButton.setSelected(true);

            // The button's tag must be a decimal string giving the group index; a missing or
            // non-numeric tag throws here.
            final int groupIndex = Integer.valueOf((String) v.getTag());
            StickerGridAdapter stickerGridAdapter = new StickerGridAdapter(this, groupIndex);
            stickerGridView.setAdapter(stickerGridAdapter);
            stickerGridView.setOnItemClickListener(new GridView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clearing active states and row selections first means the sticker added
                    // below becomes the only selected row.
                    resetAllStickerActive();
                    resetAllStickerRangeView();
                    String fname;
                    // Group 0 takes the asset path from the recent list at the tapped position;
                    // other groups build it from the group and a 1-based item number, so group 2
                    // position 4 opens images/sticker/s2/s2_5.png.
                    if (groupIndex == 0) {
                        fname = recentStickerList.get(position);
                    } else {
                        fname = "images/sticker/s" + groupIndex + "/s" + groupIndex + "_" + (position + 1) + ".png";
                    }

                    // try-with-resources closes the asset stream after decoding; an IOException
                    // skips the whole add, so no sticker, row or recent entry is created.
                    try (InputStream stickerStream = getAssets().open(fname)) {
                        final Bitmap sticker = BitmapFactory.decodeStream(stickerStream);
                        StickerImageView stickerImageView = new StickerImageView(EditorActivity.this, sticker);
                        stickerImageView.getImageView().setImageBitmap(sticker);
                        // The sticker is added to selectedSticker here and its range row is
                        // appended to rangeScrollContainerView below, keeping both at the same
                        // index.
                        selectedSticker.add(stickerImageView);
                        mainView.addView(stickerImageView);
                        // Move-to-front update of the recents: a reused path moves to index 0; a
                        // new path drops index 19 once the list holds 20, then goes in at index 0,
                        // so the list never exceeds 20.
                        if (recentStickerList.contains(fname)) {
                            recentStickerList.remove(fname);
                            recentStickerList.add(0, fname);
                        } else {
                            if (recentStickerList.size() >= 20) {
                                recentStickerList.remove(19);
                            }
                            recentStickerList.add(0, fname);
                        }
                        //图层滚动条初始化
                        View stickerRangeView = getLayoutInflater().inflate(R.layout.item_sticker_range, null);
                        // The new row starts selected and its seek bar covers 0 to 100 percent, so
                        // the new sticker shows for the whole clip until changed.
                        stickerRangeView.setSelected(true);

                        ImageView previewImageView = (ImageView) stickerRangeView.findViewById(R.id.item_image_view);
                        previewImageView.setImageBitmap(sticker);
                        // Tapping a row's thumbnail selects that row, makes its sticker visible
                        // and makes it the only active sticker; the row's position in the
                        // container is its sticker index.
                        previewImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resetAllStickerRangeView();
                                View stickerRangeView = (View) v.getParent();
                                int index = rangeScrollContainerView.indexOfChild(stickerRangeView);
                                stickerRangeView.setSelected(true);
                                try {
                                    if (selectedSticker.get(index).getVisibility() != View.VISIBLE) {
                                        selectedSticker.get(index).setVisibility(View.VISIBLE);
                                    }
                                    if (!selectedSticker.get(index).isActive()) {
                                        resetAllStickerActive();
                                        selectedSticker.get(index).setActive(true);
                                    }
                                } catch (Exception e) {
                                    Log.e("seek error : ", e.getMessage());
                                }
                            }
                        });

                        // The seek bar reports percentages; both listeners convert them to
                        // milliseconds using totalDuration, which is set when the player is
                        // prepared.
                        RangeSeekBar rangeSeekBar = (RangeSeekBar) stickerRangeView.findViewById(R.id.item_sticker_range_seek_bar);
                        //set range 0~100 for show.
                        rangeSeekBar.setValue(0f, 100f);
                        rangeSeekBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
                            @Override
                            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue) {
                            }

                            @Override
                            public void onRangeChanging(RangeSeekBar view, RangeSeekBar.SeekBar currentSeekBar, int leftOrRight, float leftValue, float rightValue) {
                                // Example: totalDuration 10000 ms with left 25 and right 60 gives
                                // startMs 2500 and endMs 6000.
                                int startMs = (int) (totalDuration * leftValue / 100);
                                int endMs = (int) (totalDuration * rightValue / 100);
                                // Dragging pauses playback and seeks to the edge being dragged
                                // (leftOrRight 0 is the start thumb) so the preview shows that
                                // frame; the paused state also stops the handler from hiding the
                                // sticker during the drag.
                                mediaPlayerFront.pause();
                                isPaused = true;
                                itemPlayButton.setVisibility(View.VISIBLE);
                                itemPauseButton.setVisibility(View.INVISIBLE);
                                if (leftOrRight == 0) {
                                    mediaPlayerFront.seekTo(startMs);
                                } else {
                                    mediaPlayerFront.seekTo(endMs);
                                }

                                // The seek bar's parent is taken as the row view; its index in the
                                // container selects the matching sticker, which is forced visible
                                // and made the only active one.
                                resetAllStickerRangeView();
                                View stickerRangeView = (View) view.getParent();
                                int index = rangeScrollContainerView.indexOfChild(stickerRangeView);
                                stickerRangeView.setSelected(true);
                                try {
                                    if (selectedSticker.get(index).getVisibility() != View.VISIBLE) {
                                        selectedSticker.get(index).setVisibility(View.VISIBLE);
                                    }
                                    if (!selectedSticker.get(index).isActive()) {
                                        resetAllStickerActive();
                                        selectedSticker.get(index).setActive(true);
                                    }
                                } catch (Exception e) {
                                    Log.e("seek error : ", e.getMessage());
                                }
                            }
                        });
                        // Appending the row last keeps its index equal to the sticker's index in
                        // selectedSticker.
                        rangeScrollContainerView.addView(stickerRangeView);

                        // After an add, the view switches from the sticker grid to the range
                        // editor and hides the main play button; the range editor has its own play
                        // and pause buttons.
                        mainMenuView.setVisibility(View.INVISIBLE);
                        rangeMenuView.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.INVISIBLE);

                        //Save the recent sticker array
                        saveRecentStickerArray();

                    } catch (IOException e) {
                        // Only the asset path is logged; the activity stays in its previous state.
                        Log.e("Error add sticker ==== ", "" + fname);
                    }
                }
            });
        }
    }

    /**
     * Position saved by onPause; -1 means never paused, in which case a recreated surface seeks to
     * 0.
     */
    private int lastPauseMs = -1;

    /**
     * Handles the range editor's buttons. Reset deactivates stickers and restarts playback from 0;
     * add goes back to the sticker grid without removing anything; pause and play toggle the
     * player and swap the two item buttons.
     */
    public void onRangeMenuItemClicked(final View v) {
        switch (v.getId()) {
            case R.id.button_item_reset:
                resetAllStickerActive();
                mediaPlayerFront.pause();
                mediaPlayerFront.seekTo(0);
                mediaPlayerFront.start();
                isPaused = false;
                itemPlayButton.setVisibility(View.INVISIBLE);
                itemPauseButton.setVisibility(View.VISIBLE);
                break;
            case R.id.button_item_add:
                rangeMenuView.setVisibility(View.INVISIBLE);
                mainMenuView.setVisibility(View.VISIBLE);
                break;
            case R.id.button_item_pause:
                if (mediaPlayerFront.isPlaying()) {
                    mediaPlayerFront.pause();
                    isPaused = true;
                    itemPlayButton.setVisibility(View.VISIBLE);
                    itemPauseButton.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.button_item_play:
                // Play only acts when isPaused is set; it deactivates stickers first so their edit
                // state is cleared while the timed preview runs.
                if (isPaused) {
                    resetAllStickerActive();
                    mediaPlayerFront.start();
                    isPaused = false;
                    itemPlayButton.setVisibility(View.INVISIBLE);
                    itemPauseButton.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Works only after a successful save set savedVideoUri. The file path is rebuilt from
     * dateTaken with the same format doInBackground used, so the two formats must stay identical.
     */
    public void onShareItemClicked(final View v) {
        if (savedVideoUri != null) {
            String filePath = IMAGE_SAVE_PATH + File.separator +
                    DateFormat.format("yyyy-MM-dd_kk.mm.ss", dateTaken).toString() + ".mp4";

            ShareManager shareManager = new ShareManager();
            switch (v.getId()) {
                case R.id.item_more:
                    shareManager.doShare(this, filePath, 1, facebookSharer, shareMore);
                    break;
                case R.id.item_facebook:
                    shareManager.doShare(this, filePath, 1, facebookSharer, shareFacebook);
                    break;
                case R.id.item_fb_messenger:
                    // The messenger target passes 0 as the third argument where every other target
                    // passes 1.
                    shareManager.doShare(this, filePath, 0, facebookSharer, shareFBMessenger);
                    break;
                case R.id.item_instagram:
                    shareManager.doShare(this, filePath, 1, facebookSharer, shareInstagram);
                    break;
                case R.id.item_twitter:
                    shareManager.doShare(this, filePath, 1, facebookSharer, shareTwitter);
                    break;
                case R.id.item_youtube:
                    shareManager.doShare(this, filePath, 1, facebookSharer, shareYoutube);
                    break;
            }
        }
    }

    /**
     * Routes the taps registered in onCreate and initShareView to playback toggles, the share
     * panel, saving and back navigation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Starting is allowed only from the paused state; the button is then removed from
            // layout with GONE.
            case R.id.button_play:
                if (isPaused) {
                    mediaPlayerFront.start();
                    isPaused = false;
                    playButton.setVisibility(View.GONE);
                }
                break;
            // A tap on the video pauses it and brings the play button back.
            case R.id.editor_front_video_texture_view:
                if (mediaPlayerFront.isPlaying()) {
                    mediaPlayerFront.pause();
                    isPaused = true;
                    playButton.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.button_share_preview:
                if (savedVideoUri != null) {
                    String filePath = IMAGE_SAVE_PATH + File.separator +
                            DateFormat.format("yyyy-MM-dd_kk.mm.ss", dateTaken).toString() + ".mp4";
                    ShareManager shareManager = new ShareManager();
                    shareManager.doShare(this, filePath, 1,
                            facebookSharer, shareMore);
                }
                break;
            case R.id.button_share_back:
                shareView.setVisibility(View.INVISIBLE);
                break;
            case R.id.button_share_home:
                finish();
                break;
            // Each tap launches a new SaveTask on the thread pool; onPreExecute shows the save
            // mask, which covers the editor while it runs.
            case R.id.button_top_save:
                new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case R.id.button_top_back:
                // While saving, back does nothing. Otherwise it closes layers in order: the save
                // mask, then the range editor (restoring the play button only if the video is
                // stopped), then asks before finishing. Unlike onBackPressed, this button does not
                // close the share panel.
                if (!isSaving) {
                    if (saveMaskView.getVisibility() == View.VISIBLE) {
                        saveMaskView.setVisibility(View.INVISIBLE);
                    } else {
                        if (rangeMenuView.getVisibility() == View.VISIBLE) {
                            rangeMenuView.setVisibility(View.INVISIBLE);
                            mainMenuView.setVisibility(View.VISIBLE);

                            //If the video is not playing, and then display
                            if (!mediaPlayerFront.isPlaying()) {
                                playButton.setVisibility(View.VISIBLE);
                            } else {
                                playButton.setVisibility(View.INVISIBLE);
                            }

                        } else {
                            new AlertDialog.Builder(this)
                                    .setMessage("Are you sure you want to exit?")
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                        }
                                    })
                                    .setNegativeButton("No", null)
                                    .show();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Same layering as the top back button, with one extra step: an open share panel is closed
     * before the range editor is considered.
     */
    @Override
    public void onBackPressed() {
        if (!isSaving) {
            if (saveMaskView.getVisibility() == View.VISIBLE) {
                saveMaskView.setVisibility(View.INVISIBLE);
            } else {
                if (shareView.getVisibility() == View.VISIBLE) {
                    shareView.setVisibility(View.INVISIBLE);
                } else {
                    if (rangeMenuView.getVisibility() == View.VISIBLE) {
                        rangeMenuView.setVisibility(View.INVISIBLE);
                        mainMenuView.setVisibility(View.VISIBLE);

                        //If the video is not playing, and then display
                        if (!mediaPlayerFront.isPlaying()) {
                            playButton.setVisibility(View.VISIBLE);
                        } else {
                            playButton.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        new AlertDialog.Builder(this)
                                .setMessage("Are you sure you want to exit?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Ends the app-index action begun in onStart, then disconnects the client.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Action viewAction = Action.newAction(Action.TYPE_VIEW, "Editor Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.prirovik.video.emoji/http/host/path"));
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * Clears the static references, releases the player and cancels the timer. Nulling the player
     * makes the handler's null check skip any message still queued.
     */
    @Override
    protected void onDestroy() {
        AdManager.currentActivity = null;
        instance = null;
        if (mediaPlayerFront != null) {
            mediaPlayerFront.release();
            mediaPlayerFront = null;
        }
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * AdManager callbacks that this screen handles with no action.
     */
    @Override
    public void showLoadView() {
    }

    @Override
    public void hideLoadView() {
    }

    /**
     * Runs when the texture can be drawn on: it binds the player to a Surface, prepares it
     * synchronously and reads the duration. Any of the caught exceptions is only printed, and the
     * method still enables the play button and starts the timer.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurfaceTextureReady = true;
        try {
            Surface surfaceFront = new Surface(surface);
            mediaPlayerFront.setSurface(surfaceFront);
            mediaPlayerFront.prepare();
            // Duration in milliseconds; every percent-to-millisecond range conversion depends on
            // it, so it stays 0 if prepare fails.
            totalDuration = mediaPlayerFront.getDuration();
            // On completion the play button of whichever menu is showing comes back, and isPaused
            // lets that button restart playback.
            mediaPlayerFront.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    isPaused = true;
                    if (rangeMenuView.getVisibility() == View.VISIBLE) {
                        itemPlayButton.setVisibility(View.VISIBLE);
                        itemPauseButton.setVisibility(View.INVISIBLE);
                    } else {
                        playButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        playButton.setEnabled(mSurfaceTextureReady);

        // Posts a message every 100 ms from the timer thread; the handler turns it into sticker
        // visibility updates on the main thread. Each call of this method schedules another task
        // on the same Timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }, 0, 100);

        // Only the first surface auto-plays. Later surfaces, for example after returning to the
        // activity, seek to lastPauseMs, or to 0 when it is -1, and wait for the play button.
        if (isFirstPlay) {
            isFirstPlay = false;
            mediaPlayerFront.start();
            playButton.setVisibility(View.GONE);
        } else {
            mediaPlayerFront.seekTo(lastPauseMs != -1 ? lastPauseMs: 0);
            isPaused = true;
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning true tells TextureView to release the SurfaceTexture itself; the flag only records
     * that no surface exists now.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mSurfaceTextureReady = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Exports the composition. onPreExecute runs on the UI thread and copies each sticker's
     * bitmap, matrix and time range into arrays; doInBackground extracts frames, draws blurred
     * background, frame and stickers into the encoder, merges, and registers the file;
     * onPostExecute shows the result or an error.
     */
    private class SaveTask extends AsyncTask<Void, Integer, Uri> {

        /**
         * Set only by the extraction completion callback; doInBackground returns it as the task
         * result.
         */
        Uri resultUri = null;
        /**
         * progress is the last percentage published. blurFrame is the background-blur interval in
         * frames, where 0 means blur every frame.
         */
        int progress = 0, blurFrame = 0;
        MediaApi mediaApi = new MediaApi();
        Matrix frontMatrix = null;
        /**
         * Reusable 480x480 output buffer for the RenderScript blur; allOut in doInBackground is
         * created from this bitmap.
         */
        Bitmap blurredBitmap = Bitmap.createBitmap(videoSize, videoSize, Bitmap.Config.ARGB_8888);
        int rangeArray[][] = null;
        Matrix matrixArray[] = null;
        Bitmap[] stickerArray = null;

        /**
         * Sets a blur interval only above 20 fps: blurFrame = ceil(fps / 20), so 30 fps gives 2
         * and 60 fps gives 3, while 20 fps or less leaves 0.
         */
        public SaveTask() {
            if (mediaInfo != null) {
                int fps = mediaInfo.getFps();
                if (fps > 20) {
                    blurFrame = (int) Math.ceil(fps / 20f);
                }
            }
        }

        /**
         * Runs on the UI thread before the background work, so it can pause playback, show the
         * progress mask and read view geometry that doInBackground cannot touch.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isSaving = true;

            // Pausing here and restoring the right play button keeps the preview still while the
            // mask is up.
            if (mediaPlayerFront.isPlaying()) {
                mediaPlayerFront.pause();
                isPaused = true;
                if (rangeMenuView.getVisibility() == View.VISIBLE) {
                    itemPlayButton.setVisibility(View.VISIBLE);
                    itemPauseButton.setVisibility(View.INVISIBLE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
            // Clears active sticker states, and with them any edit state on the views whose
            // geometry is measured below.
            resetAllStickerActive();

            saveProgress.setProgress(1);
            saveProgress.setVisibility(View.VISIBLE);
            saveDoneImageView.setAlpha(1f);
            saveDoneImageView.setVisibility(View.INVISIBLE);
            saveMaskView.setVisibility(View.VISIBLE);
            // The arrays are sized by the number of range rows and filled from selectedSticker by
            // the same index, so each sticker's bitmap, matrix and time range line up at index i.
            int topViewHeight = topView.getHeight();

            rangeArray = new int[rangeScrollContainerView.getChildCount()][6];
            matrixArray = new Matrix[rangeScrollContainerView.getChildCount()];
            stickerArray = new Bitmap[rangeScrollContainerView.getChildCount()];
            for (int i = 0; i < rangeScrollContainerView.getChildCount(); i++) {
                // Output width = scale * measured width * 480 / screenWidth. Example: scale 1.5,
                // measured 300 px, screenWidth 1080 gives 450 * 480 / 1080 = 200 px.
                float measuredWidth = selectedSticker.get(i).getMeasuredWidth();
                int currentStickerWidth = (int) (selectedSticker.get(i).getScale() * measuredWidth
                        * videoSize / screenWidth);
                float currentStickerDegree = selectedSticker.get(i).getRotation();
                int[] location = new int[2];
                selectedSticker.get(i).getLocationOnScreen(location);
                // The sticker's screen position has the top bar's height subtracted and is then
                // scaled by 480 / screenWidth; for example x = 540 on a 1080 px screen maps to
                // 240.
                float x = location[0];
                float y = location[1] - topViewHeight;
                float currentStickerX = x * videoSize / screenWidth;
                float currentStickerY = y * videoSize / screenWidth;
                // The rotation is applied first, around the bitmap's origin, then the translation
                // moves it to the scaled position; this matrix places the scaled sticker bitmap on
                // each output frame.
                Matrix matrix = new Matrix();
                matrix.postRotate(currentStickerDegree);
                matrix.postTranslate(currentStickerX, currentStickerY);
                matrixArray[i] = matrix;
                // bsticker is scaled to the computed output width before encoding starts, so the
                // background thread only draws it.
                stickerArray[i] = ImageTool.scaleBitmap(selectedSticker.get(i).bsticker, currentStickerWidth);

                RangeSeekBar rangeSeekBar = (RangeSeekBar) rangeScrollContainerView.getChildAt(i)
                        .findViewById(R.id.item_sticker_range_seek_bar);
                // The range is stored in milliseconds, using the same percent conversion as the
                // handler, so the export matches the preview timing.
                rangeArray[i][0] = (int) (totalDuration * rangeSeekBar.getCurrentRange()[0] / 100);
                rangeArray[i][1] = (int) (totalDuration * rangeSeekBar.getCurrentRange()[1] / 100);
            }
        }

        /**
         * Runs off the UI thread. Extraction callbacks compose every frame into the encoder;
         * completion finishes the temp file, merges it with the source video into the final file
         * and inserts a MediaStore row. Any exception is logged and the task returns whatever
         * resultUri holds.
         */
        @Override
        protected Uri doInBackground(Void... param) {
            try {
                final File fileDir = new File(IMAGE_SAVE_PATH);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }

                // dateTaken names the output file and is stored in the activity; the share code
                // later rebuilds the same path from it with the same format.
                dateTaken = System.currentTimeMillis();
                final String name = DateFormat.format("yyyy-MM-dd_kk.mm.ss", dateTaken).toString() + ".mp4";
                final String filePath = IMAGE_SAVE_PATH + File.separator + name;

                File saveFile = new File(IMAGE_SAVE_PATH, name);
                // Any existing file with the same timestamp name and any old temp file are deleted
                // before encoding starts.
                if (saveFile.exists()) {
                    saveFile.delete();
                }
                final File tempFile = new File(IMAGE_SAVE_PATH, TEMP_FILE_NAME);
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                // One RenderScript context, blur script with radius 20 and output allocation serve
                // every frame; they are destroyed in the completion or error callback.
                final RenderScript rs = RenderScript.create(EditorActivity.this);
                final ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                blurScript.setRadius(20);
                final Allocation allOut = Allocation.createFromBitmap(rs, blurredBitmap);

                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                // The encoder writes 480x480 frames into tempFile.
                final FrameToMp4V18 frameToMp4 = new FrameToMp4V18(tempFile, videoSize, videoSize,
                        videoSize * videoSize * 4, 2);
                FrameExtractor frameExtractor = new FrameExtractor(videoPath);
                frameExtractor.setCallback(new FrameExtractor.OnFrameExtractingCallback() {
                    @Override
                    public void onFrameExtracting(long frame, Bitmap bitmap, long ts, long duration,
                                                  int rotate, long durationAll) {

                        // Frames with a nonzero rotation are turned upright with adjustImage;
                        // otherwise a copy is made, so later scaling never touches the extractor's
                        // bitmap.
                        if (rotate != 0) {
                            originalImage = MediaUtils.adjustImage(bitmap, rotate, -1, -1);
                        } else {
                            originalImage = Bitmap.createBitmap(bitmap);
                        }

                        // 如果没有模糊间隔、背景图未初始化、当前帧小于模糊帧，或者当前帧是模糊帧的倍数，则生成背景图
                        if (blurFrame == 0 || bgImage == null
                                || frame < blurFrame
                                || frame >= blurFrame && frame % blurFrame == 0) {

                            // The background is a 480 px centre crop blurred through RenderScript
                            // into blurredBitmap. Example with blurFrame 2: frames 0 and 1 are
                            // blurred, then frames 2, 4, 6 and so on; odd frames after that reuse
                            // the previous blur.
                            bgImage = ImageTool.getInstance().scaleCenterCrop(originalImage, videoSize, videoSize);
                            final Allocation allIn = Allocation.createFromBitmap(rs, bgImage, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                            blurScript.setInput(allIn);
                            blurScript.forEach(allOut);
                            allOut.copyTo(blurredBitmap);
                            allIn.destroy();
                            blurredBitmap = ImageTool.rotateBitmap(blurredBitmap, 0);
                        }

                        // The foreground frame is scaled by scaleBitmap to the output size, and
                        // frontMatrix centres it inside the square.
                        originalImage = ImageTool.scaleBitmap(originalImage, videoSize);
                        originalImage = ImageTool.rotateBitmap(originalImage, 0);
                        // frontMatrix is computed once, from the first frame, and reused for all
                        // frames. A wide frame is centred vertically: if it scales to 480x270, the
                        // offset is (480 - 270) / 2 = 105 px; a tall or square frame is centred
                        // horizontally.
                        if (frontMatrix == null) {
                            frontMatrix = new Matrix();
                            if (originalImage.getWidth() > originalImage.getHeight()) {
                                frontMatrix.postTranslate(0, (videoSize - originalImage.getHeight()) / 2f);
                            } else {
                                frontMatrix.postTranslate((videoSize - originalImage.getWidth()) / 2f, 0);
                            }
                        }

                        // ts divided by 1000 is the value compared against each sticker's
                        // millisecond bounds; a sticker is drawn when the value lies within its
                        // range, bounds included.
                        float ms = ts / 1000f;
                        if (ts == 0) {  //第一帧合成后同时作为分享预览图
                            // mergeBitmap keeps a separate composed bitmap, so it can serve as the
                            // share preview as well as the first encoded frame.
                            Bitmap finalBitmap = mergeBitmap(blurredBitmap, originalImage, frontMatrix);
                            if (rangeArray != null && rangeArray.length > 0) {
                                for (int i = 0; i < rangeArray.length; i++) {
                                    if (ms >= rangeArray[i][0] && ms <= rangeArray[i][1]) {
                                        finalBitmap = mergeBitmap(finalBitmap, stickerArray[i], matrixArray[i]);
                                    }
                                }
                            }
                            sharePreviewDrawable = new BitmapDrawable(getResources(), finalBitmap);

                            // Each frame is drawn on the encoder's canvas between lockCanvas and
                            // unlockCanvas, then committed with writeFrame using the frame's
                            // duration.
                            Canvas canvas = frameToMp4.lockCanvas();
                            canvas.drawBitmap(finalBitmap, 0, 0, paint);
                            frameToMp4.unlockCanvas(canvas);
                            frameToMp4.writeFrame((int) duration);
                        } else {
                            // Later frames are drawn straight onto the encoder canvas in the same
                            // layer order: blurred background, centred frame, then stickers in row
                            // order, so later rows cover earlier ones.
                            Canvas canvas = frameToMp4.lockCanvas();
                            canvas.drawBitmap(blurredBitmap, 0, 0, paint);
                            canvas.drawBitmap(originalImage, frontMatrix, paint);

                            if (rangeArray != null && rangeArray.length > 0) {
                                for (int i = 0; i < rangeArray.length; i++) {
                                    if (ms >= rangeArray[i][0] && ms <= rangeArray[i][1]) {
                                        canvas.drawBitmap(stickerArray[i], matrixArray[i], paint);
                                    }
                                }
                            }

                            frameToMp4.unlockCanvas(canvas);
                            frameToMp4.writeFrame((int) duration);
                        }

                        // Progress is ts as a percentage of durationAll, published only when the
                        // integer value changes; for example ts 2500 of 10000 gives 25.
                        int newProgress = (int) (ts / (float) durationAll * 100);
                        if (newProgress != progress) {
                            progress = newProgress;
                            publishProgress(progress);
                        }
                    }

                    // On an extraction error the encoder and RenderScript are released without a
                    // merge or MediaStore insert, so resultUri stays null and onPostExecute shows
                    // the save error.
                    @Override
                    public void onFrameExtractingError(Exception e) {
                        Log.e("extracting error", "" + e.getMessage());
                        CrashlyticsCore.getInstance().log("extracting error : " + e.getMessage());
                        frameToMp4.release();
                        rs.destroy();
                    }

                    // Calls writeFrame(-1) and then release on the encoder, merges tempFile with
                    // the source video into filePath using MERGE_STRATEGY_ADJUST, then reports 100
                    // percent.
                    @Override
                    public void onFrameExtractingCompleted() {
                        frameToMp4.writeFrame(-1);
                        frameToMp4.release();

                        mediaApi.mergeVideoEx(tempFile.getAbsolutePath(), videoPath, filePath, MediaApi.MERGE_STRATEGY_ADJUST);
                        rs.destroy();

                        publishProgress(100);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignored) {
                        }

                        // Inserts a MediaStore video row with the title, display name, date, MIME
                        // type and path of the merged file; the returned URI becomes the task
                        // result, and scanFile asks the media scanner to index the same path.
                        ContentValues values = new ContentValues(7);
                        values.put(MediaStore.Video.VideoColumns.TITLE, name);
                        values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, name);
                        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, dateTaken);
                        values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
                        values.put(MediaStore.Video.VideoColumns.DATA, filePath);
                        resultUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                        MediaScannerConnection.scanFile(EditorActivity.this, new String[]{filePath}, null, null);
                    }
                });
                // With no blur interval the extractor runs with its default; otherwise blurFrame
                // is passed to extract.
                if (blurFrame == 0) {
                    frameExtractor.extract();
                } else {
                    frameExtractor.extract(blurFrame);
                }
            } catch (Exception e) {
                Log.e("save file error", "" + e.getMessage());
                CrashlyticsCore.getInstance().log("save file error : " + e.getMessage());
                e.printStackTrace();
            }
            // resultUri is read right after extract returns, so it is non-null only if the
            // completion callback has already run by then; otherwise onPostExecute takes the error
            // branch.
            return resultUri;
        }

        /**
         * Runs on the UI thread with the percentage from publishProgress.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            saveProgress.setProgress(values[0]);
        }

        /**
         * Clears isSaving so back navigation works again; onPostExecute does not run after a
         * cancel.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            isSaving = false;
        }

        /**
         * Success requires a non-null URI with path segments. The check mark then fades out over
         * 500 ms, after which the mask is hidden and the share panel is filled and shown; anything
         * else hides the mask and shows the save error toast.
         */
        @Override
        protected void onPostExecute(final Uri uri) {
            super.onPostExecute(uri);
            try {
                if (uri != null && uri.getPathSegments() != null) {
                    savedVideoUri = uri;
                    saveProgress.setVisibility(View.INVISIBLE);
                    saveDoneImageView.setAlpha(1f);
                    saveDoneImageView.setVisibility(View.VISIBLE);
                    saveDoneImageView.animate().alpha(0f).setDuration(500).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            saveMaskView.setVisibility(View.GONE);
                            savedVideoUri = uri;
                            buttonSharePreview.setBackground(sharePreviewDrawable);
                            // Rebuilds the saved file's path from dateTaken with the same format
                            // doInBackground used, so the path shown matches the file written.
                            String filePath = IMAGE_SAVE_PATH + File.separator +
                                    DateFormat.format("yyyy-MM-dd_kk.mm.ss", dateTaken).toString() + ".mp4";
                            shareVideoPathTextView.setText(filePath);
                            shareView.setVisibility(View.VISIBLE);
                        }
                    }).start();
                    FlurryAgent.logEvent("Saved.");
                } else {
                    savedVideoUri = null;
                    saveMaskView.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), R.string.save_error, Toast.LENGTH_SHORT).show();
                    FlurryAgent.logEvent("Error No Saved Uri " + Build.VERSION.SDK_INT);
                }
            } catch (Exception e) {
                saveMaskView.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.save_error, Toast.LENGTH_SHORT).show();
                FlurryAgent.logEvent("Error No Saved Uri " + Build.VERSION.SDK_INT);
            }
            // Runs after either branch, so back navigation is unblocked whether the save worked or
            // not.
            isSaving = false;
        }
    }
}
