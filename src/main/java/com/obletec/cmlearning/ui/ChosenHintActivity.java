/*
 * Shows a first-run hint made of two full-screen images, stepped through by tapping. The first tap
 * swaps to the second image, and the second tap records the hint as read and closes the screen.
 * The static launcher starts it only while that flag is unset, and in the same call also starts
 * either the introduction or the splash screen, depending on the introduction flag.
 */
package com.obletec.cmlearning.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.db.CMPreferenceManager;

public class ChosenHintActivity extends AbstractActivity {

    public static void showChosenHintActivity(final Activity activity) {
        if (!CMPreferenceManager.getInstance().getChosenHintRead()) {
            final Intent intent = new Intent(activity, ChosenHintActivity.class);
            activity.startActivity(intent);
            // This activity is started after the hint, so in the default launch mode it sits above
            // the hint in the back stack.
            if (!CMPreferenceManager.getInstance().getIntroductionRead()) {
                IntroductionActivity.showIntroductionActivity(activity, false);
            } else {
                SplashActivity.showSplashActivity(activity);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image is built in code, not inflated from a layout.
        mImageView = new ImageView(this);
        mImageView.setLayoutParams(new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImageView.setImageResource(R.drawable.ic_chosen_hint_category);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replacing the listener makes the next tap run the finishing step instead of this
                // one.
                mImageView.setImageResource(R.drawable.ic_chosen_hint_tab);
                mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is set only here, so leaving before the second tap brings the
                        // hint back on the next launch.
                        CMPreferenceManager.getInstance().setChosenHintRead(true);
                        finish();
                    }
                });
            }
        });
        setContentView(mImageView);
    }

    ImageView mImageView;
}
