/*
 * Tests MusicService's timer-driven behaviour by pausing the service, which stops its own timer,
 * and then calling its private update method by reflection a counted number of times. Tick counts
 * come from the service's interval constants, so the sleep fade and the rain crossfade are checked
 * at exact points through the shadow players' left volume. Other tests set phone call states
 * through ShadowTelephonyManager, or leave the screen through Host, to check when the service
 * stops or stays in the foreground.
 */
package com.CyvaVan.RainyMood;

import static com.CyvaVan.RainyMood.MusicActivityTest.art;
import static com.CyvaVan.RainyMood.MusicActivityTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /** Runs the service's timer ticks; the test pauses the service first, which stops its own timer. */
    private static void tick(MusicService service, int ticks) throws Exception {
        // update is private, so it is looked up and opened on every call. An exception thrown
        // inside it arrives wrapped in InvocationTargetException.
        Method update = MusicService.class.getDeclaredMethod("update");
        update.setAccessible(true);
        for (int i = 0; i < ticks; i++) {
            update.invoke(service);
        }
    }

    private static float volume(MediaPlayer player) {
        // Only the left channel is read, and the tests treat it as the player's volume.
        return shadowOf(player).getLeftVolume();
    }

    @Test
    public void sleepFadesOutAfterAnHourThenTheServiceStopsAndTheScreenShowsPaused() throws Exception {
        Host host = Host.launch();
        MusicActivity activity = host.activity.get();
        MusicService service = host.service.get();
        // Pausing first keeps the service's timer from adding ticks of its own, so the counts
        // below are exact.
        service.pause();
        activity.findViewById(R.id.sleepButton).performClick();
        MediaPlayer thunder = field(service, "thunderPlayer");
        // Gives the number of ticks before the fade begins and the number of ticks the fade lasts,
        // each by integer division of the service's constants.
        int wait = MusicService.FADEOUT_WAIT / MusicService.UPDATE_INTERVAL;
        int fade = MusicService.FADEOUT_TIME / MusicService.UPDATE_INTERVAL;

        // One tick short of the wait, the volume is still full at 0.75. Half the fade brings it to
        // 0.4, and the remaining fade - fade / 2 ticks, wait + fade - 1 in all, end sleep and call
        // stopSelf.
        tick(service, wait - 1);
        assertEquals(0.75f, volume(thunder), 0.001f);
        tick(service, fade / 2);
        assertEquals(0.4f, volume(thunder), 0.001f);
        assertTrue(service.isSleeping());
        tick(service, fade - fade / 2);
        assertFalse(service.isSleeping());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // settle sees stopSelf, destroys the service and calls onServiceDisconnected on the bound
        // activity, which then shows paused art and sleep off.
        host.settle();
        assertFalse(service.isStarted());
        ToggleButton pause = activity.findViewById(R.id.pauseButton);
        assertTrue(pause.isChecked());
        assertEquals(R.drawable.play_btn, art(pause));
        assertFalse(((ToggleButton) activity.findViewById(R.id.sleepButton)).isChecked());
        assertEquals(activity.getString(R.string.sleep_off), ((TextView) activity.findViewById(R.id.sleepText)).getText().toString());
    }

    @Test
    public void rainCrossfadesIntoAnotherClipAsTheCurrentOneRunsOut() throws Exception {
        Host host = Host.launch();
        MusicService service = host.service.get();
        service.pause();
        // Ends the crossfade out of the intro that the timer may have begun.
        int previous = field(service, "clipId");
        MediaPlayer intro = field(service, "rainPlayer");
        while (field(service, "rainPlayer") == intro) {
            tick(service, 1);
        }
        // Ticks per clip are CLIP_MS / UPDATE_INTERVAL. Each of the 30 rounds checks that the new
        // clip differs from the last one, that both players sit at 0.4 halfway, and that the swap
        // to the incoming player comes on the clip's last tick and not before.
        int ticks = Host.CLIP_MS / MusicService.UPDATE_INTERVAL;
        for (int i = 0; i < 30; i++) {
            int next = field(service, "clipId");
            assertNotEquals(previous, next);
            previous = next;
            MediaPlayer outgoing = field(service, "rainPlayer");
            MediaPlayer incoming = field(service, "crossfadePlayer");
            tick(service, ticks / 2);
            assertEquals(0.4f, volume(outgoing), 0.001f);
            assertEquals(0.4f, volume(incoming), 0.001f);
            tick(service, ticks - ticks / 2 - 1);
            assertSame(outgoing, field(service, "rainPlayer"));
            tick(service, 1);
            assertSame(incoming, field(service, "rainPlayer"));
        }

        // A crossfade that begins 10 ticks before the clip runs out lasts 10 ticks.
        MediaPlayer outgoing = field(service, "rainPlayer");
        // Seeks the outgoing clip to 10 intervals before its end, and settle idles the looper so
        // the seek is processed before ticking.
        outgoing.seekTo(Host.CLIP_MS - 10 * MusicService.UPDATE_INTERVAL);
        host.settle();
        tick(service, 9);
        assertSame(outgoing, field(service, "rainPlayer"));
        tick(service, 1);
        assertFalse(outgoing == field(service, "rainPlayer"));
    }

    @Test
    public void callsPauseAndIdleResumesButAUsersPauseStays() {
        Host host = Host.launch();
        MusicService service = host.service.get();
        ShadowTelephonyManager phone = shadowOf(service.getSystemService(TelephonyManager.class));
        // Ringing pauses playback and idle resumes a pause the call caused. After the user's own
        // pause, off-hook then idle leaves it paused.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(service.isPaused());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(service.isPaused());

        host.activity.get().findViewById(R.id.pauseButton).performClick();
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.isPaused());
    }

    @Test
    public void leavingWhilePausedStopsTheService() {
        Host host = Host.launch();
        MusicService service = host.service.get();
        host.activity.get().findViewById(R.id.pauseButton).performClick();
        // Leaving while paused ends with the service stopped and out of the foreground once leave
        // has settled.
        host.leave();
        assertFalse(service.isStarted());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void leavingWhilePlayingKeepsTheServiceWithANotificationThatReopensTheScreen() throws Exception {
        Host host = Host.launch();
        MusicService service = host.service.get();
        host.leave();
        assertTrue(service.isStarted() && !service.isPaused());
        assertFalse(shadowOf(service).isForegroundStopped());
        // Sending the notification's PendingIntent is recorded as a started activity, which must
        // be MusicActivity.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        assertEquals(MusicActivity.class.getName(), host.app.getNextStartedActivity().getComponent().getClassName());
    }
}
