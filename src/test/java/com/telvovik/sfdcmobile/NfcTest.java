/*
 * Feeds NFC intents straight to activities. In a steps screen the tag text is cut down to the
 * badge, while a tag with neither text nor ID toasts and leaves the field empty. On the main
 * screen, a tag ID starts the default function E01 with the cut badge as its starting value.
 */
package com.telvovik.sfdcmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NfcTest extends AppHarness {

    private static Intent tag(String text, byte[] id) {
        // A null text makes a plain tag intent carrying at most an ID; otherwise the intent
        // carries an NDEF text record with language "it".
        Intent intent = new Intent(text == null ? NfcAdapter.ACTION_TAG_DISCOVERED : NfcAdapter.ACTION_NDEF_DISCOVERED);
        if (text != null) intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("it", text))});
        if (id != null) intent.putExtra(NfcAdapter.EXTRA_ID, id);
        return intent;
    }

    @Test
    public void badgeStepTakesTheTagTextCutByOffsetAndLength() {
        MainActivity main = startMainWithFunctions().get();
        functionList(main).getChildAt(0).performClick();
        ActivityController<StepsActivity> steps = Robolectric.buildActivity(StepsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();

        steps.newIntent(tag("XX12345678YY", null));
        // With offset 2 and length 8, "XX12345678YY" becomes "12345678".
        assertEquals("12345678", value(steps.get()));
        steps.newIntent(tag(null, null));
        waitForToast("Tag NFC senza testo e senza ID");
        assertEquals("", value(steps.get()));
    }

    @Test
    public void badgeOnMainScreenStartsTheDefaultFunction() {
        ActivityController<MainActivity> main = startMainWithFunctions();
        main.newIntent(tag(null, new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A}));

        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("E01", started.getStringExtra("function"));
        // The ID bytes read as "123456789A" lose their first two characters to the offset.
        assertEquals("3456789A", started.getStringExtra("default_value"));
        StepsActivity steps = nextStepsFrom(started);
        assertEquals("3456789A", value(steps));
    }
}
