/*
 * Lets the user pick a place near a given point. The caller passes "lat,lng" in the latlng extra,
 * optionally marked as a Baidu point, and the screen lists up to ten geocoder addresses around it.
 * onCreate parses the point, converts a Baidu point and wires the list. onStart fills places and
 * the adapter in the same order, so a tapped row's position indexes its Address. The tap returns
 * that address's fields with result code 10000.
 */
package com.zalrenor.com;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.soldetia.crm.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 选点：列出 latlng 附近的地点，点选后以结果码10000返回该地点；返回键不返回结果
 */
public class AMapPluginActivity extends Activity {
    /**
     * places and the adapter's rows are filled together in onStart, so row i always shows
     * places.get(i), and onItemClick relies on that.
     */
    private final List<Address> places = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private Geocoder geocoder;
    /**
     * lat and lng hold the point handed to the geocoder, after any Baidu conversion in onCreate.
     */
    private double lat;
    private double lng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amap_picker);
        // The extra must be "lat,lng" with latitude first, e.g. "39.915, 116.404", and trim drops
        // the spaces around each part. A missing extra, a string without a comma or a non-number
        // throws here, and the screen doesn't open.
        String[] latlng = getIntent().getStringExtra("latlng").split(",");
        lat = Double.parseDouble(latlng[0].trim());
        lng = Double.parseDouble(latlng[1].trim());
        // Geocoder takes WGS-84; a Baidu point (BD-09) is converted through GCJ-02
        if ("baidu".equals(getIntent().getStringExtra("latlngtype"))) {
            // For lng 116.404 and lat 39.915, x = 116.3975 and y = 39.909. The sine and cosine
            // terms then nudge the radius z and the angle theta before they are turned back into
            // lat and lng.
            double x = lng - 0.0065;
            double y = lat - 0.006;
            double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0);
            double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0);
            lat = z * Math.sin(theta);
            lng = z * Math.cos(theta);
            // The offset is computed at the converted point itself and subtracted once to step
            // back toward WGS-84.
            double[] offset = gcjOffset(lat, lng);
            lat -= offset[0];
            lng -= offset[1];
        }
        geocoder = new Geocoder(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.place_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position can index places directly because the adapter lists the addresses in
                // the same order.
                Address place = places.get(position);
                Intent data = new Intent();
                // LatLng comes back as "lat,lng", like the latlng extra, but it is taken from the
                // Address and is not converted back to Baidu coordinates even when the caller sent
                // them.
                data.putExtra("LatLng", place.getLatitude() + "," + place.getLongitude());
                data.putExtra("title", place.getFeatureName());
                data.putExtra("provincename", place.getAdminArea());
                data.putExtra("cityname", place.getLocality());
                data.putExtra("adname", place.getSubLocality());
                data.putExtra("snippet", place.getAddressLine(0));
                data.putExtra("getndoordata", place.getPremises());
                // The caller has to check for 10000. Finishing here ends the screen after one
                // pick.
                setResult(10000, data);
                finish();
            }
        });
    }

    //界面显示时查询附近地点
    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again each time the screen comes back. Without clearing both lists, rows
        // would pile up and stop matching places.
        places.clear();
        adapter.clear();
        try {
            // At most ten results are asked for. On IOException places stays empty, a toast says
            // so and the list shows no rows.
            places.addAll(geocoder.getFromLocation(lat, lng, 10));
        } catch (IOException e) {
            Toast.makeText(this, "获取附近地点失败", Toast.LENGTH_SHORT).show();
        }
        for (Address place : places) {
            // Each row shows the feature name above the first address line.
            adapter.add(place.getFeatureName() + "\n" + place.getAddressLine(0));
        }
    }

    /**
     * GCJ-02's offset from WGS-84 at a point, {lat, lng} in degrees.
     */
    private static double[] gcjOffset(double lat, double lng) {
        // x and y are the longitude and latitude less 105 and 35, the origin that every polynomial
        // term below uses.
        double x = lng - 105.0;
        double y = lat - 35.0;
        // wave is a sine term on x that is added to both dLat and dLng.
        double wave = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + wave
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + wave
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        // The latitude divisor below is a(1−ee)/magic^1.5·π/180 and the longitude divisor is
        // a/√magic·cos(radLat)·π/180. The longitude offset therefore grows as cos(radLat) shrinks
        // toward the poles.
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        return new double[]{
                dLat * 180.0 / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI),
                dLng * 180.0 / (a / sqrtMagic * Math.cos(radLat) * Math.PI)};
    }
}
