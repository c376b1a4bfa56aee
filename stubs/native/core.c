/*
 * Stand-in for the maker's core native library (not part of the SDK's own code): the JNI
 * functions of SdkUtils, ServiceLocator (the cloud service locator), NetworkStateNotifier,
 * FileFormatRecognizer, HashUtils and KssTicketData (AndroidManifestImpl's is in telephony.c).
 *
 * Real work where it is cheap: stat, the monotonic clock, zip and apk detection, SHA-256.
 * Plain answers where it stands for the maker's engine or cloud: the locator hands out a handle
 * and keeps what it is told, the loggers only create their file, no process is killed, no CMS
 * ticket is ever verified. What the natives are told is kept in a small table that tests read
 * through SdkTestSupport.stubState(key); other stand-in files may add to it with stub_record.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#include "stub_sha256.h"

/* ---- the table of what the natives were told ---- */

#define STATE_SLOTS 64
static char state_keys[STATE_SLOTS][48];
static char state_values[STATE_SLOTS][256];

void stub_record(const char *key, const char *value) {
    int i;
    for (i = 0; i < STATE_SLOTS && state_keys[i][0]; i++) {
        if (strcmp(state_keys[i], key) == 0) break;
    }
    if (i == STATE_SLOTS) return;
    snprintf(state_keys[i], sizeof state_keys[i], "%s", key);
    snprintf(state_values[i], sizeof state_values[i], "%s", value ? value : "");
}

static void record_int(const char *key, long value) {
    char text[32];
    snprintf(text, sizeof text, "%ld", value);
    stub_record(key, text);
}

JNIEXPORT jstring JNICALL Java_com_norsavia_SdkTestSupport_stubState(JNIEnv *env, jclass cls, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    jstring result = NULL;
    for (int i = 0; i < STATE_SLOTS && state_keys[i][0]; i++) {
        if (strcmp(state_keys[i], k) == 0) {
            result = (*env)->NewStringUTF(env, state_values[i]);
            break;
        }
    }
    (*env)->ReleaseStringUTFChars(env, key, k);
    return result;
}

/* ---- SdkUtils ---- */

JNIEXPORT jlong JNICALL Java_com_norsavia_shared_SdkUtils_getFileINode(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    jlong inode = stat(p, &st) == 0 ? (jlong) st.st_ino : -1;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return inode;
}

JNIEXPORT jlong JNICALL Java_com_norsavia_shared_SdkUtils_getDebugTimeline(JNIEnv *env, jclass cls) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

JNIEXPORT jint JNICALL Java_com_norsavia_shared_SdkUtils_killParasiteProcesses(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_norsavia_shared_SdkUtils_initFileLogger(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    /* A relative path would land in the device's root, which the app cannot write: no file. */
    FILE *f = p[0] == '/' ? fopen(p, "a") : NULL;
    if (f) fclose(f);
    stub_record("logger.file", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_com_norsavia_shared_SdkUtils_releaseFileLogger(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_norsavia_shared_SdkUtils_initConsoleLogger(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_norsavia_shared_SdkUtils_releaseConsoleLogger(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_norsavia_shared_SdkUtils_initAndroidLogger(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_norsavia_shared_SdkUtils_releaseAndroidLogger(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_norsavia_shared_SdkUtils_initDebugTraceJni(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_norsavia_shared_SdkUtils_releaseDebugTraceJni(JNIEnv *env, jclass cls) {}

/* ---- ServiceLocator: the cloud service locator ---- */

static jint locator_handles;

JNIEXPORT jint JNICALL Java_com_evvania_ksn_locator_ServiceLocator_init(JNIEnv *env, jclass cls, jobject settings,
        jint networkIndex, jobject proxyAuthData, jobject proxyAuth, jstring ccfn, jint mode) {
    record_int("network.index", networkIndex);
    return ++locator_handles;
}

JNIEXPORT void JNICALL Java_com_evvania_ksn_locator_ServiceLocator_release(JNIEnv *env, jclass cls, jint handle) {}

JNIEXPORT void JNICALL Java_com_evvania_ksn_locator_ServiceLocator_updateSettings(JNIEnv *env, jclass cls, jint handle) {
    record_int("locator.settings", handle);
}

JNIEXPORT void JNICALL Java_com_evvania_ksn_locator_ServiceLocator_updateProxySettings(JNIEnv *env, jclass cls, jint handle,
        jstring host, jint port) {
    const char *h = host ? (*env)->GetStringUTFChars(env, host, NULL) : "";
    char text[256];
    snprintf(text, sizeof text, "%s:%d", h, (int) port);
    stub_record("locator.proxy", text);
    if (host) (*env)->ReleaseStringUTFChars(env, host, h);
}

JNIEXPORT jint JNICALL Java_com_evvania_ksn_locator_ServiceLocator_lockKsnConfigs(JNIEnv *env, jclass cls, jint handle) {
    return 1;
}

JNIEXPORT jint JNICALL Java_com_evvania_ksn_locator_ServiceLocator_unlockKsnConfigs(JNIEnv *env, jclass cls, jint lock) {
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_evvania_ksn_locator_ServiceLocator_persistentStorageHasBeenReset(JNIEnv *env,
        jclass cls, jint handle) {
    return JNI_FALSE;
}

/* ---- NetworkStateNotifier ---- */

JNIEXPORT void JNICALL Java_com_norsavia_impl_NetworkStateNotifier_notifyKsn(JNIEnv *env, jobject self, jint handle,
        jint networkIndex) {
    record_int("network.index", networkIndex);
}

/* ---- FileFormatRecognizer: zip by its magic, apk by an AndroidManifest.xml entry ---- */

static int read_at(FILE *f, long offset, unsigned char *buf, size_t n) {
    return fseek(f, offset, SEEK_SET) == 0 && fread(buf, 1, n, f) == n;
}

static unsigned le16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned long le32(const unsigned char *p) { return le16(p) | (unsigned long) le16(p + 2) << 16; }

static int is_zip_file(FILE *f) {
    unsigned char magic[4];
    return read_at(f, 0, magic, 4) && magic[0] == 'P' && magic[1] == 'K'
            && ((magic[2] == 3 && magic[3] == 4) || (magic[2] == 5 && magic[3] == 6));
}

/* Walks the central directory, found through the end record, for an entry named name. */
static int zip_has_entry(FILE *f, const char *name) {
    unsigned char buf[65536 + 22], *end = NULL;
    long size, start;
    size_t n, namelen = strlen(name);
    if (fseek(f, 0, SEEK_END) != 0 || (size = ftell(f)) < 22) return 0;
    start = size > (long) sizeof buf ? size - (long) sizeof buf : 0;
    n = (size_t) (size - start);
    if (!read_at(f, start, buf, n)) return 0;
    for (long i = (long) n - 22; i >= 0; i--) {
        if (memcmp(buf + i, "PK\5\6", 4) == 0) { end = buf + i; break; }
    }
    if (!end) return 0;
    unsigned entries = le16(end + 10);
    long offset = (long) le32(end + 16);
    for (unsigned e = 0; e < entries; e++) {
        unsigned char header[46];
        char entry[256];
        if (!read_at(f, offset, header, 46) || memcmp(header, "PK\1\2", 4) != 0) return 0;
        unsigned len = le16(header + 28);
        if (len == namelen && read_at(f, offset + 46, (unsigned char *) entry, len) && memcmp(entry, name, len) == 0) {
            return 1;
        }
        offset += 46 + len + le16(header + 30) + le16(header + 32);
    }
    return 0;
}

static jboolean check_file(JNIEnv *env, jstring path, int apk) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    int result = 0;
    if (f) {
        result = is_zip_file(f) && (!apk || zip_has_entry(f, "AndroidManifest.xml"));
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return result ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_norsavia_shared_FileFormatRecognizer_isZip(JNIEnv *env, jclass cls, jstring path) {
    return check_file(env, path, 0);
}

JNIEXPORT jboolean JNICALL Java_com_norsavia_shared_FileFormatRecognizer_isApk(JNIEnv *env, jclass cls, jstring path) {
    return check_file(env, path, 1);
}

/* ---- HashUtils: SHA-256 (the stand-in's own, stub_sha256.h) ---- */

JNIEXPORT jbyteArray JNICALL Java_com_dorrarex_components_utils_HashUtils_calculateSha256(JNIEnv *env, jclass cls,
        jbyteArray data) {
    sha256_ctx c;
    uint8_t out[32];
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    sha256_init(&c);
    sha256_update(&c, bytes, (size_t) len);
    sha256_final(&c, out);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, 32);
    (*env)->SetByteArrayRegion(env, result, 0, 32, (jbyte *) out);
    return result;
}

/* ---- KssTicketData: no licence ticket is ever accepted ---- */

JNIEXPORT jboolean JNICALL Java_com_norsavia_licensing_activation2_KssTicketData_verifyCms(JNIEnv *env, jclass cls,
        jbyteArray ticket, jobjectArray trustedRootCerts, jlong time) {
    return JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_norsavia_licensing_activation2_KssTicketData_extractCms(JNIEnv *env, jclass cls,
        jbyteArray ticket) {
    return NULL;
}
