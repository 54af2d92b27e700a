/*
 * A composite camera control with photo, start-recording and stop-recording buttons plus an mm:ss
 * recording timer, inflated into this FrameLayout. Clicks go to a CameraActionListener, and a
 * start click proceeds only when the listener returns true. The start button then slides to the
 * centre and hides, while the stop button and the timer fade in. Stopping runs the reverse chain
 * through animation listeners: the stop button fades out, the start button slides back, and the
 * photo button fades in last. The timer ticks only after the owner calls start(); a stop click and
 * detaching cancel it.
 */
package com.lanrelia.focustrainsdk.ui.views;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrelia.focustrainsdk.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CameraActionView extends FrameLayout implements View.OnClickListener {

    /**
     * Minutes and seconds only, so the display wraps after an hour: 3 725 000 ms elapsed shows
     * 02:05.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    /**
     * Null until start() first runs.
     */
    private CountDownTimer countDownTimer;

    /**
     * Milliseconds for each fade and slide step.
     */
    private static final long ANIMATION_DURATION = 200;
    private View startVideoRecordingBtn;
    private View stopVideoRecordingBtn;
    private View takePhotoBtn;
    private TextView timer;

    /**
     * May stay null; then start and photo clicks do nothing, and a stop click only animates and
     * cancels the timer.
     */
    private CameraActionListener listener;

    public CameraActionView(@NonNull Context context) {
        super(context);
        init();
    }

    public CameraActionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraActionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setCameraActionListener(CameraActionListener listener) {
        this.listener = listener;
    }

    /**
     * Shared by all constructors. The inflate attaches the layout as children of this view, which
     * is why findViewById on this finds the buttons.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.camer_action_layout, this);
        // The elapsed time is formatted as a time after the epoch, so no zone's offset may shift it.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        startVideoRecordingBtn = findViewById(R.id.btn_start_video);
        stopVideoRecordingBtn = findViewById(R.id.btn_stop_video);
        takePhotoBtn = findViewById(R.id.btn_take_photo);
        timer = (TextView) findViewById(R.id.video_timer);

        startVideoRecordingBtn.setOnClickListener(this);
        stopVideoRecordingBtn.setOnClickListener(this);
        takePhotoBtn.setOnClickListener(this);
    }

    /**
     * Not called by the click handler, so the owner must call it for the timer to tick.
     */
    public void start() {
        // A timer left from an earlier start stops, so only one ticks.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Counts down from a huge value so the elapsed time can be shown as the recording timer
        countDownTimer = new CountDownTimer(Integer.MAX_VALUE, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // millisUntilFinished falls from Integer.MAX_VALUE, so the difference is the
                // elapsed time: after 65 s it is 65 000 ms past the epoch, shown as 01:05.
                Date date = new Date(Integer.MAX_VALUE - millisUntilFinished);
                timer.setText(dateFormat.format(date));
            }

            @Override
            public void onFinish() {
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the ticks, so no more text updates are made to a view that has left the window.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_start_video) {
            if (listener != null) {
                // The buttons change only when the listener returns true; with false they stay as
                // they are.
                if (listener.onVideoRecordingStartClick()) {
                    runStartRecordingAnimation();
                }
            }
        } else if (id == R.id.btn_stop_video) {
            runStopRecordingAnimation();
            // Expects start() to have run, as countDownTimer is used here without a null check.
            countDownTimer.cancel();
            if (listener != null) {
                listener.onVideoRecordingStopClick();
            }
        } else if (id == R.id.btn_take_photo) {
            if (listener != null) {
                listener.onTakePhotoClick();
            }
        }
    }

    private void runStartRecordingAnimation() {
        float startX = startVideoRecordingBtn.getX();
        // Left edge that centres the button: a 1080 px wide view and a 200 px button give 540 -
        // 100 = 440.
        float endX = getMeasuredWidth() / 2 - startVideoRecordingBtn.getMeasuredWidth() / 2;
        // The animation takes offsets from the button's own place.
        TranslateAnimation transition = new TranslateAnimation(0, endX - startX, 0, 0);
        transition.setDuration(ANIMATION_DURATION);
        transition.setAnimationListener(startRecordingAnimationListener);
        startVideoRecordingBtn.startAnimation(transition);
        // The photo button hides at once, with no fade, while recording.
        takePhotoBtn.setVisibility(INVISIBLE);
    }

    private void runStopRecordingAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(ANIMATION_DURATION);
        alphaAnimation.setAnimationListener(stopRecordingAnimationListener);
        stopVideoRecordingBtn.startAnimation(alphaAnimation);
    }

    /**
     * Made visible first so the fade from 0 to 1 can be seen.
     */
    private void showTakePhotoBtn() {
        takePhotoBtn.setVisibility(VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(ANIMATION_DURATION);
        takePhotoBtn.startAnimation(alphaAnimation);
    }

    /**
     * View animations only move the drawing, so the start button's real place never changes; when
     * its slide ends it is hidden and the stop button fades in along with the timer.
     */
    private Animation.AnimationListener startRecordingAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            startVideoRecordingBtn.setVisibility(View.INVISIBLE);
            stopVideoRecordingBtn.setVisibility(View.VISIBLE);
            timer.setVisibility(VISIBLE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setDuration(ANIMATION_DURATION);
            stopVideoRecordingBtn.startAnimation(alphaAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener stopRecordingAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            float startX = getMeasuredWidth() / 2 - startVideoRecordingBtn.getMeasuredWidth() / 2;
            float endX = startVideoRecordingBtn.getX();
            // Offsets from the button's own place, from the centre back to it.
            TranslateAnimation transition = new TranslateAnimation(startX - endX, 0, 0, 0);
            transition.setDuration(ANIMATION_DURATION);
            // Shown as its slide begins, so it is first drawn at the centre and then moves back to
            // its layout position.
            startVideoRecordingBtn.setVisibility(View.VISIBLE);
            stopVideoRecordingBtn.setVisibility(View.INVISIBLE);
            timer.setVisibility(INVISIBLE);
            // Chains the last step of the stop sequence, the photo button fade-in, to the end of
            // this slide.
            transition.setAnimationListener(showTakePhotoListener);
            startVideoRecordingBtn.startAnimation(transition);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener showTakePhotoListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            showTakePhotoBtn();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * onVideoRecordingStartClick returns whether recording may begin; false leaves the buttons
     * unchanged.
     */
    public interface CameraActionListener {
        boolean onVideoRecordingStartClick();

        void onVideoRecordingStopClick();

        void onTakePhotoClick();
    }
}
