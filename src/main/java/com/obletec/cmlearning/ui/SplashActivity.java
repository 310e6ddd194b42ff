/*
 * Shows a start-up ad image for a fixed delay and then closes itself. If a cached file for the
 * stored picture URL decodes to a positive size, it is displayed. When a link URL is also stored,
 * tapping the image only records a click flag in preferences. StartUpADUtil.requestData() is
 * called on every normal start, and the back key is ignored, so only the timer ends the screen.
 */
package com.obletec.cmlearning.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.ad.StartUpADUtil;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.util.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AbstractActivity {
    public static void showSplashActivity(Activity activity) {
        Intent intent = new Intent(activity, SplashActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The display time in milliseconds, which is three seconds.
     */
    long                mTimeMillis = 3000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the intent carries this flag, the activity finishes without a layout, an ad request
        // or a timer.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            setContentView(R.layout.activity_splash);

            ImageView adImg = (ImageView) findViewById(R.id.ad_img);
            String picUrl = CMPreferenceManager.getInstance().getStartUpADPicUrl();
            if (!TextUtils.isEmpty(picUrl)) {
                try {
                    // The cached file is looked up under the URL-encoded picture URL, used as the
                    // file name inside the ad cache directory.
                    String picName = URLEncoder.encode(picUrl, "utf-8");
                    File file = new File(ImageUtils.getADStartUpCachePath() + "/" + picName);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds, only the size is read, without allocating pixels. A
                    // missing or undecodable file gives a non-positive size, so it is skipped.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options); // 读取图片长宽
                    int width = options.outWidth;
                    int height = options.outHeight;
                    if (file.exists() && width > 0 && height > 0) {
                        try {
                            InputStream inputStream = new FileInputStream(file);
                            Drawable drawable = Drawable.createFromStream(inputStream, null);
                            inputStream.close();
                            adImg.setImageDrawable(drawable);

                            // The listener only sets the click flag. It does not open the link or
                            // close the screen.
                            if (!TextUtils.isEmpty(CMPreferenceManager.getInstance().getStartUpADLinkUrl())) {
                                adImg.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CMPreferenceManager.getInstance().setStartUpADIsClick(true);
                                    }
                                });
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // Runs whether or not an image was shown.
            StartUpADUtil.requestData();

            schedule();
        }
    }

    /**
     * The TimerTask runs on the Timer's own thread after mTimeMillis. It calls finish() and then
     * cancels the Timer so its thread ends.
     */
    private void schedule() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
                timer.cancel();
            }
        }, mTimeMillis);
    }

    /**
     * Left empty so the back key cannot skip the countdown.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }
}
