package com.pelretec.panda.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Plays one audio file at a time with play and pause views, a time label and a seek bar that
 * follow the playback.
 */
public class AudioPlayer {

    private static final long UPDATE_INTERVAL = 500L;
    private static AudioPlayer sInstance;

    private MediaPlayer mMediaPlayer;
    private View mPlayView;
    private View mPauseView;
    private TextView mPlaytime;
    private SeekBar mSeekBar;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    public static AudioPlayer getInstance() {
        if (sInstance == null) {
            sInstance = new AudioPlayer();
        }
        return sInstance;
    }

    /**
     * Releases the file played before and prepares this one.
     */
    public AudioPlayer init(Context context, Uri audio) {
        release();
        mMediaPlayer = MediaPlayer.create(context, audio);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                showPlaying(false);
                updateProgress();
            }
        });
        return this;
    }

    public AudioPlayer setPlayView(View playView) {
        mPlayView = playView;
        mPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMediaPlayer.start();
                showPlaying(true);
                mHandler.post(mUpdater);
            }
        });
        return this;
    }

    public AudioPlayer setPauseView(View pauseView) {
        mPauseView = pauseView;
        mPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMediaPlayer.pause();
                showPlaying(false);
            }
        });
        showPlaying(false);
        return this;
    }

    public AudioPlayer setPlaytime(TextView playtime) {
        mPlaytime = playtime;
        updateProgress();
        return this;
    }

    public AudioPlayer setSeekBar(SeekBar seekBar) {
        mSeekBar = seekBar;
        mSeekBar.setMax(mMediaPlayer.getDuration());
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mMediaPlayer != null) {
                    mMediaPlayer.seekTo(progress);
                    updateProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return this;
    }

    public void release() {
        mHandler.removeCallbacks(mUpdater);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void showPlaying(boolean playing) {
        if (mPlayView != null) {
            mPlayView.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (mPauseView != null) {
            mPauseView.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void updateProgress() {
        if (mMediaPlayer == null) {
            return;
        }
        int position = mMediaPlayer.getCurrentPosition();
        if (mSeekBar != null) {
            mSeekBar.setProgress(position);
        }
        if (mPlaytime != null) {
            mPlaytime.setText(formatTime(position) + " / " + formatTime(mMediaPlayer.getDuration()));
        }
    }

    private static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
