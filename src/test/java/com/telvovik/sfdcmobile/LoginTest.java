/*
 * Turns logon on, then drives the dialog from MainActivity.askLogin. A wrong password toasts and
 * reopens the dialog while login is still needed. The right password stores badge "12345678". The
 * first function then records a transaction ending with that badge, and finishes.
 */
package com.telvovik.sfdcmobile;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

public class LoginTest extends AppHarness {

    private static void login(AlertDialog dialog, String user, String password) {
        // The dialog view is the LinearLayout built by askLogin, with the username field as child
        // 0 and the password field as child 1.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(user);
        ((EditText) fields.getChildAt(1)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void loginStoresTheBadgeThatBadgeStepsThenFillIn() throws Exception {
        config("logon=false", "logon=true");
        MainActivity main = startMainWithFunctions().get();
        final AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        login(first, "mario", "sbagliata");
        waitForToast("Utente o password errati");
        waitUntil("login asked again", new Callable<Boolean>() {
            public Boolean call() {
                // A different latest dialog means the retry opened; otherwise the first one would
                // still be the latest.
                return ShadowAlertDialog.getLatestAlertDialog() != first;
            }
        });
        assertTrue(settings.needLogin());

        login(ShadowAlertDialog.getLatestAlertDialog(), "mario", "rossi");
        waitUntil("badge stored", new Callable<Boolean>() {
            public Boolean call() {
                return settings.getLoginBadge().equals("12345678");
            }
        });

        final StepsActivity badge = tapFunction(main, 0);
        waitUntil("transaction with the login badge", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The transaction line ends with the stored badge even though nothing was typed.
                return transactions().size() == 1 && transactions().get(0).endsWith(" 12345678");
            }
        });
        waitUntil("function ended", new Callable<Boolean>() {
            public Boolean call() {
                return badge.isFinishing();
            }
        });
    }
}
