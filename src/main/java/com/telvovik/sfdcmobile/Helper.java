package com.telvovik.sfdcmobile;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.nio.charset.Charset;
import java.util.Arrays;

public class Helper {

    /**
     * Completa il testo a destra con c fino a length caratteri; un testo più lungo resta intero.
     */
    public static String padRight(String text, int length, char c) {
        StringBuilder sb = new StringBuilder(text == null ? "" : text);
        while (sb.length() < length) sb.append(c);
        return sb.toString();
    }

    /**
     * Completa il testo a sinistra con c fino a length caratteri; un testo più lungo resta intero.
     */
    public static String padLeft(String text, int length, char c) {
        StringBuilder sb = new StringBuilder(text == null ? "" : text);
        while (sb.length() < length) sb.insert(0, c);
        return sb.toString();
    }

    /**
     * Legge il badge dall'intent NFC: il testo del primo record NDEF di tipo testo, altrimenti l'ID
     * del tag in esadecimale. False, con il motivo in error, se l'intent non contiene nessuno dei
     * due.
     */
    public static boolean readNfc(Intent intent, StringBuilder result, StringBuilder error) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages != null) {
            for (Parcelable message : messages) {
                for (NdefRecord record : ((NdefMessage) message).getRecords()) {
                    if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                        // Record di testo: primo byte = codifica (bit 7) e lunghezza della lingua
                        byte[] payload = record.getPayload();
                        int languageLength = payload[0] & 0x3F;
                        Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
                        result.append(new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset));
                        return true;
                    }
                }
            }
        }
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id != null && id.length > 0) {
            for (byte b : id) result.append(String.format("%02X", b));
            return true;
        }
        error.append("Tag NFC senza testo e senza ID");
        return false;
    }
}
