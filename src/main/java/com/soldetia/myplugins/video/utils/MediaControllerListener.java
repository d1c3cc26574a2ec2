/*
 * Callbacks a host implements to resize its layout when fullscreen toggles.
 */
package com.soldetia.myplugins.video.utils;

public interface MediaControllerListener {
    void isLittleScreen();
    void isFullScreen();
}
