package com.quarotor.branded.helper;

public class GDPRHelper {
    // values of the site's "x-us-region-source" header for which the CCPA consent applies (California)
    public static String[] americanHeaderValues = {"CA", "US-CA"};
}
