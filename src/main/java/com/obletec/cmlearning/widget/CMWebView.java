/*
 * Renders app pages in a WebView and links it to the host activity's native screens. Every load
 * passes through loadUrl(String, Map), which adds device, network and, for the app's own hosts
 * only, login headers, and picks a cache mode from checkCategoryRequestTime. CMWebViewClient turns
 * links with the OBLETEC_PREFIX prefix into native screens and shows the error layer on failure.
 * CMWebChromeClient reports title and progress to ICMWebView, hides the loading and error layers,
 * and swaps the activity's content view for fullscreen video. setContext must be called before
 * fullscreen video can show, because the activity and the content view to restore come from there.
 */
package com.obletec.cmlearning.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.event.RefreshWebViewEvent;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.ui.CMWebViewActivity;
import com.obletec.cmlearning.ui.CategoryActivity;
import com.obletec.cmlearning.ui.ChosenLessonFragment;
import com.obletec.cmlearning.ui.lesson.LessonCategoryActivity;
import com.obletec.cmlearning.ui.lesson.LessonDetailActivity;
import com.obletec.cmlearning.ui.lesson.LessonSearchActivity;
import com.obletec.cmlearning.ui.login.LoginActivity;
import com.obletec.cmlearning.util.DeviceUtil;
import com.obletec.cmlearning.util.NetworkUtil;
import com.obletec.cmlearning.util.PackageUtil;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 *  内置WebView
 */
public class CMWebView extends WebView{

    /**
     * 咪咕阅读URL前缀
     */
    public static final String OBLETEC_PREFIX = "http://wap.obletec.com/emall/p/app/view_page";

    /**
     * The fullscreen view, its container and its callback are set together in onShowCustomView; a
     * non-null mCustomView means fullscreen is showing.
     */
    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    /**
     * 如果为true,点击超链接在新的Activity中打开
     */
    private boolean mOpenInNewActivity = false;

    /**
     * Both layers are child views added in init; the loading layer starts visible and the error
     * layer starts hidden.
     */
    private LinearLayout mLlytLoading;
    private LinearLayout mLlytNetworkError;

    /**
     * Null until setContext is called; onShowCustomView and onHideCustomView use it without a null
     * check.
     */
    private Activity mContext;
    /**
     * The view that onHideCustomView puts back as the activity's content when fullscreen ends.
     */
    private View mContentView;

    /**
     * 记录按下X坐标
     */
    private float mPointerX;
    /**
     * Optional; onTouchEvent checks for null, so without it touch handling only reaches super.
     */
    private SwipyRefreshLayout mSwipyRefreshLayout;
    /**
     * 如果为true代表页面加载存在错误
     */
    private boolean mIsReceiveError = false;

    /**
     * 分类Url对应的请求时间
     * <请求url, 请求时间>
     */
    private Map<String, Long> mCategoryRequestTimeMillis = new HashMap<>();

    /**
     * Optional listener for title and progress; each callback checks for null.
     */
    private ICMWebView mICMWebView;

    public CMWebView(Context context) {
        super(context);
        init();
    }

    public CMWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Gets the page title and each progress value (0 to 100) forwarded from CMWebChromeClient.
     */
    public interface ICMWebView{
        void onReceiveTitle(String title);
        void onReceiveProgress(int progress);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering only while attached means a RefreshWebViewEvent reaches only views that are
        // on screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers this on the main thread by its method name; the reload goes through this
     * class's loadUrl, so headers and cache mode are worked out again.
     */
    public void onEventMainThread(final RefreshWebViewEvent refreshWebViewEvent) {
        loadUrl(getUrl());
    }

    @Override
    public void loadUrl(String url) {
        Map<String, String> additionalHttpHeaders = new HashMap<>();
        // A new mutable map is needed because the two-argument overload puts headers into the map
        // it is given; a map that rejects put would throw there.
        loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // 设置渠道号
        additionalHttpHeaders.put("X-Channel-Code", PackageUtil.getUmengChannelFromManifest());
        // Device headers go to every host; only the headers guarded by ownHost below stay limited
        // to the app's servers.
        additionalHttpHeaders.put("Client-Agent", DeviceUtil.getClientAgent());
        additionalHttpHeaders.put("ClientHash", DeviceUtil.getClientHash());
        additionalHttpHeaders.put("terminalUniqueId", DeviceUtil.getDeviceId());
        additionalHttpHeaders.put("CMLearningApplication", DeviceUtil.getDeviceId());
        // tokenId、tId与userid只发给本应用的服务器
        boolean ownHost = isOwnHost(url);
        // userid is added only when a user is logged in with a positive id; an id of 0 or less
        // sends no header.
        if (ownHost && null != UserManager.getInstance().getUser() && 0 < UserManager.getInstance().getUser().getId()) {
            additionalHttpHeaders.put("userid", UserManager.getInstance().getUser().getId() + "");
        }
        //根据当前网络类型设置x-up-bear-typ请求头，若为wifi则传"WLAN"，否则传"UNKNOWN"
        if (NetworkUtil.isWifiAvailable()) {
            additionalHttpHeaders.put("x-up-bear-typ","WLAN");
        } else {
            additionalHttpHeaders.put("x-up-bear-typ","UNKNOWN");
        }
        // 设置tokenId
        if (ownHost && !TextUtils.isEmpty(UserManager.getInstance().getTokenId())) {
            additionalHttpHeaders.put("tokenId", UserManager.getInstance().getTokenId());
        }
        // 设置tId
        if (ownHost && !TextUtils.isEmpty(UserManager.getInstance().gettId())) {
            additionalHttpHeaders.put("tId", UserManager.getInstance().gettId());
        }
        // 设置userId
        if (ownHost && null != UserManager.getInstance().getUser() && 0 < UserManager.getInstance().getUser().getId()) {
            additionalHttpHeaders.put("userid", UserManager.getInstance().getUser().getId() + "");
        }
        // Must run before super.loadUrl because the cache mode it sets applies to this load.
        checkCategoryRequestTime(url);
        super.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * 判断分类课程的请求时间,如果45分钟内再次请求就使用本地缓存,否则在有网络时去网络请求
     */
    private void checkCategoryRequestTime(String url) {
        // Only these five category pages can be served from cache by age; any other URL goes
        // straight to the network check below.
        if (ChosenLessonFragment.CAREER_URL.equals(url)
                || ChosenLessonFragment.ENGLISH_URL.equals(url)
                || ChosenLessonFragment.KID_URL.equals(url)
                || ChosenLessonFragment.SYNTHETIC_URL.equals(url)
                || ChosenLessonFragment.SCHOOL_URL.equals(url)) {
            if (mCategoryRequestTimeMillis.containsKey(url)) {
                long lastRequestTime = mCategoryRequestTimeMillis.get(url);
                // The window is 45*60*1000 = 2,700,000 ms. A page first loaded at time T and
                // opened again at T+30 min (1,800,000 ms) uses the cache, and T is not updated; at
                // T+50 min (3,000,000 ms) it falls through to the network branch.
                if (System.currentTimeMillis() - lastRequestTime < 45 * 60 * 1000) {
                    getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    return;
                }
            }
        }
        // A timestamp is saved for every URL loaded while online, including non-category ones,
        // though only category URLs ever read it back. Offline loads leave the timestamp
        // unchanged.
        if (NetworkUtil.isNetworkAvailable()) {
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            mCategoryRequestTimeMillis.put(url, System.currentTimeMillis());
        }
        else {
            getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A horizontal drag stops the refresh layout from taking the gesture, so sideways
        // scrolling inside the page still works.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mPointerX = ev.getX();
            break;
        case MotionEvent.ACTION_UP:
            if (mSwipyRefreshLayout != null) {
                mSwipyRefreshLayout.setEnabled(true);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            float pointerX = ev.getX();
            // Only X is compared, so vertical drags keep refresh enabled. For example, a press at
            // x=100 and a move to x=106 give a distance of 6, which is more than 5, so refresh is
            // disabled until ACTION_UP.
            if (Math.abs(pointerX - mPointerX) > 5) {
                if (mSwipyRefreshLayout != null) {
                    mSwipyRefreshLayout.setEnabled(false);
                }
            }
            break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 初始化
     */
    private void init() {
        // Both clients must be set here, because error display, progress hiding and fullscreen all
        // depend on these subclasses.
        setWebViewClient(new CMWebViewClient());
        setWebChromeClient(new CMWebChromeClient());
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // 拼接版本名称
        getSettings().setUserAgentString(getSettings().getUserAgentString() +
                " CMLearning/" + PackageUtil.getVersionName());

        //启用缓存
        getSettings().setAppCacheEnabled(true);
        // 启用本地缓存优先
        getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        //网络错误布局
        mLlytNetworkError = new LinearLayout(getContext());
        mLlytNetworkError.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mLlytNetworkError.setGravity(Gravity.CENTER);
        mLlytNetworkError.setBackgroundResource(R.color.background);
        mLlytNetworkError.addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_network_error, null));
        mLlytNetworkError.setVisibility(View.GONE);
        // The error layer is added before the loading layer, so while both are visible the loading
        // layer is drawn on top.
        addView(mLlytNetworkError);

        //加载布局
        mLlytLoading = new LinearLayout(getContext());
        mLlytLoading.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mLlytLoading.setGravity(Gravity.CENTER);
        mLlytLoading.setBackgroundResource(R.color.background);
        mLlytLoading.addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_migu_loading, null));
        addView(mLlytLoading);
    }

    /**
     * 设置Context
     */
    public void setContext(Activity activity, View contentView) {
        this.mContext = activity;
        this.mContentView = contentView;
    }

    public void setSwipyRefreshLayout(SwipyRefreshLayout swipyRefreshLayout) {
        this.mSwipyRefreshLayout = swipyRefreshLayout;
    }

    /**
     * 如果为true,点击超链接在新的Activity中打开
     */
    public void setOpenInNewActivity(boolean openInNewActivity) {
        this.mOpenInNewActivity = openInNewActivity;
    }

    public void setICMWebView(ICMWebView ICMWebView) {
        this.mICMWebView = ICMWebView;
    }

    /**
     * url是否本应用的服务器（接口、圈子、频道页与课程页）
     */
    public static boolean isOwnHost(String url) {
        // An empty or null URL gives a null host; equals(null) is false, so the method returns
        // false.
        String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
        return Uri.parse(CMRequestManager.HUAWEI_SERVER).getHost().equals(host)
                || Uri.parse(CMRequestManager.GROUP_SERVER).getHost().equals(host)
                || Uri.parse(ChosenLessonFragment.SYNTHETIC_URL).getHost().equals(host)
                || Uri.parse(OBLETEC_PREFIX).getHost().equals(host);
    }

    class CMWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every URL with this prefix is consumed and never loaded by the WebView, even when
            // its page parameter matches none of the branches.
            if (url.startsWith(OBLETEC_PREFIX)) {
                //根据URL执行指定指令
                Uri uri = Uri.parse(url);
                if ("course/index".equals(uri.getQueryParameter("page"))) {
                    // 进入课程详情
                    ContentInfo contentInfo = new ContentInfo();
                    contentInfo.setContentId(uri.getQueryParameter("id"));
                    LessonDetailActivity.showLessonDetailActivity(getContext(), contentInfo);
                }
                else if ("searchCourse".equals(uri.getQueryParameter("page"))) {
                    // 执行搜索
                    LessonSearchActivity.showLessonSearchActivity(getContext(), uri.getQueryParameter("classId"),
                            uri.getQueryParameter("searchKey"));
                }
                else if ("courseCategory".equals(uri.getQueryParameter("page"))) {
                    // 进入课程分类
                    if (!TextUtils.isEmpty(uri.getQueryParameter("classId"))
                            && !TextUtils.isEmpty(uri.getQueryParameter("subClassId"))) {
                        // This screen opens only when both classId and subClassId are non-empty;
                        // otherwise the general category list opens.
                        LessonCategoryActivity.showLessonCategoryActivity(getContext(),
                                uri.getQueryParameter("classId"),
                                uri.getQueryParameter("subClassId"),
                                null,
                                null);
                    }
                    else {
                        CategoryActivity.showCategoryActivity(getContext());
                    }
                }
                else if ("login".equals(uri.getQueryParameter("page"))) {
                    // 跳转到登录页面
                    LoginActivity.showLoginActivity(getContext(), true);
                }
                return true;
            }
            //获取点击超链接内容
            HitTestResult hitTestResult = view.getHitTestResult();
            // When mOpenInNewActivity is false, the default handling lets this WebView load the
            // URL itself.
            if ((hitTestResult != null) && mOpenInNewActivity) {
                // 跳转到浏览器Activity
                CMWebViewActivity.showCMWebViewActivity(getContext(), url);
                return true;
            }
            else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The flag tells onProgressChanged to leave this layer showing when the failed load
            // reaches 100.
            mLlytNetworkError.setVisibility(View.VISIBLE);
            mIsReceiveError = true;
        }
    }

    class CMWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (mICMWebView != null) {
                mICMWebView.onReceiveTitle(title);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (mICMWebView != null) {
                mICMWebView.onReceiveProgress(newProgress);
            }
            // Progress reaching 100 ends the load whether it worked or not. After a failure, the
            // flag is cleared and the error layer stays visible. On the next load that completes
            // without error, the flag is false, so the error layer is hidden.
            if (newProgress >= 100) {
                mLlytLoading.setVisibility(View.GONE);
                if (mIsReceiveError) {
                    mIsReceiveError = false;
                }
                else {
                    mLlytNetworkError.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // 全屏
            super.onShowCustomView(view, callback);
            // Only one fullscreen view is kept; a second request is refused at once by calling its
            // callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
            }
            else {
                // Create Container Layout
                if (mCustomViewContainer == null) {
                    // The container is made on first use and reused for later fullscreen sessions;
                    // onHideCustomView removes only the child view from it.
                    mCustomViewContainer = new FrameLayout(getContext());
                    mCustomViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    mCustomViewContainer.setBackgroundResource(android.R.color.black);
                }
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                mCustomViewContainer.addView(view);
                mCustomView = view;
                mCustomViewCallback = callback;
                // Replacing the whole content view takes the layout holding this WebView off
                // screen until onHideCustomView restores mContentView.
                mContext.setContentView(mCustomViewContainer);
                mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        @Override
        public void onHideCustomView() {
            // 退出全屏
            super.onHideCustomView();
            if (mCustomView != null) {
                mCustomViewContainer.removeView(mCustomView);
                mCustomView=null;
                // The callback is notified before the original content view comes back, and after
                // mCustomView is cleared, so a new fullscreen request can be accepted.
                mCustomViewCallback.onCustomViewHidden();
                mContext.setContentView(mContentView);
                // Leaving fullscreen fixes the orientation to portrait rather than restoring what
                // was set before.
                mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
}
