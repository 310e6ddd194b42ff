/*
 * Shows a popup of share buttons anchored to the bottom of the screen for one content item, and
 * shares that item by SMS, Weibo or WeChat. The constructor inflates the layout, points every
 * button at one shared click listener and builds the popup. show() then displays it, dims the
 * activity window and registers a dismiss listener that restores full opacity. Each share button
 * runs its share routine and then dismisses the popup. Share data is built only when the generic
 * content is a ContentInfo; the Weibo and WeChat requests are sent from the image loader's
 * completion callback, once the item's small logo has loaded.
 */
package com.obletec.cmlearning.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.application.CMLearningApplication;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.ImageUtils;
import com.obletec.cmlearning.util.UIUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/**
 * 分享弹出框
 */

public class ShareMenu<T> {
    /**
     * Templates with three positional slots: %1$s is the content name, %2$s the lesson URL and
     * %3$s the download URL. shareWeibo and shareSms format SHARE_DESCRIPTION, whose text is the
     * same as SHARE_DESCRIPTION_YOUNG.
     */
    public static final String SHARE_DESCRIPTION_BASIC = "我正在用 #咪咕学堂# 学习《%1$s》，开启你的智慧人生。课程网址：%2$s 咪咕学堂下载地址：%3$s";
    public static final String SHARE_DESCRIPTION_YOUNG = "我正在用 #咪咕学堂·青春版# 学习《%1$s》，开启你的智慧人生。课程网址：%2$s 咪咕学堂·青春版下载地址：%3$s";
    public static final String SHARE_DESCRIPTION = "我正在用 #咪咕学堂·青春版# 学习《%1$s》，开启你的智慧人生。课程网址：%2$s 咪咕学堂·青春版下载地址：%3$s";
    public static final String DOWNLOAD_URL_BASIC = "http://wap.learning.example/emall/p/download.jsp";
    public static final String DOWNLOAD_URL_YOUNG = "http://wap.learning.example/emall/p/young.jsp";
    public static final String DOWNLOAD_URL = "http://wap.learning.example/emall/p/young.jsp";
    /**
     * The content id is appended directly after cid=, so a content id of 123 yields a query of
     * cid=123.
     */
    public static final String LESSON_URL_PREFIX_BASIC = "http://wap.learning.example/emall/p/share.jsp?cid=";
    public static final String LESSON_URL_PREFIX_YOUNG = "http://wap.learning.example/emall/p/enjoy.jsp?cid=";
    public static final String LESSON_URL_PREFIX = "http://wap.learning.example/emall/p/enjoy.jsp?cid=";
    
    private Activity activity;
    private PopupWindow popupWindow;
    private View view;
    private Button btnSms;
    private Button btnWeibo;
    private Button btnSession;
    private Button btnTimeline;
    private Button btnCancel;
    /**
     * The item being shared. Only a ContentInfo instance produces text, links or images; any other
     * type leaves every share routine without a payload.
     */
    private T content;

    /**
     * 分享弹出框的初始化
     *
     * @param activity 传入当前的Activity
     */
    public ShareMenu(Activity activity, T content) {
        this.activity = activity;
        this.content = content;
        // Inflated with no parent because the PopupWindow, not a view hierarchy, holds this view.
        view = LayoutInflater.from(activity).inflate(R.layout.layout_share_popupwindow, null);

        btnSms = (Button) view.findViewById(R.id.btn_sms);
        btnSms.setOnClickListener(onClickListener);
        btnWeibo = (Button) view.findViewById(R.id.btn_weibo);
        btnWeibo.setOnClickListener(onClickListener);
        btnSession = (Button) view.findViewById(R.id.btn_session);
        btnSession.setOnClickListener(onClickListener);
        btnTimeline = (Button) view.findViewById(R.id.btn_timeline);
        btnTimeline.setOnClickListener(onClickListener);
        btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(onClickListener);

        // Full width and content height. The final true makes the popup focusable, so it receives
        // touches and key events while it is shown.
        popupWindow = new PopupWindow(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.ios_style_popup_animation);
        popupWindow.setOutsideTouchable(true);
        // A non-null background lets outside touches dismiss the popup, which also runs the
        // dismiss listener that undims the window.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * @Description:  取消shareMenu
     */
    public void dismiss() {
        // The guard lets callers dismiss unconditionally, as the click listener does after every
        // share.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * 显示分享弹出框
     */
    public void show() {
        // The activity's content view serves only as the window token. With Gravity.BOTTOM and
        // zero offsets, the popup sits at the bottom edge of the screen.
        final View root = activity.findViewById(android.R.id.content);
        int[] location = new int[2];
        root.getLocationOnScreen(location);
        location[1] += root.getHeight();
        popupWindow.showAtLocation(root, Gravity.BOTTOM, 0, 0);
        // Registered on every show. It restores alpha 1 however the popup closes: by the cancel
        // button, after a share, or by an outside tap.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        //设置背景颜色变暗
        backgroundAlpha(0.5f);
    }

    /**
     * Identifies the clicked button by reference against the five buttons; a click from any other
     * view does nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == btnCancel) {
                dismiss();
            } else if (v == btnWeibo) {
                // shareWeibo and shareWX return before the logo finishes loading, so the popup
                // closes before the request is actually sent.
                shareWeibo();
                dismiss();
            } else if (v == btnSession) {
                shareWX(SendMessageToWX.Req.WXSceneSession);
                dismiss();
            } else if (v == btnTimeline) {
                shareWX(SendMessageToWX.Req.WXSceneTimeline);
                dismiss();
            } else if (v == btnSms) {
                shareSms();
                dismiss();
            }

        }
    };

    /**
     * 微博分享
     */
    public void shareWeibo() {
        // The API object is created and registered again on each share rather than kept in a
        // field.
        final IWeiboShareAPI weiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, "YOUR_WEIBO_APP_KEY");
        weiboShareAPI.registerApp();

        // If Weibo is missing or unsupported, a toast is shown. If content is not a ContentInfo,
        // nothing happens at all.
        if (weiboShareAPI.isWeiboAppInstalled() && weiboShareAPI.isWeiboAppSupportAPI()) {
            final WeiboMultiMessage message = new WeiboMultiMessage();
            final ImageObject imageObject = new ImageObject();
            final TextObject textObject = new TextObject();

            if (content instanceof ContentInfo) {
                textObject.text = String.format(SHARE_DESCRIPTION, ((ContentInfo) content).getContentName(), LESSON_URL_PREFIX + ((ContentInfo) content).getContentId(), DOWNLOAD_URL);
                CMImageLoadUtil.loadImage(((ContentInfo) content).getSmallLogoUrl(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // The request is built and sent only in this callback. The started, failed
                        // and cancelled callbacks do nothing, so the share goes out only if the
                        // logo loads.
                        imageObject.setImageObject(bitmap);

                        message.mediaObject = imageObject;
                        message.textObject = textObject;
                        SendMultiMessageToWeiboRequest multiMessageToWeiboRequest = new SendMultiMessageToWeiboRequest();
                        multiMessageToWeiboRequest.multiMessage = message;
                        // Tags the request with the current time in milliseconds as its
                        // transaction id.
                        multiMessageToWeiboRequest.transaction = String.valueOf(System.currentTimeMillis());
                        weiboShareAPI.sendRequest(activity, multiMessageToWeiboRequest);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
            }
        } else {
            UIUtils.showShortToast(R.string.weibo_not_install_or_support);
        }

    }

    /**
     * 微信分享  sendScene-WXSceneSession sendScene-WXSceneTimeline
     *
     * @param sendScene
     */
    public void shareWX(final int sendScene) {
        // Uses the application context, so the API object does not hold a reference to the
        // activity.
        final IWXAPI iwxapi = WXAPIFactory.createWXAPI(CMLearningApplication.getContext(), "YOUR_WX_APP_ID");
        iwxapi.registerApp("YOUR_WX_APP_ID");

        if (iwxapi.isWXAppInstalled() && iwxapi.isWXAppSupportAPI()) {
            final SendMessageToWX.Req req = new SendMessageToWX.Req();
            final WXWebpageObject webpageObject = new WXWebpageObject();

            if (content instanceof ContentInfo) {

                webpageObject.webpageUrl = LESSON_URL_PREFIX + ((ContentInfo) content).getContentId();
                final WXMediaMessage mediaMessage = new WXMediaMessage();
                // Timeline posts get a prefixed title and chat sessions get the bare content name;
                // any other scene value leaves the title unset.
                if(sendScene == SendMessageToWX.Req.WXSceneTimeline) {
                    mediaMessage.title = "咪咕学堂 - " + ((ContentInfo) content).getContentName();
                }else if (sendScene == SendMessageToWX.Req.WXSceneSession) {
                    mediaMessage.title = ((ContentInfo) content).getContentName();
                }
                // Title and description are set before the load starts. The callback adds the
                // thumbnail and the page object, then sends the request.
                mediaMessage.description = ((ContentInfo) content).getDescription();

                CMImageLoadUtil.loadImage(((ContentInfo) content).getSmallLogoUrl(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // The loaded bitmap is converted by ImageUtils into the byte array the
                        // WeChat message expects as its thumbnail.
                        mediaMessage.thumbData = ImageUtils.resizeWXShareThumb(bitmap);
                        req.transaction = "timeline" + System.currentTimeMillis();
                        mediaMessage.mediaObject = webpageObject;
                        req.message = mediaMessage;
                        // The scene comes from the captured final parameter, so the same callback
                        // serves both chat and timeline shares.
                        req.scene = sendScene;
                        iwxapi.sendReq(req);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
            }

        } else {
            UIUtils.showShortToast(R.string.wx_not_install_or_support);
        }


    }

    /**
     * 发信息分享
     */
    public void shareSms() {

        // An smsto: URI with no number opens a messaging app without a recipient, so the user
        // chooses one.
        Uri smsToUri = Uri.parse("smsto:");

        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);

        if (content instanceof ContentInfo) {
            // The sms_body extra fills in the message text. For content that is not a ContentInfo,
            // the composer opens empty.
            intent.putExtra("sms_body", String.format(SHARE_DESCRIPTION, ((ContentInfo) content).getContentName(), LESSON_URL_PREFIX + ((ContentInfo) content).getContentId(), DOWNLOAD_URL));
        }
        activity.startActivity(intent);
    }

    /**
     * 设置窗口背景透明度
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha) {
        // Reads the window attributes, changes their alpha and writes them back. 0.5 dims the
        // whole activity window behind the popup and 1 restores it.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        activity.getWindow().setAttributes(lp);
    }
}
