/*
 * Checks how the app sends transactions through LocalService to the harness's server under
 * different connection conditions. One test sends online with a faked GPS fix and checks the
 * logged line. One fixes the rules of isBetterLocation with set times and accuracies. One stops
 * the server, so the terminal reads lists from its SQLite cache and queues the transaction, then
 * restarts the server and expects the queue to be resent and emptied. One, in online behavior,
 * expects the function to be cancelled with nothing queued.
 */
package com.telvovik.sfdcmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import android.widget.ListView;

import com.telvovik.sfdcmobile.Classes.StepListValue;
import com.telvovik.sfdcmobile.Components.StepListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import sfdcserver.SfdcServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class TransactionTest extends AppHarness {

    /**
     * The latitude and longitude are the same for every fix, so only provider, time and accuracy
     * differ between cases.
     */
    private static Location location(String provider, long time, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(45.4642035);
        l.setLongitude(9.18998);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    /**
     * Polls the server's transaction log until it holds exactly n lines.
     */
    private void waitForTransactions(final int n) {
        waitUntil(n + " transactions", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return transactions().size() == n;
            }
        });
    }

    @Test
    public void onlineTransactionCarriesTerminalFunctionLocationAndValue() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A recent fix on the GPS provider is set before the function starts, and the transaction
        // below is expected to carry its coordinates.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, System.currentTimeMillis(), 5));
        StepsActivity badge = tapFunction(startMainWithFunctions().get(), 0);
        assertTrue(service.isGpsEnabled());

        type(badge, "12345678");
        click(badge, R.id.step_end);
        waitForTransactions(1);
        // Expected layout: command, terminal T1, function E01, a twelve-digit field, then latitude
        // 45.4642035 and longitude 9.18998000 written back to back with ten characters each, then
        // the badge. The line itself is the failure message.
        assertTrue(transactions().get(0), transactions().get(0).matches("transaction T1 E01 \\d{12} 45\\.46420359\\.18998000 12345678"));
        waitUntil("sent counter", new Callable<Boolean>() {
            public Boolean call() {
                // The sent counter may change after the log line appears, so it is polled, not
                // read once.
                return settings.getTransactionsSent() == 1;
            }
        });
        assertTrue(badge.isFinishing());
    }

    @Test
    public void bestLocationRules() {
        LocalService s = service = Robolectric.buildService(LocalService.class).create().get();
        // Reference fix: gps at 1000000 ms with accuracy 10.
        Location best = location("gps", 1000000, 10);
        assertTrue(s.isBetterLocation(best, null));
        // A fix 150000 ms newer wins even from another provider with accuracy 500.
        assertTrue(s.isBetterLocation(location("network", 1000000 + 150000, 500), best));
        // A fix 150000 ms older loses even with accuracy 1.
        assertFalse(s.isBetterLocation(location("gps", 1000000 - 150000, 1), best));
        // At the same time, better accuracy, 5 against 10, wins.
        assertTrue(s.isBetterLocation(location("network", 1000000, 5), best));
        // A fix 1000 ms newer and 90 less accurate wins only from the same provider: the gps case
        // passes, and the network case on the next line does not.
        assertTrue(s.isBetterLocation(location("gps", 1000000 + 1000, 100), best));
        assertFalse(s.isBetterLocation(location("network", 1000000 + 1000, 100), best));
        // A fix 1000 ms newer but 290 less accurate loses even from the same provider.
        assertFalse(s.isBetterLocation(location("gps", 1000000 + 1000, 300), best));
    }

    @Test
    public void offlineHybridCachesAndNextConnectionResends() throws Exception {
        ActivityController<MainActivity> main = startMainWithFunctions();
        // The first start runs while the server is up; the later list for the order step is waited
        // for as coming from the SQLite cache.
        main.pause().stop().destroy();
        service.onDestroy();
        // With the service destroyed and the server stopped, the second start has no connection.
        server.stop();

        main = startMainWithFunctions();
        StepsActivity badge = tapFunction(main.get(), 1);
        type(badge, "12345678");
        click(badge, R.id.step_next);
        StepsActivity order = nextSteps(badge);
        final ListView list = ((StepListView) order.findViewById(R.id.step_list)).getList();
        waitUntil("list from the SQLite cache", new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 3;
            }
        });
        assertEquals("C100", ((StepListValue) list.getItemAtPosition(0)).getKey());
        type(order, "c100");
        click(order, R.id.step_next);
        StepsActivity quantity = nextSteps(order);
        type(quantity, "3");
        click(quantity, R.id.loop_add);
        click(quantity, R.id.step_end);
        // Without a connection the step still ends: the transaction counts as one to send, and
        // nothing reaches the log.
        assertTrue(quantity.isFinishing());
        assertEquals(1, settings.getTransactionsToSend());
        assertTrue(transactions().isEmpty());

        // back on the main screen, which connects again
        server = new SfdcServer(port, data);
        // A new server on the same port and data folder replaces the stopped one, and restarting
        // and resuming the main screen makes it connect and resend.
        main.pause().stop().restart().resume();
        waitForTransactions(1);
        // The resent line ends with badge 12345678, order C100 padded to ten characters and
        // quantity 3 zero-filled to six.
        assertTrue(transactions().get(0).endsWith(" 12345678C100      000003"));
        waitUntil("cache emptied", new Callable<Boolean>() {
            public Boolean call() {
                // Both the to-send counter and the cached transactions must clear.
                return settings.getTransactionsToSend() == 0 && settings.getTransactionsFromCache().isEmpty();
            }
        });
    }

    @Test
    public void onlineBehaviourWithoutConnectionCancelsTheFunction() throws Exception {
        // The configuration is copied into the settings from the data folder before the server
        // stops, so the functions can still be listed.
        settings.setConfigFile(new String(Files.readAllBytes(new File(data, "config.ini").toPath()), "UTF-8"));
        settings.setBehavior(SettingsApplication.BehaviorType.ONLINE);
        server.stop();
        StepsActivity badge = tapFunction(startMainWithFunctions().get(), 0);
        type(badge, "12345678");
        click(badge, R.id.step_end);
        assertTrue(badge.isFinishing());
        // Online behavior without a server ends the function as cancelled and queues nothing,
        // unlike the hybrid case.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(badge).getResultCode());
        assertEquals(0, settings.getTransactionsToSend());
    }
}
