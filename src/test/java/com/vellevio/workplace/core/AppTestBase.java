package com.vellevio.workplace.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import fileserver.StubFileServer;

/**
 * Shared start for the app's tests: the file server stand-in with the user demo/demo1234 and a
 * small folder tree, a device without managed configuration, and the app's screens followed as
 * it opens them.
 */
public abstract class AppTestBase {

    protected static final String USER = "demo";
    protected static final String PASSWORD = "demo1234";

    protected StubFileServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        File folder = Files.createTempDirectory("fileserver").toFile();
        StubFileServer.createSampleTree(folder);
        server = StubFileServer.start(folder);
        server.addUser(USER, PASSWORD);
        context = RuntimeEnvironment.getApplication();
        setRestrictions(new Bundle());
    }

    @After
    public void stopServerAndKoin() {
        server.stop();
        // The app starts Koin in its Application; each test gets a new Application.
        DefaultContextExtKt.stopKoin();
    }

    /** A device without managed configuration has empty restrictions; Robolectric's are null. */
    protected void setRestrictions(Bundle restrictions) {
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
    }

    /** Starts the manifest's launcher activity and follows the screens it opens. */
    protected Activity startApp() throws Exception {
        return follow(launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
    }

    /** Lets background work and the main looper run until no new screen opens for two seconds. */
    protected static Activity follow(Activity activity) throws Exception {
        for (int quiet = 0; quiet < 40; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                quiet++;
            } else {
                activity = launch(next);
                quiet = 0;
            }
        }
        return activity;
    }

    protected static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
