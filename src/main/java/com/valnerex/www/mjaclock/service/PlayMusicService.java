/*
 * Bound service that plays one ringtone at a time through a single reused MediaPlayer. Clients
 * bind, get the service from MyBinder and call PlayMusic, which resets the player, picks the audio
 * stream, loads the sound through SetMusic and starts it. In fade mode, a Timer then raises the
 * volume every second. StopMusic and ClearMusic halt playback and the fade, and ClearMusic, also
 * run from onDestroy, releases the player for good. The timer thread and the calling thread share
 * mediaPlayer, timer and fVolume.
 */
package com.valnerex.www.mjaclock.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.valnerex.www.mjaclock.fun.fileFun;
import com.valnerex.www.mjaclock.tools.T;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PlayMusicService extends Service {

	public AudioManager mAudioManager;
	private MyBinder binder = new MyBinder();
	private MediaPlayer mediaPlayer = new MediaPlayer();
	
	/**
	 * Current fade level; stopFade puts it back to 0.1 so each fade starts low.
	 */
	float fVolume = 0.1f;
	Timer timer = null;

	public class MyBinder extends Binder {
		public PlayMusicService getService() {
			return PlayMusicService.this;
		}
	}

	/**
	 * Maps fixed labels to bundled assets and treats anything else as a file path. It needs a
	 * player in the idle state and prepares synchronously. Returns false on an IOException or,
	 * outside fade mode, when the file is missing.
	 */
	private boolean SetMusic(String filePath, boolean fadeMode) {
		try {
			if (filePath.equals("默认提示音") || filePath.equals("默认铃声")) {
				AssetFileDescriptor fileDescriptor = this.getAssets().openFd(
						"default.mp3");
				mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
						fileDescriptor.getStartOffset(),
						fileDescriptor.getLength());
				fileDescriptor.close();

			} else if (filePath.equals("铃声1")) {
				AssetFileDescriptor fileDescriptor = this.getAssets().openFd(
						"warm1.mp3");
				mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
						fileDescriptor.getStartOffset(),
						fileDescriptor.getLength());
				fileDescriptor.close();
			} else if (filePath.equals("铃声2")) {
				AssetFileDescriptor fileDescriptor = this.getAssets().openFd(
						"warm2.mp3");
				mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
						fileDescriptor.getStartOffset(),
						fileDescriptor.getLength());
				fileDescriptor.close();
			} else if (filePath.equals("铃声3")) {
				AssetFileDescriptor fileDescriptor = this.getAssets().openFd(
						"warm3.mp3");
				mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
						fileDescriptor.getStartOffset(),
						fileDescriptor.getLength());
				fileDescriptor.close();
			} else if (filePath.equals("铃声4")) {
				AssetFileDescriptor fileDescriptor = this.getAssets().openFd(
						"warm4.mp3");
				mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
						fileDescriptor.getStartOffset(),
						fileDescriptor.getLength());
				fileDescriptor.close();
			} else if (filePath.equals("铃声5")) {
				AssetFileDescriptor fileDescriptor = this.getAssets().openFd(
						"warm5.mp3");
				mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
						fileDescriptor.getStartOffset(),
						fileDescriptor.getLength());
				fileDescriptor.close();
			} else if (filePath.equals("铃声6")) {
				AssetFileDescriptor fileDescriptor = this.getAssets().openFd(
						"warm6.mp3");
				mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
						fileDescriptor.getStartOffset(),
						fileDescriptor.getLength());
				fileDescriptor.close();
			} else if (filePath.equals("随机播放")) {
				Random random = new Random();
				// nextInt(7) gives 0 to 6: 0 plays default.mp3, and for example 4 plays warm4.mp3.
				int n = random.nextInt(7);
				if (n == 0) {
					AssetFileDescriptor fileDescriptor = this.getAssets()
							.openFd("default.mp3");
					mediaPlayer.setDataSource(
							fileDescriptor.getFileDescriptor(),
							fileDescriptor.getStartOffset(),
							fileDescriptor.getLength());
					fileDescriptor.close();
				} else {
					AssetFileDescriptor fileDescriptor = this.getAssets()
							.openFd("warm" + n + ".mp3");
					mediaPlayer.setDataSource(
							fileDescriptor.getFileDescriptor(),
							fileDescriptor.getStartOffset(),
							fileDescriptor.getLength());
					fileDescriptor.close();
				}

			} else {
				if (fileFun.fileIsExists(filePath)) {
					mediaPlayer.setDataSource(filePath);
				} else {
					// In fade mode a missing file falls back to default.mp3 so the alarm still
					// sounds; otherwise false is returned after T.showText.
					if (!fadeMode) {
						T.showText(this, "找不到要播放的声音文件");
						return false;
					} else {
						AssetFileDescriptor fileDescriptor = this.getAssets()
								.openFd("default.mp3");
						mediaPlayer.setDataSource(
								fileDescriptor.getFileDescriptor(),
								fileDescriptor.getStartOffset(),
								fileDescriptor.getLength());
						fileDescriptor.close();

					}
				}
			}

			mediaPlayer.prepare();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean PlayMusic(String filePath, boolean fadeMode, boolean isLoop) {

		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		// reset returns the player to the idle state, which setDataSource in SetMusic requires.
		mediaPlayer.reset();

		// The stream type has to be set before prepare, which SetMusic calls.
		if (fadeMode) {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		} else {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}

		if (!SetMusic(filePath, fadeMode)) {
			return false;
		}
		if (fadeMode) {
			// Starts quiet at 0.1, and fadeIn raises the volume from there.
			float f = 0.1f;
			mediaPlayer.setVolume(f, f);
		} else {
			float volume = mAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			mediaPlayer.setVolume(volume, volume);
		}

		mediaPlayer.start();
		if (fadeMode)
			fadeIn();

		// Looping is set after start and applies to the track already playing.
		mediaPlayer.setLooping(isLoop);
		return true;
	}

	public boolean IsPlaying() {
		return mediaPlayer.isPlaying();
	}

	// 停止
	public void StopMusic() {
		// The fade timer is cancelled only when the player was playing; if it was not, a running
		// fade timer stops itself on its next tick.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			stopFade();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ClearMusic();
	}

	// 清理播放器数据，并释放资源
	public void ClearMusic() {
		// After release the field is null, so the playback methods other than this one can no
		// longer be used on this instance.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {// 判断播放器是否正在播放
				mediaPlayer.stop();
			}
			stopFade();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	// 获得播放状态
	public boolean GetMusicState() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		 return binder;
	}

	/**
	 * Cancels any earlier fade. Then, after a one-second delay and every second after that, it
	 * adds 0.1 to fVolume (0.2, 0.3 and so on), stopping once the level reaches 1.0 or playback
	 * ends. Runs on the Timer's own thread.
	 */
	public void fadeIn() {
		stopFade();

		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mediaPlayer!=null && mediaPlayer.isPlaying()) {
					fVolume+=.1;
					mediaPlayer.setVolume(fVolume, fVolume);
					if (fVolume >= 1.0f) {
						stopFade();
					}
				} else {
					stopFade();
					return;
				}
			}
		}, 1000, 1000);
	}
	/**
	 * Acts only when a timer exists, so a second call does nothing.
	 */
	private void stopFade()
	{
		if(timer!=null)
		{
			fVolume = .1f;
			timer.cancel();
			timer=null;
		}
	}
}
