/*
 * Stand-in for the SDK's native library "native-lib" (libnative-lib.so), which Config and
 * SendSingleDb load and whose methods hand out the client id, the client secret and the HMAC key.
 * Those values are hidden in the real library and stay hidden: this stand-in answers each native
 * method with the value the run supplies in an environment variable, and with null when the run
 * supplies none.
 *   NDC_CLIENT_ID      Config.invokeNative5, 6, 9, 10 (the X-CLIENT-ID of each build flavour)
 *   NDC_CLIENT_SECRET  Config.invokeNative7, 8, 11, 12 (the X-CLIENT-SECRET of each build flavour)
 *   NDC_HMAC_KEY       SendSingleDb.invokeNativeFunction, invokeNativePack, invokeNativePackEx
 *                      (hex, as SendSingleDb.computeHmac requires)
 * Built by the Maven build with the machine's gcc into ${build dir}/native and found through
 * java.library.path.
 */
#include <jni.h>
#include <stdlib.h>

static jstring fromEnv(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    if (value == NULL) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, value);
}

#define CONFIG_METHOD(n, var) \
    JNIEXPORT jstring JNICALL Java_com_raltatia_datacollection_Config_invokeNative##n(JNIEnv *env, jclass cls) { \
        return fromEnv(env, var); \
    }

CONFIG_METHOD(5, "NDC_CLIENT_ID")
CONFIG_METHOD(6, "NDC_CLIENT_ID")
CONFIG_METHOD(7, "NDC_CLIENT_SECRET")
CONFIG_METHOD(8, "NDC_CLIENT_SECRET")
CONFIG_METHOD(9, "NDC_CLIENT_ID")
CONFIG_METHOD(10, "NDC_CLIENT_ID")
CONFIG_METHOD(11, "NDC_CLIENT_SECRET")
CONFIG_METHOD(12, "NDC_CLIENT_SECRET")

JNIEXPORT jstring JNICALL Java_com_raltatia_datacollection_sending_SendSingleDb_invokeNativeFunction(JNIEnv *env, jclass cls) {
    return fromEnv(env, "NDC_HMAC_KEY");
}

JNIEXPORT jstring JNICALL Java_com_raltatia_datacollection_sending_SendSingleDb_invokeNativePack(JNIEnv *env, jclass cls) {
    return fromEnv(env, "NDC_HMAC_KEY");
}

JNIEXPORT jstring JNICALL Java_com_raltatia_datacollection_sending_SendSingleDb_invokeNativePackEx(JNIEnv *env, jclass cls) {
    return fromEnv(env, "NDC_HMAC_KEY");
}
