/*
 * Stand-in for the app's native library "pw-native" (libpw-native.so), whose code is not part of
 * the project. The real library drives satellite devices (GMN optimizer/SatFi/XGate diallers,
 * Iridium GO!) and reads GRIB files. This file implements every native method that
 * com.evledor.interop.{Native, GMN, GribManager, IridiumGO, IridiumExec} declare, in plain C:
 *  - Native: initialise, and the update loop's start/stop/tick (the loop itself is the Java
 *    Handler in Native.startRunLoop; the library only keeps its state and counts the ticks);
 *  - GMN, IridiumGO, IridiumExec: plain stand-in devices that check the settings the Java side
 *    keeps (read through the object's IAppData.get), dial, connect as they are polled and hang
 *    up, and report back only through IAppData.set (the status keys the Java side reads) and
 *    the GMN's getCurrentStatusInt / getConnectionTime; nothing goes over a network;
 *  - GribManager: no GRIB reader; openGrib and readData return null, clearGribs has nothing to clear.
 * Built by pom.xml (exec-maven-plugin, phase process-classes) with the machine's gcc into
 * target/native/, which is on java.library.path for the tests and the start.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

/* DiallerStatus codes */
#define DIALLER_NOT_CONNECTED 1
#define DIALLER_CONNECTING 2
#define DIALLER_CONNECTED 3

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

/* ---- settings through the Java object's IAppData get/set ---- */

/* Copies the setting key (IAppData.get(key).toString()) into buf; returns 0 when it is unset. */
static int getSetting(JNIEnv *env, jobject self, const char *key, char *buf, size_t len)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID get = (*env)->GetMethodID(env, cls, "get", "(Ljava/lang/String;)Ljava/lang/Object;");
    buf[0] = '\0';
    if (get == NULL)
        return 0;
    jobject value = (*env)->CallObjectMethod(env, self, get, (*env)->NewStringUTF(env, key));
    if ((*env)->ExceptionCheck(env) || value == NULL)
        return 0;
    jclass objCls = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, objCls, "toString", "()Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallObjectMethod(env, value, toString);
    if ((*env)->ExceptionCheck(env) || text == NULL)
        return 0;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(buf, len, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return 1;
}

/* Calls IAppData.set(key, value) unless an exception is already pending. */
static void setObject(JNIEnv *env, jobject self, const char *key, jobject value)
{
    if ((*env)->ExceptionCheck(env))
        return;
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID set = (*env)->GetMethodID(env, cls, "set", "(Ljava/lang/String;Ljava/lang/Object;)V");
    if (set != NULL)
        (*env)->CallVoidMethod(env, self, set, (*env)->NewStringUTF(env, key), value);
}

static void setString(JNIEnv *env, jobject self, const char *key, const char *value)
{
    setObject(env, self, key, (*env)->NewStringUTF(env, value));
}

static void setLong(JNIEnv *env, jobject self, const char *key, jlong value)
{
    jclass cls = (*env)->FindClass(env, "java/lang/Long");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(J)Ljava/lang/Long;");
    setObject(env, self, key, (*env)->CallStaticObjectMethod(env, cls, valueOf, value));
}

static void setDouble(JNIEnv *env, jobject self, const char *key, jdouble value)
{
    jclass cls = (*env)->FindClass(env, "java/lang/Double");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(D)Ljava/lang/Double;");
    setObject(env, self, key, (*env)->CallStaticObjectMethod(env, cls, valueOf, value));
}

static void setBool(JNIEnv *env, jobject self, const char *key, int value)
{
    jclass cls = (*env)->FindClass(env, "java/lang/Boolean");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(Z)Ljava/lang/Boolean;");
    setObject(env, self, key, (*env)->CallStaticObjectMethod(env, cls, valueOf, (jboolean) (value != 0)));
}

/* The device's name, the Java object's _name ("Optimizer", "SatFi", "XGate", "IridiumGO", ...). */
static void deviceName(JNIEnv *env, jobject self, char *buf, size_t len)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID nameField = (*env)->GetFieldID(env, cls, "_name", "Ljava/lang/String;");
    jstring name = nameField ? (jstring) (*env)->GetObjectField(env, self, nameField) : NULL;
    buf[0] = '\0';
    if (name != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        snprintf(buf, len, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, name, chars);
    }
}

/* A host is a dotted IPv4 address (four parts of 0..255) or a name of letters, digits, '-' and '.'. */
static int validHost(const char *host)
{
    int digitsAndDots = 1, dots = 0;
    const char *c;
    if (host[0] == '\0')
        return 0;
    for (c = host; *c; c++) {
        if (*c == '.')
            dots++;
        else if (!isdigit((unsigned char) *c))
            digitsAndDots = 0;
        if (!isalnum((unsigned char) *c) && *c != '.' && *c != '-')
            return 0;
    }
    if (digitsAndDots) {
        int a, b, cc, d;
        char rest;
        if (dots != 3 || sscanf(host, "%d.%d.%d.%d%c", &a, &b, &cc, &d, &rest) != 4)
            return 0;
        return a <= 255 && b <= 255 && cc <= 255 && d <= 255;
    }
    return 1;
}

/*
 * Checks the device's settings "<prefix>_<hostKey>", "<prefix>_Password" and, when userKey is
 * set, "<prefix>_Username". Returns 1 when they are good; else writes into message which one is
 * wrong and returns 0. On success, message echoes the settings checked.
 */
static int checkSettings(JNIEnv *env, jobject self, const char *prefix, const char *hostKey, int withUser,
                         char *message, size_t len)
{
    char key[96], host[256], user[256], password[256];
    snprintf(key, sizeof key, "%s_%s", prefix, hostKey);
    getSetting(env, self, key, host, sizeof host);
    if (!validHost(host)) {
        snprintf(message, len, "Bad setting %s: '%s' is not a host address", key, host);
        return 0;
    }
    if (withUser) {
        snprintf(key, sizeof key, "%s_Username", prefix);
        if (!getSetting(env, self, key, user, sizeof user) || user[0] == '\0') {
            snprintf(message, len, "Bad setting %s: no user name", key);
            return 0;
        }
    } else {
        user[0] = '\0';
    }
    snprintf(key, sizeof key, "%s_Password", prefix);
    if (!getSetting(env, self, key, password, sizeof password) || password[0] == '\0') {
        snprintf(message, len, "Bad setting %s: no password", key);
        return 0;
    }
    snprintf(message, len, "%s_%s = %s%s%s", prefix, hostKey, host, withUser ? ", user = " : "", user);
    return 1;
}

static double monotonicSeconds(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (double) ts.tv_sec + ts.tv_nsec / 1e9;
}

/* ---- com.evledor.interop.GMN (and its Optimizer/SatFi/XGate interfaces) ---- */

/*
 * One stand-in dialler per GMN name (Optimizer, SatFi, XGate). dialup moves NOT_CONNECTED to
 * CONNECTING, the next status() poll moves CONNECTING to CONNECTED, hangup goes back to
 * NOT_CONNECTED. Results go to Java as "<name>_DialupReturned" / "_StatusReturned" /
 * "_HangupReturned" ("success" / "failure") and "<name>_ConnectionStatusText".
 */
typedef struct {
    char name[32];
    int status;
    double connectedAt;
} Dialler;

static Dialler diallers[8];

static Dialler *diallerFor(JNIEnv *env, jobject self)
{
    char name[32];
    int i;
    deviceName(env, self, name, sizeof name);
    for (i = 0; i < 8; i++)
        if (diallers[i].name[0] != '\0' && strcmp(diallers[i].name, name) == 0)
            return &diallers[i];
    for (i = 0; i < 8; i++)
        if (diallers[i].name[0] == '\0') {
            snprintf(diallers[i].name, sizeof diallers[i].name, "%s", name);
            diallers[i].status = DIALLER_NOT_CONNECTED;
            return &diallers[i];
        }
    return &diallers[7];
}

static void gmnReport(JNIEnv *env, jobject self, Dialler *d, const char *what, const char *result, const char *text)
{
    char key[96];
    snprintf(key, sizeof key, "%s_ConnectionStatusText", d->name);
    setString(env, self, key, text);
    snprintf(key, sizeof key, "%s_%sReturned", d->name, what);
    setString(env, self, key, result);
}

/* The GMN's host key: XGate_Host, Optimizer_Host, SatFi_Host; the XGate also has a user name. */
static int gmnCheck(JNIEnv *env, jobject self, Dialler *d, char *message, size_t len)
{
    return checkSettings(env, self, d->name, "Host", strcmp(d->name, "XGate") == 0, message, len);
}

JNIEXPORT void JNICALL Java_com_evledor_interop_GMN_create(JNIEnv *env, jobject self)
{
    Dialler *d = diallerFor(env, self);
    d->status = DIALLER_NOT_CONNECTED;
    d->connectedAt = 0;
    logToJava(env, self, "created (stand-in dialler)");
}

JNIEXPORT void JNICALL Java_com_evledor_interop_GMN_destroy(JNIEnv *env, jobject self)
{
    Dialler *d = diallerFor(env, self);
    d->status = DIALLER_NOT_CONNECTED;
    logToJava(env, self, "destroyed");
}

JNIEXPORT void JNICALL Java_com_evledor_interop_GMN_dialup(JNIEnv *env, jobject self)
{
    Dialler *d = diallerFor(env, self);
    char message[512];
    if (!gmnCheck(env, self, d, message, sizeof message)) {
        d->status = DIALLER_NOT_CONNECTED;
        gmnReport(env, self, d, "Dialup", "failure", message);
    } else {
        if (d->status == DIALLER_NOT_CONNECTED)
            d->status = DIALLER_CONNECTING;
        gmnReport(env, self, d, "Dialup", "success", d->status == DIALLER_CONNECTED ? "Connected" : "Connecting");
    }
    logToJava(env, self, message);
}

JNIEXPORT void JNICALL Java_com_evledor_interop_GMN_status(JNIEnv *env, jobject self)
{
    Dialler *d = diallerFor(env, self);
    if (d->status == DIALLER_CONNECTING) {
        d->status = DIALLER_CONNECTED;
        d->connectedAt = monotonicSeconds();
    }
    gmnReport(env, self, d, "Status", "success",
              d->status == DIALLER_CONNECTED ? "Connected" : "Not connected");
}

JNIEXPORT void JNICALL Java_com_evledor_interop_GMN_applySettings(JNIEnv *env, jobject self)
{
    Dialler *d = diallerFor(env, self);
    char message[512], text[600];
    int ok = gmnCheck(env, self, d, message, sizeof message);
    snprintf(text, sizeof text, ok ? "Settings applied: %s" : "%s", message);
    gmnReport(env, self, d, "Apply", ok ? "success" : "failure", text);
    logToJava(env, self, text);
}

JNIEXPORT void JNICALL Java_com_evledor_interop_GMN_verifySettings(JNIEnv *env, jobject self)
{
    Dialler *d = diallerFor(env, self);
    char message[512], text[600];
    int ok = gmnCheck(env, self, d, message, sizeof message);
    snprintf(text, sizeof text, ok ? "Settings verified: %s" : "%s", message);
    gmnReport(env, self, d, "Verify", ok ? "success" : "failure", text);
    logToJava(env, self, text);
}

JNIEXPORT jdouble JNICALL Java_com_evledor_interop_GMN_getConnectionTime(JNIEnv *env, jobject self)
{
    Dialler *d = diallerFor(env, self);
    return d->status == DIALLER_CONNECTED ? monotonicSeconds() - d->connectedAt : 0.0;
}

JNIEXPORT jint JNICALL Java_com_evledor_interop_GMN_getCurrentStatusInt(JNIEnv *env, jobject self)
{
    return diallerFor(env, self)->status;
}

JNIEXPORT void JNICALL Java_com_evledor_interop_GMN_hangup(JNIEnv *env, jobject self)
{
    Dialler *d = diallerFor(env, self);
    d->status = DIALLER_NOT_CONNECTED;
    d->connectedAt = 0;
    gmnReport(env, self, d, "Hangup", "success", "Not connected");
}

/* ---- com.evledor.interop.IridiumGO ---- */

/*
 * IGConnectionStatus codes. The GO's state lives in the settings the Java side reads:
 * IridiumGO_ConnectionStatus / _ConnectionStatusText / _SignalStrength / _CanConnect /
 * _CanDisconnect / _CanNavigateAway, and for the settings check _VerifyingSettings /
 * _ProgressAmount / _ProgressMessage / _HasVerifiedSettings / _VerifySettingsMessage.
 */
#define IG_UNKNOWN 0
#define IG_DIALING 1
#define IG_CONNECTED 4
#define IG_SIGNAL_FIVE 5

static int igStatus = IG_UNKNOWN;

static const char *igStatusText(int status)
{
    static const char *texts[] = {"Ready", "Dialing", "Negotiating", "Authenticated", "Connected"};
    return (status >= IG_UNKNOWN && status <= IG_CONNECTED) ? texts[status] : "Unknown";
}

static void igReport(JNIEnv *env, jobject self)
{
    setLong(env, self, "IridiumGO_SignalStrength", IG_SIGNAL_FIVE);
    setBool(env, self, "IridiumGO_CanConnect", igStatus == IG_UNKNOWN);
    setBool(env, self, "IridiumGO_CanDisconnect", igStatus != IG_UNKNOWN);
    setBool(env, self, "IridiumGO_CanNavigateAway", igStatus == IG_UNKNOWN);
    setString(env, self, "IridiumGO_ConnectionStatusText", igStatusText(igStatus));
    setLong(env, self, "IridiumGO_ConnectionStatus", igStatus);
}

/* Checks (verify) or echoes (apply) the GO's settings, reporting through the verify keys. */
static void igSettings(JNIEnv *env, jobject self, int apply)
{
    char message[512], text[600];
    setBool(env, self, "IridiumGO_VerifyingSettings", 1);
    setString(env, self, "IridiumGO_ProgressMessage", apply ? "Applying settings" : "Verifying settings");
    setDouble(env, self, "IridiumGO_ProgressAmount", 0.5);
    int ok = checkSettings(env, self, "IridiumGO", "IPAddress", 1, message, sizeof message);
    snprintf(text, sizeof text, ok ? (apply ? "Settings applied: %s" : "Settings verified: %s") : "%s", message);
    setBool(env, self, "IridiumGO_HasVerifiedSettings", ok);
    setString(env, self, "IridiumGO_VerifySettingsMessage", ok ? "" : text);
    setBool(env, self, "IridiumGO_VerifyingSettings", 0);
    setDouble(env, self, "IridiumGO_ProgressAmount", 1.0);
    logToJava(env, self, text);
}

JNIEXPORT void JNICALL Java_com_evledor_interop_IridiumGO_applySettings(JNIEnv *env, jobject self)
{
    igSettings(env, self, 1);
}

JNIEXPORT void JNICALL Java_com_evledor_interop_IridiumGO_verifySettings(JNIEnv *env, jobject self)
{
    igSettings(env, self, 0);
}

JNIEXPORT void JNICALL Java_com_evledor_interop_IridiumGO_dialup(JNIEnv *env, jobject self)
{
    char message[512];
    if (!checkSettings(env, self, "IridiumGO", "IPAddress", 1, message, sizeof message)) {
        setString(env, self, "IridiumGO_ConnectionStatusText", message);
        logToJava(env, self, message);
        return;
    }
    if (igStatus == IG_UNKNOWN)
        igStatus = IG_DIALING;
    igReport(env, self);
    logToJava(env, self, "dialup");
}

/* Each status poll moves a connecting GO one step: dialing, negotiating, authenticated, connected. */
JNIEXPORT void JNICALL Java_com_evledor_interop_IridiumGO_status(JNIEnv *env, jobject self)
{
    if (igStatus >= IG_DIALING && igStatus < IG_CONNECTED)
        igStatus++;
    igReport(env, self);
}

JNIEXPORT void JNICALL Java_com_evledor_interop_IridiumGO_hangup(JNIEnv *env, jobject self)
{
    igStatus = IG_UNKNOWN;
    igReport(env, self);
    logToJava(env, self, "hangup");
}

/* ---- com.evledor.interop.IridiumExec ---- */

/*
 * Reads IridiumExec_RequestStatus / _RequestConnection / _RequestShutdown and answers through
 * IridiumExec_ConnectionStatus (DiallerStatus code), _ConnectionStatusText, _SignalStatus
 * (SignalStatus code) and _SignalStrength. A requested connection dials (CONNECTING) and
 * connects; a withdrawn one or a shutdown hangs up.
 */
#define SIGNAL_NORMAL 0
#define SIGNAL_FAILED 2

static int execStatus = DIALLER_NOT_CONNECTED;

static int settingIsTrue(JNIEnv *env, jobject self, const char *key)
{
    char value[16];
    return getSetting(env, self, key, value, sizeof value) && strcmp(value, "true") == 0;
}

JNIEXPORT void JNICALL Java_com_evledor_interop_IridiumExec_notifySettingsChanged(JNIEnv *env, jobject self)
{
    char message[512];
    const char *text;
    int ok = checkSettings(env, self, "IridiumExec", "IPAddress", 1, message, sizeof message);
    int wantConnection = settingIsTrue(env, self, "IridiumExec_RequestConnection")
                         && !settingIsTrue(env, self, "IridiumExec_RequestShutdown");

    if (!ok) {
        execStatus = DIALLER_NOT_CONNECTED;
        text = message;
    } else if (wantConnection) {
        if (execStatus != DIALLER_CONNECTED) {
            setLong(env, self, "IridiumExec_ConnectionStatus", DIALLER_CONNECTING);
            setLong(env, self, "IridiumExec_ConnectionStartTime", (jlong) time(NULL));
        }
        execStatus = DIALLER_CONNECTED;
        text = "Connected";
    } else {
        execStatus = DIALLER_NOT_CONNECTED;
        text = "Not connected";
    }
    setLong(env, self, "IridiumExec_SignalStatus", ok ? SIGNAL_NORMAL : SIGNAL_FAILED);
    setLong(env, self, "IridiumExec_SignalStrength", ok ? IG_SIGNAL_FIVE : 0);
    setString(env, self, "IridiumExec_ConnectionStatusText", text);
    setLong(env, self, "IridiumExec_ConnectionStatus", execStatus);
    logToJava(env, self, text);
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
