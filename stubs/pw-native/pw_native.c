/*
 * Stand-in for the app's native library "pw-native" (libpw-native.so), whose code is not part of
 * the project. The real library drives satellite devices (GMN optimizer/SatFi/XGate diallers,
 * Iridium GO!) and reads GRIB files. This file implements every native method that
 * com.evledor.interop.{Native, GMN, GribManager, IridiumGO, IridiumExec} declare, in plain C:
 *  - Native: initialise, and the update loop's start/stop/tick (the loop itself is the Java
 *    Handler in Native.startRunLoop; the library only keeps its state and counts the ticks);
 *  - GMN, IridiumGO, IridiumExec: no device is ever attached, so every device reports that it
 *    is not connected, and each call is logged back through the Java object's logTo;
 *  - GribManager: no GRIB reader; openGrib and readData return null, clearGribs has nothing to clear.
 * Built by pom.xml (exec-maven-plugin, phase process-classes) with the machine's gcc into
 * target/native/, which is on java.library.path for the tests and the start.
 */
#include <jni.h>

/* DiallerStatus.NOT_CONNECTED */
#define DIALLER_NOT_CONNECTED 1

static int initialised = 0;
static int threadsRunning = 0;
static long updateTicks = 0;

/* Logs msg through the Java object's IAppData.logTo(log, msg, time), log being its _name. */
static void logToJava(JNIEnv *env, jobject self, const char *msg)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID nameField = (*env)->GetFieldID(env, cls, "_name", "Ljava/lang/String;");
    if (nameField == NULL)
        return; /* NoSuchFieldError is pending for the caller */
    jmethodID logTo = (*env)->GetMethodID(env, cls, "logTo", "(Ljava/lang/String;Ljava/lang/String;D)V");
    if (logTo == NULL)
        return; /* NoSuchMethodError is pending for the caller */
    jobject name = (*env)->GetObjectField(env, self, nameField);
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallVoidMethod(env, self, logTo, name, text, (jdouble) 0);
}

/* ---- com.evledor.interop.Native ---- */

JNIEXPORT void JNICALL Java_com_evledor_interop_Native_nativeInitialise(JNIEnv *env, jobject self)
{
    initialised = 1;
    logToJava(env, self, "initialised (stand-in library, no devices)");
}

JNIEXPORT void JNICALL Java_com_evledor_interop_Native_nativeStartThreads(JNIEnv *env, jobject self)
{
    if (!initialised) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                         "nativeStartThreads -- not initialised");
        return;
    }
    threadsRunning = 1;
    logToJava(env, self, "update loop started");
}

JNIEXPORT void JNICALL Java_com_evledor_interop_Native_nativeStopThreads(JNIEnv *env, jobject self)
{
    threadsRunning = 0;
    logToJava(env, self, "update loop stopped");
}

JNIEXPORT void JNICALL Java_com_evledor_interop_Native_nativeUpdate(JNIEnv *env, jobject self)
{
    if (threadsRunning)
        updateTicks++;
}

/* ---- com.evledor.interop.GMN (and its Optimizer/SatFi/XGate interfaces) ---- */

JNIEXPORT void JNICALL Java_com_evledor_interop_GMN_create(JNIEnv *env, jobject self)
{
    logToJava(env, self, "created; no device attached");
}

JNIEXPORT void JNICALL Java_com_evledor_interop_GMN_destroy(JNIEnv *env, jobject self)
{
    logToJava(env, self, "destroyed");
}

JNIEXPORT void JNICALL Java_com_evledor_interop_GMN_dialup(JNIEnv *env, jobject self)
{
    logToJava(env, self, "dialup -- no device connected");
}

JNIEXPORT void JNICALL Java_com_evledor_interop_GMN_status(JNIEnv *env, jobject self)
{
    logToJava(env, self, "status -- no device connected");
}

JNIEXPORT void JNICALL Java_com_evledor_interop_GMN_applySettings(JNIEnv *env, jobject self)
{
    logToJava(env, self, "applySettings -- no device connected");
}

JNIEXPORT void JNICALL Java_com_evledor_interop_GMN_verifySettings(JNIEnv *env, jobject self)
{
    logToJava(env, self, "verifySettings -- no device connected");
}

JNIEXPORT jdouble JNICALL Java_com_evledor_interop_GMN_getConnectionTime(JNIEnv *env, jobject self)
{
    return 0.0;
}

JNIEXPORT jint JNICALL Java_com_evledor_interop_GMN_getCurrentStatusInt(JNIEnv *env, jobject self)
{
    return DIALLER_NOT_CONNECTED;
}

JNIEXPORT void JNICALL Java_com_evledor_interop_GMN_hangup(JNIEnv *env, jobject self)
{
    logToJava(env, self, "hangup -- no device connected");
}

/* ---- com.evledor.interop.IridiumGO ---- */

JNIEXPORT void JNICALL Java_com_evledor_interop_IridiumGO_applySettings(JNIEnv *env, jobject self)
{
    logToJava(env, self, "applySettings -- no device connected");
}

JNIEXPORT void JNICALL Java_com_evledor_interop_IridiumGO_dialup(JNIEnv *env, jobject self)
{
    logToJava(env, self, "dialup -- no device connected");
}

JNIEXPORT void JNICALL Java_com_evledor_interop_IridiumGO_hangup(JNIEnv *env, jobject self)
{
    logToJava(env, self, "hangup -- no device connected");
}

JNIEXPORT void JNICALL Java_com_evledor_interop_IridiumGO_status(JNIEnv *env, jobject self)
{
    logToJava(env, self, "status -- no device connected");
}

JNIEXPORT void JNICALL Java_com_evledor_interop_IridiumGO_verifySettings(JNIEnv *env, jobject self)
{
    logToJava(env, self, "verifySettings -- no device connected");
}

/* ---- com.evledor.interop.IridiumExec ---- */

JNIEXPORT void JNICALL Java_com_evledor_interop_IridiumExec_notifySettingsChanged(JNIEnv *env, jobject self)
{
    logToJava(env, self, "notifySettingsChanged -- no device connected");
}

/* ---- com.evledor.interop.GribManager ---- */

JNIEXPORT void JNICALL Java_com_evledor_interop_GribManager_clearGribs(JNIEnv *env, jobject self)
{
    /* no GRIB is ever opened by this stand-in, so there is nothing to clear */
}

JNIEXPORT jobject JNICALL Java_com_evledor_interop_GribManager_openGrib(JNIEnv *env, jobject self, jstring path)
{
    logToJava(env, self, "openGrib -- no GRIB reader in the stand-in library");
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_evledor_interop_GribManager_readData(JNIEnv *env, jobject self, jstring id, jstring key)
{
    return NULL;
}
