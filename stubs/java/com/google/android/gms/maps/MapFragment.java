// Stand-in for Google Maps' platform map fragment; the app only looks it up to remove it, and never adds one.
package com.google.android.gms.maps;

public class MapFragment extends android.app.Fragment {
}
