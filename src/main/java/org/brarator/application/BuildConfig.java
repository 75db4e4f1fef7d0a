package org.brarator.application;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
