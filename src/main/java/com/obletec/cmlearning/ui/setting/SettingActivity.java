/*
 * Runs the in-app settings screen. It has two switches backed by CMPreferenceManager, one allowing
 * video over 2G and one choosing the debug platform. It also shows and clears the external cache
 * size, checks for a new version, logs out, and opens the about, help, introduction and account
 * screens. Changing the platform, or turning on 2G video, asks for confirmation first. The
 * preference is written only on confirm, and cancel flips the switch back. onCreate calls initUI,
 * to bind views, before initDefault, which loads switch states, attaches their listeners and
 * measures the cache.
 */
package com.obletec.cmlearning.ui.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractActivity;
import com.obletec.cmlearning.bean.ClientVersionInfo;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.ui.AboutCMLearningActivity;
import com.obletec.cmlearning.ui.IntroductionActivity;
import com.obletec.cmlearning.util.DialogUtil;
import com.obletec.cmlearning.util.FileUtils;
import com.obletec.cmlearning.util.LogUtil;
import com.obletec.cmlearning.util.PackageUtil;
import com.obletec.cmlearning.util.UIUtils;
import com.sevenheaven.iosswitch.ShSwitchView;

/**
 * 应用内设置
 * 
 */
public class SettingActivity extends AbstractActivity {

	public static final String TAG = SettingActivity.class.getSimpleName();

	ShSwitchView mSwitchAllow2GVideo;
	ShSwitchView mSwitchDebugPlatform;
	LinearLayout mLlytPlatform;
	TextView mTvCacheSize;
	RelativeLayout mRlytAbout;
	RelativeLayout mRlytCheckUpdate;
	RelativeLayout mRlytAccountManagement;
	RelativeLayout mRlytCleanCache;
	RelativeLayout mRlytIntroduction;
	private RelativeLayout mRlytUsingHelp;

	ImageButton mIbtnBack;
	Button mBtnLogout;

	public static void showSettingActivity(Context context) {
		Intent intent = new Intent(context, SettingActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initUI();
		// initDefault uses the fields that initUI assigns, so the two calls must stay in this
		// order.
		initDefault();
	}

	private void initDefault() {
		// Saved states are applied before the listeners below are attached. Loading them therefore
		// cannot open a dialog or write a preference.
		mSwitchAllow2GVideo.setOn(CMPreferenceManager.getInstance()
				.getAllow2GVideo());
		mSwitchDebugPlatform.setOn(CMPreferenceManager.getInstance()
				.getDebugPlatform());

		mSwitchAllow2GVideo
				.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
					@Override
					public void onSwitchStateChange(boolean isOn) {
						// Turning 2G video on goes through a confirmation dialog. Turning it off
						// is saved immediately with no prompt.
						if (isOn) {
							showAllowWatchVideoOn2G();
						} else {
							CMPreferenceManager.getInstance().setAllow2GVideo(
									isOn);
						}
					}
				});

		mSwitchDebugPlatform
				.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
					@Override
					public void onSwitchStateChange(boolean isOn) {
						// Both directions ask first: isOn is the new state, which the dialog
						// either saves or reverts.
						showSwitchPlatformDialog(isOn);
					}
				});

		// Logged-out users see no logout button. The listener can still be attached, because the
		// button simply never gets clicked.
		if (!UserManager.getInstance().isLogin()) {
			mBtnLogout.setVisibility(View.GONE);
		}

		// The platform row is hidden no matter what platform setting is stored.
		mLlytPlatform.setVisibility(View.GONE);
		initCacheSize();
	}

	/**
	 * 初始化缓存大小
	 */
	private void initCacheSize() {
		// Any exception while measuring or formatting the cache is only logged, and the size label
		// then keeps its previous text.
		try {
			long cacheSize = FileUtils.getFileSize(getExternalCacheDir());
			mTvCacheSize.setText(FileUtils.FormetFileSize(cacheSize));
		} catch (Exception e) {
			LogUtil.e(TAG, e);
		}
	}

	private void initUI() {
		mBtnLogout = (Button) findViewById(R.id.btn_logout);
		mBtnLogout.setOnClickListener(mOnClickListener);

		mIbtnBack = (ImageButton) findViewById(R.id.ibtn_back);
		mIbtnBack.setOnClickListener(mOnClickListener);

		mRlytAbout = (RelativeLayout) findViewById(R.id.rlyt_about);
		mRlytAbout.setOnClickListener(mOnClickListener);

		// 使用帮助
		mRlytUsingHelp = (RelativeLayout) findViewById(R.id.rlyt_using_help);
		mRlytUsingHelp.setOnClickListener(mOnClickListener);

		mRlytAccountManagement = (RelativeLayout) findViewById(R.id.rlyt_account_management);
		mRlytAccountManagement.setOnClickListener(mOnClickListener);

		mRlytCheckUpdate = (RelativeLayout) findViewById(R.id.rlyt_check_update);
		mRlytCheckUpdate.setOnClickListener(mOnClickListener);

		mRlytIntroduction = (RelativeLayout) findViewById(R.id.rlyt_introduction);
		mRlytIntroduction.setOnClickListener(mOnClickListener);

		mSwitchAllow2GVideo = (ShSwitchView) findViewById(R.id.switch_allow_2g_video);
		mSwitchDebugPlatform = (ShSwitchView) findViewById(R.id.switch_allow_debug);
		mLlytPlatform = (LinearLayout) findViewById(R.id.llyt_platform);

		mRlytCleanCache = (RelativeLayout) findViewById(R.id.rlyt_clean_cahce);
		mRlytCleanCache.setOnClickListener(mOnClickListener);
		mTvCacheSize = (TextView) findViewById(R.id.tv_cache_size);
	}

	/**
	 * 清空缓存提示框
	 */
	private void showCleanCacheDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.confirm_delete_cache);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The size is measured again after deleting, so the label shows whatever
						// is left in the cache directory.
						FileUtils.deleteFile(getExternalCacheDir());
						initCacheSize();
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();

	}

	private void checkUpdate() {
		// A result is moved to the UI thread before showUpdateDialog builds its dialog. Every
		// error from the request is shown as the no-new-version toast rather than with its
		// message.
		CMRequestManager.checkUpdate(new CMRequestManager.CheckUpdateCallback() {

			@Override
			public void onResult(final ClientVersionInfo clientVersionInfo) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showUpdateDialog(clientVersionInfo);
					}
				});
			}

			@Override
			public void onResultError(Result.ResultInfo resultInfo) {
				UIUtils.showShortToast(R.string.no_new_version);
			}
		});
	}

	private void showUpdateDialog(
			final ClientVersionInfo clientVersionInfo) {
		// The versions are compared by exact string equality. Example: installed "1.2.0" against
		// update "1.2.0" gives the toast, while "1.2.0" against "1.3.0" shows the dialog. Any
		// string that differs, older or newer, also shows the dialog.
		if (PackageUtil.getVersionName().equals(
				clientVersionInfo.getFormattedUpdateVersion())) {
			UIUtils.showShortToast(R.string.no_new_version);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				mContext);
		builder.setTitle(getString(R.string.find_new_version)
				+ clientVersionInfo.getFormattedUpdateVersion());
		builder.setMessage(clientVersionInfo.getUpdateMessage());
		builder.setPositiveButton(R.string.update,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The download URL is handed to ACTION_VIEW, so the system picks which app
						// opens it, such as a browser.
						Uri uri = Uri.parse(clientVersionInfo.getDownloadUrl());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void showLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				mContext);
		builder.setMessage(R.string.confirm_logout);
		builder.setPositiveButton(R.string.quit,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The user is logged out before the screen closes. The user returns to the
						// previous screen already logged out.
						UserManager.getInstance().logout();
						finish();
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * isDebug is the switch's new position. It selects which message to show and is the value
	 * saved if the user confirms.
	 */
	private void showSwitchPlatformDialog(final boolean isDebug) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		if (isDebug) {
			builder.setMessage(R.string.confirm_switch_debug_platform);
		} else {
			builder.setMessage(R.string.confirm_switch_release_platform);
		}
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CMPreferenceManager.getInstance().setDebugPlatform(
								isDebug);
						UIUtils.showLongToast(R.string.switch_platform_success);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel moves the switch back to where it was, without saving.
						mSwitchDebugPlatform.setOn(!isDebug, true);
					}
				});
		builder.show();
	}

	/**
	 * 是否允许2G播放视频
	 */
	private void showAllowWatchVideoOn2G() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.confirm_allow_watch_video_on_2g);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CMPreferenceManager.getInstance().setAllow2GVideo(true);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This dialog appears only when the switch was turned on, so cancelling
						// always returns it to off without saving anything.
						mSwitchAllow2GVideo.setOn(false, true);
					}
				});
		builder.show();
	}

	// 监听点击事件
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mBtnLogout) {
				showLogoutDialog();
			} else if (v == mIbtnBack) {
				finish();
			} else if (v == mRlytAbout) {
				AboutCMLearningActivity
						.showAboutCMLearningActivity(mContext);
			} else if (v == mRlytAccountManagement) {
				// Account management needs a logged-in user. Otherwise a login prompt dialog opens
				// instead of the account screen.
				if (!UserManager.getInstance().isLogin()) {
					DialogUtil.showLoginDialog(mContext, "登录后可以管理账号，现在就去登录");
				} else {
					AccountManagementActivity.showAccountManagementActivity(mContext);
				}
			} else if (v == mRlytCheckUpdate) {
				checkUpdate();
			} else if (v == mRlytUsingHelp) {
				UsingHelpActivity.showUsingHelpActivity(mContext);
			} else if (v == mRlytIntroduction) {
				IntroductionActivity.showIntroductionActivity(mContext, false);
			} else if (v == mRlytCleanCache) {
				// Clearing the cache is behind a confirmation dialog. The cache is deleted only
				// when the user confirms.
				showCleanCacheDialog();
			}
		}
	};

}
