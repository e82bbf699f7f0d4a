package com.valrezo.tools;

/**
 * Build flags of the tools package. Logging stays off unless the app turns it on (WiFiService does
 * for debuggable builds).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
