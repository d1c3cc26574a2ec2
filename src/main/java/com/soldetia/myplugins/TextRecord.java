/*
 * Decodes NFC Text records: parse accepts only well-known RTD_TEXT records and extracts their
 * text, and isText reports whether parse succeeds by catching its IllegalArgumentException.
 */
package com.soldetia.myplugins;

import android.nfc.NdefRecord;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class TextRecord {

    public static boolean isText(NdefRecord record) {
        try {
            parse(record);
            return true;
        } catch(IllegalArgumentException e) {
            return false;
        }
    }

    public static String parse(NdefRecord record) {
        if(record.getTnf() != NdefRecord.TNF_WELL_KNOWN
                || !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT))
            throw new IllegalArgumentException("NFC类型不正确...");

        try {
            byte[] payload = record.getPayload();
            // The status byte's high bit selects UTF-16 and its low six bits give the language
            // code length; e.g. 0x02 means UTF-8 with a two-byte code, so the text starts at
            // offset 3.
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
            int languageCodeLength = payload[0] & 63;
            String languageCode =new String(payload, 1, languageCodeLength, "US-ASCII");
            String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
            return text;
        } catch(UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
