/*
 * Drives the NfcPDA plugin's read and write activities with Robolectric's NFC shadows and checks
 * TextRecord parsing directly. Each activity is built from the intent the page started and fed tag
 * intents with newIntent. Its result is then handed back to the page, which produces the call's
 * answer.
 */
package com.soldetia.myplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.soldetia.crm.WebPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    /**
     * Tag id used in every tag intent; the scan result reports it as upper-case hex, 04A12F00.
     */
    private static final byte[] ID = {0x04, (byte) 0xA1, 0x2F, 0x00};

    /** The intent Android delivers for a discovered tag that holds these records. */
    private static Intent tag(Tag tag, NdefRecord... records) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, ID).putExtra(NfcAdapter.EXTRA_TAG, tag);
        // With no records the intent carries no NDEF messages, as for a tag that holds no NDEF
        // data.
        return records.length == 0 ? intent : intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(records)});
    }

    @Test
    public void scanReadsTheFirstTextRecordAndTheTagId() throws Exception {
        // Declares NFC hardware so the scan activity can get an adapter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        WebPage page = WebPage.start();
        // A method name the plugin doesn't know answers with this text.
        assertEquals("未找到方法", page.exec("NfcPDA", "read", "").text);
        assertNull(page.exec("NfcPDA", "scanclose", ""));
        // The callback text is passed unchanged to the reader activity as the jsstr extra.
        String scan = page.send("NfcPDA", "scanopen", "show([val])");
        Intent started = page.started();
        assertEquals("show([val])", started.getStringExtra("jsstr"));
        ActivityController<NfcScanActivity> reader = Robolectric.buildActivity(NfcScanActivity.class, started).setup();
        // Once set up, the reader has enabled the adapter for itself.
        assertEquals(reader.get(), shadowOf(NfcAdapter.getDefaultAdapter(reader.get())).getEnabledActivity());

        // A tag with only a URI record leaves the reader open and waiting.
        reader.newIntent(tag(ShadowNfcAdapter.createMockTag(), NdefRecord.createUri("http://tags.example/1")));
        assertFalse(reader.get().isFinishing());
        // Of the two text records only the first, in zh, becomes content; the URI record before it
        // is skipped.
        reader.newIntent(tag(ShadowNfcAdapter.createMockTag(), NdefRecord.createUri("http://tags.example/1"),
                NdefRecord.createTextRecord("zh", "仓位A-01"), NdefRecord.createTextRecord("en", "second")));
        assertTrue(reader.get().isFinishing());
        page.result(started, reader.get());
        JSONObject read = new JSONObject(page.reply(scan, 0).text);
        assertEquals("仓位A-01", read.getString("content"));
        assertEquals("04A12F00", read.getString("nfcid"));
    }

    @Test
    public void writeWithoutNdefFailsWithAToast() throws Exception {
        WebPage page = WebPage.start();
        String write = page.send("NfcPDA", "scanupdate", "BILL-77");
        Intent started = page.started();
        // The bill number argument travels to the writer as the billno extra.
        assertEquals("BILL-77", started.getStringExtra("billno"));
        ActivityController<NfcWriteTextActivity> writer = Robolectric.buildActivity(NfcWriteTextActivity.class, started).setup();
        // A mock tag that offers only NFC-A, with no NDEF technology, makes the write fail: a
        // toast, the activity stays open, and no answer is sent.
        writer.newIntent(tag(Tag.createMockTag(ID, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0L)));
        assertEquals("写入失败,请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(writer.get().isFinishing());
        assertNull(page.reply(write, 0));
    }

    @Test
    public void textRecordReadsUtf8AndUtf16AfterTheLanguageCode() throws Exception {
        // createTextRecord stores UTF-8 text after the language code, and parse drops the code.
        assertEquals("货号", TextRecord.parse(NdefRecord.createTextRecord("zh-CN", "货号")));
        byte[] utf16 = "箱".getBytes(StandardCharsets.UTF_16);
        byte[] payload = new byte[3 + utf16.length];
        // Status byte 0x82: the high bit marks UTF-16 and the low bits give a language code of 2
        // bytes, the "en" that follows.
        payload[0] = (byte) 0x82;
        payload[1] = 'e';
        payload[2] = 'n';
        // Java's UTF_16 encoder writes a byte-order mark before the character, and parse still
        // returns just the text.
        System.arraycopy(utf16, 0, payload, 3, utf16.length);
        assertEquals("箱", TextRecord.parse(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload)));
        assertFalse(TextRecord.isText(NdefRecord.createUri("http://tags.example/1")));
        // The RTD_TEXT type alone is not enough: a MIME-media record carrying it is rejected, so
        // isText checks the TNF too.
        assertFalse(TextRecord.isText(new NdefRecord(NdefRecord.TNF_MIME_MEDIA, NdefRecord.RTD_TEXT, new byte[0], payload)));
        // An empty text still counts as a text record.
        assertTrue(TextRecord.isText(NdefRecord.createTextRecord("en", "")));
    }
}
