package com.obletec.cmlearning.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obletec.cmlearning.R;
import com.obletec.cmlearning.bean.Gender;
import com.obletec.cmlearning.bean.Group;
import com.obletec.cmlearning.bean.User;

/**
 * 图片加载（Universal Image Loader，在CMLearningApplication中初始化）
 */
public class CMImageLoadUtil {
    /**
     * 内存和磁盘都缓存
     */
    private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * 显示图片：http地址、file://地址，或本地绝对路径（自动加file://）
     */
    public static void displayImage(String uri, ImageView imageView) {
        ImageLoader.getInstance().displayImage(toImageUri(uri), imageView, OPTIONS);
    }

    /**
     * 显示用户头像；没有头像或加载失败时按性别显示默认头像
     */
    public static void displayAvatar(User user, ImageView imageView) {
        // Falls back to the unknown-user image when the user is null or the sex id matches neither
        // gender constant.
        int defaultAvatar = R.drawable.ic_user_unknown;
        String userIcon = null;
        if (user != null) {
            userIcon = user.getUserIcon();
            // Calling equals on the constant keeps a null sex id from throwing.
            if (Gender.GENDER_MALE.equals(user.getSexId())) {
                defaultAvatar = R.drawable.ic_avatar_male;
            } else if (Gender.GENDER_FEMALE.equals(user.getSexId())) {
                defaultAvatar = R.drawable.ic_avatar_female;
            }
        }
        ImageLoader.getInstance().displayImage(toImageUri(userIcon), imageView, getDefaultOptions(defaultAvatar));
    }

    /**
     * 显示圈子头像；没有头像或加载失败时显示默认圈子头像
     */
    public static void displayGroupAvatar(Group group, ImageView imageView) {
        // A null group gives a null URI, which the loader shows as the empty-URI placeholder set
        // below.
        String avatar = group == null ? null : group.getAvatar();
        ImageLoader.getInstance().displayImage(toImageUri(avatar), imageView,
                getDefaultOptions(R.drawable.ic_group_avatar_default));
    }

    /**
     * 只加载图片，结果交给listener
     */
    public static void loadImage(String uri, ImageLoadingListener listener) {
        ImageLoader.getInstance().loadImage(toImageUri(uri), OPTIONS, listener);
    }

    private static DisplayImageOptions getDefaultOptions(int defaultRes) {
        // cloneFrom copies the caching flags of OPTIONS first, so the placeholder options still
        // cache in memory and on disk.
        return new DisplayImageOptions.Builder()
                .cloneFrom(OPTIONS)
                .showImageOnLoading(defaultRes)
                .showImageForEmptyUri(defaultRes)
                .showImageOnFail(defaultRes)
                .build();
    }

    private static String toImageUri(String uri) {
        if (uri != null && uri.startsWith("/")) {
            return "file://" + uri;
        }
        return uri;
    }
}
