/*
 * Checks the main screen after AppHarness starts it against its server: the service connects, the
 * terminal gets ID T1, and the function list shows Entrata and then Produzione, with accelerators
 * 1 and 2. A tap on a row must start StepsActivity carrying that function's ID, accelerator and
 * description, an empty default value and step index 0.
 */
package com.telvovik.sfdcmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppHarness {

    @Test
    public void startConnectsLoadsAndListsFunctionsInOrder() {
        MainActivity main = startMainWithFunctions().get();

        assertEquals(LocalService.ServerStatus.CONNECTED, service.getStatus());
        assertEquals("T1", settings.getTerminalID());
        assertEquals(2, functionList(main).getChildCount());
        assertRow(main, 0, "1", "Entrata");
        assertRow(main, 1, "2", "Produzione");
    }

    @Test
    public void rowTapOpensStepsWithTheFunctionsExtras() {
        MainActivity main = startMainWithFunctions().get();
        // Row 1 is Produzione, so the extras checked below are those of P01.
        functionList(main).getChildAt(1).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StepsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("P01", intent.getStringExtra("function"));
        assertEquals("2", intent.getStringExtra("accelerator"));
        assertEquals("Produzione", intent.getStringExtra("description"));
        assertEquals("", intent.getStringExtra("default_value"));
        assertEquals(0, intent.getIntExtra("index", -1));
    }

    /**
     * Reads the accelerator and description text views of one row; index must be below the row
     * count, or getChildAt returns null and the cast and lookup fail.
     */
    private static void assertRow(MainActivity main, int index, String accelerator, String description) {
        View row = functionList(main).getChildAt(index);
        assertEquals(accelerator, ((TextView) row.findViewById(R.id.function_accelerator)).getText().toString());
        assertEquals(description, ((TextView) row.findViewById(R.id.function_description)).getText().toString());
    }
}
