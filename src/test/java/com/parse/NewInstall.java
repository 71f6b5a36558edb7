package com.parse;

// Parse forgets this device's installation, as on a new install whose installation is not saved yet.
public final class NewInstall {
    public static void forget() {
        ParseCurrentInstallationController controller = ParseCorePlugins.getInstance().getCurrentInstallationController();
        // Both are cleared. Clearing memory alone would let the next lookup reload the
        // installation from disk.
        controller.clearFromMemory();
        controller.clearFromDisk();
    }
}
