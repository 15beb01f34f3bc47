package com.telvovik.sfdcmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import sfdcserver.SfdcServer;

/**
 * The app as its host joins it: the stand-in server on a copy of its data, the settings pointing
 * at it, LocalService registered for bindService, MainActivity launched.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected Application app;
    protected File data;
    protected SfdcServer server;
    protected int port;
    protected LocalService service;
    protected SettingsApplication settings;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The "data" folder does not exist yet: the walk's first entry, the source root itself,
        // creates it when copied. Files.walk lists a directory before its contents, so each folder
        // exists before its files are copied in.
        data = new File(Files.createTempDirectory("sfdc").toFile(), "data");
        Path source = new File("stubs/sfdc-server/data").toPath();
        for (Path p : (Iterable<Path>) Files.walk(source)::iterator) {
            Files.copy(p, data.toPath().resolve(source.relativize(p).toString()));
        }
        // Every test starts with logon off; LoginTest turns it back on with config before
        // launching the activity.
        config("logon=true", "logon=false");
        server = new SfdcServer(0, data);
        // The port the server actually uses is read back and given to the settings.
        port = server.getPort();
        settings = new SettingsApplication(app);
        settings.setHost("127.0.0.1");
        settings.setPort(port);
    }

    @After
    public void stopAll() throws IOException {
        // The service is set only when a test builds it, through startMain or directly.
        if (service != null) service.onDestroy();
        server.stop();
    }

    protected void config(String from, String to) throws IOException {
        Path ini = new File(data, "config.ini").toPath();
        // Replaces every occurrence of the text; if it is absent, the file is rewritten unchanged.
        Files.write(ini, new String(Files.readAllBytes(ini), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    protected List<String> transactions() throws IOException {
        File log = new File(data, "transactions.log");
        // A missing log means no transaction has been recorded yet, so the result is an empty
        // list.
        return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
    }

    /** Creates LocalService, as Android does for bindService, and launches MainActivity. */
    protected ActivityController<MainActivity> startMain() {
        service = Robolectric.buildService(LocalService.class).create().get();
        // Robolectric does not create services for bindService on its own. Registering this binder
        // hands MainActivity's bind the same instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class), service.onBind(null));
        // setup drives the activity through create, start and resume, making it visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    protected ActivityController<MainActivity> startMainWithFunctions() {
        final ActivityController<MainActivity> main = startMain();
        waitUntil("function list", new Callable<Boolean>() {
            public Boolean call() {
                // Rows appear only after the configuration arrives on socket threads, hence the
                // polling.
                return functionList(main.get()).getChildCount() > 0;
            }
        });
        return main;
    }

    protected static LinearLayout functionList(MainActivity main) {
        return (LinearLayout) main.findViewById(R.id.function_list);
    }

    /** Taps the function row at index and opens the StepsActivity that it starts. */
    protected StepsActivity tapFunction(MainActivity main, int index) {
        functionList(main).getChildAt(index).performClick();
        return nextSteps(main);
    }

    /** Opens the StepsActivity that the given activity started, once it has started one. */
    protected static StepsActivity nextSteps(final Activity from) {
        final Intent[] intent = new Intent[1];
        waitUntil("next activity", new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity consumes the intent, so the one found is kept in the
                // array for use after the loop.
                intent[0] = shadowOf(from).getNextStartedActivity();
                return intent[0] != null;
            }
        });
        return nextStepsFrom(intent[0]);
    }

    protected static StepsActivity nextStepsFrom(Intent intent) {
        StepsActivity steps = Robolectric.buildActivity(StepsActivity.class, intent).setup().get();
        // Idling lets work posted during setup run before the test reads any view.
        idle();
        return steps;
    }

    protected static void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.step_value)).setText(text);
    }

    protected static String value(Activity activity) {
        return ((EditText) activity.findViewById(R.id.step_value)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted to the main thread.
        idle();
    }

    protected static void waitForToast(final String text) {
        waitUntil("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: the app's replies come on socket threads. */
    protected static void waitUntil(String what, Callable<Boolean> condition) {
        // Polls every 10 ms for up to 10 seconds. An exception from the condition is wrapped in an
        // AssertionError, while fail's own AssertionError is not an Exception and passes the catch
        // unchanged.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) fail("timeout waiting for " + what);
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
