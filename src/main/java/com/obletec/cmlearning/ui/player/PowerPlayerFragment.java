/*
 * Plays an on-demand lesson video with a MediaPlayer drawn onto the inherited SurfaceView, with
 * play/pause, rewind, forward and a seek bar. initPlayer drops any current player for the new
 * chapter and shows the preview; doPlay then either resumes a prepared player or builds a new one
 * and prepares it asynchronously, and onPrepared sets the duration and starts. mPrepared guards
 * every call that needs a prepared player, and mSurfaceCreated lets the display be attached
 * whichever comes first, the surface or the player. A Handler runnable refreshes the progress each
 * second while playing.
 */
package com.obletec.cmlearning.ui.player;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.obletec.cmlearning.R;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.bean.UrlInfo;
import com.obletec.cmlearning.util.CMImageLoadUtil;
import com.obletec.cmlearning.util.LogUtil;
import com.obletec.cmlearning.util.UIUtils;

/**
 * 点播播放：用Android的MediaPlayer在SurfaceView上播放UrlInfo里的地址，播放、暂停、播完都通过IPlayer告诉课程详情
 */
public class PowerPlayerFragment extends AbstractPlayerFragment implements
		SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public static final String TAG = PowerPlayerFragment.class
			.getSimpleName();

	private static final int SEEK_STEP = 15 * 1000;// 快进、快退15秒

	private MediaPlayer mMediaPlayer;
	private boolean mPrepared;// 准备好后才能播放、暂停、跳转
	/**
	 * Tracks whether the surface exists, so a player created later can be given the display at
	 * once.
	 */
	private boolean mSurfaceCreated;
	/**
	 * Created with the fragment, so mProgressUpdater runs on that thread's looper.
	 */
	private Handler mHandler = new Handler();

	public static PowerPlayerFragment newInstance() {
		return new PowerPlayerFragment();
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
		// The shared layout also holds the GenSee video view; this player hides it and uses the
		// SurfaceView, whose surface events arrive through this fragment's SurfaceHolder.Callback.
		mGsVideoView.setVisibility(View.GONE);
		mSurfaceView.getHolder().addCallback(this);
		mProgressLayout.setMessage(R.string.lesson_player_loading);
		mIbtnPlayPause.setOnClickListener(mControlListener);
		mIbtnRewind.setOnClickListener(mControlListener);
		mIbtnForward.setOnClickListener(mControlListener);
		mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		// 点击画面时显示控制面板
		view.setOnClickListener(mControlListener);
		// 播放地址可能在视图创建前就到了
		if (mContentInfo != null) {
			showPreview();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// mPrepared is checked first because mMediaPlayer is null before doPlay and after release.
		if (mPrepared && mMediaPlayer.isPlaying()) {
			pause();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pending hide and progress callbacks are removed and the player released, so nothing
		// touches the destroyed views.
		cancelDelayHideControl();
		release();
	}

	/**
	 * 换了章节：停下正在播放的视频，回到预览状态，等待play
	 */
	@Override
	public void initPlayer(UrlInfo urlInfo, ContentInfo contentInfo) {
		super.initPlayer(urlInfo, contentInfo);
		// Whether it was playing is read before release, which clears mPrepared and the player;
		// only then is the host told of the pause.
		boolean playing = mPrepared && mMediaPlayer.isPlaying();
		release();
		if (playing) {
			mIPlayer.onPlayerPause();
		}
		// Without a view yet, showPreview runs later from initUI instead.
		if (getView() != null) {
			showPreview();
		}
	}

	/**
	 * 暂停后继续播放；否则从头加载mUrlInfo的地址，准备好后开始播放
	 */
	@Override
	public void doPlay() {
		showControl();
		// A prepared player that was paused just resumes from its current position.
		if (mPrepared) {
			start();
			return;
		}
		// Any earlier player is released first, so at most one MediaPlayer is held.
		release();
		mIvPlay.setVisibility(View.GONE);
		mProgressLayout.setVisibility(View.VISIBLE);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		// If the surface is not ready yet, surfaceCreated attaches it to this player later.
		if (mSurfaceCreated) {
			mMediaPlayer.setDisplay(mSurfaceView.getHolder());
		}
		try {
			mMediaPlayer.setDataSource(mUrlInfo.getUrl());
			// prepareAsync returns at once and onPrepared or onError follows; an exception from
			// setDataSource, such as for an unusable URL, goes straight to onPlayError.
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			LogUtil.e(TAG, e);
			onPlayError();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		mProgressLayout.setVisibility(View.GONE);
		// The duration in milliseconds becomes the seek bar's maximum, so bar progress and player
		// position share the same units.
		mSeekBar.setMax(mp.getDuration());
		mTvTotalTime.setText(formatTime(mp.getDuration()));
		start();
	}

	/**
	 * 播完：按钮回到“开始学习”，再由课程详情接着播下一章
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mHandler.removeCallbacks(mProgressUpdater);
		mIvPlay.setVisibility(View.VISIBLE);
		mIbtnPlayPause.setImageResource(android.R.drawable.ic_media_play);
		// The pause is reported before the finish, matching what pause() reports.
		mIPlayer.onPlayerPause();
		mIPlayer.onPlayerFinish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogUtil.e(TAG, "MediaPlayer error " + what + ", " + extra);
		onPlayError();
		// 已处理，不再回调onCompletion
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceCreated = true;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The display is cleared so the player never draws to a destroyed surface; playback itself
		// is not stopped here.
		mSurfaceCreated = false;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(null);
		}
	}

	/**
	 * Needs a prepared player; doPlay calls it only with mPrepared true and onPrepared sets
	 * mPrepared before calling it.
	 */
	private void start() {
		mMediaPlayer.start();
		mIvPlay.setVisibility(View.GONE);
		mIvPreview.setVisibility(View.GONE);
		mIbtnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
		// post runs the updater once now; it then reschedules itself every 1000 ms until removed.
		mHandler.post(mProgressUpdater);
		mIPlayer.onPlayerPlay();
	}

	private void pause() {
		mMediaPlayer.pause();
		mHandler.removeCallbacks(mProgressUpdater);
		mIvPlay.setVisibility(View.VISIBLE);
		mIbtnPlayPause.setImageResource(android.R.drawable.ic_media_play);
		mIPlayer.onPlayerPause();
	}

	private void release() {
		// The updater is removed first so it cannot query a released player.
		mHandler.removeCallbacks(mProgressUpdater);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPrepared = false;
	}

	/**
	 * Puts the UI back into the ready-to-play state; because mPrepared is now false, the next
	 * doPlay builds a fresh player.
	 */
	private void onPlayError() {
		release();
		mProgressLayout.setVisibility(View.GONE);
		mIvPlay.setVisibility(View.VISIBLE);
		mIbtnPlayPause.setImageResource(android.R.drawable.ic_media_play);
		UIUtils.showShortToast(R.string.lesson_player_error);
		mIPlayer.onPlayerPause();
	}

	/**
	 * 预览状态：名称、课程图片、播放按钮，进度归零
	 */
	private void showPreview() {
		mTvName.setText(mContentInfo.getContentName());
		CMImageLoadUtil.displayImage(mContentInfo.getMiddleLogoUrl(),
				mIvPreview);
		mIvPreview.setVisibility(View.VISIBLE);
		mIvPlay.setVisibility(View.VISIBLE);
		mProgressLayout.setVisibility(View.GONE);
		mIbtnPlayPause.setImageResource(android.R.drawable.ic_media_play);
		mSeekBar.setProgress(0);
		mTvCurrentTime.setText(formatTime(0));
		mTvTotalTime.setText(formatTime(0));
	}

	/**
	 * 显示控制面板，5秒后自动隐藏
	 */
	private void showControl() {
		mRlytControl.setVisibility(View.VISIBLE);
		cancelDelayHideControl();
		delayHideControl();
	}

	private void seekBy(int offset) {
		if (mPrepared) {
			// The target is clamped to 0 through the duration. Example: at 10 s, rewinding asks
			// for -5000 ms and seeks to 0; near the end, forward stops at the duration.
			int position = mMediaPlayer.getCurrentPosition() + offset;
			mMediaPlayer.seekTo(Math.max(0,
					Math.min(position, mMediaPlayer.getDuration())));
			// The bar and time label are updated at once rather than on the next tick.
			updateProgress();
		}
	}

	private void updateProgress() {
		int position = mMediaPlayer.getCurrentPosition();
		mSeekBar.setProgress(position);
		mTvCurrentTime.setText(formatTime(position));
	}

	/**
	 * 毫秒转成“分:秒”，如 75000 为 01:15
	 */
	private static String formatTime(int millis) {
		// Integer division drops fractions and minutes are not folded into hours, so 3,725,000 ms
		// gives 62:05.
		int seconds = millis / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * 播放中每秒刷新一次进度
	 */
	private Runnable mProgressUpdater = new Runnable() {

		@Override
		public void run() {
			updateProgress();
			// Rescheduling from inside run keeps the loop going until removeCallbacks is called
			// with this same runnable.
			mHandler.postDelayed(this, 1000);
		}
	};

	private View.OnClickListener mControlListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A prepared, playing player is paused; otherwise play() is called.
			if (v == mIbtnPlayPause) {
				if (mPrepared && mMediaPlayer.isPlaying()) {
					pause();
				} else {
					play();
				}
			} else if (v == mIbtnRewind) {
				seekBy(-SEEK_STEP);
			} else if (v == mIbtnForward) {
				seekBy(SEEK_STEP);
			}
			// Every tap, including one on the video area, shows the controls and restarts their
			// hide timer.
			showControl();
		}
	};

	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags update the label here; updateProgress sets it itself when the bar
			// moves during playback.
			if (fromUser) {
				mTvCurrentTime.setText(formatTime(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// The controls stay up while dragging; the hide timer restarts when the finger lifts.
			cancelDelayHideControl();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (mPrepared) {
				// The seek happens once on release, not at every drag step, and is skipped before
				// the player is prepared.
				mMediaPlayer.seekTo(seekBar.getProgress());
			}
			delayHideControl();
		}
	};
}
