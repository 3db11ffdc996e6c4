/*
 * Builds the Robolectric fixture every test starts from and steps it forward: the constructor
 * configures the shadow application and creates MusicService, start and launch drive
 * MusicActivity's lifecycle, and settle runs whatever the app has asked for since. The service is
 * created once, before the activity exists, and its binder is registered so that any bind the
 * activity makes connects to that instance. Recorded start requests become onStartCommand calls
 * with rising start ids, and the destroyed flag lets the stop check in settle act only once. Tests
 * call settle after any action whose effect depends on a start, a stop or queued main-looper work.
 */
package com.CyvaVan.RainyMood;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test-side stand-in for the part of Android that Robolectric does not do for this app, and no more:
 * it launches MusicActivity from the launcher's intent, creates MusicService and hands its binder to
 * bindService, delivers the recorded startService intent as onStartCommand before the connection is
 * made, stands in for the audio decoder, and destroys the service once it is stopped, telling a
 * still bound activity that the service is gone, as Android does.
 */
final class Host {
    /** The length, in ms, that the stand-in decoder gives every clip: that of the placeholder assets. */
    static final int CLIP_MS = 3000;

    final ShadowApplication app;
    final ActivityController<MusicActivity> activity;
    final ServiceController<MusicService> service;
    private final ComponentName serviceName;
    /**
     * Set by the first settle that sees the service stopped, so the service is destroyed and its
     * connections are told only once.
     */
    private boolean destroyed;
    private int startId;

    private Host() {
        // Every source a player opens reports CLIP_MS as its length, and this is set before
        // anything can build a player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        Application application = RuntimeEnvironment.getApplication();
        app = shadowOf(application);
        // Android refuses an activity intent that nothing handles, and unbinding calls no
        // onServiceDisconnected.
        app.checkActivities(true);
        app.setUnbindServiceCallsOnServiceDisconnected(false);
        // Created before the activity asks, as creating it runs the main looper's queue.
        service = Robolectric.buildService(MusicService.class).create();
        serviceName = new ComponentName(application, MusicService.class);
        // The binder is taken once from the created service, so each bindService for serviceName
        // gets this one instance.
        app.setComponentNameAndServiceForBindService(serviceName, service.get().onBind(null));
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        activity = Robolectric.buildActivity(MusicActivity.class, launcher);
    }

    /** Creates and starts MusicActivity as the launcher does, up to the point where its service connection is pending. */
    static Host start() {
        Host host = new Host();
        host.activity.create().start();
        // Runs before postCreate and resume idle the main looper, so onStartCommand comes ahead of
        // onServiceConnected.
        host.deliverStarts();
        return host;
    }

    /** Launches MusicActivity, its service started and bound. */
    static Host launch() {
        Host host = start();
        host.activity.postCreate(null).resume().visible();
        return host;
    }

    /** Runs what the app has asked of Android since the last call. */
    void settle() {
        deliverStarts();
        shadowOf(Looper.getMainLooper()).idle();
        if (!destroyed && (app.getNextStoppedService() != null || shadowOf(service.get()).isStoppedBySelf())) {
            destroyed = true;
            service.destroy();
            // Only connections that are still bound are told; one that was unbound first gets no
            // callback.
            List<ServiceConnection> bound = new ArrayList<>(app.getBoundServiceConnections());
            bound.removeAll(app.getUnboundServiceConnections());
            for (ServiceConnection connection : bound) {
                connection.onServiceDisconnected(serviceName);
            }
        }
    }

    /** Leaves MusicActivity as the back button does. */
    void leave() {
        activity.pause().stop().destroy();
        settle();
    }

    // Robolectric records bindService in the same list as startService, so the recorded intents
    // make one start. It is called directly, as the controller's startCommand would also deliver
    // the pending connection.
    private void deliverStarts() {
        Intent started = app.getNextStartedService();
        if (started != null) {
            // Clearing drops the rest of the list, bindService intents included, so one settle
            // delivers at most one start.
            app.clearStartedServices();
            service.get().onStartCommand(started, 0, ++startId);
        }
    }
}
