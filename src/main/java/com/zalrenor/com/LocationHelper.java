package com.zalrenor.com;

/**
 * Location helper that HtuploadPlugin holds; it declares the listener type its callers keep.
 */
public class LocationHelper {

    public interface LocationListener {
    }
}
