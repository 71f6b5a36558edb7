// Stand-in for Google Mobile Ads: start-up state handed to the listener; there are no mediation adapters to report on.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
