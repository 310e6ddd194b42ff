/*
 * Shows the about screen: a back button that closes it and a version line built from a string
 * resource. Other screens open it through the static helper, which needs only a Context.
 */
package com.obletec.cmlearning.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.util.PackageUtil;

/**
 * 关于
 */
public class AboutCMLearningActivity extends AbstractActivity {

    public static void showAboutCMLearningActivity(Context context) {
        Intent intent = new Intent(context, AboutCMLearningActivity.class);
        // No flags are added, so a non-Activity Context would need FLAG_ACTIVITY_NEW_TASK for this
        // call to succeed.
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_cmlearning);
        // Runs after setContentView, because initUI looks up views in that layout.
        initUI();
    }

    private void initUI() {
        findViewById(R.id.ibtn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        // Fills the account_version_ string's placeholder with the name returned by
        // PackageUtil.getVersionName.
        tvVersion.setText(getString(R.string.account_version_, PackageUtil.getVersionName()));
    }
}
