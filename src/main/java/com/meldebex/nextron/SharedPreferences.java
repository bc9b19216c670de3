/*
 * Gives a preferences-style API backed by the app: reads go through app.stored with namespaced
 * keys, and an Editor batches changes into one JSON object sent in a single "vaultEdit" rpc.
 */
package com.meldebex.nextron;

import org.json.JSONObject;

class SharedPreferences {
  final MainActivity app; final String name;
  SharedPreferences(MainActivity app, String name) { this.app = app; this.name = name; }
  /**
   * The "vault" store uses raw keys; others are prefixed, so name "ui" and key "dark" become
   * "prefs:ui:dark".
   */
  String key(String key) { return name.equals("vault") ? key : "prefs:" + name + ":" + key; }
  String getString(String key, String fallback) {
    try {
      String value = app.stored(key(key));
      // An empty stored value counts as absent, so a stored "" always yields the fallback.
      return value.isEmpty() ? fallback : value;
    } catch (Exception error) { throw new IllegalStateException("Ayarlar okunamadı", error); }
  }
  /**
   * Anything but "true", ignoring case, parses as false.
   */
  boolean getBoolean(String key, boolean fallback) { return Boolean.parseBoolean(getString(key, String.valueOf(fallback))); }
  Editor edit() { return new Editor(); }
  class Editor {
    final JSONObject changes = new JSONObject();
    Editor putString(String key, String value) { changes.put(SharedPreferences.this.key(key), value); return this; }
    Editor putBoolean(String key, boolean value) { return putString(key, String.valueOf(value)); }
    void apply() { if (!commit()) throw new IllegalStateException("Ayar kaydedilemedi"); }
    /**
     * Stores JSONObject.NULL to mark a deletion; a later put on the same key overwrites it in the
     * batch.
     */
    Editor remove(String key) { changes.put(SharedPreferences.this.key(key), JSONObject.NULL); return this; }
    /**
     * Any failure is turned into false; apply converts that into an IllegalStateException.
     */
    boolean commit() {
      try { app.rpc("vaultEdit", new JSONObject().put("changes", changes)); return true; }
      catch (Exception error) { return false; }
    }
  }
}
