/*
 * Drives MusicActivity through Host against a Robolectric MusicService and checks both sides of
 * each interaction: widget state on the screen, and the state of the service, its players and its
 * foreground notification. Most tests use Host.launch so the service is started and bound before
 * any click. The slider test uses Host.start so it can act while the connection is still pending.
 * The static helpers field, notificationText and art are shared with MusicServiceTest, which reads
 * the same private players and button art.
 */
package com.CyvaVan.RainyMood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {

    /**
     * Reads a private field declared on the object's own runtime class, not on a superclass. The
     * cast is unchecked, so a wrong T fails only where the caller assigns the result, with a
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Returns the text of the most recent notification the service passed to startForeground. If
     * the service never went foreground, note is null and this throws.
     */
    static CharSequence notificationText(MusicService service) {
        Notification note = shadowOf(service).getLastForegroundNotification();
        return note.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * Returns the resource id the button's current background drawable was created from, which is
     * compared against R.drawable ids to tell play art from pause art.
     */
    static int art(ToggleButton button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void launchStartsAndBindsThePlayingService() throws Exception {
        Host host = Host.launch();
        MusicActivity activity = host.activity.get();
        MusicService service = host.service.get();
        assertEquals(MusicActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        // The activity itself is the ServiceConnection handed to bindService.
        assertTrue(host.app.getBoundServiceConnections().contains(activity));
        assertTrue(service.isStarted() && !service.isPaused());
        MediaPlayer thunder = field(service, "thunderPlayer");
        MediaPlayer rain = field(service, "rainPlayer");
        assertTrue(thunder.isPlaying() && rain.isPlaying());
        // The service reports 0.7 for both volumes while the player's own left volume reads 0.75,
        // so the two values are checked separately.
        assertEquals(0.7f, service.getRainVolume(), 0.001f);
        assertEquals(0.7f, service.getThunderVolume(), 0.001f);
        assertEquals(0.75f, shadowOf(thunder).getLeftVolume(), 0.001f);
        assertEquals("Playing", notificationText(service).toString());

        ToggleButton pause = activity.findViewById(R.id.pauseButton);
        assertFalse(pause.isChecked());
        assertEquals(R.drawable.pause_btn, art(pause));
        // Slider progress is the volume times 100, so 0.7 shows as 70.
        assertEquals(70, ((SeekBar) activity.findViewById(R.id.rainVolume)).getProgress());
        assertEquals(70, ((SeekBar) activity.findViewById(R.id.thunderVolume)).getProgress());
        assertFalse(((ToggleButton) activity.findViewById(R.id.sleepButton)).isChecked());
        assertEquals(activity.getString(R.string.sleep_off), ((TextView) activity.findViewById(R.id.sleepText)).getText().toString());
    }

    @Test
    public void pauseButtonPausesAndResumesThePlayers() throws Exception {
        Host host = Host.launch();
        MusicService service = host.service.get();
        MediaPlayer thunder = field(service, "thunderPlayer");
        ToggleButton pause = host.activity.get().findViewById(R.id.pauseButton);

        // Each click toggles the button and the service together, and the notification text
        // changes on the same call with no settle needed.
        pause.performClick();
        assertTrue(service.isPaused());
        assertFalse(thunder.isPlaying());
        assertEquals(R.drawable.play_btn, art(pause));
        assertEquals("Paused", notificationText(service).toString());

        pause.performClick();
        assertFalse(service.isPaused());
        assertTrue(thunder.isPlaying());
        assertEquals(R.drawable.pause_btn, art(pause));
        assertEquals("Playing", notificationText(service).toString());
    }

    @Test
    public void slidersSetTheVolumesAndAMoveBeforeTheBindIsAppliedOnBind() {
        Host host = Host.start();
        MusicActivity activity = host.activity.get();
        SeekBar rain = activity.findViewById(R.id.rainVolume);
        SeekBar thunder = activity.findViewById(R.id.thunderVolume);
        // Starting a touch before the bind mimics a drag the user begins while the connection is
        // pending, since Host.start has not yet run the looper.
        shadowOf(rain).getOnSeekBarChangeListener().onStartTrackingTouch(rain);
        rain.setProgress(40);
        // Finishing the lifecycle delivers onServiceConnected, and the slider's 40 is then sent to
        // the service as 0.4 instead of the service's 0.7 overwriting the slider.
        host.activity.postCreate(null).resume().visible();
        MusicService service = host.service.get();
        assertEquals(0.4f, service.getRainVolume(), 0.001f);
        assertEquals(40, rain.getProgress());

        // Once bound, each progress change reaches the service at once: 25 becomes 0.25 and 100
        // becomes 1.0.
        thunder.setProgress(25);
        rain.setProgress(100);
        assertEquals(0.25f, service.getThunderVolume(), 0.001f);
        assertEquals(1f, service.getRainVolume(), 0.001f);
    }

    @Test
    public void sleepButtonSetsTheTextAndStartsOrStopsTheFadeout() {
        Host host = Host.launch();
        MusicActivity activity = host.activity.get();
        MusicService service = host.service.get();
        ToggleButton sleep = activity.findViewById(R.id.sleepButton);
        TextView sleepText = activity.findViewById(R.id.sleepText);

        // One click changes the label, the service state and the notification text.
        sleep.performClick();
        assertTrue(service.isSleeping());
        assertEquals(activity.getString(R.string.sleep_on), sleepText.getText().toString());
        assertEquals(activity.getString(R.string.notification_sleeping), notificationText(service).toString());

        sleep.performClick();
        assertFalse(service.isSleeping());
        assertEquals(activity.getString(R.string.sleep_off), sleepText.getText().toString());
    }

    @Test
    public void infoButtonFlipsToTheInfoTextAndBack() {
        MusicActivity activity = Host.launch().activity.get();
        ViewFlipper flipper = activity.findViewById(R.id.viewFlipper);
        TextView info = activity.findViewById(R.id.infoText);
        assertEquals(R.id.controlPanel, flipper.getCurrentView().getId());
        assertTrue(flipper.getInAnimation() != null && flipper.getOutAnimation() != null);

        activity.findViewById(R.id.infoButton).performClick();
        assertEquals(R.id.infoPanel, flipper.getCurrentView().getId());
        assertTrue(info.getMovementMethod() instanceof LinkMovementMethod);
        // The info text carries exactly one link, and LinkMovementMethod makes it respond to taps.
        assertEquals(1, ((Spanned) info.getText()).getSpans(0, info.length(), URLSpan.class).length);

        activity.findViewById(R.id.infoButton).performClick();
        assertEquals(R.id.controlPanel, flipper.getCurrentView().getId());
    }

    @Test
    public void musicButtonOpensTheMusicAppOrSaysThereIsNone() {
        Host host = Host.launch();
        MusicActivity activity = host.activity.get();
        View button = activity.findViewById(R.id.musicButton);
        // Nothing in a fresh Robolectric package manager answers the music intent, and Host turned
        // on checkActivities, so the launch fails and the toast is shown.
        button.performClick();
        assertEquals(activity.getString(R.string.music_app_not_available), ShadowToast.getTextOfLatestToast());

        // Robolectric resolves no selector, so here the first try fails and a fallback opens the app.
        ComponentName player = new ComponentName("org.example.music", "org.example.music.Player");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // CATEGORY_DEFAULT is added because an implicit startActivity resolves only to filters
        // that carry it.
        packages.addIntentFilterForActivity(player, filter);
        button.performClick();
        // The started intent is the fallback's, recognised by its INTENT_ACTION_MUSIC_PLAYER
        // action.
        assertEquals(MediaStore.INTENT_ACTION_MUSIC_PLAYER, host.app.getNextStartedActivity().getAction());
    }

    @Test
    public void nowPlayingBroadcastsReplaceTheMusicButton() {
        Host host = Host.launch();
        MusicActivity activity = host.activity.get();
        View button = activity.findViewById(R.id.musicButton);
        TextView text = activity.findViewById(R.id.musicText);

        // Artist and track are shown joined as "Artist - Track", and an empty artist leaves the
        // track alone. playing=false hides the text and brings the button back.
        playing(activity, "com.android.music.metachanged", true, "Artist", "Track");
        assertEquals("Artist - Track", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.INVISIBLE, button.getVisibility());

        playing(activity, "com.android.music.playstatechanged", true, "", "Other");
        assertEquals("Other", text.getText().toString());

        playing(activity, "com.android.music.playbackcomplete", false, "Artist", "Track");
        assertEquals(View.INVISIBLE, text.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    private static void playing(MusicActivity activity, String action, boolean playing, String artist, String track) {
        // sendBroadcast only queues delivery; idling the main looper runs any registered receiver
        // before the caller asserts.
        activity.sendBroadcast(new Intent(action).putExtra("playing", playing).putExtra("artist", artist).putExtra("track", track));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bottomBarTapsClickTheButtonOfTheirThird() {
        Host host = Host.launch();
        MusicActivity activity = host.activity.get();
        View bar = activity.findViewById(R.id.bottomButtons);
        View.OnTouchListener listener = shadowOf(bar).getOnTouchListener();
        // Each third of the bar's width maps to one button. With a 300 px bar, x of 50, 150 and
        // 250 hit sleep, pause and info.
        float third = bar.getWidth() / 3f;

        // A touch at y -1 lies above the bar, and the listener still consumes it but clicks
        // nothing.
        assertTrue(listener.onTouch(bar, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, third / 2, -1, 0)));
        assertFalse(host.service.get().isSleeping());

        listener.onTouch(bar, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, third / 2, 1, 0));
        assertTrue(host.service.get().isSleeping());
        listener.onTouch(bar, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, third * 1.5f, 1, 0));
        assertTrue(host.service.get().isPaused());
        listener.onTouch(bar, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, third * 2.5f, 1, 0));
        assertEquals(R.id.infoPanel, ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getCurrentView().getId());
    }

    @Test
    public void optionsMenuShowsSettings() {
        MusicActivity activity = Host.launch().activity.get();
        // PopupMenu is used only to get an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.infoButton)).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(activity.getString(R.string.menu_settings), menu.findItem(R.id.menu_settings).getTitle().toString());
    }
}
