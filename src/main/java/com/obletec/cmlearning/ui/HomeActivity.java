/*
 * Hosts the app's four bottom tabs and runs one-off startup work once the layout is set up.
 * onCreate builds the tabs, logs in with stored credentials, asks the server for version info, and
 * may open the start-up ad link or SplashActivity based on preference flags. Two tabs share
 * YoungContentFragment and differ only by the TYPE argument in their bundles. The update result
 * comes back through a callback and is moved to the UI thread before a dialog is built; a forced
 * update leaves the dialog uncancelable and kills the process after opening the download link.
 */
package com.obletec.cmlearning.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.ClientVersionInfo;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.util.PackageUtil;
import com.obletec.cmlearning.util.UIUtils;
import com.obletec.cmlearning.widget.CMFragmentTabHost;

/**
 * 主页
 */
public class HomeActivity extends AbstractActivity {

    CMFragmentTabHost mFragmentTabHost;

    /**
     * Time of the last back press that did not exit; it starts at 0, so the first press always
     * shows the toast.
     */
    long mLastClickMillis;

    public static void showHomeActivity(Activity activity) {
        // Users who have not read the introduction are sent to IntroductionActivity instead of
        // this screen.
        if (!CMPreferenceManager.getInstance().getIntroductionRead()) {
            IntroductionActivity.showIntroductionActivity(activity);
        } else {
            Intent intent = new Intent(activity, HomeActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initUI();
        login();
        checkUpdate();
        // The ad flag is cleared right after opening the link, so the ad page opens only once per
        // click.
        if (CMPreferenceManager.getInstance().getStartUpADIsClick()) {
            CMWebViewActivity.showCMWebViewActivity(HomeActivity.this, CMPreferenceManager.getInstance().getStartUpADLinkUrl());
            CMPreferenceManager.getInstance().setStartUpADIsClick(false);
        }
        if (CMPreferenceManager.getInstance().getChosenHintRead()) {
            SplashActivity.showSplashActivity(mContext);
        }
    }

    private void initUI() {
        mFragmentTabHost = (CMFragmentTabHost) findViewById(android.R.id.tabhost);
        mFragmentTabHost.setup(mContext, getSupportFragmentManager(), R.id.realtabcontent);
        mFragmentTabHost.getTabWidget().setDividerDrawable(null);

        mFragmentTabHost.addTab(getTab(MyLessonFragment.TAG, R.string.my_class, R.drawable.ic_tab_my), MyLessonFragment.class, null);

        Bundle chosenBundle = new Bundle();
        chosenBundle.putString(YoungContentFragment.TYPE, YoungContentFragment.TYPE_CHOSEN);
        // The "chosen" and "category" tags are plain strings and must match the tag passed to
        // setCurrentTabByTag below.
        mFragmentTabHost.addTab(getTab("chosen", R.string.chosen_class, R.drawable.ic_tab_chosen), YoungContentFragment.class, chosenBundle);

        Bundle categoryBundle = new Bundle();
        categoryBundle.putString(YoungContentFragment.TYPE, YoungContentFragment.TYPE_CATEGORY);
        mFragmentTabHost.addTab(getTab("category", R.string.lesson_category, R.drawable.ic_tab_category), YoungContentFragment.class, categoryBundle);

        mFragmentTabHost.addTab(getTab(AccountSettingFragment.TAG, R.string.account_setting, R.drawable.ic_tab_setting), AccountSettingFragment.class, null);

        mFragmentTabHost.setCurrentTabByTag(CategoryFragment.TAG);
        // The last call decides the starting tab, so the app opens on "chosen".
        mFragmentTabHost.setCurrentTabByTag("chosen");
    }

    /**
     * Builds a tab whose indicator is an inflated layout holding the icon and the text.
     */
    private TabHost.TabSpec getTab(String tag, int indicator, int icon) {
        View layout = LayoutInflater.from(mContext).inflate(R.layout.layout_tab, null);
        ImageView tabIcon = (ImageView) layout.findViewById(R.id.iv_icon);
        TextView tabText = (TextView) layout.findViewById(R.id.tv_indicator);
        tabIcon.setImageResource(icon);
        tabText.setText(indicator);
        return mFragmentTabHost.newTabSpec(tag).setIndicator(layout);
    }

    @Override
    public void onBackPressed() {
        // Example: a second press 2500 ms after the first finishes the activity; at 3500 ms the
        // timer restarts and the toast shows again.
        if (System.currentTimeMillis() - mLastClickMillis < 3000) {
            finish();
        } else {
            mLastClickMillis = System.currentTimeMillis();
            UIUtils.showShortToast(R.string.click_again_exit);
        }
    }

    private void login() {
        // Login is only attempted when both a username and a password are stored; both callbacks
        // ignore the result.
        if (!TextUtils.isEmpty(CMPreferenceManager.getInstance().getUsername()) &&
                !TextUtils.isEmpty(CMPreferenceManager.getInstance().getPassword())) {
            CMRequestManager.login(CMPreferenceManager.getInstance().getUsername(),
                    CMPreferenceManager.getInstance().getPassword(), new CMRequestManager.LoginCallback() {

                        @Override
                        public void onResult() {

                        }

                        @Override
                        public void onResultError(Result.ResultInfo error) {

                        }
                    });
        }
    }

    private void checkUpdate() {
        CMRequestManager.checkUpdate(new CMRequestManager.CheckUpdateCallback() {
            @Override
            public void onResult(final ClientVersionInfo clientVersionInfo) {
                // The dialog is built on the UI thread, since the callback thread is not
                // guaranteed to be it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateDialog(clientVersionInfo);
                    }
                });
            }

            @Override
            public void onResultError(Result.ResultInfo error) {

            }
        });
    }

    private void showUpdateDialog(final ClientVersionInfo clientVersionInfo) {
        String currentVersion = PackageUtil.getVersionName();
        final String newVersion = clientVersionInfo.getFormattedUpdateVersion();
        // Any string difference shows the dialog, not just a higher version; equal strings such as
        // "2.1.0" and "2.1.0" show nothing.
        if (!currentVersion.equals(newVersion)) {
            // Writing the comparison as "1".equals(...) keeps a null flag from throwing and counts
            // it as optional.
            final boolean mustUpdate = "1".equals(clientVersionInfo.getMustUpdate()) ;
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setTitle(getString(R.string.find_new_version) + clientVersionInfo.getFormattedUpdateVersion());
            dialog.setMessage(clientVersionInfo.getUpdateMessage());
            dialog.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Uri uri = Uri.parse(clientVersionInfo.getDownloadUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                    // After the browser is started for the download, a forced update ends the
                    // app's own process.
                    if (mustUpdate) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            });
            // An optional update gets a cancel button that just dismisses; a forced one has no
            // cancel button and ignores back and outside taps.
            if (!mustUpdate) {
                dialog.setNegativeButton(R.string.cancel, null);
            } else {
                dialog.setCancelable(false);
            }
            dialog.show();
        }
    }
}
