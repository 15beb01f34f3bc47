/*
 * Exercises SystemDb directly and through a LocalService sync. One test saves a list and a value,
 * reloads the value, and checks that an edit saves over the same row. The other test prepares a
 * database file with a version but no tables before the service syncs.
 */
package com.telvovik.sfdcmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.telvovik.sfdcmobile.Classes.Db.SystemDb;
import com.telvovik.sfdcmobile.Classes.StepList;
import com.telvovik.sfdcmobile.Classes.StepListValue;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** The SQLite cache of the step lists: its rows, and a sync on a database that cannot take them. */
public class ListCacheTest extends AppHarness {

    @Test
    public void loadedRowsKeepTheirListAndSaveInPlace() throws Exception {
        SystemDb db = new SystemDb(app);
        db.open();
        StepList list = new StepList("P01", "commessa", "Commessa", "Descrizione");
        assertTrue(db.insert(list));
        assertTrue(db.insert(new StepListValue("C100", "Telai", list)));

        // The reloaded value must come back linked to its StepList, checked through the field
        // "commessa".
        StepListValue loaded = db.LoadAll(StepListValue.class, StepListValue.INSTANCE).get(0);
        assertEquals("commessa", loaded.getStepList().getField());
        // The field name is built at run time, so setValue is checked with a string other than the
        // literal; true means the name was accepted.
        assertTrue(loaded.setValue(new StringBuilder("descr").append("iption").toString(), "Telai in acciaio"));
        assertTrue(loaded.Save());
        List<StepListValue> rows = db.LoadAll(StepListValue.class, StepListValue.INSTANCE);
        db.close();
        // A single row after Save shows the loaded row was updated, not inserted again.
        assertEquals(1, rows.size());
        assertEquals("Telai in acciaio", rows.get(0).getDescription());
    }

    @Test
    public void syncOnADatabaseWithoutTablesEndsLoadingOnce() throws Exception {
        File path = app.getDatabasePath("sfdcdb");
        path.getParentFile().mkdirs();
        // The file takes the name the service opens and a version number, but no table is created.
        SQLiteDatabase broken = SQLiteDatabase.openOrCreateDatabase(path, null);
        broken.setVersion(7);
        broken.close();

        service = Robolectric.buildService(LocalService.class).create().get();
        service.Connect();
        waitUntil("connection", new Callable<Boolean>() {
            public Boolean call() {
                return service.isConnected();
            }
        });
        final AtomicInteger completed = new AtomicInteger();
        service.loadServerData(new LocalService.LoadingServerDataListener() {
            public void onLoadingComplete(ServerData data) {
                completed.incrementAndGet();
            }

            public void onLoadingFail(String error) {
            }
        });
        waitUntil("configuration", new Callable<Boolean>() {
            public Boolean call() {
                return completed.get() > 0;
            }
        });
        // The extra wait gives a second onLoadingComplete time to arrive; the count must stay at 1
        // and the system sync time at 0.
        Thread.sleep(500);
        assertEquals(1, completed.get());
        assertEquals(0, settings.getSystemSync().getTime());
    }
}
