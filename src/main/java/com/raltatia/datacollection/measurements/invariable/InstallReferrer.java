/*
 * Takes an install referrer string and stores it whole in shared preferences. It then splits the
 * string into key=value pairs and stores each pair whose key matches a ReferrerData constant,
 * under that constant's name. getStoredReferrer reads these per-field values back and gives an
 * empty string for a field that was never stored. ParseReferrerData handles each pair separately
 * and catches its errors, so one malformed pair does not stop the rest from being stored.
 */
package com.raltatia.datacollection.measurements.invariable;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.Utils;
import com.raltatia.datacollection.utils.XLog;

import java.util.Locale;

public class InstallReferrer {

  private static final String logTag = InstallReferrer.class.getSimpleName();

  /**
   * Each constant's name is both its shared preferences key and, through DbField, its column name;
   * version and type come along with it.
   */
  public enum ReferrerData implements DbField {
    UTM_SOURCE(3019000, String.class),
    UTM_MEDIUM(3019000, String.class),
    UTM_TERM(3019000, String.class),
    UTM_CONTENT(3019000, String.class),
    UTM_CAMPAIGN(3019000, String.class);

    int version;
    Class type;


    /**
     * Value putter.
     *
     * @param version The release version when the field was created
     * @param type The class of the type of the field
     */
    ReferrerData(int version, Class type) {
      this.version = version;
      this.type = type;
    }

    @Override
    public String getName() {
      return name();
    }

    @Override
    public Class getType() {
      return type;
    }

    @Override
    public int getVersion() {
      return version;
    }

  }

  public static void handleReferrer(String referrer) {
    // A null referrer is ignored and nothing is stored.
    if (referrer != null) {
      saveFullReferrer(referrer);
      ParseReferrerData.parseAll(referrer);
    }
  }

  /**
   * Stores the whole referrer string.
   */
  private static void saveFullReferrer(String referrer) {
    Context context = RaltaTiaNdcSdk.context;
    SharedPreferences preferences = Utils.getSharedPreferences(context);

    // apply() updates the in-memory preferences at once and writes them to disk in the background.
    preferences.edit()
        .putString("install_referrer_full", referrer)
        .apply();
  }

  public static String getStoredReferrer(ReferrerData referrerData) {
    Context context = RaltaTiaNdcSdk.context;
    SharedPreferences preferences = Utils.getSharedPreferences(context);
    String referrerName = referrerData.getName();
    String defaultValue = "";

    return preferences.getString(referrerName, defaultValue);
  }

  private static class ParseReferrerData {

    /**
     * This will fail silently, it does not throw an exception.
     *
     * @param referrer The whole referrer, for example:
     * "utm_source=google-play&utm_medium=organic"
     */
    static void parseAll(String referrer) {
      // For example, "utm_source=a&utm_medium=b" splits into two pairs. An empty referrer gives a
      // single empty pair, which fails in parseKey and is logged.
      String[] arr = referrer.split("&");

      for (String keyValuePair : arr) {
        parseAndStore(keyValuePair);
      }
    }

    private static int indexOfEquals(final String utmKeyValuePair) {
      return utmKeyValuePair.indexOf("=");
    }

    private static ReferrerData parseKey(final String utmKeyValuePair) {
      // A pair without '=' makes indexOfEquals return -1, so substring throws. An unknown key
      // makes valueOf throw. parseAndStore catches both.
      final String keyString = utmKeyValuePair.substring(0, indexOfEquals(utmKeyValuePair));
      // Locale.ROOT keeps upper-casing independent of the device language, so "utm_source" always
      // becomes UTM_SOURCE.
      return ReferrerData.valueOf(keyString.toUpperCase(Locale.ROOT));
    }

    private static void parseAndStore(String utmKeyValuePair) {
      try {
        ReferrerData referrerDataKey = parseKey(utmKeyValuePair);
        // The value is everything after the first '=', so "utm_term=a=b" stores "a=b". The value
        // is stored as it is, with no URL decoding.
        String referrerDataValue = utmKeyValuePair.substring(indexOfEquals(utmKeyValuePair) + 1);

        Context context = RaltaTiaNdcSdk.context;
        SharedPreferences preferences = Utils.getSharedPreferences(context);

        preferences.edit()
            .putString(referrerDataKey.getName(), referrerDataValue)
            .apply();
      } catch (Exception e) {
        XLog.e(logTag, "Referrer string may have been missing components or otherwise malformed", e);
      }
    }
  }
}
