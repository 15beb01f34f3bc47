/*
 * Manual launcher rather than an assertion test. It points the settings at a server given by
 * system properties, wires a hand-built LocalService into bindService, starts MainActivity and
 * waits for the function list to fill. It then prints the title, the service status, the terminal
 * ID, each function row and the last toast, reports whether a login dialog appeared, and saves a
 * PNG of the screen. With no assertions, it fails only on an exception, so its output must be read
 * by hand.
 */
package com.telvovik.sfdcmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, against a running SFDC server:
 * mvn -q test -Dtest=StartApp -Dsfdc.port=2323 [-Dsfdc.host=127.0.0.1]
 * It does only the host's part: settings, the service for bindService, the launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsApplication settings = new SettingsApplication(app);
        settings.setHost(System.getProperty("sfdc.host", "127.0.0.1"));
        settings.setPort(Integer.parseInt(System.getProperty("sfdc.port", "2323")));
        LocalService service = Robolectric.buildService(LocalService.class).create().get();
        // The binder of this hand-created service is registered for LocalService's component, so
        // MainActivity's bindService receives this same instance, whose status is printed later.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class), service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        LinearLayout functions = (LinearLayout) main.findViewById(R.id.function_list);
        // Polls at most 1000 times, running queued main-thread work and sleeping 10 ms each time,
        // so it waits about ten seconds plus idle time for a first row. If none arrives, it goes
        // on and prints an empty list.
        for (int i = 0; i < 1000 && functions.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(main.getTitle() + " - " + service.getStatus() + ", terminale " + settings.getTerminalID());
        for (int i = 0; i < functions.getChildCount(); i++) {
            View row = functions.getChildAt(i);
            System.out.println("[" + ((TextView) row.findViewById(R.id.function_accelerator)).getText() + "] "
                    + ((TextView) row.findViewById(R.id.function_description)).getText());
        }
        System.out.println("Ultimo messaggio: " + ShadowToast.getTextOfLatestToast());
        // The latest alert dialog, if there is one, is reported as the request for user and
        // password.
        if (ShadowAlertDialog.getLatestAlertDialog() != null) System.out.println("Richiesto l'accesso (utente e password)");

        View screen = main.getWindow().getDecorView();
        // Real pixels come from the native graphics mode set on the class. Width and height are
        // taken from the laid-out decor view and must be above zero, or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The service was created outside any binding, so it is destroyed here explicitly.
        service.onDestroy();
    }
}
