/*
 * Plays a looping thunder track and a looping rain track from the app's assets inside an Android
 * service that clients can bind to. A java.util.Timer task calls update every 33 ms while playing.
 * Each tick counts down to the next crossfade, where the rain loop blends into a randomly chosen
 * rain clip before the current one ends. Each tick also counts down to an optional sleep fade that
 * lowers both tracks and then stops the service. start calls prepare if needed, pause cancels the
 * tick task, and stop releases the players and clears the flags so the next start rebuilds them. A
 * phone-state listener pauses playback during calls and resumes it afterwards.
 */
package com.CyvaVan.RainyMood;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MusicService extends Service
{
	public static final int NOTIFICATION_ID = 1;
	public static final float DEFAULT_THUNDER_VOLUME = 0.7f;
	public static final float DEFAULT_RAIN_VOLUME = 0.7f;
	public static final float MIN_VOLUME = 0.05f;
	/**
	 * Timer period in milliseconds. Every countdown and ramp below is counted in these ticks, so
	 * the 60 s crossfade spans 60000/33 = 1818 ticks.
	 */
	public static final int UPDATE_INTERVAL = 33;
	public static final int NUM_CLIPS = 7;
	public static final int CROSSFADE_TIME = 60*1000;
	public static final int FADEOUT_TIME = 5 * 60*1000;
	/**
	 * Delay before the sleep fade begins: 3600000/33 = 109090 ticks. The fade itself then lasts
	 * 300000/33 = 9090 ticks.
	 */
	public static final int FADEOUT_WAIT = 60 * 60 * 1000;

	public class MusicBinder extends Binder
	{
		public MusicService getService()
		{
			return MusicService.this;
		}
	}
	private final MusicBinder binder = new MusicBinder();
	
	private class MusicPhoneStateListener extends PhoneStateListener
	{
		
		/**
		 * Set only when pause really paused something. If the user had already paused, a call
		 * ending does not start playback.
		 */
		private boolean shouldResume = false;
		
		public MusicPhoneStateListener()
		{
			
		}
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			switch (state)
			{
				case TelephonyManager.CALL_STATE_IDLE:
					if (shouldResume == true)
					{
						shouldResume = false;
						start();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					if (pause() == true) shouldResume = true;
					break;
				default:
					Log.d("RainyMood", "Unknown phone state: " + state + " incomingNumber: " + incomingNumber);
					break;
			}
		}
	}
	private final MusicPhoneStateListener phoneListener = new MusicPhoneStateListener();
	
	private MediaPlayer thunderPlayer;
	private MediaPlayer rainPlayer;
	private MediaPlayer crossfadePlayer;
	
	/**
	 * User-chosen levels. The volume actually sent to each player is derived from these and the
	 * two fade fractions.
	 */
	private float thunderBaseVolume;
	
	private float rainBaseVolume;
	
	/**
	 * fadeoutVolume and crossfadeVolume are progress fractions from 0 to 1. A countdown of -1 or a
	 * max-ticks value of -1 means that phase is idle.
	 */
	private float fadeoutVolume;
	private int fadeoutTicks;
	private int maxFadeoutTicks;
	private float crossfadeVolume;
	private int crossfadeTicks;
	private int maxCrossfadeTicks;

	private int oldClipId;
	private int clipId;
	
	private int fadeoutCountdown;
	private int crossfadeCountdown;
	
	private boolean prepared;
	private boolean started;
	private boolean paused;
	/**
	 * Records that the crossfade player was audible at pause time, so start resumes only that
	 * case.
	 */
	private boolean unpauseCrossfade;
	private boolean sleeping;
	
	private final Random rng = new Random();
	
	private final Timer timer = new Timer(MusicService.class.getName());
	private TimerTask task;
	
	public synchronized void setRainVolume(float volume)
	{
		rainBaseVolume = volume;

		if (rainPlayer != null)
		{
			// The rain and crossfade shares sum to the base volume, each above a MIN_VOLUME floor.
			// Example: base 0.7 at crossfade 0.25 gives rain 0.05 + 0.7*0.75 = 0.575 and crossfade
			// 0.05 + 0.7*0.25 = 0.225.
			float vol = Math.min(1.0f, MIN_VOLUME + rainBaseVolume * (1.0f - crossfadeVolume) * (1.0f - fadeoutVolume));
			rainPlayer.setVolume(vol, vol);
		}
		if (crossfadePlayer != null)
		{
			float vol = Math.min(1.0f, MIN_VOLUME + rainBaseVolume * crossfadeVolume * (1.0f - fadeoutVolume));
			crossfadePlayer.setVolume(vol, vol);
		}
	}
	
	public synchronized void setThunderVolume(float volume)
	{
		thunderBaseVolume = volume;
		
		if (thunderPlayer != null)
		{
			// Thunder is affected only by the sleep fade, never by the crossfade.
			float vol = Math.min(1.0f, MIN_VOLUME + thunderBaseVolume * (1.0f - fadeoutVolume));
			thunderPlayer.setVolume(vol, vol);
		}
	}
	
	public synchronized float getRainVolume()
	{
		return rainBaseVolume;
	}
	public synchronized float getThunderVolume()
	{
		return thunderBaseVolume;
	}
	
	public synchronized boolean prepare()
	{
		boolean result = true;
		// Returns false without touching anything when already prepared. stop clears the flag.
		if (prepared == false)
		{
			prepared = true;
			
			thunderBaseVolume = DEFAULT_THUNDER_VOLUME;
			rainBaseVolume = DEFAULT_RAIN_VOLUME;
			
			fadeoutVolume = 0.0f;
			crossfadeVolume = 0.0f;
			
			oldClipId = -1;
			clipId = -1;
			
			fadeoutCountdown = -1;
			crossfadeCountdown = -1;
			
			maxFadeoutTicks = -1;
			maxCrossfadeTicks = -1;
			
			fadeoutTicks = 1;
			crossfadeTicks = 1;
			
			thunderPlayer = newPlayerForFile("thunder");
			
			// seek to random time within the thunder clip
			thunderPlayer.seekTo((rng.nextInt(thunderPlayer.getDuration()) / 60) * 60);
			
			// Rain begins with the intro clip. clipId is -1, so any of clips 1 to 7 may follow it.
			rainPlayer = newPlayerForFile("intro");
			
			Log.d("RainyMood", "MusicManager prepared.");
		}
		else
		{
			result = false;
		}
		return result;
	}
	public synchronized boolean start()
	{
		boolean result = true;
		
		prepare();
		
		// Runs both for a first start and for resuming from pause.
		if (started == false || paused == true)
		{
			started = true;
			paused = false;
			
			thunderPlayer.start();
			rainPlayer.start();
			
			// On resume, a crossfade player that was still waiting is left alone, because its tick
			// countdown simply continues.
			if (crossfadePlayer != null && unpauseCrossfade == true)
			{
				crossfadePlayer.start();
				unpauseCrossfade = false;
			}
			else if (crossfadePlayer == null)
			{
				prepareCrossfade();
			}
			
			// A new task is needed each time, because a cancelled TimerTask cannot be scheduled
			// again.
			task = new TimerTask() {
				@Override
				public void run() {
					update();
				}
			};
			timer.schedule(task, UPDATE_INTERVAL, UPDATE_INTERVAL);
			
			Log.d("RainyMood", "MusicManager started.");
			
			if (sleeping)
			{
				startForegroundWithText(R.string.notification_sleeping);
			}
			else
			{
				startForegroundWithText(R.string.notification_playing);
			}
		}
		else
		{
			result = false;
		}
		return result;
	}
	
	public synchronized boolean pause()
	{
		boolean result = true;
		
		if (started == false || paused == true)
		{
			result = false;
		}
		else
		{
			// Stopping the ticks freezes every countdown and ramp until start schedules a new
			// task.
			task.cancel();
			timer.purge();
			task = null;
			
			thunderPlayer.pause();
			rainPlayer.pause();
			if (crossfadePlayer != null && crossfadePlayer.isPlaying())
			{
				unpauseCrossfade = true;
				crossfadePlayer.pause();
			}
			
			paused = true;
			Log.d("RainyMood", "MusicManager paused.");
			
			startForegroundWithText(R.string.notification_paused);
		}
		
		return result;
	}
	
	public synchronized boolean fadeout()
	{
		boolean result = true;
		if (!sleeping)
		{
			// Only arms the countdown. update turns it into the actual fade once it reaches zero.
			fadeoutCountdown = Math.max(FADEOUT_WAIT / UPDATE_INTERVAL, 1);
			sleeping = true;
			
			Log.d("RainyMood", "Fadeout started.");
			
			// While paused the notification keeps its paused text. start picks the sleeping text
			// on resume.
			if (!paused)
			{
				startForegroundWithText(R.string.notification_sleeping);
			}
		}
		else
		{
			result = false;
		}
		
		return result;
	}
	
	public synchronized boolean stopFadeout()
	{
		boolean result = true;
		if (sleeping)
		{
			// Puts the fade fields back to the idle values that prepare sets.
			maxFadeoutTicks = -1;
			fadeoutCountdown = -1;
			fadeoutTicks = 1;
			fadeoutVolume = 0.0f;
			
			sleeping = false;
			
			Log.d("RainyMood", "Fadeout stopped.");
			
			if (!paused)
			{
				startForegroundWithText(R.string.notification_not_sleeping);
			}
		}
		else
		{
			result = false;
		}
		
		return result;
	}
	
	public synchronized boolean stop()
	{
		boolean result = true;
		if (started == true)
		{
			// Removes the notification. Players are released below so that prepare can create
			// fresh ones.
			stopForeground(true);
			
			if (thunderPlayer != null)
			{
				thunderPlayer.stop();
				thunderPlayer.release();
				thunderPlayer = null;
			}
			if (rainPlayer != null)
			{
				rainPlayer.stop();
				rainPlayer.release();
				rainPlayer = null;
			}
			
			if (crossfadePlayer != null)
			{
				crossfadePlayer.stop();
				crossfadePlayer.release();
				crossfadePlayer = null;
			}
			
			if (task != null)
			{
				task.cancel();
				timer.purge();
				task = null;
			}
			
			prepared = false;
			started = false;
			paused = false;
			sleeping = false;
			Log.d("RainyMood", "MusicManager stopped.");
		}
		else
		{
			result = false;
		}
		return result;
	}
	
	public synchronized boolean isPrepared()
	{
		return prepared;
	}
	
	public synchronized boolean isStarted()
	{
		return started;
	}
	
	public synchronized boolean isPaused()
	{
		return paused;
	}
	
	public synchronized boolean isSleeping()
	{
		return sleeping;
	}
	
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
	
	public int onStartCommand(Intent intent, int flags, int startId)
	{ 
		// Later start commands while already playing do nothing. START_NOT_STICKY means the system
		// will not recreate the service with a null intent after killing it.
		if (isStarted() == false)
		{
			Log.d("RainyMood", "Service starting.");
			
			super.onStartCommand(intent, flags, startId);
	        
	        start();

			try
			{
				TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				tManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
			catch (Exception e)
			{
				Log.e("RainyMood", "Could not add telephony service listener.", e);
			}
		}
        
        return START_NOT_STICKY;
	}
	
	public void onDestroy()
	{
		stop();
		
		try
		{
			TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			tManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		catch (Exception e)
		{
			Log.e("RainyMood", "Could not remove telephony service listener.", e);
		}
		
		// Ends the timer thread for good. This Timer cannot schedule again after cancel.
		timer.cancel();
		timer.purge();
		
		Log.d("RainyMood", "Service destroyed.");
		
		super.onDestroy();
	}
	
	private void startForegroundWithText(int id)
	{
		try
		{
	        Notification note = new Notification(R.drawable.ic_stat_rain, getResources().getText(id), System.currentTimeMillis());
	        Intent intent = new Intent(this, MusicActivity.class);
			intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
	        note.setLatestEventInfo(this, getResources().getText(R.string.app_name), getResources().getText(id), pi);
	        // The notification cannot be swiped away, and tapping it brings the existing activity
	        // forward rather than stacking a new one.
	        note.flags |= Notification.FLAG_NO_CLEAR;
	        startForeground(NOTIFICATION_ID, note);
		}
		catch (Exception e)
		{
			Log.e("RainyMood", "Could not start service in foreground.", e);
		}
	}
	
	/**
	 * Opens name + ".m4a" from assets, prepares it synchronously and sets it to loop. Returns null
	 * on IOException after releasing the player.
	 */
	private MediaPlayer newPlayerForFile(String name)
	{
		MediaPlayer mp = new MediaPlayer();
		try
		{
			AssetFileDescriptor fd = getAssets().openFd(name + ".m4a");
			mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			mp.prepare();
			mp.setLooping(true);
		}
		catch (IOException e)
		{
			Log.e("RainyMood", "Could not create MediaPlayer with name: " + name, e);
			try
			{
				mp.release();
			}
			catch (Exception e2) {}
			mp = null;
		}
		return mp;
	}
	
	private void prepareCrossfade()
	{
		Log.d("RainyMood", "Preparing crossfade.");
		// Draws clips 1 to 7 until the result differs from the clip last crossfaded in. The first
		// draw always succeeds while oldClipId is -1.
		do
		{
			clipId = rng.nextInt(NUM_CLIPS) + 1;
		}
		while (clipId == oldClipId);
		
		Log.d("RainyMood", "Choose clip " + clipId + " for crossfade.");
		
		crossfadePlayer = newPlayerForFile("rain" + clipId);
		// The new player starts silent and is started only when the countdown ends, then faded up
		// by update.
		crossfadePlayer.setVolume(0.0f, 0.0f);
		
		// Example: duration 180000 ms, position 30000 ms gives 180000-30000-60000 = 90000 ms,
		// which is 2727 ticks. The minimum of 1 makes the next tick begin the crossfade.
		int timeUntilCrossfade = Math.max(rainPlayer.getDuration() - rainPlayer.getCurrentPosition() - CROSSFADE_TIME, 0);
		crossfadeCountdown = Math.max(timeUntilCrossfade / UPDATE_INTERVAL, 1);
		
		Log.d("RainyMood", "Current position in stream: " + rainPlayer.getCurrentPosition() + ", duration: " + rainPlayer.getDuration());
		Log.d("RainyMood", "Time until next crossfade: " + timeUntilCrossfade + ", crossfade time will take: " + (rainPlayer.getDuration() - rainPlayer.getCurrentPosition() - timeUntilCrossfade));
	}
	
	/**
	 * Steps run in a fixed order on each tick: crossfade countdown, crossfade ramp, sleep
	 * countdown, sleep ramp.
	 */
	private synchronized void update()
	{
		if (crossfadeCountdown >= 0)
		{
			--crossfadeCountdown;
			if (crossfadeCountdown <= 0)
			{
				crossfadeCountdown = -1;
				
				crossfadePlayer.start();
				// The fade lasts until the old loop ends or 60 s, whichever is shorter. For
				// example, 45000 ms remaining gives 1363 ticks.
				int crossfadeDuration = Math.min(rainPlayer.getDuration() - rainPlayer.getCurrentPosition(), CROSSFADE_TIME);
				maxCrossfadeTicks = Math.max(crossfadeDuration / UPDATE_INTERVAL, 1);
				crossfadeTicks = 0;
				
				Log.d("RainyMood", "Crossfade beginning, will last for: " + crossfadeDuration);
			}
		}
		
		if (maxCrossfadeTicks > 0)
		{
			// crossfadeTicks is 1 right after the ramp starts, so the fraction climbs from 1/max
			// up to (max-1)/max.
			++crossfadeTicks;
			if (crossfadeTicks < maxCrossfadeTicks)
			{
				crossfadeVolume = (float)crossfadeTicks / (float)maxCrossfadeTicks;
			}
			else
			{
				maxCrossfadeTicks = -1;
				crossfadeTicks = 1;
				
				oldClipId = clipId;
				
				// The old rain player is freed and the crossfade player takes its place.
				// prepareCrossfade then schedules the next blend from the new player's position.
				rainPlayer.stop();
				rainPlayer.release();
				rainPlayer = crossfadePlayer;
				crossfadePlayer = null;
				
				crossfadeVolume = 0.0f;
				
				Log.d("RainyMood", "Crossfade complete.");
				
				prepareCrossfade();
			}
			
			// Reapplies both rain volumes with the new fraction. After the swap the fraction is 0,
			// so the new rain player gets the full share.
			setRainVolume(rainBaseVolume);
		}
		
		if (fadeoutCountdown >= 0)
		{
			--fadeoutCountdown;
			if (fadeoutCountdown <= 0)
			{
				fadeoutCountdown = -1;
				
				// 300000/33 gives 9090 ticks of fade.
				maxFadeoutTicks = Math.max(FADEOUT_TIME / UPDATE_INTERVAL, 1);
				fadeoutTicks = 0;
				
				Log.d("RainyMood", "Fadeout beginning, will last for: " + FADEOUT_TIME);
			}
		}
		
		if (maxFadeoutTicks > 0)
		{
			++fadeoutTicks;
			if (fadeoutTicks < maxFadeoutTicks)
			{
				fadeoutVolume = (float)fadeoutTicks / (float)maxFadeoutTicks;
				
				setRainVolume(rainBaseVolume);
				setThunderVolume(thunderBaseVolume);
			}
			else
			{
				maxFadeoutTicks = -1;
				fadeoutTicks = 1;
				
				sleeping = false;
				
				Log.d("RainyMood", "Fadeout complete.");
				
				// Requests the service stop. When it is destroyed, onDestroy releases the players
				// through stop.
				stopSelf();
			}
		}
	}
}
