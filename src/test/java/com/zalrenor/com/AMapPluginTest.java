/*
 * Drives the AMapPlugin through the WebPage harness: a send starts the picker activity,
 * Robolectric runs it with a shadowed Geocoder answering canned addresses, a list click or back
 * press ends it, and the activity result becomes the reply to that send. The checks pin how the
 * coordinate string is read, which Address fields land in which JSON keys, and the error texts of
 * the plain methods.
 */
package com.zalrenor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.ListView;

import com.soldetia.crm.R;
import com.soldetia.crm.WebPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AMapPluginTest {

    /**
     * Builds a canned geocoder result; admin area and locality get the same value, so provincename
     * and cityname in the reply both come out as it.
     */
    private static Address place(String name, double lat, double lng, String street) {
        Address address = new Address(Locale.CHINA);
        address.setFeatureName(name);
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setAdminArea("上海市");
        address.setLocality("上海市");
        address.setAddressLine(0, street);
        return address;
    }

    /** Opens the picker the plugin started, with the geocoding service answering these places. */
    private static ActivityController<AMapPluginActivity> picker(Intent started, Address... places) throws Exception {
        ActivityController<AMapPluginActivity> picker = Robolectric.buildActivity(AMapPluginActivity.class, started).create();
        // The geocoder is read after create() and primed before start(), resume() and visible(),
        // so any lookup the activity makes from start() on gets these places.
        Geocoder geocoder = (Geocoder) WebPage.field(AMapPluginActivity.class, picker.get(), "geocoder");
        shadowOf(geocoder).setFromLocation(Arrays.asList(places));
        return picker.start().resume().visible();
    }

    @Test
    public void openWithLatLngAnswersThePickedPlace() throws Exception {
        WebPage page = WebPage.start();
        String pick = page.send("AMapPlugin", "openWithLatLng", "31.230416, 121.473701", "gps");
        Intent started = page.started();
        // openWithLatLng starts the picker with type 1, and the space after the comma still
        // parses, as the exact lat and lng checks below show.
        assertEquals(1, started.getIntExtra("type", 0));
        Address museum = place("上海博物馆", 31.2283, 121.4755, "人民大道201号");
        museum.setSubLocality("黄浦区");
        museum.setPremises("B1");
        ActivityController<AMapPluginActivity> picker = picker(started, place("人民广场", 31.2317, 121.4737, "人民大道"), museum);
        assertEquals(31.230416, (double) WebPage.field(AMapPluginActivity.class, picker.get(), "lat"), 0);
        assertEquals(121.473701, (double) WebPage.field(AMapPluginActivity.class, picker.get(), "lng"), 0);
        ListView list = (ListView) picker.get().findViewById(R.id.place_list);
        assertEquals("上海博物馆\n人民大道201号", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        page.result(started, picker.get());
        JSONObject place = new JSONObject(page.reply(pick, 0).text);
        // Latitude and longitude are joined by a bare comma into LatLng, and feature name,
        // sub-locality, address line and premises fill title, adname, snippet and getndoordata.
        assertEquals("31.2283,121.4755", place.getString("LatLng"));
        assertEquals("上海博物馆", place.getString("title"));
        assertEquals("上海市", place.getString("provincename"));
        assertEquals("上海市", place.getString("cityname"));
        assertEquals("黄浦区", place.getString("adname"));
        assertEquals("人民大道201号", place.getString("snippet"));
        assertEquals("B1", place.getString("getndoordata"));

        pick = page.send("AMapPlugin", "openWithLatLng", "31.2,121.4", "gps");
        started = page.started();
        picker = picker(started, place("人民广场", 31.2317, 121.4737, "人民大道"));
        shadowOf((ListView) picker.get().findViewById(R.id.place_list)).performItemClick(0);
        page.result(started, picker.get());
        // A place without a sub-locality gives a reply with no adname key at all.
        assertFalse(new JSONObject(page.reply(pick, 0).text).has("adname"));
    }

    @Test
    public void openStartsAtTheDefaultBaiduPointAndBackAnswersAnError() throws Exception {
        WebPage page = WebPage.start();
        String pick = page.send("AMapPlugin", "open");
        Intent started = page.started();
        assertEquals(0, started.getIntExtra("type", 1));
        assertEquals("22.511663,114.042509", started.getStringExtra("latlng"));
        ActivityController<AMapPluginActivity> picker = picker(started);
        // For type 0 the picker does not keep the latlng extra as given: its position is expected
        // near 22.50854, 114.03092, within 1e-4.
        assertEquals(22.50854, (double) WebPage.field(AMapPluginActivity.class, picker.get(), "lat"), 1e-4);
        assertEquals(114.03092, (double) WebPage.field(AMapPluginActivity.class, picker.get(), "lng"), 1e-4);
        picker.get().onBackPressed();
        page.result(started, picker.get());
        assertEquals("未选择位置", page.reply(pick, 0).text);
    }

    @Test
    public void coolMethodEchoesAndUnknownActionsAreRefused() throws Exception {
        WebPage page = WebPage.start();
        assertEquals("hello", page.exec("AMapPlugin", "coolMethod", "hello").text);
        WebPage.Reply empty = page.exec("AMapPlugin", "coolMethod", "");
        // An empty string fails with this text, and an unknown action such as locate is refused.
        assertFalse(empty.ok);
        assertEquals("Expected one non-empty string argument.", empty.text);
        assertFalse(page.exec("AMapPlugin", "locate").ok);
    }
}
