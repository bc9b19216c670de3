/*
 * Mirrors an Android view intent: the action and the address that MainActivity.startActivity
 * sends to the host as a "browser" event. As on Android, only the view action resolves.
 */
package com.meldebex.nextron;

class Intent { static final String ACTION_VIEW = "android.intent.action.VIEW";
    final String action; final Uri uri;
    Intent(String action, Uri uri) { this.action = action; this.uri = uri; } }
