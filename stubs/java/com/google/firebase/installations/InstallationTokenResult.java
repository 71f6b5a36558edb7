// Stand-in for Firebase Installations: the result of a token request.
package com.google.firebase.installations;

public abstract class InstallationTokenResult {
    public abstract String getToken();
}
