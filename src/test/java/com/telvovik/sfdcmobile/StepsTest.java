/*
 * Walks the Production function's steps through the activities started by AppHarness: a badge, a
 * list step for the order and a looping numeric step for the quantity. toOrderStep and
 * toQuantityStep chain tapFunction, type, click and nextSteps to reach a step. waitForRows and
 * waitUntil poll until work done off the main thread shows up. The tests cover filtering and
 * picking in the list, the remote refusal message, local number checks with zero filling, and one
 * transaction sent for each value left in the loop.
 */
package com.telvovik.sfdcmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvovik.sfdcmobile.Components.StepListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class StepsTest extends AppHarness {

    /** Production (P01) up to its list step, the order (commessa). */
    private StepsActivity toOrderStep() {
        // Row 1 of the main list is Produzione; its first step asks for the badge, and Next moves
        // on to the order step.
        StepsActivity badge = tapFunction(startMainWithFunctions().get(), 1);
        assertEquals("Badge", ((TextView) badge.findViewById(R.id.step_value_label)).getText().toString());
        type(badge, "12345678");
        click(badge, R.id.step_next);
        return nextSteps(badge);
    }

    private static ListView list(StepsActivity steps, int id) {
        // StepListView wraps a ListView, and the tests read rows and adapters through it.
        return ((StepListView) steps.findViewById(id)).getList();
    }

    private static void waitForRows(final StepsActivity steps, final int id, final int rows) {
        waitUntil(rows + " rows", new Callable<Boolean>() {
            public Boolean call() {
                // The adapter may still be null while rows load, so it is checked before its
                // count.
                return list(steps, id).getAdapter() != null && list(steps, id).getAdapter().getCount() == rows;
            }
        });
    }

    /** Production up to its loop step, the quantity. */
    private StepsActivity toQuantityStep() {
        StepsActivity order = toOrderStep();
        // A known good order, c100, is entered, so Next opens the quantity step.
        type(order, "c100");
        click(order, R.id.step_next);
        return nextSteps(order);
    }

    @Test
    public void listStepShowsFiltersPicksAndValidates() {
        StepsActivity order = toOrderStep();
        assertEquals("Produzione > Commessa", order.getTitle().toString());
        // The order list fills asynchronously; three rows are expected before any filter.
        waitForRows(order, R.id.step_list, 3);
        ListView rows = list(order, R.id.step_list);
        assertEquals("Commessa", ((TextView) order.findViewById(R.id.column_one_caption)).getText().toString());
        assertEquals("Descrizione", ((TextView) order.findViewById(R.id.column_two_caption)).getText().toString());
        View first = rows.getAdapter().getView(0, null, rows);
        // The first row is expected to carry #FFCDD2 as a solid background.
        assertEquals(Color.parseColor("#FFCDD2"), ((ColorDrawable) first.getBackground()).getColor());

        ((EditText) order.findViewById(R.id.list_search_box)).setText("PANN");
        // Typing PANN narrows the list to one row; picking it puts its key, C200, into the value
        // field.
        waitForRows(order, R.id.step_list, 1);
        rows = list(order, R.id.step_list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals("C200", value(order));

        // c999 is typed in lower case, but the expected message names C999, so the value is
        // upper-cased by the time it is validated.
        type(order, "c999");
        click(order, R.id.step_next);
        final View next = order.findViewById(R.id.step_next);
        // After the refusal, Next must come back enabled, which leaves the user on this step to
        // try again.
        waitUntil("Next enabled again", new Callable<Boolean>() {
            public Boolean call() {
                return next.isEnabled();
            }
        });
        // The toast is posted before Next is enabled again.
        assertTrue(ShadowToast.showedToast("Valore C999 non valido per commessa"));

        type(order, "c100");
        click(order, R.id.step_next);
        // A valid order opens the quantity step, which is expected to ask for plain numbers.
        StepsActivity quantity = nextSteps(order);
        assertEquals("Quantita", ((TextView) quantity.findViewById(R.id.step_value_label)).getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) quantity.findViewById(R.id.step_value)).getInputType());
    }

    @Test
    public void localChecksRefuseBadNumbersAndFillZeros() {
        StepsActivity quantity = toQuantityStep();
        // Each refused value leaves the loop list empty and shows one toast; the texts are matched
        // exactly as the app writes them.
        type(quantity, "abc");
        click(quantity, R.id.loop_add);
        waitForToast("Filed isn't numeric");
        type(quantity, "0");
        click(quantity, R.id.loop_add);
        waitForToast("Number isn't greater than zero");
        // " 5 " is trimmed and zero-filled to six characters, 000005, and the field is cleared
        // once the row is added.
        type(quantity, " 5 ");
        click(quantity, R.id.loop_add);
        waitForRows(quantity, R.id.loop_list, 1);
        assertEquals("000005", ((Map.Entry) list(quantity, R.id.loop_list).getAdapter().getItem(0)).getKey());
        assertEquals("", value(quantity));

        // Enter, pressed and released, adds the value once and checks nothing else
        type(quantity, "7");
        // The count is taken after typing, so only a toast caused by the key events below could
        // change it.
        int toasts = ShadowToast.shownToastCount();
        EditText field = (EditText) quantity.findViewById(R.id.step_value);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitForRows(quantity, R.id.loop_list, 2);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void loopSendsOneTransactionPerValueLeft() throws Exception {
        StepsActivity quantity = toQuantityStep();
        // Ending the loop with no values shows a toast instead of sending anything.
        click(quantity, R.id.step_end);
        waitForToast("Nessun valore inserito");
        for (String v : new String[]{"5", "7"}) {
            type(quantity, v);
            click(quantity, R.id.loop_add);
        }
        waitForRows(quantity, R.id.loop_list, 2);
        ListView loop = list(quantity, R.id.loop_list);
        // Deleting row 0 and adding 5 again leaves two rows whichever value row 0 held, and both 5
        // and 7 must then be sent once each.
        loop.getAdapter().getView(0, null, loop).findViewById(R.id.list_item_del_button).performClick();
        waitForRows(quantity, R.id.loop_list, 1);
        type(quantity, "5");
        click(quantity, R.id.loop_add);
        waitForRows(quantity, R.id.loop_list, 2);

        click(quantity, R.id.step_end);
        // Transactions are read from the server's log, and waiting for more than one gives both
        // time to arrive.
        waitUntil("transactions", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return transactions().size() > 1;
            }
        });
        Set<String> sent = new HashSet<String>();
        // Only the tail from the badge onward is compared, so the earlier fields don't matter:
        // badge 12345678, order C100 padded to ten characters, quantity zero-filled to six. The
        // set ignores the sending order.
        for (String line : transactions()) sent.add(line.substring(line.indexOf(" 12345678C100 ")));
        assertEquals(new HashSet<String>(Arrays.asList(" 12345678C100      000007", " 12345678C100      000005")), sent);
        // A set would hide a duplicate, so the count of two is checked as well.
        assertEquals(2, transactions().size());
    }
}
