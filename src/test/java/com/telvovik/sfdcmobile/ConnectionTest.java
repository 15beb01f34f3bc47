/*
 * Checks how the app behaves when the server is unreachable or goes away, and how Client orders
 * queued messages. With a cached configuration, a stopped server still gives two function rows
 * next to a failure toast. Without a cache, no row appears. Losing the server mid-use toasts twice
 * and leaves the service DISCONNECTED.
 */
package com.telvovik.sfdcmobile;

import static org.junit.Assert.assertEquals;

import com.telvovik.sfdcmobile.SFDC.Client;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class ConnectionTest extends AppHarness {

    @Test
    public void stoppedServerGivesFailureToastAndCachedConfiguration() throws Exception {
        // The server's own config.ini is stored as the cached copy before the server stops, so the
        // two rows can only come from the cache.
        settings.setConfigFile(new String(Files.readAllBytes(new File(data, "config.ini").toPath()), "UTF-8"));
        server.stop();
        MainActivity main = startMainWithFunctions().get();
        waitForToast("Errore nella connessione con il server\nConnection refused");
        assertEquals(LocalService.ServerStatus.DISCONNECTED, service.getStatus());
        assertEquals(2, functionList(main).getChildCount());
    }

    @Test
    public void stoppedServerWithoutCacheNeedsConnection() throws Exception {
        server.stop();
        MainActivity main = startMain().get();
        waitForToast(main.getString(R.string.need_connection_to_load_config));
        assertEquals(0, functionList(main).getChildCount());
    }

    @Test
    public void lostConnectionIsToldAndStatusFollows() throws Exception {
        MainActivity main = startMainWithFunctions().get();
        server.stop();
        // The tap is the first traffic after the stop, which surfaces the lost connection.
        functionList(main).getChildAt(0).performClick();
        waitForToast(service.getString(R.string.SFDC_lost_connection));
        waitForToast("Connessione interrotta");
        assertEquals(LocalService.ServerStatus.DISCONNECTED, service.getStatus());
    }

    @Test
    public void queuedMessagesGoInOrderAndFailWithoutConnection() {
        final Client client = new Client();
        client.Connect("127.0.0.1", port);
        waitUntil("connection", new Callable<Boolean>() {
            public Boolean call() {
                return client.isConnected();
            }
        });
        // Synchronized because replies are added on the client's threads while the test thread
        // reads the size.
        final List<String> replies = Collections.synchronizedList(new ArrayList<String>());
        final Client.ResponseInterface collect = new Client.ResponseInterface() {
            public void onResponse(String response) {
                replies.add(Client.getResponse(response));
            }

            public void onFail() {
                replies.add("fail");
            }
        };
        // queued while the queue is busy with the first reply
        client.SendMessage("keepalive", new Client.ResponseInterface() {
            public void onResponse(String response) {
                // Sent from inside the keepalive reply, the three validations queue behind it. The
                // asserted order shows the replies matched to the requests in the order they were
                // sent.
                for (String order : new String[]{"C100", "C200", "C300"})
                    client.SendMessage("validate formal P01 commessa " + order, collect);
            }

            public void onFail() {
            }
        });
        waitUntil("three replies", new Callable<Boolean>() {
            public Boolean call() {
                return replies.size() == 3;
            }
        });
        assertEquals(Arrays.asList("Telai in acciaio", "Pannelli laterali", "Montaggio finale"), replies);

        // After Disconnect the message gets onFail instead of a reply, which becomes the fourth
        // entry.
        client.Disconnect();
        client.SendMessage("keepalive", collect);
        waitUntil("failure", new Callable<Boolean>() {
            public Boolean call() {
                return replies.size() == 4;
            }
        });
        assertEquals("fail", replies.get(3));
    }
}
