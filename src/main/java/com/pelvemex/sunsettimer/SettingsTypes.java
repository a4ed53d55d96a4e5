package com.pelvemex.sunsettimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The stored prefs and their declared types are the same fact stored twice, and Android runs on
 * the type it finds. repair() walks the XML declarations and makes the stored values honest:
 * a value that can take its declared kind is converted, the rest are removed. Only persistent
 * declarations count.
 */
final class SettingsTypes {
  private static final String TAG = "SettingsTypes";

  private SettingsTypes() {}

  /** Marks a value repair would delete outright. */
  static final Object REMOVE = new Object();

  /**
   * What a declared kind demands of a stored value: the kind's value itself, a repaired
   * successor, or {@link #REMOVE}.
   */
  static Object fix(Kind kind, Object value) {
    // A fitting value is returned as the same instance, and repair() relies on that identity.
    switch (kind) {
      case BOOLEAN: {
        if (value instanceof Boolean) return value;
        if (value instanceof String s) {
          // Example: " TRUE " becomes true. Any other string is removed.
          s = s.trim();
          if ("true".equalsIgnoreCase(s)) return true;
          if ("false".equalsIgnoreCase(s)) return false;
        }
        return REMOVE;
      }
      case STRING:
        if (value instanceof String) return value;
        // A string pref stored as a boolean or a whole number keeps its string form.
        if (value instanceof Boolean || value instanceof Integer || value instanceof Long)
          return value.toString();
        return REMOVE;
      default: { // StringSet
        // A single non-String member removes the whole set.
        if (!(value instanceof Set)) return REMOVE;
        for (var member : (Set<?>) value) if (!(member instanceof String)) return REMOVE;
        return value;
      }
    }
  }

  /** Converts or removes every stored value that doesn't fit its declared kind. */
  static void repair(Context context) {
    var kinds = kinds(context);
    var prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = null;
    for (var e : prefs.getAll().entrySet()) {
      var kind = kinds.get(e.getKey());
      // Undeclared keys, including ones declared persistent="false", are left alone.
      if (kind == null || e.getValue() == null) continue;
      var repaired = fix(kind, e.getValue());
      // Identity comparison: fix() hands back the same object when the value fits.
      if (repaired == e.getValue()) continue;
      // The editor is created on first need, so nothing is written when every value fits.
      if (editor == null) editor = prefs.edit();
      Log.w(TAG, "repairing " + e.getKey() + " (" + e.getValue().getClass().getSimpleName() + ")");
      if (repaired == REMOVE) editor.remove(e.getKey());
      else if (repaired instanceof Boolean b) editor.putBoolean(e.getKey(), b);
      else editor.putString(e.getKey(), repaired.toString());
    }
    if (editor != null) editor.apply();
  }

  private static Map<String, Kind> kinds(Context context) {
    var kinds = new HashMap<String, Kind>();
    try (var xml = context.getResources().getXml(R.xml.root_preferences)) {
      for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
        if (event != XmlPullParser.START_TAG) continue;
        var kind = kindOf(xml.getName());
        var key = attribute(xml, "key");
        // Only the literal "false" excludes a key. When a key is declared twice, the last
        // declaration wins.
        if (kind != null && key != null && !"false".equals(attribute(xml, "persistent")))
          kinds.put(key, kind);
      }
    } catch (XmlPullParserException | IOException e) {
      Log.w(TAG, "settings list unreadable", e);
    }
    return kinds;
  }

  /** The preference tags whose storage the tree declares. */
  private static Kind kindOf(String tag) {
    // endsWith also matches fully qualified tags. Both switch names are needed because
    // "SwitchPreferenceCompat" does not end with "SwitchPreference".
    if (tag.endsWith("SwitchPreferenceCompat") || tag.endsWith("SwitchPreference")
        || tag.endsWith("CheckBoxPreference")) return Kind.BOOLEAN;
    // Must come before the ListPreference test, since this name ends with "ListPreference".
    if (tag.endsWith("MultiSelectListPreference")) return Kind.STRING_SET;
    if (tag.endsWith("ListPreference") || tag.endsWith("EditTextPreference")) return Kind.STRING;
    return null;
  }

  private static String attribute(XmlResourceParser xml, String name) {
    for (int i = 0; i < xml.getAttributeCount(); i++)
      if (name.equals(xml.getAttributeName(i))) return xml.getAttributeValue(i);
    return null;
  }

  enum Kind { BOOLEAN, STRING, STRING_SET }
}
