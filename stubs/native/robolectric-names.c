/*
 * The names the JVM looks up for native-lib's methods when Robolectric instruments Config and
 * SendSingleDb (src/test/resources/robolectric.properties): it renames a native method m to
 * "$$robo$$m$nativeBinding". Each name here hands the call to the stand-in's own function in
 * native-lib.c, so both forms answer alike.
 */
#include <jni.h>

#define ROBO_NAME(cls, m) Java_com_raltatia_datacollection_##cls##__00024_00024robo_00024_00024##m##_00024nativeBinding
#define FORWARD(cls, m) \
    JNIEXPORT jstring JNICALL Java_com_raltatia_datacollection_##cls##_##m(JNIEnv *env, jclass c); \
    JNIEXPORT jstring JNICALL ROBO_NAME(cls, m)(JNIEnv *env, jclass c) { \
        return Java_com_raltatia_datacollection_##cls##_##m(env, c); \
    }

FORWARD(Config, invokeNative5)
FORWARD(Config, invokeNative6)
FORWARD(Config, invokeNative7)
FORWARD(Config, invokeNative8)
FORWARD(Config, invokeNative9)
FORWARD(Config, invokeNative10)
FORWARD(Config, invokeNative11)
FORWARD(Config, invokeNative12)
FORWARD(sending_SendSingleDb, invokeNativeFunction)
FORWARD(sending_SendSingleDb, invokeNativePack)
FORWARD(sending_SendSingleDb, invokeNativePackEx)
