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
 *  - GribManager: reads GRIB1/GRIB2 files (regular lat/lon grids, simple packing): see below.
 * Built by pom.xml (exec-maven-plugin, phase process-classes) with the machine's gcc into
 * target/native/, which is on java.library.path for the tests and the start.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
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
 * One stand-in dialler per GMN name (Optimizer, SatFi, XGate). dialup starts dialling, as a
 * real dialler does, without changing the status yet; the next status() polls move NOT_CONNECTED
 * to CONNECTING and CONNECTING to CONNECTED; hangup goes back to NOT_CONNECTED. Results go to Java as "<name>_DialupReturned" / "_StatusReturned" /
 * "_HangupReturned" ("success" / "failure") and "<name>_ConnectionStatusText".
 */
typedef struct {
    char name[32];
    int status;
    int dialling;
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
    d->dialling = 0;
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
        d->dialling = 0;
        gmnReport(env, self, d, "Dialup", "failure", message);
    } else {
        d->dialling = 1;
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
    } else if (d->status == DIALLER_NOT_CONNECTED && d->dialling) {
        d->status = DIALLER_CONNECTING;
    }
    gmnReport(env, self, d, "Status", "success", d->status == DIALLER_CONNECTED ? "Connected"
              : d->status == DIALLER_CONNECTING ? "Connecting" : "Not connected");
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
    d->dialling = 0;
    d->connectedAt = 0;
    gmnReport(env, self, d, "Hangup", "success", "Not connected");
}

/* ---- com.evledor.interop.IridiumGO ---- */

/*
 * IGConnectionStatus codes. The GO's state lives in the settings the Java side reads:
 * IridiumGO_ConnectionStatus / _ConnectionStatusText / _SignalStrength / _CanConnect /
 * _CanDisconnect / _CanNavigateAway / _ICCID, and for the settings check _VerifyingSettings /
 * _ProgressAmount / _ProgressMessage / _HasVerifiedSettings / _VerifySettingsMessage /
 * _TrackingOption / _GPSState.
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

/* The ICCID of the GO's SIM, which it reports with its state (IridiumGO_ICCID). */
#define IG_ICCID "8988169000001"

static void igReport(JNIEnv *env, jobject self)
{
    setString(env, self, "IridiumGO_ICCID", IG_ICCID);
    setLong(env, self, "IridiumGO_SignalStrength", IG_SIGNAL_FIVE);
    setBool(env, self, "IridiumGO_CanConnect", igStatus == IG_UNKNOWN);
    setBool(env, self, "IridiumGO_CanDisconnect", igStatus != IG_UNKNOWN);
    setBool(env, self, "IridiumGO_CanNavigateAway", igStatus == IG_UNKNOWN);
    setString(env, self, "IridiumGO_ConnectionStatusText", igStatusText(igStatus));
    setLong(env, self, "IridiumGO_ConnectionStatus", igStatus);
}

/* What the GO itself holds of the screen's settings: its tracking option and its GPS state. */
static jlong igTrackingOption = 0;
static jlong igGpsState = 0;

/* The setting key as a number (IAppData.get(key) as text), or fallback when it is unset. */
static jlong getLong(JNIEnv *env, jobject self, const char *key, jlong fallback)
{
    char buf[64];
    return getSetting(env, self, key, buf, sizeof buf) && buf[0] != '\0' ? (jlong) atol(buf) : fallback;
}

/*
 * Checks the GO's settings (verify), and hands it the tracking option and GPS state the Java side
 * set (apply), reporting through the verify keys. With good settings the GO reports the values it
 * holds and the check completes (_ProgressAmount 1.0, which the Java side takes as the GO ready).
 * A refused setting is told in _VerifySettingsMessage and the check does not complete, so the
 * Java side's progress timer runs out and reports the GO as not found.
 */
static void igSettings(JNIEnv *env, jobject self, int apply)
{
    char message[512], text[600];
    setBool(env, self, "IridiumGO_VerifyingSettings", 1);
    setString(env, self, "IridiumGO_ProgressMessage", apply ? "Applying settings" : "Verifying settings");
    setDouble(env, self, "IridiumGO_ProgressAmount", 0.5);
    int ok = checkSettings(env, self, "IridiumGO", "IPAddress", 1, message, sizeof message);
    snprintf(text, sizeof text, ok ? (apply ? "Settings applied: %s" : "Settings verified: %s") : "%s", message);
    if (ok && apply) {
        igTrackingOption = getLong(env, self, "IridiumGO_TrackingOption", igTrackingOption);
        igGpsState = getLong(env, self, "IridiumGO_GPSState", igGpsState);
    }
    if (ok) {
        setLong(env, self, "IridiumGO_TrackingOption", igTrackingOption);
        setLong(env, self, "IridiumGO_GPSState", igGpsState);
    }
    setBool(env, self, "IridiumGO_HasVerifiedSettings", ok);
    setString(env, self, "IridiumGO_VerifySettingsMessage", ok ? "" : text);
    setBool(env, self, "IridiumGO_VerifyingSettings", 0);
    if (ok)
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

/* The status poll after a dialup finds the GO connected. */
JNIEXPORT void JNICALL Java_com_evledor_interop_IridiumGO_status(JNIEnv *env, jobject self)
{
    if (igStatus == IG_DIALING)
        igStatus = IG_CONNECTED;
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
/*
 * GRIB reader: GRIB1 and GRIB2 messages, regular lat/lon grids (GRIB1 grid type 0, GRIB2 template
 * 3.0) with simple packing (GRIB1 grid-point simple packing, GRIB2 template 5.0), with or without
 * a bitmap. openGrib returns {"name": path, "edition", "referenceTime", "n","s","e","w", "fields":
 * [{"key","param","levelType","level","forecastHour","ni","nj"}]}; readData(name, key) returns
 * the grid's ni*nj values as little-endian float32 (NaN where the bitmap has no value); the name
 * may also be the GRIB's uuid in the index below. openGrib adds the path to the app's list of open
 * GRIBs ("OpenGribs", the paths DownloadOwner.openGribsFromIndex reopens at the next start);
 * clearGribs closes them all and empties that list.
 * Each opened GRIB also has an entry in the app's GRIB index ("GRIBIndex", read and written
 * through IAppData like "OpenGribs"): {uuid: {"name": path, "layerName": "Offshore", "updated":
 * the file's modification time in Unix seconds, "n","s","e","w"}}, the uuid from the Java side's
 * generateUUID(); reopening a path replaces its entry, clearGribs removes those it closes.
 */
#include <stdio.h>
#include <stdlib.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <sys/stat.h>

#define MAX_GRIBS 64
static char *openGribs[MAX_GRIBS];

typedef struct {
    int edition, year, month, day, hour, minute, fhour, levelType, level, ni, nj, scan, nbits;
    long npoints;
    double la1, lo1, la2, lo2, R;
    int E, D;
    char param[32];
    const unsigned char *data, *bitmap;
    size_t dataLen;
} GribField;

static unsigned long be(const unsigned char *p, int n)
{
    unsigned long v = 0;
    while (n-- > 0)
        v = (v << 8) | *p++;
    return v;
}

/* sign-magnitude integer of n bytes */
static long sm(const unsigned char *p, int n)
{
    unsigned long v = be(p, n), sign = 1UL << (8 * n - 1);
    return (v & sign) ? -(long) (v & (sign - 1)) : (long) v;
}

static double ibmFloat(const unsigned char *p)
{
    double m = (double) be(p + 1, 3) / 16777216.0;
    double v = m * pow(16.0, (p[0] & 0x7f) - 64);
    return (p[0] & 0x80) ? -v : v;
}

static double ieeeFloat(const unsigned char *p)
{
    union { unsigned int i; float f; } u;
    u.i = (unsigned int) be(p, 4);
    return u.f;
}

static const char *grib1Param(int n)
{
    switch (n) {
    case 2: return "PRMSL"; case 7: return "HGT"; case 11: return "TMP"; case 33: return "UGRD";
    case 34: return "VGRD"; case 49: return "UOGRD"; case 50: return "VOGRD"; case 61: return "APCP";
    case 71: return "TCDC"; case 80: return "WTMP"; case 100: return "HTSGW"; case 180: return "GUST";
    }
    return NULL;
}

static const char *grib2Param(int d, int c, int n)
{
    if (d == 0 && c == 0 && n == 0) return "TMP";
    if (d == 0 && c == 1 && n == 8) return "APCP";
    if (d == 0 && c == 2 && n == 2) return "UGRD";
    if (d == 0 && c == 2 && n == 3) return "VGRD";
    if (d == 0 && c == 2 && n == 22) return "GUST";
    if (d == 0 && c == 3 && n == 1) return "PRMSL";
    if (d == 0 && c == 6 && n == 1) return "TCDC";
    if (d == 10 && c == 0 && n == 3) return "HTSGW";
    if (d == 10 && c == 1 && n == 2) return "UOGRD";
    if (d == 10 && c == 1 && n == 3) return "VOGRD";
    if (d == 10 && c == 3 && n == 0) return "WTMP";
    return NULL;
}

/* forecast time in hours from a GRIB1/GRIB2 time unit code */
static int toHours(int unit, long t)
{
    switch (unit) {
    case 0: return (int) (t / 60);
    case 2: return (int) (t * 24);
    case 10: return (int) (t * 3);
    case 11: return (int) (t * 6);
    case 12: return (int) (t * 12);
    case 13: return (int) (t / 3600);
    }
    return (int) t;
}

/* Reads one GRIB1 message at p (len bytes); returns 1 and calls fn for its field. */
static int readGrib1(const unsigned char *p, size_t len, int (*fn)(GribField *, void *), void *arg)
{
    GribField f;
    const unsigned char *pds = p + 8, *s;
    memset(&f, 0, sizeof f);
    f.edition = 1;
    if (len < 8 + 28)
        return 0;
    size_t pdsLen = be(pds, 3);
    int flag = pds[7];
    const char *name = grib1Param(pds[8]);
    if (name) strcpy(f.param, name); else sprintf(f.param, "P%d", pds[8]);
    f.levelType = pds[9];
    f.level = (int) be(pds + 10, 2);
    f.year = (pds[24] - 1) * 100 + pds[12];
    f.month = pds[13]; f.day = pds[14]; f.hour = pds[15]; f.minute = pds[16];
    f.fhour = toHours(pds[17], pds[20] == 10 ? (long) be(pds + 18, 2) : pds[18]);
    f.D = (int) sm(pds + 26, 2);
    s = pds + pdsLen;
    if (!(flag & 0x80) || s[5] != 0)
        return 0; /* no grid definition, or not a regular lat/lon grid */
    f.ni = (int) be(s + 6, 2); f.nj = (int) be(s + 8, 2);
    f.la1 = sm(s + 10, 3) / 1000.0; f.lo1 = sm(s + 13, 3) / 1000.0;
    f.la2 = sm(s + 17, 3) / 1000.0; f.lo2 = sm(s + 20, 3) / 1000.0;
    f.scan = s[27];
    f.npoints = (long) f.ni * f.nj;
    s += be(s, 3);
    if (flag & 0x40) {
        f.bitmap = s + 6;
        s += be(s, 3);
    }
    if (s[3] & 0xc0)
        return 0; /* spherical harmonics or complex packing */
    f.E = (int) sm(s + 4, 2);
    f.R = ibmFloat(s + 6);
    f.nbits = s[10];
    f.data = s + 11;
    f.dataLen = be(s, 3) - 11;
    return fn(&f, arg);
}

/* Reads the fields of one GRIB2 message; returns the number of fields passed to fn. */
static int readGrib2(const unsigned char *p, size_t len, int (*fn)(GribField *, void *), void *arg)
{
    GribField f;
    int discipline = p[6], count = 0, hasGrid = 0;
    size_t off = 16;
    memset(&f, 0, sizeof f);
    f.edition = 2;
    while (off + 4 <= len && memcmp(p + off, "7777", 4) != 0) {
        const unsigned char *s = p + off;
        size_t slen = be(s, 4);
        if (slen < 5 || off + slen > len)
            break;
        switch (s[4]) {
        case 1:
            f.year = (int) be(s + 12, 2); f.month = s[14]; f.day = s[15]; f.hour = s[16]; f.minute = s[17];
            break;
        case 3:
            hasGrid = (be(s + 12, 2) == 0);
            if (hasGrid) {
                f.ni = (int) be(s + 30, 4); f.nj = (int) be(s + 34, 4);
                f.la1 = sm(s + 46, 4) / 1e6; f.lo1 = sm(s + 50, 4) / 1e6;
                f.la2 = sm(s + 55, 4) / 1e6; f.lo2 = sm(s + 59, 4) / 1e6;
                f.scan = s[71];
            }
            break;
        case 4: {
            const char *name = grib2Param(discipline, s[9], s[10]);
            if (name) strcpy(f.param, name); else sprintf(f.param, "D%dC%dP%d", discipline, s[9], s[10]);
            f.fhour = toHours(s[17], (long) be(s + 18, 4));
            f.levelType = s[22];
            f.level = (int) (sm(s + 24, 4) / pow(10.0, (signed char) s[23]));
            break;
        }
        case 5:
            f.npoints = (long) be(s + 5, 4);
            if (be(s + 9, 2) != 0) { f.nbits = -1; break; } /* not simple packing */
            f.R = ieeeFloat(s + 11);
            f.E = (int) sm(s + 15, 2);
            f.D = (int) sm(s + 17, 2);
            f.nbits = s[19];
            break;
        case 6:
            if (s[5] == 0) f.bitmap = s + 6; else if (s[5] == 255) f.bitmap = NULL;
            break;
        case 7:
            f.data = s + 5;
            f.dataLen = slen - 5;
            if (hasGrid && f.nbits >= 0) {
                count++;
                if (fn(&f, arg) < 0)
                    return -1;
            }
            break;
        }
        off += slen;
    }
    return count;
}

/* Calls fn for each field of each message in buf; returns the field count (-1 if fn stopped). */
static int readGribs(const unsigned char *buf, size_t len, int (*fn)(GribField *, void *), void *arg)
{
    size_t off = 0;
    int count = 0, n;
    while (off + 16 <= len) {
        if (memcmp(buf + off, "GRIB", 4) != 0) { off++; continue; }
        const unsigned char *p = buf + off;
        size_t mlen = (p[7] == 1) ? be(p + 4, 3) : (p[7] == 2) ? be(p + 8, 8) : 0;
        if (mlen < 16 || off + mlen > len) { off++; continue; }
        n = (p[7] == 1) ? readGrib1(p, mlen, fn, arg) : readGrib2(p, mlen, fn, arg);
        if (n < 0)
            return -1;
        count += n;
        off += mlen;
    }
    return count;
}

static unsigned char *readFile(const char *path, size_t *len)
{
    FILE *in = fopen(path, "rb");
    unsigned char *buf = NULL;
    long size;
    if (in == NULL)
        return NULL;
    if (fseek(in, 0, SEEK_END) == 0 && (size = ftell(in)) > 0 && fseek(in, 0, SEEK_SET) == 0
            && (buf = malloc(size)) != NULL && fread(buf, 1, size, in) != (size_t) size) {
        free(buf);
        buf = NULL;
    }
    fclose(in);
    *len = buf ? (size_t) size : 0;
    return buf;
}

static void fieldKey(const GribField *f, char *key)
{
    sprintf(key, "%s_%d_%d", f->param, f->level, f->fhour);
}

typedef struct { char *json; size_t used, size; int fields; double n, s, e, w; } Info;

static int addField(GribField *f, void *arg)
{
    Info *info = arg;
    char key[96], item[256];
    double lo1 = f->lo1 > 180 ? f->lo1 - 360 : f->lo1, lo2 = f->lo2 > 180 ? f->lo2 - 360 : f->lo2;
    if (info->fields == 0) {
        info->n = fmax(f->la1, f->la2); info->s = fmin(f->la1, f->la2);
        info->w = (f->scan & 0x80) ? lo2 : lo1; info->e = (f->scan & 0x80) ? lo1 : lo2;
        info->used = snprintf(info->json, info->size,
                "\"edition\":%d,\"referenceTime\":\"%04d-%02d-%02dT%02d:%02d:00Z\",\"fields\":[",
                f->edition, f->year, f->month, f->day, f->hour, f->minute);
    }
    fieldKey(f, key);
    int n = snprintf(item, sizeof item,
            "%s{\"key\":\"%s\",\"param\":\"%s\",\"levelType\":%d,\"level\":%d,\"forecastHour\":%d,\"ni\":%d,\"nj\":%d}",
            info->fields ? "," : "", key, f->param, f->levelType, f->level, f->fhour, f->ni, f->nj);
    if (info->used + n + 1 >= info->size) {
        info->size = 2 * (info->size + n);
        info->json = realloc(info->json, info->size);
    }
    memcpy(info->json + info->used, item, n + 1);
    info->used += n;
    info->fields++;
    return 1;
}

typedef struct { const char *key; float *values; long count; } Lookup;

static int decodeField(GribField *f, void *arg)
{
    Lookup *look = arg;
    char key[96];
    fieldKey(f, key);
    if (strcmp(key, look->key) != 0)
        return 1;
    long n = (long) f->ni * f->nj, bit = 0, i;
    double scale = pow(2.0, f->E), dec = pow(10.0, -f->D);
    look->values = malloc(sizeof(float) * (n > 0 ? n : 1));
    look->count = n;
    for (i = 0; i < n; i++) {
        if (f->bitmap && !(f->bitmap[i >> 3] & (0x80 >> (i & 7)))) {
            look->values[i] = NAN;
            continue;
        }
        unsigned long x = 0;
        int b;
        for (b = 0; b < f->nbits && (size_t) ((bit + b) >> 3) < f->dataLen; b++)
            x = (x << 1) | ((f->data[(bit + b) >> 3] >> (7 - ((bit + b) & 7))) & 1);
        bit += f->nbits;
        look->values[i] = (float) ((f->R + x * scale) * dec);
    }
    return -1; /* found: stop */
}

/* The app's GRIB index (IAppData.get("GRIBIndex")), or a new one when it has none. */
static jobject gribIndex(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->FindClass(env, "org/json/JSONObject");
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "get", "(Ljava/lang/String;)Ljava/lang/Object;");
    jobject index = (*env)->CallObjectMethod(env, self, get, (*env)->NewStringUTF(env, "GRIBIndex"));
    if (index == NULL || !(*env)->IsInstanceOf(env, index, cls))
        index = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    return index;
}

/* Removes the index entries whose "name" is path; returns how many it removed. */
static int dropFromIndex(JNIEnv *env, jobject index, const char *path)
{
    jclass cls = (*env)->GetObjectClass(env, index);
    jmethodID optObject = (*env)->GetMethodID(env, cls, "optJSONObject", "(Ljava/lang/String;)Lorg/json/JSONObject;");
    jmethodID optString = (*env)->GetMethodID(env, cls, "optString", "(Ljava/lang/String;)Ljava/lang/String;");
    jmethodID removeKey = (*env)->GetMethodID(env, cls, "remove", "(Ljava/lang/String;)Ljava/lang/Object;");
    jobject keys = (*env)->CallObjectMethod(env, index, (*env)->GetMethodID(env, cls, "names", "()Lorg/json/JSONArray;"));
    if (keys == NULL)
        return 0;
    jclass arrCls = (*env)->GetObjectClass(env, keys);
    jmethodID keyAt = (*env)->GetMethodID(env, arrCls, "optString", "(I)Ljava/lang/String;");
    jint i, n = (*env)->CallIntMethod(env, keys, (*env)->GetMethodID(env, arrCls, "length", "()I"));
    jstring nameKey = (*env)->NewStringUTF(env, "name");
    int dropped = 0;
    for (i = 0; i < n; i++) {
        jstring key = (jstring) (*env)->CallObjectMethod(env, keys, keyAt, i);
        jobject entry = (*env)->CallObjectMethod(env, index, optObject, key);
        jstring name = entry ? (jstring) (*env)->CallObjectMethod(env, entry, optString, nameKey) : NULL;
        const char *cname = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
        if (cname && strcmp(cname, path) == 0) {
            (*env)->CallObjectMethod(env, index, removeKey, key);
            dropped++;
        }
        if (cname)
            (*env)->ReleaseStringUTFChars(env, name, cname);
    }
    return dropped;
}

/* Adds path to the app's list of open GRIBs (IAppData "OpenGribs") unless the list holds it. */
static void keepOpen(JNIEnv *env, jobject self, jstring path, const char *cpath)
{
    jclass cls = (*env)->FindClass(env, "org/json/JSONArray");
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "get", "(Ljava/lang/String;)Ljava/lang/Object;");
    jobject open = (*env)->CallObjectMethod(env, self, get, (*env)->NewStringUTF(env, "OpenGribs"));
    if (open == NULL || !(*env)->IsInstanceOf(env, open, cls))
        open = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    jmethodID optString = (*env)->GetMethodID(env, cls, "optString", "(I)Ljava/lang/String;");
    jint i, n = (*env)->CallIntMethod(env, open, (*env)->GetMethodID(env, cls, "length", "()I"));
    for (i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->CallObjectMethod(env, open, optString, i);
        const char *cs = (*env)->GetStringUTFChars(env, s, NULL);
        int same = strcmp(cs, cpath) == 0;
        (*env)->ReleaseStringUTFChars(env, s, cs);
        if (same)
            return;
    }
    (*env)->CallObjectMethod(env, open, (*env)->GetMethodID(env, cls, "put", "(Ljava/lang/Object;)Lorg/json/JSONArray;"), path);
    setObject(env, self, "OpenGribs", open);
}

JNIEXPORT void JNICALL Java_com_evledor_interop_GribManager_clearGribs(JNIEnv *env, jobject self)
{
    int i, dropped = 0;
    jobject index = gribIndex(env, self);
    for (i = 0; i < MAX_GRIBS; i++) {
        if (openGribs[i])
            dropped += dropFromIndex(env, index, openGribs[i]);
        free(openGribs[i]);
        openGribs[i] = NULL;
    }
    jclass cls = (*env)->FindClass(env, "org/json/JSONArray");
    setObject(env, self, "OpenGribs", (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V")));
    if (dropped)
        setObject(env, self, "GRIBIndex", index);
}

JNIEXPORT jobject JNICALL Java_com_evledor_interop_GribManager_openGrib(JNIEnv *env, jobject self, jstring path)
{
    if (path == NULL)
        return NULL;
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    size_t len;
    unsigned char *buf = readFile(cpath, &len);
    Info info = { malloc(256), 0, 256, 0, 0, 0, 0, 0 };
    jobject result = NULL;
    if (buf == NULL || readGribs(buf, len, addField, &info) <= 0) {
        logToJava(env, self, "openGrib -- no readable GRIB message in the file");
    } else {
        int i, slot = -1;
        for (i = 0; i < MAX_GRIBS; i++) {
            if (openGribs[i] && strcmp(openGribs[i], cpath) == 0) { slot = i; break; }
            if (!openGribs[i] && slot < 0) slot = i;
        }
        if (slot >= 0 && !openGribs[slot])
            openGribs[slot] = strdup(cpath);
        keepOpen(env, self, path, cpath);
        jclass cls = (*env)->FindClass(env, "org/json/JSONObject");
        jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V");
        jmethodID put = (*env)->GetMethodID(env, cls, "put", "(Ljava/lang/String;Ljava/lang/Object;)Lorg/json/JSONObject;");
        size_t need = info.used + 256;
        char *text = malloc(need);
        snprintf(text, need, "{%s],\"n\":%.6f,\"s\":%.6f,\"e\":%.6f,\"w\":%.6f}",
                info.json, info.n, info.s, info.e, info.w);
        result = (*env)->NewObject(env, cls, init, (*env)->NewStringUTF(env, text));
        if (result != NULL)
            (*env)->CallObjectMethod(env, result, put, (*env)->NewStringUTF(env, "name"), path);
        struct stat st;
        snprintf(text, need, "{\"layerName\":\"Offshore\",\"updated\":%ld,\"n\":%.6f,\"s\":%.6f,\"e\":%.6f,\"w\":%.6f}",
                stat(cpath, &st) == 0 ? (long) st.st_mtime : (long) time(NULL), info.n, info.s, info.e, info.w);
        jobject entry = (*env)->NewObject(env, cls, init, (*env)->NewStringUTF(env, text));
        jobject index = gribIndex(env, self);
        dropFromIndex(env, index, cpath);
        if (entry != NULL) {
            (*env)->CallObjectMethod(env, entry, put, (*env)->NewStringUTF(env, "name"), path);
            jmethodID uuid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "generateUUID", "()Ljava/lang/String;");
            (*env)->CallObjectMethod(env, index, put, (*env)->CallObjectMethod(env, self, uuid), entry);
            setObject(env, self, "GRIBIndex", index);
        }
        free(text);
    }
    free(info.json);
    free(buf);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_evledor_interop_GribManager_readData(JNIEnv *env, jobject self, jstring id, jstring key)
{
    if (id == NULL || key == NULL)
        return NULL;
    /* a GRIB tile names its GRIB by its index uuid (DownloadOwner.gribUuidFromUrl): its entry's name is the path */
    jobject index = gribIndex(env, self);
    jclass cls = (*env)->GetObjectClass(env, index);
    jobject entry = (*env)->CallObjectMethod(env, index, (*env)->GetMethodID(env, cls, "optJSONObject", "(Ljava/lang/String;)Lorg/json/JSONObject;"), id);
    jstring name = entry ? (jstring) (*env)->CallObjectMethod(env, entry, (*env)->GetMethodID(env, cls, "optString", "(Ljava/lang/String;)Ljava/lang/String;"), (*env)->NewStringUTF(env, "name")) : id;
    const char *cid = (*env)->GetStringUTFChars(env, name, NULL);
    const char *ckey = (*env)->GetStringUTFChars(env, key, NULL);
    jbyteArray result = NULL;
    int i, open = 0;
    for (i = 0; i < MAX_GRIBS; i++)
        if (openGribs[i] && strcmp(openGribs[i], cid) == 0)
            open = 1;
    size_t len;
    unsigned char *buf = open ? readFile(cid, &len) : NULL;
    Lookup look = { ckey, NULL, 0 };
    if (buf != NULL && readGribs(buf, len, decodeField, &look) < 0 && look.values != NULL) {
        jbyte *bytes = malloc(4 * look.count + 1);
        long j;
        for (j = 0; j < look.count; j++) {
            union { float f; unsigned int i; } u;
            u.f = look.values[j];
            bytes[4 * j] = (jbyte) (u.i & 0xff);
            bytes[4 * j + 1] = (jbyte) ((u.i >> 8) & 0xff);
            bytes[4 * j + 2] = (jbyte) ((u.i >> 16) & 0xff);
            bytes[4 * j + 3] = (jbyte) (u.i >> 24);
        }
        result = (*env)->NewByteArray(env, 4 * look.count);
        if (result != NULL)
            (*env)->SetByteArrayRegion(env, result, 0, 4 * look.count, bytes);
        free(bytes);
    }
    free(look.values);
    free(buf);
    (*env)->ReleaseStringUTFChars(env, name, cid);
    (*env)->ReleaseStringUTFChars(env, key, ckey);
    return result;
}
