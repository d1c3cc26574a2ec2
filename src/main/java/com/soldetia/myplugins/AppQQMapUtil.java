/*
 * Checks whether Tencent Map's package is installed and hands it a route-planning request.
 * isInstalled asks the PackageManager for the package. invokeNavi builds a qqmap URI through
 * append and starts an ACTION_VIEW intent bound to that package.
 */
package com.soldetia.myplugins;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * 腾讯地图导航
 */
public class AppQQMapUtil {
    private static final String PACKAGE_NAME = "com.tencent.map";

    //判断腾讯地图是否已安装
    public static boolean isInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, which becomes
            // false.
            context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts Tencent Map's route plan. Only the non-null values go into the URI, e.g. type
     * "drive", to "name" and tocoord "lat,lng" give
     * qqmap://map/routeplan?type=drive&to=name&tocoord=lat,lng&referer=app.
     */
    public static void invokeNavi(Context context, String type, String from, String fromcoord, String policy,
                                  String to, String tocoord, String coordType, String referer) {
        StringBuilder uri = new StringBuilder("qqmap://map/routeplan?");
        append(uri, "type", type);
        append(uri, "from", from);
        append(uri, "fromcoord", fromcoord);
        append(uri, "policy", policy);
        append(uri, "to", to);
        append(uri, "tocoord", tocoord);
        append(uri, "coord_type", coordType);
        append(uri, "referer", referer);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
        // Binding the intent to the package means startActivity throws ActivityNotFoundException
        // when Tencent Map is absent; isInstalled can tell this beforehand.
        intent.setPackage(PACKAGE_NAME);
        // NEW_TASK lets a non-Activity context start the map.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A '&' goes in only when the builder does not end in '?'. So the first present value follows
     * '?' directly, e.g. "...?type=drive" plus "to" gives "...?type=drive&to=name".
     */
    private static void append(StringBuilder uri, String name, String value) {
        if (value != null) {
            if (uri.charAt(uri.length() - 1) != '?') {
                uri.append('&');
            }
            uri.append(name).append('=').append(value);
        }
    }
}
