/*
 * Supplies per-device values, each selected by an Invariant constant through getInvariant. Most
 * values are computed on first use and cached in static fields. The device-id-time token and the
 * collection speed are also kept in shared preferences, and the FCM id is read from them.
 * Identifiers from the telephony service need READ_PHONE_STATE and are handed out only as a digest
 * (DEVICE_ID) or an eight-character prefix (TYPE_ALLOCATION_CODE). shouldRunNdc separately
 * decides, from installed packages and receivers of a shared broadcast action, whether this app
 * runs the collection.
 */
package com.raltatia.datacollection.measurements.invariable;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.sending.SendSingleDb;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.Utils;
import com.raltatia.datacollection.utils.XLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Time;
import java.util.List;
import java.util.Random;

/**
 * Gives some results for those fields that should be determined once rather than measured
 * on every scan.
 */
public class Installation {

  private static final String logTag = Installation.class.getSimpleName();
  private static String deviceId;
  private static String deviceIdHash;
  /**
   * Shared preferences key that getFcmId reads; this class never writes it.
   */
  private static String fcmIdKey = "fcmId";
  private static String cachedFcmId;

  private static String deviceIdTime;
  private static String imeiPrefix;

  /**
   * -1 means the value has not yet been loaded from shared preferences.
   */
  private static int collectionSpeed = -1;
  private static String runSpeedKey = "runSpeed";
  private static String networkOperator;
  private static String simOperator;
  private static String clientCode;

  private static String phoneTypeName;

  /**
   * getName returns the constant name, so renaming a constant renames its column. For
   * DEVICE_ID_TIME it also renames the shared preferences key that holds the stored token.
   */
  public enum Invariant implements DbField {
    MODEL                   (3000000, String.class),
    MANUFACTURER            (3000000, String.class),
    DEVICE_ID               (3000000, String.class),
    DEVICE_ID_TIME          (3009000, String.class),
    SERIAL                  (3009000, String.class),
    TOS_APP_VERSION_CODE    (3000000, String.class),
    PHONE_TYPE              (3006000, String.class),
    TOS_NETWORK_ID          (3000000, String.class),
    TOS_NETWORK_ID_SIM      (3000000, String.class),
    COLLECTION_SPEED        (3002000, Integer.class),
    TOS_TIME                (3005000, Time.class),
    COHORT_ID               (3006000, String.class),
    CLIENT_CODE             (3006000, String.class),
    TYPE_ALLOCATION_CODE    (3009000, String.class),
    CONFIG_ID               (3010000, Integer.class),
    PACKAGE_NAME            (3023000, String.class),
    FCM_ID                  (3023000, String.class);

    Class type;
    int version;

    /**
     * Value putter.
     *
     * @param version The release version when the field was created
     * @param type The class of the type of the field
     */
    Invariant(int version, Class type) {
      this.type = type;
      this.version = version;
    }

    /**
     * @return the name of the column in the database
     */
    @Override
    public String getName() {
      return name();
    }

    /**
     * @return the type of the content of the database column
     */
    @Override
    public Class getType() {
      return type;
    }

    @Override
    public int getVersion() {
      return version;
    }
  }

  private static String getModel() {
    return Build.MODEL;
  }

  private static String getManufacturer() {
    return Build.MANUFACTURER;
  }

  /**
   * The deviceId is a secret identifier, so only the hash of it is handed out.
   *
   * @return The hash of the device id or IMEI.
   */
  public static String getDeviceIdHash() {
    // Both steps run again while their value is null or empty. Without READ_PHONE_STATE, or on
    // phone type NONE or SIP, deviceId stays null and hashString returns null, so the next call
    // tries again.
    if (deviceId == null || deviceId.isEmpty()) {
      loadDeviceId();
    }
    if (deviceIdHash == null || deviceIdHash.isEmpty()) {
      computeDeviceIdHash();
    }
    return deviceIdHash;
  }

  private static void loadDeviceId() {
    Context context = RaltaTiaNdcSdk.context;
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    int phoneType = tm.getPhoneType();
    // Phone types NONE and SIP are skipped and deviceId is left unset.
    if (phoneType != TelephonyManager.PHONE_TYPE_NONE && phoneType != TelephonyManager.PHONE_TYPE_SIP) {
      int perm = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
      if (perm == PackageManager.PERMISSION_GRANTED) {
        deviceId = tm.getDeviceId();
      }
    }
  }

  private static void computeDeviceIdHash() {
    deviceIdHash = hashString(deviceId);
  }

  /**
   * Pure random string generator.
   *
   * @param count The length of the random string
   * @return The random string
   */
  private static String randomAlphanumeric(int count) {
    Random rnd = new Random();
    StringBuilder sb = new StringBuilder(count);
    String alphaNumericString = "0123456789" +
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
        "abcdefghijklmnopqrstuvwxyz";
    int alphaNumericStringLen = alphaNumericString.length();

    for (int i = 0; i < count; i++) {
      // Each character is drawn uniformly from the 62 letters and digits; for example, a count of
      // 8 gives strings like "3fQa9ZkB".
      sb.append(alphaNumericString.charAt(rnd.nextInt(alphaNumericStringLen)));
    }
    return sb.toString();
  }

  /**
   * Created once and kept in the shared preferences.
   *
   * @return The unique string of the form SYSTEM_TIME + "_" + Random String
   */
  public static String getDeviceIdTime() {
    // After the first call the value comes from memory. Before that it is read from shared
    // preferences, and it is created and saved only when nothing is stored, so it survives
    // restarts until the app data is cleared.
    if (deviceIdTime != null) {
      return deviceIdTime;
    }

    SharedPreferences prefs = RaltaTiaNdcSdk.context.getSharedPreferences
        (Utils.PREFS_NAME, Context.MODE_PRIVATE);
    deviceIdTime = prefs.getString(Invariant.DEVICE_ID_TIME.name(), null);
    if (deviceIdTime == null) {
      // For example, a current time of 123456 ms gives "123456_3fQa9ZkB".
      deviceIdTime = System.currentTimeMillis() + "_" + randomAlphanumeric(8);
      prefs.edit().putString(Invariant.DEVICE_ID_TIME.name(), deviceIdTime).apply();
    }
    return deviceIdTime;
  }

  /**
   * Gets the TAC of this device.
   */
  public static String getDeviceIdPrefix() {
    // The value is cached only once read. Without READ_PHONE_STATE it stays null and the next call
    // tries again.
    if (imeiPrefix == null) {
      Context context = RaltaTiaNdcSdk.context;
      int perm = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
      if (perm == PackageManager.PERMISSION_GRANTED) {
        TelephonyManager tm = (TelephonyManager) RaltaTiaNdcSdk.context.getSystemService(
            Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        // Keeps the first 8 characters, so a 15-digit IMEI gives its first 8 digits. A shorter
        // value or null is passed through unchanged.
        if (imei != null && imei.length() >= 8) {
          imeiPrefix = imei.substring(0, 8);
        } else {
          imeiPrefix = imei;
        }

      }
    }
    return imeiPrefix;
  }

  /**
   * The system serial number.
   * Varies for each device.
   */
  public static String getSerial() {
    return Build.SERIAL;
  }

  /**
   * Reads both operators in one call, so a single load serves both getters.
   */
  private static void loadOperators() {
    Context context = RaltaTiaNdcSdk.context;
    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    networkOperator = tm.getNetworkOperator();
    simOperator = tm.getSimOperator();
  }

  private static String getNetworkOperator() {
    if (networkOperator == null) {
      loadOperators();
    }
    return networkOperator;
  }

  /**
   * Sim operator is the one on the sim card, maybe different from
   * NETWORK operator that you are registered to, for when you are roaming.
   */
  private static String getSimOperator() {
    if (networkOperator == null) {
      loadOperators();
    }
    return simOperator;
  }

  /**
   * Gets the invariant, returns empty string if not findable.
   *
   * @param invariant The invariant for which we wish the String value
   * @return The String value of invariant enum passed in
   */
  public static String getInvariant(Invariant invariant) {
    // Every case returns a String whatever the constant's declared type. For example, a collection
    // speed of 2 becomes "2", TOS_TIME is the current epoch time in milliseconds as text, read
    // fresh on each call, and COHORT_ID is always empty.
    String value;

    switch (invariant) {
      case MODEL:
        value = getModel();
        break;
      case MANUFACTURER:
        value = getManufacturer();
        break;
      case DEVICE_ID:
        value = getDeviceIdHash();
        break;
      case DEVICE_ID_TIME:
        value = getDeviceIdTime();
        break;
      case SERIAL:
        value = getSerial();
        break;
      case TOS_APP_VERSION_CODE:
        value = getAppVersion();
        break;
      case PHONE_TYPE:
        value = getPhoneType();
        break;
      case TOS_NETWORK_ID:
        value = getNetworkOperator();
        break;
      case TOS_NETWORK_ID_SIM:
        value = getSimOperator();
        break;
      case COLLECTION_SPEED:
        value = "" + getCollectionSpeed();
        break;
      case TOS_TIME:
        value = "" + System.currentTimeMillis();
        break;
      case COHORT_ID:
        value = "";
        break;
      case CLIENT_CODE:
        value = getClientCode();
        break;
      case TYPE_ALLOCATION_CODE:
        value = getDeviceIdPrefix();
        break;
      case CONFIG_ID:
        value = "" + Config.getMetaId();
        break;
      case PACKAGE_NAME:
        // Null when the SDK context has not been set.
        value = (RaltaTiaNdcSdk.context != null)
            ? RaltaTiaNdcSdk.context.getApplicationInfo().packageName
            : null;
        break;
      case FCM_ID:
        value = getFcmId();
        break;
      default:
        value = "";
    }
    return value;
  }

  private static String getAppVersion() {
    return "5.17";
  }

  private static String getClientCode() {
    if (clientCode == null) {
      // A fixed value, set on the first call.
      clientCode = "AIR";
    }
    return clientCode;
  }

  private static String getFcmId() {
    // Read only once. A missing key caches the empty string, so a value stored later is not seen
    // while the static field is kept.
    if (cachedFcmId == null) {
      Context context = RaltaTiaNdcSdk.context;
      SharedPreferences prefs
          = context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
      String defaultValue = "";
      cachedFcmId = prefs.getString(fcmIdKey, defaultValue);
    }

    return cachedFcmId;
  }

  /**
   * Stores the run speed of the data collection.
   */
  public static void setCollectionSpeed(int runSpeed) {
    collectionSpeed = runSpeed;
    // Updates the cached value and the stored value together; commit() writes synchronously,
    // unlike the apply() calls elsewhere.
    SharedPreferences prefs =
        RaltaTiaNdcSdk.context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
    prefs.edit().putInt(runSpeedKey, collectionSpeed).commit();
  }

  public static int getCollectionSpeed() {
    // Loads the value on the first call only; after that the cached value is used until
    // setCollectionSpeed replaces it.
    if (collectionSpeed == -1) {
      SharedPreferences prefs =
          RaltaTiaNdcSdk.context.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
      collectionSpeed = prefs.getInt(runSpeedKey, 2); // defaults to 2
    }
    return collectionSpeed;
  }

  /**
   * Maps the phone type of the device to its name, cached after the first call.
   */
  private static String getPhoneType() {
    if (phoneTypeName == null) {
      TelephonyManager tm = (TelephonyManager)RaltaTiaNdcSdk.context.getSystemService(Context.TELEPHONY_SERVICE);
      int value = tm.getPhoneType();
      // Any type other than GSM, CDMA or SIP maps to "NONE".
      switch (value) {
        case TelephonyManager.PHONE_TYPE_GSM:
          phoneTypeName = "GSM";
          break;
        case TelephonyManager.PHONE_TYPE_CDMA:
          phoneTypeName = "CDMA";
          break;
        case TelephonyManager.PHONE_TYPE_SIP:
          phoneTypeName = "SIP";
          break;
        default:
          phoneTypeName = "NONE";
      }
    }
    return phoneTypeName;
  }

  /**
   * Anonymizes a string.
   *
   * @param stringToHash The string to hash.
   * @return The hashed string.
   */
  private static String hashString(String stringToHash) {
    if (stringToHash == null) {
      XLog.e(logTag, "stringToHash was null");
      return null;
    }
    // getBytes() uses the platform default charset.
    byte[] bytes = stringToHash.getBytes();
    MessageDigest digest = null;
    try {
      digest = getMessageDigest();
      assert digest != null;
      digest.update(bytes);
      bytes = digest.digest();
      StringBuilder sb = new StringBuilder();
      // Each byte is written as hex with no zero padding, so 0x0a becomes "a" and the output
      // length varies. Changing this encoding would change every DEVICE_ID value produced.
      for (byte b : bytes) {
        sb.append(Integer.toHexString(b & 0xff));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      XLog.e(logTag, "NoSuchAlgorithmException", e);
      // getMessageDigest throws before bytes is replaced, so this hex-encodes the raw input bytes.
      return new String(SendSingleDb.toHex(bytes));
    }
  }

  private static MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
    // Tries MD5, MD2, SHA-512 and SHA-256 in that order and returns the first one the platform
    // provides. If none is available, it throws NoSuchAlgorithmException.
    if (isDigestAvailable("MD5")) {
      return MessageDigest.getInstance("MD5");
    } else if (isDigestAvailable("MD2")) {
      return MessageDigest.getInstance("MD2");
    } else if (isDigestAvailable("SHA-512")) {
      return MessageDigest.getInstance("SHA-512");
    } else if (isDigestAvailable("SHA-256")) {
      return MessageDigest.getInstance("SHA-256");
    }
    throw new NoSuchAlgorithmException();
  }

  private static boolean isDigestAvailable(String alg) {
    try {
      // Checks availability by requesting an instance and throwing it away.
      MessageDigest.getInstance(alg);
    } catch (NoSuchAlgorithmException e) {
      return false;
    }
    return true;
  }

  /**
   * Decides whether this app should run the data collection, so that only one of the
   * apps on the device that contain it runs it.
   *
   * @param context in calling context
   * @return true if this app should run the data collection, otherwise false
   */
  @RequiresApi(api = Build.VERSION_CODES.DONUT)
  public static boolean shouldRunNdc(Context context) {
    if (context == null) {
      return false;
    }
    boolean shouldRunNdc = true;

    String packageName = context.getApplicationInfo().packageName;
    // The app with the first preferred package name always runs.
    if (packageName.equals("com.staircase3.raltatia")) {
      XLog.d(logTag, "I am  OS, will run NDC");
    } else {
      PackageManager packageManager = context.getPackageManager();
      boolean isOsInstalled = false;
      boolean isWifiMapperInstalled = false;
      boolean isMeteorInstalled = false;

      // Direct lookups are combined with the receiver scan below, so a preferred package counts as
      // present if either check finds it.
      isOsInstalled = isPackageInstalled("com.staircase3.raltatia", packageManager);
      isWifiMapperInstalled = isPackageInstalled("com.raltatia.wifi", packageManager);
      isMeteorInstalled = isPackageInstalled("meteor.test.and.grade.internet.connection.speed",
          packageManager);

      String partnersLexMinName = null;

      Intent intent = new Intent("com.raltatia.IS_DATA_COLLECTOR", null);
      List<ResolveInfo> broadcastReceivers =
          packageManager.queryBroadcastReceivers(intent, 0);
      for (ResolveInfo resolveInfo : broadcastReceivers) {
        String receiverPackageName = resolveInfo.activityInfo.packageName;
        if (receiverPackageName.equals("com.staircase3.raltatia")) {
          isOsInstalled = true;
        } else if (receiverPackageName.equals("com.raltatia.wifi")) {
          isWifiMapperInstalled = true;
        } else if (receiverPackageName.equals("meteor.test.and.grade.internet.connection.speed")) {
          isMeteorInstalled = true;
        } else {
          // Every other package with a receiver counts as a partner, and the lexicographically
          // smallest name is kept. For example, with "b.app" and "a.app", "a.app" is kept.
          if (partnersLexMinName == null) {
            // Use first as best current
            partnersLexMinName = receiverPackageName;
          } else {
            // Only use this one as the best if it is first alphabetically
            if (receiverPackageName.compareTo(partnersLexMinName) <= 0) {
              partnersLexMinName = receiverPackageName;
            }
          }
        }
      }

      // The first preferred package outranks the second, which outranks the third. Only when none
      // of the three is present does the partner with the smallest name run. If no partner
      // receiver was found, partnersLexMinName stays null, equals returns false, and this app does
      // not run.
      if (isOsInstalled) {
        XLog.d(logTag, "OS installed, I am not OS, will not run NDC");
        shouldRunNdc = false;
      } else if (packageName.equals("com.raltatia.wifi")) {
        XLog.d(logTag, "OS not installed, I am WifiMapper, will run NDC");
      } else if (isWifiMapperInstalled) {
        XLog.d(logTag, "WifiMapper installed, I am not WifiMapper, will not run NDC");
        shouldRunNdc = false;
      } else if (packageName.equals("meteor.test.and.grade.internet.connection.speed")) {
        XLog.d(logTag, "OS/WifiMapper not installed, I am Meteor, will run NDC");
      } else if (isMeteorInstalled) {
        XLog.d(logTag, "Meteor installed, I am not Meteor, will not run NDC");
        shouldRunNdc = false;
      } else if (packageName.equals(partnersLexMinName)) {
        XLog.d(logTag, "I am the SDK partner with lowest lexicographic name, will run NDC");
      } else {
        XLog.d(logTag, "I am not the SDK partner with lowest lexicographic name, will not run NDC."
            + " The partner that will run is: " + partnersLexMinName);
        shouldRunNdc = false;
      }
    }

    return shouldRunNdc;
  }

  private static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
    boolean isInstalled;
    try {
      // getPackageInfo throws NameNotFoundException for a package that is not installed, and that
      // is mapped to false.
      packageManager.getPackageInfo(packagename, 0);
      isInstalled = true;
    } catch (PackageManager.NameNotFoundException e) {
      isInstalled = false;
    }
    return isInstalled;
  }
}
