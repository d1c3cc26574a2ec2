/*
 * Starts MainActivity through WebPage and checks start-up. The application must be MyApp,
 * config.xml must give the launch URL and 23 plugin entries, and one call must make a full round
 * trip through the bridge.
 */
package com.soldetia.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.soldetia.myplugins.MyApp;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsAndRegistersEveryPluginOfConfigXml() throws Exception {
        WebPage page = WebPage.start();
        assertTrue(page.activity.getApplication() instanceof MyApp);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(page.activity);
        assertEquals("file:///android_asset/www/index.html", parser.getLaunchUrl());
        System.out.println("start page: " + parser.getLaunchUrl());
        // This count must be changed whenever a plugin is added to or removed from config.xml.
        assertEquals(23, parser.getPluginEntries().size());
        for (PluginEntry entry : parser.getPluginEntries()) {
            // Each service name must equal its class's simple name, and the plugin manager must
            // return an instance of exactly that class.
            assertTrue(entry.pluginClass.endsWith("." + entry.service));
            assertEquals(entry.pluginClass, page.pluginManager.getPlugin(entry.service).getClass().getName());
            System.out.println("plugin " + entry.service + " -> " + entry.pluginClass);
        }

        // exec reads only an answer sent at once. "sp" must answer ok and lock the activity to
        // portrait.
        WebPage.Reply reply = page.exec("LandscapeOrPortrait", "sp");
        assertTrue(reply.ok);
        assertEquals("ok", reply.text);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
    }
}
