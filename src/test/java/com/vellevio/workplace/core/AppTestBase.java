package com.vellevio.workplace.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.widget.EditText;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;

import com.vellevio.account.ccs.CCSAccountManager;
import com.vellevio.workplace.core.browsing.BrowsingService;
import com.vellevio.workplace.core.browsing.path.Path;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.koin.core.context.DefaultContextExtKt;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fileserver.StubFileServer;

/**
 * Shared start for the app's tests: the file server stand-in with the user demo/demo1234 and a
 * small folder tree, a device without managed configuration, and the app's screens followed as
 * it opens them.
 */
public abstract class AppTestBase {

    protected static final String USER = "demo";
    protected static final String PASSWORD = "demo1234";

    /** The screens below the current one, and the intents that opened the ones above them. */
    private static final Deque<Activity> stack = new ArrayDeque<>();
    private static final Deque<Intent> starts = new ArrayDeque<>();

    protected final Object lock = new Object();
    private final Map<String, Service> services = new ConcurrentHashMap<>();
    private BrowsingService browsingService;
    private Thread delivery;
    private int started;

    protected StubFileServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        File folder = Files.createTempDirectory("fileserver").toFile();
        StubFileServer.createSampleTree(folder);
        server = StubFileServer.start(folder);
        server.addUser(USER, PASSWORD);
        context = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots of the first test that used it; each test has its own storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The device's storage root is fixed by the first test in the JVM: each test starts with it empty.
        File device = new File(((Path.AbstractLocal) Path.localRoot()).getFullPath());
        if (device.isDirectory()) {
            FileUtils.cleanDirectory(device);
        }
        setRestrictions(new Bundle());
        stack.clear();
        starts.clear();
    }

    /**
     * Robolectric only records started services. A thread hands each BrowsingService request to
     * one service, as the system does, and the IntentService answers it on its worker thread;
     * until the answer arrives the browsing screen animates its loading subtitle frame by frame.
     */
    @Before
    public void startBrowsingService() {
        browsingService = Robolectric.buildService(BrowsingService.class).create().get();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        delivery = new Thread(() -> {
            try {
                while (true) {
                    synchronized (lock) {
                        Intent request = application.peekNextStartedService();
                        if (request != null && BrowsingService.class.getName().equals(request.getComponent().getClassName())) {
                            browsingService.onStartCommand(application.getNextStartedService(), 0, ++started);
                        } else if (request != null && services.containsKey(request.getComponent().getClassName())) {
                            services.get(request.getComponent().getClassName()).onStartCommand(application.getNextStartedService(), 0, 1);
                        }
                    }
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                // the test is over
            }
        });
        delivery.start();
    }

    /** From now on the thread also hands each request for this service to one real service, as the system does. */
    protected <T extends Service> T deliver(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        return service;
    }

    /** Waits until the service has answered every request, then lets the main looper deliver the answers. */
    protected void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            synchronized (lock) {
                Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
                if ((request == null || !BrowsingService.class.getName().equals(request.getComponent().getClassName())
                        && !services.containsKey(request.getComponent().getClassName()))
                        && shadowOf(browsingService).getStopSelfId() == started) {
                    break;
                }
            }
            assertTrue("BrowsingService did not answer", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopServerAndKoin() throws Exception {
        delivery.interrupt();
        delivery.join();
        browsingService.onDestroy();
        server.stop();
        // The app starts Koin in its Application; each test gets a new Application.
        DefaultContextExtKt.stopKoin();
        // The account manager keeps the account statically; screens of this test stay registered
        // on the default EventBus: the next test gets neither.
        CCSAccountManager.getInstance().clearAccount();
        Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
        defaultBus.setAccessible(true);
        defaultBus.set(null, null);
        // BrowsingService keeps the default EventBus of the first test that used it.
        Field dependencies = BrowsingService.class.getDeclaredField("dependencies");
        dependencies.setAccessible(true);
        dependencies.set(null, null);
        // JobIntentService keeps the JobScheduler of the first application that enqueued work.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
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

    /**
     * Lets background work and the main looper run until no new screen opens for four seconds;
     * a screen that finishes hands its result to the one that opened it.
     */
    protected static Activity follow(Activity activity) throws Exception {
        for (int quiet = 0; quiet < 80; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                stack.push(activity);
                starts.push(next);
                activity = launch(next);
                quiet = 0;
            } else if (activity.isFinishing() && !stack.isEmpty()) {
                Activity previous = stack.pop();
                shadowOf(previous).receiveResult(starts.pop(), shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
                activity = previous;
                quiet = 0;
            } else {
                quiet++;
            }
        }
        return activity;
    }

    /** Logs on through the log-on screen of the app's start and returns the screen it ends on. */
    protected Activity logOn() throws Exception {
        Activity login = startApp();
        ((EditText) login.findViewById(R.id.server)).setText(server.getBaseUrl());
        ((EditText) login.findViewById(R.id.username)).setText(USER);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        return follow(login);
    }

    /** Logs on at a log-on screen whose server and user fields the configuration filled and locked. */
    protected Activity logOnPrefilled(Activity login) throws Exception {
        EditText serverField = login.findViewById(R.id.server);
        EditText userField = login.findViewById(R.id.username);
        assertEquals("127.0.0.1:" + server.getPort(), serverField.getText().toString());
        assertEquals(USER, userField.getText().toString());
        assertFalse(serverField.isEnabled());
        assertFalse(userField.isEnabled());

        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        return follow(login);
    }

    protected static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
