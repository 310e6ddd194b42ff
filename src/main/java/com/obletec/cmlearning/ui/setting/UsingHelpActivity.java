/*
 * Shows the static help screen from the activity_using_help layout, whose back button closes it;
 * other screens open it through showUsingHelpActivity.
 */
package com.obletec.cmlearning.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;

/**
 * 使用帮助
 */
public class UsingHelpActivity extends AbstractActivity {

    /**
     * Builds an explicit intent for this activity and starts it from the caller's context.
     */
    public static void showUsingHelpActivity(Context context) {
        Intent intent = new Intent(context, UsingHelpActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_using_help);
        // The back button only finishes this activity, returning to the screen that started it.
        findViewById(R.id.ibtn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
