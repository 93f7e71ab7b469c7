/*
 * Plays an alert sound from the app's assets for a set time, one player shared through
 * singleInstance. Public calls only post messages, and the player itself is created, started and
 * released inside PlayerHandler on the thread whose Looper the handler is bound to. A start raises
 * the music stream to its maximum, saves the old level and schedules a stop. The stop releases the
 * player and puts the saved level back. The file name is stored on the calling thread before the
 * start message is sent, so the handler reads the latest name.
 */
package com.mivevex.trackfast.service;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.mivevex.trackfast.util.TrackLog;

/**
 * Alert Player
 *
 */
public class AlertPlayer {

    private static AlertPlayer mSinglePlayer;
    private static final String LOG_TAG           = "Services.Play";

    private MediaPlayer mMediaPlayer;
    private String      mSoundFileName;

    private float        mPhoneVolum;
    private static final int MSG_STOP_PLAYER  = 202;
    private static final int MSG_START_PLAYER = 203;

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that builds the AlertPlayer, and that thread must have one.
     */
    private Handler mHandler = new PlayerHandler();

    Context mContext;

    /**
     * The context passed on the first call is kept for every later caller.
     */
    public static AlertPlayer singleInstance(Context context) {
        if(null == mSinglePlayer)
            mSinglePlayer = new AlertPlayer(context);

        return mSinglePlayer;
    }

    public AlertPlayer(Context context) {
        mContext = context;
    }

    public boolean isPlaying() {
        return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
    }

    public void stopPlay() {
        mHandler.sendEmptyMessage(MSG_STOP_PLAYER);
    }

    public void playAlertSound(int seconds, String fileName) {
        Message msg = mHandler.obtainMessage(MSG_START_PLAYER);
        // Seconds become milliseconds: 5 gives 5000, boxed here and unboxed in handleMessage.
        msg.obj = seconds * 1000;

        mSoundFileName = fileName;

        mHandler.sendMessage(msg);
    }

    public class PlayerHandler extends Handler implements
            MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener{
        /**
         * -1 means no volume has been saved and nothing needs restoring.
         */
        private int mCurrentVolume = -1;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_STOP_PLAYER:{
                    stopPlaying();
                    break;
                }
                case MSG_START_PLAYER: {
                    startPlaying((Integer)msg.obj);
                    break;
                }
            }
        }

        private void stopPlaying() {
            // Drops a pending timed stop so it cannot fire after this stop has already run.
            mHandler.removeMessages(MSG_STOP_PLAYER);
            if(mMediaPlayer == null)
                return;

            if(mMediaPlayer.isPlaying()) {
                try {
                    mMediaPlayer.stop();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            // After release the field is set to null, so isPlaying reports false and the next
            // start builds a new player.
            mMediaPlayer.reset();
            mMediaPlayer.release();

            mMediaPlayer = null;

            TrackLog.d(LOG_TAG, "playe alert sound, ended:");

            if(mCurrentVolume != -1){
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);  //恢复音量大小
                }
                mCurrentVolume = -1;
            }
        }

        private void startPlaying(int alertTime) {
            // While a sound is still playing a new request is ignored, and its time does not
            // extend the current stop timer.
            if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                TrackLog.i(LOG_TAG, "playe alert detected last is not complete, return");
                return;
            }
            // A player still preparing is released, and the volume it raised restored, first.
            stopPlaying();

            AssetFileDescriptor afd;
            try {
                afd = mContext.getAssets().openFd(mSoundFileName + "");
                if(afd == null) {
                    TrackLog.e(LOG_TAG, "playe alert init error");
                    return;
                }
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                afd.close();
                // Loops so the sound keeps going until the timed stop ends it.
                mMediaPlayer.setLooping(true);

                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnErrorListener(this);

                // Preparation finishes later, and onPrepared then starts playback.
                mMediaPlayer.prepareAsync();

                //调节铃声音量，最大
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    // The current level is saved before raising it so that stopPlaying can put it
                    // back.
                    mCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);  //得到当前音量
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);  //最大音量
                }
                mMediaPlayer.setVolume(0.80f, 1.0f);


            } catch (Exception e) {
                e.printStackTrace();
            }

                TrackLog.i(LOG_TAG, "start playe alert ready complete, time:" + alertTime);
            // The stop is scheduled even when setup threw; stopPlaying then only restores the
            // volume if one was saved.
            mHandler.removeMessages(MSG_STOP_PLAYER);
            mHandler.sendEmptyMessageDelayed(MSG_STOP_PLAYER, alertTime);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            TrackLog.d(LOG_TAG, "start playe alert sound.");

            mMediaPlayer.start();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            TrackLog.e(LOG_TAG, "start playe alert error." + what + ":" + extra);

            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener; the player stays until the timed stop releases it.
            return true;
        }
    }
}
