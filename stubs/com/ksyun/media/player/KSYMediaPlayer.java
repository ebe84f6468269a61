/*
 * Stand-in for the KSY media player (com.ksyun.media.player.KSYMediaPlayer), which is not served:
 * it plays through android.media.MediaPlayer and reports that player's events through the
 * IMediaPlayer listeners, whose error and info codes are the same. Only the members VideoPlayer
 * calls. Like the KSY player, it takes start, pause and seekTo while it prepares, which
 * MediaPlayer refuses: start and pause are left to the prepared listener, which starts playback,
 * and a seek is made once prepared; the duration is 0 until then.
 */
package com.ksyun.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;

public class KSYMediaPlayer implements IMediaPlayer {

    public enum KSYDecodeMode {
        KSY_DECODE_MODE_AUTO
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public KSYMediaPlayer build() {
            return new KSYMediaPlayer();
        }
    }

    private final MediaPlayer mPlayer = new MediaPlayer();
    private boolean mPrepared = false;
    private long mPendingSeek = -1;

    private KSYMediaPlayer() {
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                if (mPendingSeek >= 0) {
                    mPlayer.seekTo((int) mPendingSeek);
                    mPendingSeek = -1;
                }
                listener.onPrepared(KSYMediaPlayer.this);
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(KSYMediaPlayer.this);
            }
        });
    }

    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(KSYMediaPlayer.this, percent);
            }
        });
    }

    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                listener.onSeekComplete(KSYMediaPlayer.this);
            }
        });
    }

    /** MediaPlayer gives no sample aspect ratio: it is reported as 1:1. */
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                listener.onVideoSizeChanged(KSYMediaPlayer.this, width, height, 1, 1);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(KSYMediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnInfoListener(final OnInfoListener listener) {
        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return listener.onInfo(KSYMediaPlayer.this, what, extra);
            }
        });
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        mPlayer.setScreenOnWhilePlaying(screenOn);
    }

    /** MediaPlayer buffers by itself and has no such setting. */
    public void setBufferTimeMax(float seconds) {
    }

    /** MediaPlayer has no such setting: a stalled source reports its own error. */
    public void setTimeout(int prepareSeconds, int readSeconds) {
    }

    /** MediaPlayer picks its decoder by itself. */
    public void setDecodeMode(KSYDecodeMode mode) {
    }

    public void setDataSource(String path) throws IOException {
        mPlayer.setDataSource(path);
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        mPlayer.setDataSource(fd, offset, length);
    }

    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    /** Loads url anew and prepares it at the position it had; the prepared listener starts it again. */
    public void reload(String url, boolean flushBuffer) {
        try {
            long position = getCurrentPosition();
            reset();
            mPendingSeek = position;
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("KSYMediaPlayer", "reload failed: " + e.getMessage());
        }
    }

    public void start() {
        if (mPrepared) {
            mPlayer.start();
        }
    }

    public void pause() {
        if (mPrepared) {
            mPlayer.pause();
        }
    }

    /** Resets, since MediaPlayer cannot stop a preparation; the player is loaded anew to play again. */
    public void stop() {
        reset();
    }

    public void reset() {
        mPrepared = false;
        mPendingSeek = -1;
        mPlayer.reset();
    }

    public void release() {
        mPlayer.release();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public void seekTo(long msec) {
        if (mPrepared) {
            mPlayer.seekTo((int) msec);
        } else {
            mPendingSeek = msec;
        }
    }

    public long getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public int getVideoWidth() {
        return mPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mPlayer.getVideoHeight();
    }

    public void setVideoScalingMode(int mode) {
        mPlayer.setVideoScalingMode(mode);
    }

    public void setDisplay(SurfaceHolder holder) {
        mPlayer.setDisplay(holder);
    }
}
