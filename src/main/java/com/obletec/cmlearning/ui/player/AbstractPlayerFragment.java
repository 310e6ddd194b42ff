/*
 * Base fragment for video players. It binds the player layout's views, keeps the full-screen state
 * in the full-screen button's tag, and reports screen switches and purchase requests to an IPlayer
 * listener. A host supplies data through initPlayer and the listener through setIPlayer. play then
 * either asks the listener to purchase, when no URL info is set, or goes on to doPlay. Before
 * playing on a non-WiFi network it asks once for consent and stores the answer in preferences.
 * doPlay here only schedules the floating control panel to hide after five seconds, using one
 * Timer that is cancelled and replaced on each reschedule.
 */
package com.obletec.cmlearning.ui.player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.abstracts.AbstractFragment;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.bean.UrlInfo;
import com.obletec.cmlearning.db.CMPreferenceManager;
import com.obletec.cmlearning.util.NetworkUtil;
import com.obletec.cmlearning.util.UIUtils;
import com.obletec.cmlearning.widget.CMProgressLayout;
import com.gensee.view.GSVideoView;

import java.util.Timer;
import java.util.TimerTask;

public class AbstractPlayerFragment extends AbstractFragment {

	public static final String TAG = AbstractPlayerFragment.class
			.getSimpleName();

	protected SurfaceView mSurfaceView;// 视频播放
	protected GSVideoView mGsVideoView;// 视频播放（Gensee）
	protected ImageView mIvPlay;// 播放按钮
	protected CMProgressLayout mProgressLayout;// 进度
	protected ImageView mIvPreview;// 预览图片

	// Float control
	protected RelativeLayout mRlytControl;// 控制面板
	protected ImageButton mIbtnBack;// 返回
	protected TextView mTvName;// 视频名称
	protected ImageButton mIbtnFullScreen;// 全屏/小屏
	protected ImageButton mIbtnRewind;// 快退
	protected ImageButton mIbtnForward;// 快进
	protected SeekBar mSeekBar;// 进度条
	protected ImageButton mIbtnPlayPause;// 播放/暂停
	protected TextView mTvCurrentTime;// 当前时间
	protected TextView mTvTotalTime;// 总时间
	protected LinearLayout mLlytHint;

	/**
	 * Holds the latest hide-control timer; every delayHideControl call replaces it, and
	 * cancelDelayHideControl stops it.
	 */
	protected Timer mTimer;
	/**
	 * Screen switching checks this for null, but play uses it directly when mUrlInfo is null, so
	 * it must be set before that case.
	 */
	protected IPlayer mIPlayer;

	protected ContentInfo mContentInfo;
	/**
	 * Null makes play call onPurchase instead of playing.
	 */
	protected UrlInfo mUrlInfo;

	/**
	 * Must run before the other methods, because they use the views looked up here.
	 */
	protected void initUI(View view) {
		mSurfaceView = (SurfaceView) view.findViewById(R.id.surface_view);
		mGsVideoView = (GSVideoView) view.findViewById(R.id.gs_video_view);
		mIvPlay = (ImageView) view.findViewById(R.id.iv_play);
		mIvPlay.setOnClickListener(mOnClickListener);
		mProgressLayout = (CMProgressLayout) view
				.findViewById(R.id.progress_layout);
		mIvPreview = (ImageView) view.findViewById(R.id.iv_preview);
		mRlytControl = (RelativeLayout) view.findViewById(R.id.float_window);
		mIbtnBack = (ImageButton) view.findViewById(R.id.ibtn_back);
		mIbtnBack.setOnClickListener(mOnClickListener);
		mTvName = (TextView) view.findViewById(R.id.tv_name);
		mIbtnFullScreen = (ImageButton) view
				.findViewById(R.id.float_full_screen);
		mIbtnFullScreen.setOnClickListener(mOnClickListener);
		// The Boolean tag is the full-screen flag that switchFullScreen reads; false means small
		// screen. Without it, the cast there would fail on a null tag.
		mIbtnFullScreen.setTag(false);
		mSeekBar = (SeekBar) view.findViewById(R.id.float_seekBar);
		mTvCurrentTime = (TextView) view.findViewById(R.id.float_currentTime);
		mTvTotalTime = (TextView) view.findViewById(R.id.float_totalTime);
		mIbtnForward = (ImageButton) view
				.findViewById(R.id.float_play_forward);
		mIbtnRewind = (ImageButton) view.findViewById(R.id.float_play_rewind);
		mIbtnPlayPause = (ImageButton) view.findViewById(R.id.float_play_pause);
		mLlytHint = (LinearLayout) view.findViewById(R.id.llyt_player_hint);
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mIbtnFullScreen) {
				switchFullScreen();
			} else if (v == mIvPlay) {
				play();
			} else if (v == mIbtnBack) {
				// The back button is visible only in full screen, so pressing it returns to small
				// screen instead of leaving.
				switchFullScreen();
			}
		}
	};

	public void switchFullScreen() {
		// True means full screen. This branch sets the flag to false, shows the enlarge icon,
		// hides back and calls onSmallScreen; the else branch does the reverse.
		if ((Boolean) mIbtnFullScreen.getTag()) {
			mIbtnFullScreen.setTag(false);
			mIbtnFullScreen.setImageResource(R.drawable.ic_player_full_screen);
			mIbtnBack.setVisibility(View.GONE);
			if (mIPlayer != null) {
				mIPlayer.onSmallScreen();
			}
		} else {
			mIbtnFullScreen.setTag(true);
			mIbtnFullScreen.setImageResource(R.drawable.ic_player_small_screen);
			mIbtnBack.setVisibility(View.VISIBLE);
			if (mIPlayer != null) {
				mIPlayer.onFullScreen();
			}
		}
	}

	/**
	 * Sets the IPlayer listener used for screen switching and purchase.
	 */
	public void setIPlayer(IPlayer iPlayer) {
		mIPlayer = iPlayer;
	}

	public void play() {
		if (mUrlInfo == null) {
			mIPlayer.onPurchase();
			return;
		}
		// With no network at all, the WiFi and consent checks are skipped and doPlay runs
		// directly.
		if (NetworkUtil.isNetworkAvailable()) {
			if (!NetworkUtil.isWifiAvailable()) {
				// The first play without WiFi and without stored consent shows a dialog. Choosing
				// to continue stores consent and plays; later plays only show a toast and then
				// play.
				if (!CMPreferenceManager.getInstance().getAllow2GVideo()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("流量提醒");
					builder.setMessage("您正在使用非WiFi网络，继续播放可能产生流量费用。");
					builder.setPositiveButton("继续播放",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									CMPreferenceManager.getInstance()
											.setAllow2GVideo(true);
									doPlay();
								}
							});
					builder.setNegativeButton("取消播放", null);
					builder.show();
					// Returns so that playback waits for the dialog. The negative button has no
					// listener, so cancelling just closes the dialog.
					return;
				} else {
					UIUtils.showLongToast(R.string.video_on_2g);
				}
			}
		}
		doPlay();
	}

	public void doPlay() {
		// In this class, the only effect is to schedule the control panel to hide.
		delayHideControl();
	}

	public void initPlayer(UrlInfo urlInfo, ContentInfo contentInfo) {
		this.mUrlInfo = urlInfo;
		this.mContentInfo = contentInfo;
	}

	public void delayHideControl() {
		// An earlier Timer is cancelled first, so mTimer is the only one left running.
		cancelDelayHideControl();
		mTimer = new Timer();
		// The TimerTask runs on the Timer's own thread after 5000 ms. It changes visibility
		// through runOnUiThread, and only while the fragment has an activity that is not
		// finishing.
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (getActivity() != null && !getActivity().isFinishing()) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mRlytControl.setVisibility(View.GONE);
						}
					});
				}
			}
		}, 5 * 1000);

	}

	public void cancelDelayHideControl() {
		if (mTimer != null) {
			// A cancelled Timer cannot be scheduled again, which is why delayHideControl creates a
			// new one. mTimer keeps pointing at the cancelled instance until then.
			mTimer.cancel();
		}
	}

	/**
	 * Host callbacks; this class itself invokes only onFullScreen, onSmallScreen and onPurchase.
	 */
	public interface IPlayer {
		void onFullScreen();

		void onSmallScreen();

		void onPurchase();

		void onPlayerFinish();

		void onPlayerPlay();

		void onPlayerPause();
	}
}
