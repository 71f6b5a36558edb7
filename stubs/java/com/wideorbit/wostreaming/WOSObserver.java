// Stand-in for WideOrbit streaming: receives the stream targeting query parameters.
package com.wideorbit.wostreaming;

public interface WOSObserver {
    void onWOSTargetingReady(String queryParams);
}
