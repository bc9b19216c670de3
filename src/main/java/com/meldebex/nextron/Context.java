/*
 * Mirrors the Android Context base: MainActivity extends it, so MODE_PRIVATE reads the same
 * through either name.
 */
package com.meldebex.nextron;

class Context { static final int MODE_PRIVATE = 0; }
