package com.telvovik.sfdcmobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class ConnectionTest extends AppHarness {

    @Test
    public void stoppedServerGivesFailureToastAndCachedConfiguration() throws Exception {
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
        functionList(main).getChildAt(0).performClick();
        waitForToast(service.getString(R.string.SFDC_lost_connection));
        waitForToast("Connessione interrotta");
        assertEquals(LocalService.ServerStatus.DISCONNECTED, service.getStatus());
    }
}
