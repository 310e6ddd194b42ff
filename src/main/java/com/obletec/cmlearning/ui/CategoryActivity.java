/*
 * Hosts CategoryFragment in the flyt_content container. The fragment is added only on the first
 * creation, and the true argument selects its back-button form.
 */
package com.obletec.cmlearning.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;

/**
 * 课程分类页，显示带返回按钮的CategoryFragment
 */
public class CategoryActivity extends AbstractActivity {

    public static void showCategoryActivity(Context context) {
        Intent intent = new Intent(context, CategoryActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        // 重建时碎片已由FragmentManager恢复
        if (savedInstanceState == null) {
            // Tagged with CategoryFragment.TAG, so the fragment can be found again through the
            // FragmentManager.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.flyt_content, CategoryFragment.newInstance(true), CategoryFragment.TAG)
                    .commit();
        }
    }
}
