/*
 * Shows a four-page tutorial in a ViewPager with a card-flip transition. It moves on to
 * CertificationActivity when btnNext is pressed, or at once if a stored "TUTORIAL" flag says the
 * tutorial was already read. btnNext writes that flag as "READ", so later launches pass straight
 * through onCreate to the next screen.
 */
package com.welnoza.qrhunter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.welnoza.qrhunter.R;
import com.welnoza.qrhunter.fragment.SectionsPagerAdapter;
import com.welnoza.qrhunter.fragment.TutorialFragmentA;
import com.welnoza.qrhunter.fragment.TutorialFragmentB;
import com.welnoza.qrhunter.fragment.TutorialFragmentC;
import com.welnoza.qrhunter.fragment.TutorialFragmentD;
import com.welnoza.qrhunter.utils.CustomSharedPre;
import com.wajahatkarim3.easyflipviewpager.CardFlipPageTransformer;

public class TutorialActivity extends AppCompatActivity {
    private static final String TAG = "TutorialActivity";

    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    private TutorialFragmentA mFragmentA;
    private TutorialFragmentB mFragmentB;
    private TutorialFragmentC mFragmentC;
    private TutorialFragmentD mFragmentD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);
        mViewPager = findViewById(R.id.pager);


        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A limit of 3 keeps three pages beside the current one alive, so all four tutorial
        // fragments stay created while swiping.
        mViewPager.setOffscreenPageLimit(3);

        // Posting defers this until the pager has been attached and laid out. The casts assume the
        // adapter puts fragments A to D at positions 0 to 3 in that order.
        mViewPager.post(new Runnable() {

            @Override
            public void run() {

                mViewPager.setCurrentItem(0);

                mFragmentA = (TutorialFragmentA) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
                mFragmentB = (TutorialFragmentB) mSectionsPagerAdapter.instantiateItem(mViewPager, 1);
                mFragmentC = (TutorialFragmentC) mSectionsPagerAdapter.instantiateItem(mViewPager, 2);
                mFragmentD = (TutorialFragmentD) mSectionsPagerAdapter.instantiateItem(mViewPager, 3);

            }

        });

        CardFlipPageTransformer cardFlipPageTransformer = new CardFlipPageTransformer();
        cardFlipPageTransformer.setScalable(false);
        // Passed to the transformer as a plain int; the choice of direction is left to that
        // library.
        cardFlipPageTransformer.setFlipOrientation(2);
        mViewPager.setPageTransformer(true, cardFlipPageTransformer);

        String tutorialSur = CustomSharedPre.GetShared(TutorialActivity.this, "TUTORIAL");
        // Any stored value other than an empty string or "fail" counts as read. The layout is
        // still inflated first, but the activity finishes straight away.
        if(!tutorialSur.equals("") && !tutorialSur.equals("fail")){
            Intent i = new Intent(getApplicationContext(), CertificationActivity.class);
            startActivity(i);
            TutorialActivity.this.finish();
        }

    }

    /**
     * Takes a View so it can serve as a click handler. It stores the flag before leaving, so the
     * next launch of this activity skips the tutorial.
     */
    public void btnNext(View v) {
        CustomSharedPre.putSharedPreference(TutorialActivity.this, "TUTORIAL", "READ");
        Intent i = new Intent(getApplicationContext(), CertificationActivity.class);
        startActivity(i);
        TutorialActivity.this.finish();
    }
}
