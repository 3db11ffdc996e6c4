package com.CyvaVan.RainyMood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    static CharSequence notificationText(MusicService service) {
        Notification note = shadowOf(service).getLastForegroundNotification();
        return note.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    static int art(ToggleButton button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void launchStartsAndBindsThePlayingService() throws Exception {
        Host host = Host.launch();
        MusicActivity activity = host.activity.get();
        MusicService service = host.service.get();
        assertEquals(MusicActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        assertTrue(host.app.getBoundServiceConnections().contains(activity));
        assertTrue(service.isStarted() && !service.isPaused());
        MediaPlayer thunder = field(service, "thunderPlayer");
        MediaPlayer rain = field(service, "rainPlayer");
        assertTrue(thunder.isPlaying() && rain.isPlaying());
        assertEquals(0.7f, service.getRainVolume(), 0.001f);
        assertEquals(0.7f, service.getThunderVolume(), 0.001f);
        assertEquals(0.75f, shadowOf(thunder).getLeftVolume(), 0.001f);
        assertEquals("Playing", notificationText(service).toString());

        ToggleButton pause = activity.findViewById(R.id.pauseButton);
        assertFalse(pause.isChecked());
        assertEquals(R.drawable.pause_btn, art(pause));
        assertEquals(70, ((SeekBar) activity.findViewById(R.id.rainVolume)).getProgress());
        assertEquals(70, ((SeekBar) activity.findViewById(R.id.thunderVolume)).getProgress());
        assertFalse(((ToggleButton) activity.findViewById(R.id.sleepButton)).isChecked());
        assertEquals(activity.getString(R.string.sleep_off), ((TextView) activity.findViewById(R.id.sleepText)).getText().toString());
    }
}
