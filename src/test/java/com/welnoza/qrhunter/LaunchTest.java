package com.welnoza.qrhunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.welnoza.qrhunter.activity.SplashActivity;
import com.welnoza.qrhunter.activity.TutorialActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void splashShowsItsBackgroundThenOpensTheTutorialAfterThreeSeconds() throws Exception {
        Phone.sound();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        View container = splash.findViewById(R.id.container);
        Phone.waitFor(() -> container.getBackground() instanceof BitmapDrawable);
        assertEquals(0xff1a237e, ((BitmapDrawable) container.getBackground()).getBitmap().getPixel(0, 0));

        Phone.passTime(Duration.ofMillis(2500));
        assertNull(Phone.nextScreen(splash));
        Phone.passTime(Duration.ofMillis(600));
        Phone.open(splash, TutorialActivity.class);
    }
}
