// Stand-in for the Nimbus ads SDK: the OpenRTB app object.
package com.adsbynimbus.openrtb.request;

public class App {
    public String name;
    public String domain;
    public String bundle;
    public String storeurl;
}
