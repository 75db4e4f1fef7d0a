/*
 * Stand-in for Qt for Android's QtActivity, which no registry serves. The real one belongs to the
 * Qt runtime: it loads Qt and the app's native library, which registers the native methods of
 * AndroidServiceProvider. This one is a plain Activity, so that the project builds and starts.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * The body is empty, so unlike Qt's QtActivity it loads no native library and the native methods
 * stay unbound unless shadowed.
 */
public class QtActivity extends Activity {
}
