/*
 * Shows a drop-down of five course categories under an anchor view and highlights the current one.
 * A tap closes the popup, can save the chosen id and then calls one of five callback methods.
 * Names come from one string array; ids come from a debug or release array chosen by the stored
 * platform flag. All three arrays are matched by position.
 */
package com.obletec.cmlearning.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.db.CMPreferenceManager;

/**
 * 选择课程分类弹出框
 */
public class ChooseCategoryPopupWindow {

    /**
     * 选中分类的回调，顺序同 lesson_category_name：综合、英语、学校、职场、少儿
     */
    public interface IChooseCategory {
        void onChooseSynthetic();
        void onChooseEnglish();
        void onChooseSchool();
        void onChooseCareer();
        void onChooseKid();
    }

    /**
     * 在anchor下方弹出分类列表，当前分类显示为选中
     *
     * @param lessonCategory 当前分类id
     * @param isSaveCategory true时把选中的分类id存入CMPreferenceManager
     */
    public static void showChooseCategory(Activity activity, View anchor, String lessonCategory,
            final IChooseCategory iChooseCategory, final boolean isSaveCategory) {
        // 分类id与ChosenLessonFragment一样按存储的平台选择
        final String[] categoryId;
        // Both id arrays, and lesson_category_name, need at least five entries, because the loop
        // below reads index 0 to 4 from each.
        if (CMPreferenceManager.getInstance().getDebugPlatform()) {
            categoryId = activity.getResources().getStringArray(R.array.debug_lesson_category_id);
        } else {
            categoryId = activity.getResources().getStringArray(R.array.release_lesson_category_id);
        }
        String[] categoryName = activity.getResources().getStringArray(R.array.lesson_category_name);

        View view = LayoutInflater.from(activity).inflate(R.layout.layout_choose_category, null);
        // The true argument makes the popup focusable, so it takes key events and the back key can
        // close it.
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.ios_style_popup_animation);
        popupWindow.setOutsideTouchable(true);
        // 设置背景后点击外部和返回键才能关闭
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Index i joins this view id, the name and id arrays, and the switch case below.
        // Reordering any one of them sends taps to the wrong category.
        int[] ids = {R.id.tv_synthetic, R.id.tv_english, R.id.tv_school, R.id.tv_career, R.id.tv_kid};
        for (int i = 0; i < ids.length; i++) {
            final int index = i;
            TextView textView = (TextView) view.findViewById(ids[i]);
            textView.setText(categoryName[i]);
            // Compares the array entry with the given id, so a null lessonCategory selects no tile
            // instead of throwing.
            textView.setSelected(categoryId[i].equals(lessonCategory));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closed before saving and calling back, so the callback runs with the popup
                    // already gone.
                    popupWindow.dismiss();
                    if (isSaveCategory) {
                        // Saved before the callback runs, so the callback can already read the new
                        // category from preferences.
                        CMPreferenceManager.getInstance().setLessonCategory(categoryId[index]);
                    }
                    switch (index) {
                    case 0:
                        iChooseCategory.onChooseSynthetic();
                        break;
                    case 1:
                        iChooseCategory.onChooseEnglish();
                        break;
                    case 2:
                        iChooseCategory.onChooseSchool();
                        break;
                    case 3:
                        iChooseCategory.onChooseCareer();
                        break;
                    case 4:
                        iChooseCategory.onChooseKid();
                        break;
                    }
                }
            });
        }
        popupWindow.showAsDropDown(anchor);
    }
}
