/*
 * Runs a camera screen where the user picks a watermark from a swipeable pager and then takes a
 * photo, imports a gallery picture or records a video with that watermark. onViewCreated reads its
 * settings from the FocustrainSDK singleton, builds the views, handlers and listeners, and checks
 * permissions before it loads watermarks for the current location and a sponsor image. A shutter
 * press fixes the current watermark and loads it as a bitmap or GIF through ImageLoader or
 * GifLoader. The matching target then passes it to PictureHandler, GifVideoEncoder or a
 * MediaMuxerWrapper with video and audio encoders. mMuxer also serves as the recording flag, and
 * progressTags keeps the spinner up until every tagged task has ended.
 */
package com.lanrelia.focustrainsdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanrelia.focustrainsdk.encoder.MediaAudioEncoder;
import com.lanrelia.focustrainsdk.encoder.MediaEncoder;
import com.lanrelia.focustrainsdk.encoder.MediaMuxerWrapper;
import com.lanrelia.focustrainsdk.encoder.MediaVideoEncoder;
import com.lanrelia.focustrainsdk.handlers.PictureHandler;
import com.lanrelia.focustrainsdk.handlers.WatermarkHandler;
import com.lanrelia.focustrainsdk.helper.FileHelper;
import com.lanrelia.focustrainsdk.helper.ImageHelper;
import com.lanrelia.focustrainsdk.helper.LocationWorker;
import com.lanrelia.focustrainsdk.loaders.GifLoader;
import com.lanrelia.focustrainsdk.loaders.ImageLoader;
import com.lanrelia.focustrainsdk.network.ApiClient;
import com.lanrelia.focustrainsdk.network.SponsorImageResponse;
import com.lanrelia.focustrainsdk.network.Watermark;
import com.lanrelia.focustrainsdk.preferences.StatPreferences;
import com.lanrelia.focustrainsdk.ui.views.CameraActionView;
import com.lanrelia.focustrainsdk.ui.views.GifView;
import com.lanrelia.focustrainsdk.ui.views.ZoomableViewPager;
import com.lanrelia.focustrainsdk.utils.Cropper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Response;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Implements the callbacks of the location worker, the shutter view, the watermark loader and the
 * picture saver, so each of them reports straight back to this fragment.
 */
public class WatermarkFragment extends Fragment
        implements LocationWorker.LocationChangeListener,
        CameraActionView.CameraActionListener,
        WatermarkHandler.WatermarkLoadListener, PictureHandler.SavePictureListener {

    /**
     * Extra key used both for the result intent built in onBackPressed and for the saved-instance
     * bundle.
     */
    public static final String SAVED_PHOTO_LIST = "saved_photo_list";
    /**
     * Tags passed to showInProgress. The spinner stays up while any tag is held, so crop, save and
     * watermark-load work can overlap without one hiding another's progress.
     */
    private static final String CROP_TAG = "crop";
    private static final String SAVE_TAG = "saving";
    private static final String LOAD_TAG = "watermark_loading";
    /**
     * Request code for the gallery picker started by the import button and matched in
     * onActivityResult.
     */
    private static final int RESULT_ALBUM = 5001;
    public static final int RESULT_PHOTOS = 6001;

    private CameraGLView cameraView;
    private CameraActionView cameraActionView;
    private ImageView mChangeFlashIV;

    private ImageView sponsorImage;
    private ZoomableViewPager mWatermarks;
    private View mProgress;

    private View mChangeFlash;
    private View mChangeCamera;
    private View mImportPhoto;
    private View mRefreshPixmarx;
    private ImageView importPreview;

    private TabLayout dots;

    private WatermarkHandler watermarkHandler;
    private PictureHandler pictureHandler;

    private LocationWorker locationWorker;
    private boolean isPermissionsGranted;

    /**
     * Bytes from the last camera capture, kept until the watermark has loaded and createPicture or
     * the GIF target uses them.
     */
    private byte[] photoBytes;
    /**
     * Cropped gallery picture shown in importPreview; in import mode it is used as the base image
     * instead of photoBytes.
     */
    private Bitmap resultPhoto;
    /**
     * Copy of the loaded watermark bitmap, read by getPicture when the picture is composed.
     */
    private Bitmap watermarkBitmap;
    private String imagePath;
    private String imageName;
    private String videoPath;

    private String token;
    private String hashtag;
    private double radius;
    private boolean loadPublicWatermarks;
    /**
     * Holds 1 or 2 from the SDK for setOrientation; any other value changes nothing.
     */
    private int orientation;

    /**
     * Non-null from the start of a recording until stopVideoRecording; isVideoRecording and the
     * start guard both test it.
     */
    private MediaMuxerWrapper mMuxer;
    /**
     * Watermark fixed when the shutter or record button is pressed; statistics are credited to its
     * id later, even if the pager has moved by then.
     */
    private Watermark currentWatermark;

    private WatermarksAdapter mAdapter;
    /**
     * Paths of the photos saved in this session; they are returned to the host on back and kept
     * across a state restore.
     */
    private ArrayList<String> savedPhotos = new ArrayList<>();
    /**
     * Synchronized because showInProgress is called from loader and encoder callback threads as
     * well as from the main thread.
     */
    private final Set<String> progressTags = Collections.synchronizedSet(new HashSet<String>());

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_watermark, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // parseParams must run first: setOrientation, FileHelper and WatermarkHandler all read the
        // fields it fills. initViews must run before any listener, adapter or visibility call.
        parseParams();
        setOrientation(orientation);
        initViews();

        // FileHelper is a shared instance; it receives the SDK's paths here and is torn down in
        // onDestroy.
        FileHelper fileHelper = FileHelper.getInstance(getContext());
        fileHelper.setImagePath(imagePath);
        fileHelper.setImageName(imageName);
        fileHelper.setVideoPath(videoPath);

        // The handler reports back through watermarkLoaded or watermarkLoadingFailed, and both of
        // them clear LOAD_TAG.
        watermarkHandler = new WatermarkHandler(getContext(), token, hashtag, radius, loadPublicWatermarks, this);
        pictureHandler = new PictureHandler(this);
        prepareListeners();

        checkFrontCamera();
        initLocationWorker();

        // The adapter starts with the handler's current list; later loads replace it through
        // showWatermarks.
        mAdapter = new WatermarksAdapter(getContext(), watermarkHandler.getWatermarks());
        mWatermarks.setAdapter(mAdapter);
        dots.setupWithViewPager(mWatermarks, true);

        // The pager lies over the camera, so taps and pinches reach the camera through it. They
        // are ignored while an imported picture is shown, because the camera view is hidden then.
        mWatermarks.setZoomListener(new ZoomableViewPager.GestureListener() {
            @Override
            public void onSingleTap() {
                if (importPreview.getVisibility() != View.VISIBLE) {
                    cameraView.handleFocus();
                }
            }

            @Override
            public void onZoom(float oldDistance, float newDistance) {
                if (importPreview.getVisibility() != View.VISIBLE) {
                    cameraView.handleZoom(oldDistance, newDistance);
                }
            }
        });

        // checkPermissions also fires the system request. When it returns false, loading waits for
        // onRequestPermissionsResult.
        if (!checkPermissions()) return;
        // A restored list comes back in onViewStateRestored without a request; only the sponsor
        // image is asked for again.
        if (isPermissionsGranted) {
            if (savedInstanceState == null) refresh(); else requestSponsor();
        }
    }

    private void initViews() {
        // getView is already non-null here because this is called from onViewCreated.
        mWatermarks = getView().findViewById(R.id.home_watermarks);
        importPreview = getView().findViewById(R.id.import_preview);
        mProgress = getView().findViewById(R.id.home_progress);
        mChangeFlash = getView().findViewById(R.id.btn_change_flash);
        mChangeFlashIV = getView().findViewById(R.id.iv_flash);
        mChangeCamera = getView().findViewById(R.id.btn_change_camera);
        mImportPhoto = getView().findViewById(R.id.btn_import_photo);
        mRefreshPixmarx = getView().findViewById(R.id.btn_refresh_pixmarx);

        cameraView = getView().findViewById(R.id.camera_view);
        cameraActionView = getView().findViewById(R.id.camera_action);
        sponsorImage = getView().findViewById(R.id.sponsor_image);
        dots = getView().findViewById(R.id.dots);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FileHelper.getInstance(getContext()).destroy();
    }

    /**
     * Returns true when the host may close, after setting the saved paths as the activity result.
     * While an import preview is up it instead hides the preview, shows the camera again and
     * returns false so the host stays open.
     */
    public boolean onBackPressed() {
        if (importPreview.getVisibility() != View.VISIBLE) {
            Intent intentBack = new Intent();
            intentBack.putStringArrayListExtra(SAVED_PHOTO_LIST, savedPhotos);
            getActivity().setResult(Activity.RESULT_OK, intentBack);
            return true;
        } else {
            importPreview.setVisibility(View.GONE);
            cameraView.setVisibility(View.VISIBLE);
        }
        return false;
    }

    /**
     * Checks four permissions and requests every missing one in a single request with code 1. It
     * reports success when storage, camera and audio are granted. Location is requested but not
     * required; without it, refresh loads watermarks for coordinates 0,0.
     */
    private boolean checkPermissions() {
        boolean isGranted = true;
        int locationStatus = getActivity()
                .checkCallingOrSelfPermission(ACCESS_FINE_LOCATION);
        boolean hasLocationAllowed = locationStatus == PackageManager.PERMISSION_GRANTED;

        int writeStatus = getActivity()
                .checkCallingOrSelfPermission(WRITE_EXTERNAL_STORAGE);
        boolean hasWriteAllowed = writeStatus == PackageManager.PERMISSION_GRANTED;

        int cameraStatus = getActivity().checkCallingOrSelfPermission(CAMERA);
        boolean hasCameraAllowed = cameraStatus == PackageManager.PERMISSION_GRANTED;

        int recordAudioStatus = getActivity().checkCallingOrSelfPermission(RECORD_AUDIO);
        boolean hasRecordAudioAllowed = recordAudioStatus == PackageManager.PERMISSION_GRANTED;

        List<String> permissions = new ArrayList<>();
        if (!hasLocationAllowed) permissions.add(ACCESS_FINE_LOCATION);
        if (!hasWriteAllowed) permissions.add(WRITE_EXTERNAL_STORAGE);
        if (!hasCameraAllowed) permissions.add(CAMERA);
        if (!hasRecordAudioAllowed) permissions.add(RECORD_AUDIO);

        // The list is copied into an array only so it can be passed to requestPermissions; an
        // empty array means nothing is requested.
        String[] deny = new String[permissions.size()];
        deny = permissions.toArray(deny);
        if (deny.length != 0) {
            requestPermissions(deny, 1);
        }

        if (hasWriteAllowed && hasCameraAllowed && hasRecordAudioAllowed) {
            isGranted = true;
        } else {
            isGranted = false;
        }

        isPermissionsGranted = isGranted;
        return isGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Rechecks the system state instead of reading grantResults, so the outcome does not
        // depend on which permissions were part of this request. Missing storage, camera or audio
        // closes the activity; otherwise the camera is restarted and loading begins.
        if (requestCode == 1) {
            boolean isWriteAllowed = getActivity()
                    .checkCallingOrSelfPermission(WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;

            boolean isCameraAllowed = getActivity()
                    .checkCallingOrSelfPermission(CAMERA)
                    == PackageManager.PERMISSION_GRANTED;

            boolean isRecordAudioAllowed = getActivity()
                    .checkCallingOrSelfPermission(RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            isPermissionsGranted = isWriteAllowed && isCameraAllowed && isRecordAudioAllowed;

            if (!isPermissionsGranted) {
                getActivity().finish();
            } else {
                cameraView.restart();
                refresh();
            }
        }
    }

    private void initLocationWorker() {
        // LocationWorker is a shared instance; registering this fragment makes each location
        // update call onLocationChanged, which reloads the watermarks.
        locationWorker = LocationWorker.getInstance(getContext());
        locationWorker.setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Camera and location are only started when permissions are granted, because both need
        // them. The statistics upload runs on each resume.
        if (isPermissionsGranted) {
            cameraView.onResume();
            locationWorker.startDefining(getContext());
            sendStat();
        }
    }

    /**
     * Uploads the stored statistics on a background thread and clears them only when a response
     * arrives; on error they stay stored for the next resume.
     */
    private void sendStat() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient.sendStat(
                        StatPreferences.get(getContext()).getStatisticList(),
                        new ApiClient.Callback<Response>() {
                            @Override
                            public void onError() {
                            }

                            @Override
                            public void onResponse(Response response) {
                                StatPreferences.get(getContext()).clear();
                            }
                        });
            }
        }).start();
    }

    @Override
    public void onPause() {
        // An active recording is stopped and added to the gallery when the fragment pauses, through
        // the stop button so that the buttons, the timer and paging are reset too.
        if (isPermissionsGranted) {
            cameraView.onPause();
            locationWorker.stopDefining(getContext());

            if (isVideoRecording()) cameraActionView.findViewById(R.id.btn_stop_video).performClick();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Watermarks and saved paths go into the bundle so onViewStateRestored can show them again
        // without a network reload.
        watermarkHandler.storeWatermarks(outState);
        outState.putStringArrayList(SAVED_PHOTO_LIST, savedPhotos);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A fresh start has nothing to restore, and onViewCreated has already started the load.
        if (savedInstanceState == null) {
            return;
        }
        watermarkHandler.restoreWatermarks(savedInstanceState);
        List<Watermark> watermarks = watermarkHandler.getWatermarks();
        // An empty restored list is handled like a first start and loaded again.
        if (watermarks.size() != 0) {
            showWatermarks(watermarks);
        } else {
            refresh();
        }
        ArrayList<String> savedPhoto = savedInstanceState.getStringArrayList(SAVED_PHOTO_LIST);
        // A missing list leaves the current one in place rather than replacing it with null.
        if (savedPhoto != null) savedPhotos = savedPhoto;
    }

    /**
     * The watermark is taken from the pager position at the moment of the press. In import mode no
     * camera shot is needed: the watermark loads and createPicture uses the cropped picture.
     * Otherwise the capture arrives in a picture callback, which then loads the watermark.
     */
    @Override
    public void onTakePhotoClick() {
        if (watermarkHandler.getWatermarks().size() == 0) {
            Toast.makeText(getContext(), R.string.no_watermarks, Toast.LENGTH_SHORT).show();
            return;
        }
        currentWatermark = watermarkHandler.getWatermarks()
                .get(mWatermarks.getCurrentItem());
        if (isImport()) {
            loadImage(currentWatermark, photoTarget, true);
        } else {
            // SAVE_TAG is cleared by pictureSaved, pictureSavingFailed or a loader failure.
            showInProgress(true, SAVE_TAG);
            cameraView.takePicture(pictureCallback, rawCallback);
        }
    }

    /**
     * Returns false when recording is refused: with no watermarks, in import mode, or while a
     * muxer already exists. Recording itself begins later, once the watermark has loaded in
     * videoTarget or videoGifTarget.
     */
    @Override
    public boolean onVideoRecordingStartClick() {
        if (watermarkHandler.getWatermarks().size() == 0) {
            Toast.makeText(getContext(), R.string.no_watermarks, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (mAdapter.getCount() == 0 || isImport() || mMuxer != null || importPreview.getVisibility() == View.VISIBLE) {
            return false;
        }

        currentWatermark = watermarkHandler.getWatermarks()
                .get(mWatermarks.getCurrentItem());
        if (currentWatermark.isGif()) {
            loadGif(currentWatermark, videoGifTarget);
        } else {
            // Passing false for isPicture means a static watermark loads without showing the save
            // spinner.
            loadImage(currentWatermark, videoTarget, false);
        }
        return true;
    }

    /**
     * Builds the muxer with a video encoder that draws the GIF and with an audio encoder, prepares
     * them, and restarts the GIF shown in the pager just before recording starts.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startVideoRecordingWithGifWatermark(Gif gif) {
        try {
            mMuxer = new MediaMuxerWrapper(getContext());
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener, cameraView.getVideoWidth(),
                    cameraView.getVideoHeight(), gif);
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            mMuxer.prepare();
            // start recording
            restartGif();
            mMuxer.startRecording();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and publishes the recording, then lets the pager swipe again, since the video targets
     * lock it when recording starts.
     */
    @Override
    public void onVideoRecordingStopClick() {
        stopVideoRecording();
        mWatermarks.setScrollable(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick from the gallery picker is handled; a cancelled pick leaves the
        // screen as it was.
        if (resultCode == Activity.RESULT_OK && requestCode == RESULT_ALBUM) {
            if (data == null) {
                return;
            }
            cropImage(data);
        }
    }

    /**
     * Each location update reloads both the watermarks and the sponsor image.
     */
    @Override
    public void onLocationChanged() {
        refresh();
    }

    @Override
    public void watermarkLoaded() {
        showWatermarks(watermarkHandler.getWatermarks());
        showInProgress(false, LOAD_TAG);
    }

    @Override
    public void watermarkLoadingFailed() {
        showInProgress(false, LOAD_TAG);
        Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called once PictureHandler has written the photo. It records the path, adds the file to the
     * gallery, counts the photo for the watermark, and leaves any import preview for a restarted
     * camera.
     */
    @Override
    public void pictureSaved(String savePath) {
        showInProgress(false, SAVE_TAG);
        savedPhotos.add(savePath);
        ImageHelper.galleryAddFile(getContext(), savePath);
        Toast.makeText(getContext(), R.string.photo_saved, Toast.LENGTH_LONG).show();
        StatPreferences.get(getContext()).incrementPhoto(currentWatermark.id);
        importPreview.setVisibility(View.GONE);
        cameraView.setVisibility(View.VISIBLE);
        cameraView.restart();
    }

    @Override
    public void pictureSavingFailed() {
        showInProgress(false, SAVE_TAG);
        Toast.makeText(getContext(), R.string.check_sd, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the captured bytes and loads the chosen watermark. A GIF watermark turns the photo
     * into a video through photoGifTarget; a static one goes through photoTarget to createPicture.
     */
    private void handlePhotoFromCamera(byte[] bytes) {
        this.photoBytes = bytes;
        if (currentWatermark.isGif()) {
            loadGif(currentWatermark, photoGifTarget);
        } else {
            loadImage(currentWatermark, photoTarget, true);
        }
    }

    /**
     * Both callbacks are passed to takePicture and do the same thing; null data is ignored.
     */
    private Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (data != null) {
                handlePhotoFromCamera(data);
            }
        }
    };

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (data != null) {
                handlePhotoFromCamera(data);
            }
        }
    };

    /**
     * Finds the pager page tagged with the current watermark id and restarts its animation. Any
     * failure, such as no matching view, is ignored.
     */
    private void restartGif() {
        try {
            ((GifView) mWatermarks.findViewWithTag(currentWatermark.id)).restart();
        } catch (Exception ignore) {
        }
    }

    /**
     * Recording start is posted to the UI thread; paging is then locked so the selected watermark
     * cannot change while recording.
     */
    private ImageLoader.Target videoTarget = new ImageLoader.Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap) {
            getActivity().runOnUiThread(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void run() {
                    mWatermarks.setScrollable(false);
                    startVideoRecording(bitmap);
                    cameraActionView.start();
                }
            });
        }

        @Override
        public void onBitmapFailed() {
            showInProgress(false, SAVE_TAG);
        }
    };

    /**
     * Also clears the save spinner that loadGif showed, before paging is locked and recording
     * starts.
     */
    private GifLoader.Target videoGifTarget = new GifLoader.Target() {
        @Override
        public void onGifLoaded(final Gif gif) {
            getActivity().runOnUiThread(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void run() {
                    showInProgress(false, SAVE_TAG);
                    mWatermarks.setScrollable(false);
                    startVideoRecordingWithGifWatermark(gif);
                    cameraActionView.start();
                }
            });
        }

        @Override
        public void onGifFailed() {
            showInProgress(false, SAVE_TAG);
        }
    };

    /**
     * Combines the captured photo and the GIF into a video file. When encoding finishes, the file
     * is announced to the media scanner, the spinner is cleared and a video is counted for the
     * watermark.
     */
    private GifLoader.Target photoGifTarget = new GifLoader.Target() {
        @Override
        public void onGifLoaded(final Gif gif) {
            GifVideoEncoder gifVideoEncoder = new GifVideoEncoder(getContext(), new GifVideoEncoder.GifToVideoEncoderListener() {
                @Override
                public void onGifEncoded(String path) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(new File(path));
                    mediaScanIntent.setData(contentUri);
                    getContext().sendBroadcast(mediaScanIntent);

                    showInProgress(false, SAVE_TAG);
                    StatPreferences.get(getContext()).incrementVideo(currentWatermark.id);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), R.string.video_saved, Toast.LENGTH_LONG).show();
                            // Taking the picture stopped the preview, as after a saved photo.
                            cameraView.restart();
                        }
                    });
                }
            });
            // getPicture pairs the captured bytes with the watermark bitmap and the camera flags
            // before they are decoded into one bitmap.
            Bitmap photo = PictureHandler.buildBitmapFromByteArray(getPicture(photoBytes));
            // Picture bytes that cannot be decoded fail the save, as for a photo.
            if (photo == null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pictureSavingFailed();
                    }
                });
                return;
            }
            gifVideoEncoder.encodePictureWithGifToVideo(gif, photo);
        }

        @Override
        public void onGifFailed() {
            showInProgress(false, SAVE_TAG);
        }
    };

    /**
     * The loader's bitmap is recycled right after it is copied, so watermarkBitmap holds the only
     * usable copy when createPicture runs.
     */
    private ImageLoader.Target photoTarget = new ImageLoader.Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap) {
            getActivity().runOnUiThread(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void run() {
                    watermarkBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
                    bitmap.recycle();
                    createPicture();
                }
            });
        }

        @Override
        public void onBitmapFailed() {
            showInProgress(false, SAVE_TAG);
        }
    };

    /**
     * Reads every setting from the FocustrainSDK singleton. An empty hashtag or token falls back
     * to the defaults in the string resources.
     */
    private void parseParams() {
        FocustrainSDK sdk = FocustrainSDK.getInstance();

        token = sdk.getToken();

        orientation = sdk.getOrientation();

        imagePath = sdk.getImagePath();
        imageName = sdk.getImageName();
        videoPath = sdk.getVideoPath();

        hashtag = sdk.getHashtag();
        radius = sdk.getRadius();
        loadPublicWatermarks = sdk.loadPublicWatermarks();

        if (TextUtils.isEmpty(hashtag)) hashtag = getString(R.string.default_hashtag);
        if (TextUtils.isEmpty(token)) token = getString(R.string.default_token);
    }

    private void setOrientation(int orientation) {
        // 1 = portrait, 2 = landscape
        if (orientation == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == 2) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Shows the load spinner and loads watermarks for the current position. Without location
     * permission it uses 0,0. With permission but location services off, checkLocation shows a
     * dialog and the load is left to its cancel button. If the worker has no fix yet, 0,0 is used.
     * The sponsor request runs in every case.
     */
    private void refresh() {
        showInProgress(true, LOAD_TAG);
        double lat = 0;
        double lon = 0;
        if (ActivityCompat.checkSelfPermission(getContext(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (checkLocation()) {
                Location location = locationWorker.getCurrentLocation(getContext());
                if (location != null) {
                    lat = location.getLatitude();
                    lon = location.getLongitude();
                }
                watermarkHandler.loadWatermarks(lat, lon);
            }
        } else {
            watermarkHandler.loadWatermarks(lat, lon);
        }

        requestSponsor();
    }

    /**
     * Asks the API for a sponsor image name using the token, and shows the image once it has
     * downloaded.
     */
    private void requestSponsor() {
        ApiClient.sponsorRequest(token, new ApiClient.Callback<SponsorImageResponse>() {
            @Override
            public void onError() {
            }

            @Override
            public void onResponse(SponsorImageResponse response) {
                // The URL is the response name under /images/ on the API host (FocustrainSDK.getApiHost). Errors leave the
                // sponsor image hidden.
                String url = String.format("https://%s/images/%s", FocustrainSDK.getInstance().getApiHost(), response.name);
                ImageLoader.getInstance(getContext()).loadBitmap(url, new ImageLoader.Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap) {
                        // post runs the view update on the UI thread, since the download callback
                        // is not posted there itself.
                        sponsorImage.post(new Runnable() {
                            @Override
                            public void run() {
                                sponsorImage.setVisibility(View.VISIBLE);
                                sponsorImage.setImageBitmap(bitmap);
                            }
                        });
                    }

                    @Override
                    public void onBitmapFailed() {
                    }
                });
            }
        });
    }

    /**
     * Bundles the image bytes with the watermark and the flags PictureHandler needs: import mode,
     * front camera and the camera angle.
     */
    private PictureHandler.Picture getPicture(byte[] bytes) {
        return new PictureHandler.Picture(bytes, watermarkBitmap,
                isImport(), cameraView.isFaceCamera(), cameraView.getAngle());
    }

    /**
     * Import mode is defined by the preview's visibility, so showing or hiding importPreview
     * switches every check that uses this method.
     */
    private boolean isImport() {
        return importPreview.getVisibility() == View.VISIBLE;
    }

    /**
     * Skips the update when the fragment is not added, since getResources needs an attached
     * fragment. The adapter receives a new list, and the pager goes back to the first page when at
     * least one watermark is present.
     */
    private void showWatermarks(List<Watermark> watermarks) {
        if (!isAdded()) {
            return;
        }
        List<Watermark> actualWatermarks = new ArrayList<>();
        int orientation = getResources().getConfiguration().orientation;
        for (Watermark watermark : watermarks) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT
                    && TextUtils.isEmpty(watermark.hashtag2)) {
                actualWatermarks.add(watermark);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE
                    && !TextUtils.isEmpty(watermark.hashtag2)) {
                actualWatermarks.add(watermark);
            } else {
                actualWatermarks.add(watermark);
            }
        }
        mAdapter.setWatermarks(actualWatermarks);
        if (mAdapter.getCount() != 0) {
            mWatermarks.setCurrentItem(0);
        }
    }

    /**
     * True from startVideoRecording until stopVideoRecording clears mMuxer.
     */
    private boolean isVideoRecording() {
        return mMuxer != null;
    }

    private void prepareListeners() {
        prepareImportPhotoListener();
        prepareChangeCameraListener();
        prepareCameraListener();
        prepareRefreshPixmarxListener();
        prepareChangeFlashListener();
    }


    /**
     * Import, camera switch and refresh are ignored during recording; the flash toggle is not.
     */
    private void prepareImportPhotoListener() {
        mImportPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isVideoRecording()) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, RESULT_ALBUM);
                }
            }
        });
    }

    private void prepareChangeCameraListener() {
        mChangeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isVideoRecording()) {
                    cameraView.changeCamera();
                }
            }
        });
    }

    private void prepareCameraListener() {
        cameraActionView.setCameraActionListener(this);
    }

    private void prepareRefreshPixmarxListener() {
        mRefreshPixmarx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isVideoRecording()) {
                    refresh();
                }
            }
        });
    }

    private void prepareChangeFlashListener() {
        mChangeFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // changeCameraFlash returns the icon resource for the new flash mode, which is
                // shown on the button.
                int resId = cameraView.changeCameraFlash();
                mChangeFlashIV.setImageResource(resId);
            }
        });
    }

    /**
     * On devices without a front camera the switch button is INVISIBLE rather than GONE, so it
     * keeps its space in the layout.
     */
    private void checkFrontCamera() {
        boolean hasFrontCamera =
                getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        if (hasFrontCamera) {
            mChangeCamera.setVisibility(View.VISIBLE);
        } else {
            mChangeCamera.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * In import mode the cropped bitmap is encoded to PNG (lossless, so the quality of 100 has no
     * effect) and PictureHandler receives bytes just as from a camera capture. With no cropped
     * bitmap nothing is saved.
     */
    private void createPicture() {
        if (isImport()) {
            if (resultPhoto != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                resultPhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);
                pictureHandler.savePicture(getPicture(stream.toByteArray()));
            }
        } else {
            pictureHandler.savePicture(getPicture(photoBytes));
        }
    }

    /**
     * Crops the picked gallery image through Cropper. On success it swaps the camera view for the
     * preview, which puts the fragment into import mode.
     */
    private void cropImage(Intent data) {
        showInProgress(true, CROP_TAG);
        new Cropper(getContext(), data.getData(), new Cropper.CropListener() {
            @Override
            public void cropped(Bitmap bitmap) {
                resultPhoto = bitmap;
                importPreview.setImageBitmap(resultPhoto);
                importPreview.setVisibility(View.VISIBLE);
                cameraView.setVisibility(View.GONE);
                showInProgress(false, CROP_TAG);
            }

            @Override
            public void error() {
                showInProgress(false, CROP_TAG);
                Toast.makeText(getContext(), R.string.import_error, Toast.LENGTH_SHORT).show();
            }
        }).doCrop();
    }

    /**
     * isPicture decides whether the save spinner is shown; when it is false, the call removes
     * SAVE_TAG instead.
     */
    private void loadImage(Watermark watermark, ImageLoader.Target target, boolean isPicture) {
        showInProgress(isPicture, SAVE_TAG);
        ImageLoader.getInstance(getContext()).load(watermark, target);
    }

    private void loadGif(Watermark watermark, GifLoader.Target target) {
        showInProgress(true, SAVE_TAG);
        GifLoader.getInstance(getContext()).load(watermark, target);
    }

    /**
     * The tag is added or removed on the caller's thread, while the view change is posted to the
     * UI thread. Showing is immediate; hiding waits until the set is empty. For example, removing
     * CROP_TAG while LOAD_TAG is still held keeps the spinner visible.
     */
    private void showInProgress(final boolean isShow, String tag) {
        if (isShow) {
            progressTags.add(tag);
        } else {
            progressTags.remove(tag);
        }
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isShow) {
                        mProgress.setVisibility(View.VISIBLE);
                    } else {
                        if (progressTags.size() == 0) {
                            mProgress.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true when location services are on. Otherwise it shows a dialog that cannot be
     * cancelled and returns false. Settings opens the system location settings; Cancel loads
     * watermarks for coordinates 0,0 under the load spinner.
     */
    private boolean checkLocation() {
        if (!locationWorker.isLocationEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.gps_is_disabled)
                    .setCancelable(false)
                    .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    showInProgress(true, LOAD_TAG);
                    dialog.cancel();
                    watermarkHandler.loadWatermarks(0, 0);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        return true;
    }

    /**
     * Same setup as the GIF variant, except that the video encoder draws a static bitmap and no
     * GIF is restarted.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startVideoRecording(Bitmap bitmap) {
        try {
            mMuxer = new MediaMuxerWrapper(getContext());
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener, cameraView.getVideoWidth(),
                    cameraView.getVideoHeight(), bitmap);
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            mMuxer.prepare();
            mMuxer.startRecording();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no recording is active. Otherwise it stops the muxer, adds its file to the
     * gallery, clears mMuxer so a new recording can start, and counts a video for the watermark.
     */
    private void stopVideoRecording() {
        if (mMuxer != null) {
            mMuxer.stopRecording();
            ImageHelper.galleryAddFile(getContext(), mMuxer.getOutputPath());
            mMuxer = null;
            Toast.makeText(getContext(), R.string.video_saved, Toast.LENGTH_LONG).show();
            StatPreferences.get(getContext()).incrementVideo(currentWatermark.id);
        }
    }

    /**
     * Connects the video encoder to the camera view once that encoder is prepared, and disconnects
     * it when it stops; events from the audio encoder are ignored.
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder) {
                cameraView.setVideoEncoder((MediaVideoEncoder) encoder);
            }
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder) {
                cameraView.setVideoEncoder(null);
            }
        }
    };
}
