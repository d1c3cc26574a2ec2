/*
 * Receives NFC tags only while in the foreground. onCreate builds a PendingIntent back to this
 * activity, onResume enables foreground dispatch with it, and onPause disables it, so each tag
 * arrives through onNewIntent. onNewIntent looks for the first text record with TextRecord, and
 * finishWith returns it together with the tag ID in hex. NfcWriteTextActivity keeps this lifecycle
 * and finishWith but replaces onNewIntent.
 */
package com.soldetia.myplugins;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.soldetia.crm.R;

/**
 * 读NFC标签：在前台时接收标签，返回第一条文本记录(content)和标签ID(nfcid)，结果码10000
 */
public class NfcScanActivity extends Activity {
    /**
     * Null on devices without NFC; every use below checks this.
     */
    private NfcAdapter mAdapter;
    private PendingIntent mPendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_tag);
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        // Only a toast is shown; the activity stays open, with no tag dispatch.
        if (mAdapter == null) {
            Toast.makeText(this, "设备不支持NFC", Toast.LENGTH_SHORT).show();
        }
        // SINGLE_TOP delivers each tag to onNewIntent of this running instance instead of starting
        // a new one.
        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdapter != null) {
            // With null filters and tech lists, every discovered tag is dispatched here.
            mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdapter != null) {
            // Foreground dispatch has to be disabled before the activity leaves the foreground.
            mAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // A tag without NDEF messages is ignored, and the activity waits for the next one.
        if (messages == null) {
            return;
        }
        // The first text record across all messages wins; with none, the activity keeps waiting.
        for (Parcelable message : messages) {
            for (NdefRecord record : ((NdefMessage) message).getRecords()) {
                if (TextRecord.isText(record)) {
                    finishWith(TextRecord.parse(record), intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
                    return;
                }
            }
        }
    }

    /**
     * Package-private so the write subclass can use it. Each ID byte becomes two upper-case hex
     * digits, e.g. {0x04, 0xA1} gives "04A1".
     */
    void finishWith(String content, byte[] tagId) {
        StringBuilder nfcid = new StringBuilder();
        for (byte b : tagId) {
            nfcid.append(String.format("%02X", b & 0xFF));
        }
        setResult(10000, new Intent().putExtra("content", content).putExtra("nfcid", nfcid.toString()));
        finish();
    }
}
