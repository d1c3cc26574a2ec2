/*
 * Keeps NfcScanActivity's foreground dispatch but handles a tag by writing instead of reading.
 * billno is written as a single text record through Ndef, and then finishWith returns it with the
 * tag's ID. Any failure shows a toast and keeps the activity open for another try.
 */
package com.soldetia.myplugins;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.widget.Toast;

import java.io.IOException;

/**
 * 写NFC标签：把 billno 作为文本记录写入接收到的标签，成功后返回 content=billno 和标签ID，结果码10000
 */
public class NfcWriteTextActivity extends NfcScanActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent is the launching intent; the parameter carries the tag.
        String billno = getIntent().getStringExtra("billno");
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // A missing tag or a tag without NDEF support leads to the IOException path.
        Ndef ndef = tag == null ? null : Ndef.get(tag);
        try {
            if (ndef == null) {
                throw new IOException("标签不支持NDEF");
            }
            ndef.connect();
            try {
                ndef.writeNdefMessage(new NdefMessage(NdefRecord.createTextRecord(null, billno)));
            } finally {
                // Closing in finally releases the connection even when the write throws.
                ndef.close();
            }
            finishWith(billno, tag.getId());
        } catch (IOException | FormatException e) {
            Toast.makeText(this, "写入失败,请重试", Toast.LENGTH_SHORT).show();
        }
    }
}
