/*
 * Dispatches a link string from a message. A cmlearning link picks a detail screen by its host and
 * passes the id query parameter as a long; any other string starting with http opens in
 * CMWebViewActivity. Empty input and links that match nothing do nothing.
 */
package com.obletec.cmlearning.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.obletec.cmlearning.ui.CMWebViewActivity;
import com.obletec.cmlearning.ui.group.CommentDetailActivity;
import com.obletec.cmlearning.ui.group.TopicDetailActivity;

/**
 * 处理消息中的链接：cmlearning://topic?id=N 打开话题详情，cmlearning://comment?id=N 打开评论详情，
 * http链接用内置浏览器打开
 */
public class CMSchemeUtil {
    public static final String SCHEME = "cmlearning";
    public static final String HOST_TOPIC = "topic";
    public static final String HOST_COMMENT = "comment";

    public static void handleHref(Context context, String href) {
        if (TextUtils.isEmpty(href)) {
            return;
        }
        Uri uri = Uri.parse(href);
        if (SCHEME.equals(uri.getScheme())) {
            String id = uri.getQueryParameter("id");
            if (HOST_TOPIC.equals(uri.getHost())) {
                TopicDetailActivity.showTopicDetailActivity(context, Long.parseLong(id));
            } else if (HOST_COMMENT.equals(uri.getHost())) {
                CommentDetailActivity.showCommentDetailActivity(context, Long.parseLong(id));
            }
        } else if (href.startsWith("http")) {
            CMWebViewActivity.showCMWebViewActivity(context, href);
        }
    }
}
