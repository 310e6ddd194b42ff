/*
 * Plays a live lesson through the GenSee Player bound to the inherited GSVideoView. Both initUI
 * and initPlayer call showLiveState, which uses the webcast times to set mCanJoin and show either
 * the hint or the play button. doPlay joins only when mCanJoin is set and no session is joined;
 * the join and leave callbacks are moved to the UI thread, switch the preview and play button, and
 * report play or pause to the host.
 */
package com.obletec.cmlearning.ui.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gensee.player.OnPlayListener;
import com.gensee.player.Player;
import com.obletec.cmlearning.R;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.bean.UrlInfo;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.LogUtil;
import com.obletec.cmlearning.util.UIUtils;

/**
 * 直播播放（contentType "5"）：通过GenSee播放器在GSVideoView上播放。直播未开始、已结束时只显示提示，进入直播中才能加入
 */
public class RTPlayerFragment extends AbstractPlayerFragment implements
		OnPlayListener {

	public static final String TAG = RTPlayerFragment.class.getSimpleName();

	/**
	 * Created with the fragment and kept across views; initUI binds it to each new video view.
	 */
	private Player mPlayer = new Player();
	private TextView mTvHint;
	private boolean mCanJoin;// 直播进行中才能加入

	public static RTPlayerFragment newInstance() {
		return new RTPlayerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_player, container,
				false);
		initUI(view);
		return view;
	}

	@Override
	protected void initUI(View view) {
		super.initUI(view);
		// The shared layout's SurfaceView is hidden; live video goes to the GenSee view instead.
		mSurfaceView.setVisibility(View.GONE);
		mGsVideoView.setVisibility(View.VISIBLE);
		mTvHint = (TextView) view.findViewById(R.id.tv_player_hint);
		mProgressLayout.setMessage(R.string.lesson_player_loading);
		// 直播不能快进、快退和跳转
		mIbtnRewind.setVisibility(View.GONE);
		mIbtnForward.setVisibility(View.GONE);
		mSeekBar.setVisibility(View.INVISIBLE);
		mTvCurrentTime.setVisibility(View.GONE);
		mTvTotalTime.setVisibility(View.GONE);
		mIbtnPlayPause.setOnClickListener(mControlListener);
		// 点击画面时显示控制面板
		view.setOnClickListener(mControlListener);
		// The Player gets the video view while the view is built, before any join can happen.
		mPlayer.setGSVideoView(mGsVideoView);
		// 播放地址可能在视图创建前就到了
		if (mContentInfo != null) {
			showLiveState();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		cancelDelayHideControl();
		// Any joined session is left together with the view, and the pending hide is cancelled.
		mPlayer.leave();
	}

	@Override
	public void initPlayer(UrlInfo urlInfo, ContentInfo contentInfo) {
		super.initPlayer(urlInfo, contentInfo);
		if (getView() != null) {
			showLiveState();
		}
	}

	/**
	 * 直播进行中时加入直播
	 */
	@Override
	public void doPlay() {
		showControl();
		// Outside the live window, or while already joined, a tap only shows the controls.
		if (!mCanJoin || mPlayer.isJoined()) {
			return;
		}
		mIvPlay.setVisibility(View.GONE);
		mProgressLayout.setVisibility(View.VISIBLE);
		// join answers through onJoin with this fragment as the listener, and the spinner stays
		// until then.
		mPlayer.join(getActivity(), mUrlInfo.getUrl(), this);
	}

	@Override
	public void onJoin(final boolean success) {
		// Player callbacks are moved to the UI thread before any view is touched.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mProgressLayout.setVisibility(View.GONE);
				if (success) {
					mIvPreview.setVisibility(View.GONE);
					mIbtnPlayPause
							.setImageResource(android.R.drawable.ic_media_pause);
					mIPlayer.onPlayerPlay();
				} else {
					// On failure the play button returns so the user can try to join again.
					mIvPlay.setVisibility(View.VISIBLE);
					UIUtils.showShortToast(R.string.lesson_live_join_failed);
				}
			}
		});
	}

	@Override
	public void onLeave() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mIvPreview.setVisibility(View.VISIBLE);
				// After leaving, the play button reappears only if the last showLiveState found
				// the cast live.
				mIvPlay.setVisibility(mCanJoin ? View.VISIBLE : View.GONE);
				mIbtnPlayPause.setImageResource(android.R.drawable.ic_media_play);
				mIPlayer.onPlayerPause();
			}
		});
	}

	/**
	 * 按直播时间显示状态：未开始、已结束时显示提示、隐藏播放按钮；进行中时可以加入
	 */
	private void showLiveState() {
		mTvName.setText(mContentInfo.getContentName());
		CMImageLoadUtil.displayImage(mContentInfo.getMiddleLogoUrl(),
				mIvPreview);
		// hint stays 0 when the cast is neither before nor after its time, meaning it is live now;
		// if reading the webcast info throws, hint also stays 0 and the lesson counts as joinable.
		int hint = 0;
		try {
			if (mContentInfo.getWebcastInfo().isBeforeCast()) {
				hint = R.string.before_live;
			} else if (mContentInfo.getWebcastInfo().isAfterCast()) {
				hint = R.string.after_live;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e);
		}
		mCanJoin = hint == 0;
		if (mCanJoin) {
			mLlytHint.setVisibility(View.GONE);
			// While already joined, the play button stays hidden, so showing the same lesson again
			// offers no second join.
			mIvPlay.setVisibility(mPlayer.isJoined() ? View.GONE : View.VISIBLE);
		} else {
			mTvHint.setText(hint);
			mLlytHint.setVisibility(View.VISIBLE);
			mIvPlay.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示控制面板，5秒后自动隐藏
	 */
	private void showControl() {
		mRlytControl.setVisibility(View.VISIBLE);
		cancelDelayHideControl();
		delayHideControl();
	}

	private View.OnClickListener mControlListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mIbtnPlayPause) {
				// The button switches the session: when joined it leaves, which later brings
				// onLeave; otherwise play() is called.
				if (mPlayer.isJoined()) {
					mPlayer.leave();
				} else {
					play();
				}
			}
			showControl();
		}
	};
}
