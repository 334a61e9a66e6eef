/*
 * Shows a splash screen for about three seconds, then opens TutorialActivity and finishes.
 * onCreate sets up the Universal Image Loader singleton and loads a bundled drawable in the
 * background, making it the container's background once it arrives. It also starts a Lottie
 * animation and a sound, records a start time and posts updateTimerThread. That runnable reposts
 * itself on the main-thread Handler until the countdown reaches zero. onDestroy removes the
 * runnable and stops the animation and the MediaPlayer.
 */
package com.welnoza.qrhunter.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.welnoza.qrhunter.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class SplashActivity extends AppCompatActivity {


    MediaPlayer mMediaPlayer;

    ImageLoader imgLoaderReltive;
    ImageLoaderConfiguration config;
    DisplayImageOptions options;

    RelativeLayout container;
    LottieAnimationView animgetTresure;


    /**
     * Length of the countdown in seconds; updateTimerThread compares whole elapsed seconds against
     * it.
     */
    public static int countTime = 3;

    Handler timerHandler = new Handler();
    long startTime = 0;
    long timeInMilliseconds = 0;
    /**
     * Nothing here changes timeSwapBuff, so updatedTime is simply the time since startTime.
     */
    long timeSwapBuff = 0;
    long updatedTime = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_activity);
        container = findViewById(R.id.container);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_launcher_background) // resource or drawable
                .showImageForEmptyUri(R.drawable.ic_launcher_background) // resource or drawable
                .showImageOnFail(R.drawable.ic_launcher_background) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();



        config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();

        // The loader is a process-wide singleton and must be initialised with config before
        // loadImage below is called on it.
        imgLoaderReltive.getInstance().init(config);


        imgLoaderReltive.getInstance().loadImage("drawable://2130837710", new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // Runs only after decoding finishes, so the background appears some time after
                // onCreate has returned.
                container.setBackgroundDrawable(new BitmapDrawable(loadedImage));


            }
        });

        mMediaPlayer = MediaPlayer.create(this, R.raw.tresure_plus);
        animgetTresure = findViewById(R.id.animgetTresure);

        animgetTresure.playAnimation();
        mMediaPlayer.start();

        // uptimeMillis is used as the base because it does not jump when the wall clock is
        // changed.
        startTime = SystemClock.uptimeMillis();
        timerHandler.postDelayed(updateTimerThread, 0);

    }

    Runnable updateTimerThread = new Runnable() {

        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Integer division floors elapsed time to whole seconds. With countTime 3, a run at
            // 2900 ms gives 3 - 2 = 1 and reposts. A run at 3000 ms gives 0, and a late one gives
            // -1, whose remainder is also -1, so both fall to the else branch.
            int secs = (int) (countTime - (updatedTime / 1000));
            int mins = secs / 60;
            secs = secs % 60;

            if ((secs % 60) > 0) {

                // Polling every 200 ms means the switch happens at most about 200 ms after the
                // three seconds elapse.
                timerHandler.postDelayed(this, 200);

            } else {
                timerHandler.removeCallbacks(updateTimerThread);
                Intent i = new Intent(getApplicationContext(), TutorialActivity.class);
                startActivity(i);
                finish();

            }

        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Removing the runnable first stops a pending tick from starting TutorialActivity
            // after this activity is gone.
            timerHandler.removeCallbacks(updateTimerThread);
            animgetTresure.cancelAnimation();
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
            }
        } catch (Exception e) {
        }

    }
}
