/*
 * Checks the app's first screens with native graphics, so decoded bitmaps give real pixel colours.
 * It covers the splash background, the splash handing off to the tutorial after about three
 * seconds, and the four tutorial pages. It also checks that once the tutorial is read, the app
 * goes straight to sign-in. The expected colours are the top-left pixels of each image.
 */
package com.welnoza.qrhunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.welnoza.qrhunter.activity.CertificationActivity;

import com.welnoza.qrhunter.activity.SplashActivity;
import com.welnoza.qrhunter.activity.TutorialActivity;
import com.welnoza.qrhunter.utils.CustomSharedPre;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes getPixel return the decoded image's real colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void splashShowsItsBackgroundThenOpensTheTutorialAfterThreeSeconds() throws Exception {
        Phone.sound();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        View container = splash.findViewById(R.id.container);
        // The background arrives as a bitmap once loading ends; only then is its first pixel
        // checked.
        Phone.waitFor(() -> container.getBackground() instanceof BitmapDrawable);
        assertEquals(0xff1a237e, ((BitmapDrawable) container.getBackground()).getBitmap().getPixel(0, 0));

        // 2500 ms opens nothing, and another 600 ms (3100 in all) must open the tutorial, so the
        // delay lies between those two times.
        Phone.passTime(Duration.ofMillis(2500));
        assertNull(Phone.nextScreen(splash));
        Phone.passTime(Duration.ofMillis(600));
        Phone.open(splash, TutorialActivity.class);
    }

    @Test
    public void tutorialShowsItsFourPagesAndOnceReadGoesStraightToSignIn() throws Exception {
        Phone.sound();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Three seconds of looper time bring up the tutorial.
        Phone.passTime(Duration.ofSeconds(3));
        TutorialActivity tutorial = Phone.open(splash, TutorialActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.pager);
        int[] pages = {0xffc62828, 0xff2e7d32, 0xff1565c0, 0xff6a1b9a};
        for (int i = 0; i < pages.length; i++) {
            // Each page is selected and given a second to settle before its fragment is taken.
            pager.setCurrentItem(i);
            Phone.passTime(Duration.ofSeconds(1));
            // instantiateItem returns the page fragment for position i.
            Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, i);
            ImageView image = page.getView().findViewById(R.id.imageView8);
            Phone.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
            assertEquals(pages[i], ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
        }

        // Next marks the tutorial as read in the shared preferences and opens sign-in.
        tutorial.btnNext(null);
        assertEquals("READ", CustomSharedPre.GetShared(tutorial, "TUTORIAL"));
        Phone.open(tutorial, CertificationActivity.class);

        // A tutorial opened later forwards to sign-in at once and finishes itself.
        TutorialActivity later = Robolectric.setupActivity(TutorialActivity.class);
        assertEquals(CertificationActivity.class.getName(), Phone.nextScreen(later));
        assertTrue(later.isFinishing());
    }
}
