/*
 * Stand-in for the Crashlytics kit (a crash-reporting service, not served on the package
 * registries): BaseActivity hands it to Fabric.with; it reports nothing.
 */
package com.crashlytics.android;

/**
 * No members and no Kit superclass, unlike the real Crashlytics kit.
 */
public class Crashlytics {
}
