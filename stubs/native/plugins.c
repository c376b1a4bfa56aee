/*
 * Stand-in for the maker's statistics server as the statistics plugin's natives reach it, and for
 * the native side of the plugin manager (not part of the SDK's own code).
 *
 * Each event of KfpStatisticPluginImpl is accepted: it is logged (one line on stderr) and kept in
 * core.c's table under "kfp.<event>", its values joined by '|', readable through
 * SdkTestSupport.stubState; every call answers success. PluginManagerImpl.onRunPlugin and
 * onStopPlugin keep the names of the running modules under "plugins.running" (comma-separated).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

void stub_record(const char *key, const char *value);

static void record(const char *event, const char *format, ...) {
    char key[48], value[256];
    va_list args;
    va_start(args, format);
    vsnprintf(value, sizeof value, format, args);
    va_end(args);
    snprintf(key, sizeof key, "kfp.%s", event);
    fprintf(stderr, "statistics stand-in: %s %s\n", event, value);
    stub_record(key, value);
}

/* A Java string as UTF-8 in buf ("" for null). */
static const char *text(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = 0;
    if (s != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return buf;
}

/* The array's length and its first element. */
static void record_array(JNIEnv *env, const char *event, jobjectArray items) {
    char first[128] = "";
    jsize n = items != NULL ? (*env)->GetArrayLength(env, items) : 0;
    if (n > 0) {
        jobject item = (*env)->GetObjectArrayElement(env, items, 0);
        text(env, (jstring) item, first, sizeof first);
    }
    record(event, "%d|%s", (int) n, first);
}

#define KFP(name) JNICALL Java_com_norsavia_plugins_impl_KfpStatisticPluginImpl_##name

JNIEXPORT jboolean KFP(sendBasesUpdatedEvent)(JNIEnv *env, jobject self, jlong time) {
    record("basesUpdated", "%lld", (long long) time);
    return JNI_TRUE;
}

JNIEXPORT jboolean KFP(sendMalwareCuredEvent)(JNIEnv *env, jobject self, jlong time, jstring path,
        jint objectType, jint type) {
    char p[128];
    record("malwareCured", "%s|%d|%d", text(env, path, p, sizeof p), (int) objectType, (int) type);
    return JNI_TRUE;
}

JNIEXPORT jboolean KFP(sendUserLoginEvent)(JNIEnv *env, jobject self, jlong time, jstring login) {
    char l[128];
    record("userLogin", "%s", text(env, login, l, sizeof l));
    return JNI_TRUE;
}

JNIEXPORT jboolean KFP(sendImsiForDeviceEvent)(JNIEnv *env, jobject self, jlong time, jobjectArray imsi) {
    record_array(env, "imsi", imsi);
    return JNI_TRUE;
}

JNIEXPORT jboolean KFP(sendSdkCoordinatesEvent)(JNIEnv *env, jobject self, jlong time, jstring device,
        jstring mcc, jstring mnc, jlong baseStation, jlong cid, jlong lac, jlong signal) {
    char d[64], c[16], n[16];
    record("coordinates", "%s|%s|%s|%lld|%lld|%lld|%lld", text(env, device, d, sizeof d),
            text(env, mcc, c, sizeof c), text(env, mnc, n, sizeof n), (long long) baseStation,
            (long long) cid, (long long) lac, (long long) signal);
    return JNI_TRUE;
}

JNIEXPORT jboolean KFP(sendMobApplicationActionEvent)(JNIEnv *env, jobject self, jlong time,
        jstring package, jstring action, jstring result) {
    char p[64], a[64], r[64];
    record("mobAppAction", "%s|%s|%s", text(env, package, p, sizeof p), text(env, action, a, sizeof a),
            text(env, result, r, sizeof r));
    return JNI_TRUE;
}

JNIEXPORT jboolean KFP(sendHackDeviceDetectEvent)(JNIEnv *env, jobject self, jlong status) {
    record("hackDevice", "%lld", (long long) status);
    return JNI_TRUE;
}

JNIEXPORT jboolean KFP(sendApplicationsInfo)(JNIEnv *env, jobject self, jobjectArray apps) {
    record_array(env, "applications", apps);
    return JNI_TRUE;
}

JNIEXPORT jboolean KFP(sendDnsHijackedEvent)(JNIEnv *env, jobject self, jstring request, jstring response) {
    char q[128], r[64];
    record("dnsHijacked", "%s|%s", text(env, request, q, sizeof q), text(env, response, r, sizeof r));
    return JNI_TRUE;
}

JNIEXPORT jboolean KFP(sendPhishingDetectEvent)(JNIEnv *env, jobject self, jstring url, jboolean incoming) {
    char u[200];
    record("phishing", "%s|%d", text(env, url, u, sizeof u), incoming ? 1 : 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean KFP(sendInvalidCertificateDetectEvent)(JNIEnv *env, jobject self, jstring url,
        jstring message, jint verdict, jobjectArray rawCert) {
    char u[128], m[64];
    record("invalidCertificate", "%s|%s|%d|%d", text(env, url, u, sizeof u), text(env, message, m, sizeof m),
            (int) verdict, rawCert != NULL ? (int) (*env)->GetArrayLength(env, rawCert) : 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean KFP(oldSendInvalidCertificateDetectEvent)(JNIEnv *env, jobject self, jstring url,
        jstring message, jint verdict, jlong hash) {
    char u[128], m[64];
    record("oldInvalidCertificate", "%s|%s|%d|%lld", text(env, url, u, sizeof u),
            text(env, message, m, sizeof m), (int) verdict, (long long) hash);
    return JNI_TRUE;
}

JNIEXPORT jboolean KFP(sendEmulDetectionMessage)(JNIEnv *env, jobject self, jlong status, jint reason,
        jint status1) {
    record("emulator", "%lld|%d|%d", (long long) status, (int) reason, (int) status1);
    return JNI_TRUE;
}

/* ---- PluginManagerImpl: the running modules ---- */

static char running[256];

static void update_running(JNIEnv *env, jstring module, int run) {
    char name[64], next[256] = "", copy[256];
    char *item, *rest;
    text(env, module, name, sizeof name);
    snprintf(copy, sizeof copy, "%s", running);
    for (item = strtok_r(copy, ",", &rest); item != NULL; item = strtok_r(NULL, ",", &rest)) {
        if (strcmp(item, name) != 0) {
            snprintf(next + strlen(next), sizeof next - strlen(next), "%s%s", next[0] ? "," : "", item);
        }
    }
    if (run) {
        snprintf(next + strlen(next), sizeof next - strlen(next), "%s%s", next[0] ? "," : "", name);
    }
    snprintf(running, sizeof running, "%s", next);
    fprintf(stderr, "plugin stand-in: %s %s\n", run ? "run" : "stop", name);
    stub_record("plugins.running", running);
}

JNIEXPORT void JNICALL Java_com_norsavia_plugins_impl_PluginManagerImpl_onRunPlugin(JNIEnv *env, jobject self,
        jstring module) {
    update_running(env, module, 1);
}

JNIEXPORT void JNICALL Java_com_norsavia_plugins_impl_PluginManagerImpl_onStopPlugin(JNIEnv *env, jobject self,
        jstring module) {
    update_running(env, module, 0);
}
