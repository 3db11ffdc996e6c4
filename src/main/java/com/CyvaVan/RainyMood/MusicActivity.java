/*
 * Runs the main screen of a background sound player and keeps it in step with a MusicService. The
 * activity starts and binds to the service in onStart. In onDestroy it unbinds, and it stops the
 * service unless the service is playing or paused with its sleep fade active. The pause toggle,
 * sleep toggle and two volume seek bars call the service directly when it is bound. Otherwise the
 * setVolumeOnBind and setSleepOnBind flags hold the user's choice until onServiceConnected, which
 * applies it or else copies the service's state onto the controls. A broadcast receiver turns the
 * music player's metadata broadcasts into "now playing" text, and one touch listener splits the
 * bottom area into three click targets.
 */
package com.CyvaVan.RainyMood;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import java.lang.reflect.Method;

public class MusicActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener, ServiceConnection {
    
    private ToggleButton pauseButton;
    private ToggleButton sleepButton;
    private Button musicButton;
    private TextView musicText;
    private TextView infoText;
    private TextView sleepText;
    private SeekBar rainVolume;
    private SeekBar thunderVolume;
    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or
     * stopMusicService; the service calls below check it first.
     */
    private MusicService musicService;
    /**
     * Set as soon as bindService is called, before any connection arrives, so stopMusicService can
     * still unbind a binding whose connection is still pending.
     */
    private boolean serviceBound;
    private Intent musicServiceIntent;
    private ViewFlipper viewFlipper;
    private ImageButton infoButton;
    
    /**
     * Set when a volume drag starts while unbound; onServiceConnected then pushes the seek bar
     * values to the service instead of reading the service's volumes.
     */
    private boolean setVolumeOnBind;
    /**
     * Set when the sleep toggle changes while unbound; onServiceConnected then applies the toggle
     * to the service instead of showing the service's sleep state.
     */
    private boolean setSleepOnBind;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("RainyMood", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        
        // Find the used views
        pauseButton = (ToggleButton)findViewById(R.id.pauseButton);
        sleepButton = (ToggleButton)findViewById(R.id.sleepButton);
        musicButton = (Button)findViewById(R.id.musicButton);
        infoButton = (ImageButton)findViewById(R.id.infoButton);
        
        sleepText      = (TextView)findViewById(R.id.sleepText);
        musicText      = (TextView)findViewById(R.id.musicText);
        infoText       = (TextView)findViewById(R.id.infoText);
        rainVolume     = (SeekBar)findViewById(R.id.rainVolume);
        thunderVolume  = (SeekBar)findViewById(R.id.thunderVolume);
        viewFlipper    = (ViewFlipper)findViewById(R.id.viewFlipper);
        
        // Setup ViewFlipper animations
        viewFlipper.setInAnimation(this, R.anim.grow_from_middle);
        viewFlipper.setOutAnimation(this, R.anim.shrink_to_middle);
        
        // Register seek bar listeners
        rainVolume.setOnSeekBarChangeListener(this);
        thunderVolume.setOnSeekBarChangeListener(this);
        
        // One intent is used to start, bind and stop, so all three calls reach the same service.
        musicServiceIntent = new Intent(this, MusicService.class);
        
        // The button area fires a touch event, check if there is any hit
        View bottomButtons = findViewById(R.id.bottomButtons);
        // Touches anywhere in this area are routed to onTouch, which picks the button by
        // horizontal position.
        bottomButtons.setOnTouchListener(this);
        
        // Info link should be clickable
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("RainyMood", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.activity_music, menu);
        return true;
    }
    
    @Override
    public void onStart() {
        Log.d("RainyMood", "onStart");
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.music.metachanged");
        intentFilter.addAction("com.android.music.playstatechanged");
        intentFilter.addAction("com.android.music.playbackcomplete");
        intentFilter.addAction("com.android.music.queuechanged");
        // Listens for the stock music player's broadcasts so the receiver below can update the
        // now-playing label.
        registerReceiver(receiver, intentFilter);
        startMusicService();
    }
    
    @Override
    public void onDestroy() {
        Log.d("RainyMood", "onDestroy");
        super.onDestroy();
        stopMusicService();
        unregisterReceiver(receiver);
        
        // Destroy all references
        pauseButton   = null;
        sleepButton   = null;
        musicButton   = null;
        musicText     = null;
        infoText      = null;
        sleepText     = null;
        rainVolume    = null;
        thunderVolume = null;
        viewFlipper   = null;
        infoButton    = null;
    }
    
    private void startMusicService() {
        // The check only tests for a live connection, so a call made while a bind is still pending
        // binds again.
        if (musicService == null) {
            Log.d("RainyMood", "Starting MusicService.");
            // Start the service if it not already running
            startService(musicServiceIntent);
            // Connect to the service
            bindService(musicServiceIntent, this, Context.BIND_ABOVE_CLIENT);
            serviceBound = true;
        }
    }
    
    private void stopMusicService() {
        if (musicService != null) {
            Log.d("RainyMood", "Unbinding MusicService.");
            // Disconnect from the service
            unbindService(this);
            // Stop the service if in full background mode
            if (!musicService.isStarted() || (musicService.isPaused() && musicService.isSleeping() == false)) {
                Log.d("RainyMood", "Stopping MusicService.");
                stopService(musicServiceIntent);
            }
            musicService = null;
        } else if (serviceBound) {
            // The bind is still pending, or the service went away: the binding is dropped all the same.
            unbindService(this);
        }
        serviceBound = false;
    }
    
    /**
     * Exactly one of the label and the music button is visible: a null text shows the button so
     * the user can open a player.
     */
    private void setNowPlayingText(String text) {
        Log.d("RainyMood", "Setting now playing text to: " + text);
        // If no "now playing" was set, show the button, hide the text label.
        if (text != null) {
            musicText.setText(text);
            musicText.setVisibility(View.VISIBLE);
            musicButton.setVisibility(View.INVISIBLE);
        } else {
            musicText.setVisibility(View.INVISIBLE);
            musicButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Tries three ways to open a music player in turn, and any exception moves on to the next way.
     * The first way looks up makeMainSelectorActivity and its constants by reflection, so a
     * platform without them throws here instead of failing to link. The second way uses one
     * package's launch intent, and the third uses MediaStore's player action. Only if all three
     * fail is a toast shown.
     */
    public void onMusicButtonClick(View view) {
        Log.d("RainyMood", "onMusicButtonClick");
        try {
            Method makeMainSelectorActivity = Intent.class.getMethod("makeMainSelectorActivity", String.class, String.class);
            String intentActionMain = (String)Intent.class.getField("ACTION_MAIN").get(null);
            String intentCatAppMusic = (String)Intent.class.getField("CATEGORY_APP_MUSIC").get(null);
            Intent intent = (Intent)makeMainSelectorActivity.invoke(null, intentActionMain, intentCatAppMusic);
            startActivity(intent);
            Log.d("RainyMood", "Music App opened via makeMainSelectorActivity.");
        } catch (Exception e) {
            Log.e("RainyMood", "makeMainSelectorActivity failed.", e);
            try {
                // Try the launch intent of the com.sec.android.app.music package
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.sec.android.app.music");
                startActivity(intent);
            } catch (Exception e2) {
                Log.e("RainyMood", "com.sec.android.app.music failed.", e2);
                try {
                    String intentActionMusicPlayer = (String)MediaStore.class.getField("INTENT_ACTION_MUSIC_PLAYER").get(null);
                    Intent intent = new Intent(intentActionMusicPlayer);
                    startActivity(intent);
                    Log.d("RainyMood", "Music App opened via INTENT_ACTION_MUSIC_PLAYER.");
                } catch (Exception e3) {
                    Log.e("RainyMood", "INTENT_ACTION_MUSIC_PLAYER failed.", e3);
                    Log.d("RainyMood", "Tried everything, could not open Music App.");
                    Toast.makeText(this, R.string.music_app_not_available, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    /**
     * A real click arrives with the toggle already flipped, but a call with any other view flips
     * it here. Checked means paused, so it shows the play icon. If the service is still unbound,
     * nothing is sent, and onServiceConnected later resets the toggle from the service's own
     * state.
     */
    public void onPauseButtonClick(View view) {
        Log.d("RainyMood", "onPauseButtonClick");
        // Check if we have to change toggle status (if we were called programmatically)
        if (view != pauseButton) {
            pauseButton.setChecked(!pauseButton.isChecked());
        }
        // Start the service
        startMusicService();
        // Start or pause the MusicService
        if (musicService != null) {
            if (pauseButton.isChecked()) {
                musicService.pause(); 
                pauseButton.setBackgroundResource(R.drawable.play_btn);
            } else {
                musicService.start();
                pauseButton.setBackgroundResource(R.drawable.pause_btn);
            }
        }
    }
    
    /**
     * The label changes at once; the fade starts or stops on the service now, or after binding
     * through setSleepOnBind.
     */
    public void onSleepButtonClick(View view) {
        Log.d("RainyMood", "onSleepButtonClick");
        // Check if we have to change toggle status (if we were called programmatically)
        if (view != sleepButton) {
            sleepButton.setChecked(!sleepButton.isChecked());
        }
        if (sleepButton.isChecked()) {
            sleepText.setText(R.string.sleep_on);
        } else {
            sleepText.setText(R.string.sleep_off);
        }
        // Trigger fadeout
        if (musicService != null) {
            if (sleepButton.isChecked()) {
                musicService.fadeout();
            } else {
                musicService.stopFadeout();
            }
        } else {
            setSleepOnBind = true;
        }
    }
    
    public void onInfoButtonClick(View view) {
        Log.d("RainyMood", "onInfoButtonClick");
        viewFlipper.showNext();
    }
    
    /**
     * The service's state is unknown after a lost connection, so the controls fall back to paused
     * with sleep off.
     */
    public void onServiceDisconnected(ComponentName className) {
        Log.d("RainyMood", "onServiceDisconnected.");
        pauseButton.setBackgroundResource(R.drawable.play_btn);
        pauseButton.setChecked(true);
        sleepText.setText(R.string.sleep_off);
        sleepButton.setChecked(false);
        musicService= null;
    }
    
    public void onServiceConnected(ComponentName className, IBinder iBinder) {
        Log.d("RainyMood", "onServiceConnected.");
        // The binder is cast to MusicService.MusicBinder, so binding this connection to another
        // service would throw here.
        musicService= ((MusicService.MusicBinder)iBinder).getService();
        // Apply volumes changed before the service was bound
        if (setVolumeOnBind) {
            // Seek bar progress maps to a volume by dividing by 100: progress 75 becomes 0.75.
            musicService.setRainVolume(rainVolume.getProgress() / 100.0f);
            musicService.setThunderVolume(thunderVolume.getProgress() / 100.0f);
            setVolumeOnBind = false;
        } else {
            // Show the service's current volumes
            rainVolume.setProgress((int)(musicService.getRainVolume() * 100));
            thunderVolume.setProgress((int)(musicService.getThunderVolume() * 100));
        }
        // Reflect the service's playback state on the pause button
        if (musicService.isPaused() || !musicService.isStarted()) {
            pauseButton.setBackgroundResource(R.drawable.play_btn);
            pauseButton.setChecked(true);
        } else {
            pauseButton.setBackgroundResource(R.drawable.pause_btn);
            pauseButton.setChecked(false);
        }
        // Trigger pending fade out
        if (setSleepOnBind) {
            if (sleepButton.isChecked()) {
                musicService.fadeout();
            } else {
                musicService.stopFadeout();
            }
            setSleepOnBind = false;
        } else if (musicService.isSleeping()) {
            sleepText.setText(R.string.sleep_on);
            sleepButton.setChecked(true);
        } else {
            sleepText.setText(R.string.sleep_off);
            sleepButton.setChecked(false);
        }
    }
    
    /**
     * Runs for user drags and for setProgress alike, since fromUser is ignored. Changes made while
     * unbound are dropped; onStartTrackingTouch's flag makes onServiceConnected apply the final
     * bar values instead.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only set volume if we have a MusicService
        if (musicService != null) {
            if (seekBar == rainVolume) {
                musicService.setRainVolume(progress / 100.0f);
            } else if (seekBar == thunderVolume) {
                musicService.setThunderVolume(progress / 100.0f);
            }
        }
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Service not bound yet, apply the current setting on bind
        if (musicService == null) {
            setVolumeOnBind = true;
        }
    }
    
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Not used
    }
    
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false leaves the event unconsumed when the area is disabled.
        if (!view.isEnabled()) {
            return false;
        }
        
        // Require ACTION_UP to emulate click behavior
        if (event.getAction() != MotionEvent.ACTION_UP) {
            // Consuming DOWN and MOVE keeps the gesture coming to this listener, so the later UP
            // arrives here, and only the UP acts.
            return true;
        }
        
        // Don't do categorization if we are not inside the control
        if (event.getY() <= 0) {
            return true;
        }
        
        // Simulate a click on the button under the finger position
        float thirdButtonWidth = view.getWidth() / 3.0f;
        if (event.getX() < thirdButtonWidth) {
            // performClick flips a toggle and runs its click handler, so the handlers see their
            // own button and don't flip it again.
            sleepButton.performClick();
        } else if (event.getX() < 2 * thirdButtonWidth) {
            pauseButton.performClick();
        } else {
            infoButton.performClick();
        }
        
        return true;
    }
    
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "playing" extra counts as not playing and shows the music button. A
            // non-empty artist is prefixed: artist "A" and track "B" give "A - B". With no artist
            // and no track, the text is null, so the button is shown.
            if (intent.getBooleanExtra("playing", false)) {
                String artist = intent.getStringExtra("artist");
                String track = intent.getStringExtra("track");
                if (artist != null && artist.length() != 0) {
                    track = artist + " - " + track;
                }
                setNowPlayingText(track);
            } else {
                setNowPlayingText(null);
            }
        }
    };
}
