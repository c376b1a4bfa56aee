/*
 * Stand-in for the maker's statistics and popularity servers as the SDK's senders reach them
 * (not part of the SDK's own code).
 *
 * Wlips hashes for real: the MD5 of an APK file and of its classes.dex entry (through the JDK's
 * MessageDigest and ZipFile). A popularity batch (Wlips) keeps the MD5 pairs added to its handle;
 * its send, the single-package send (Wlip) and the raw, on-access-scan and firmware statistics
 * senders each log what they are given (one line on stderr), keep it in core.c's table under
 * "wlips.send", "wlip.send", "raw.send", "oas.send" and "firmware.send" (values joined by '|',
 * readable through SdkTestSupport.stubState) and answer success. A send's value starts with the
 * number of sends of its kind so far. A batch's value holds the number of its applications and,
 * to fit the table, the first 8 hex digits of each MD5 ("apk:dex", "-" for none); the log line has
 * them in full.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

void stub_record(const char *key, const char *value);

static void record(const char *key, int *sends, const char *format, ...) {
    char value[256], line[240];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    snprintf(value, sizeof value, "%d|%s", ++*sends, line);
    fprintf(stderr, "statistics stand-in: %s %s\n", key, value);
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

/* The bytes of a Java byte array as text, up to size - 1 bytes ("" for null). */
static const char *bytes_text(JNIEnv *env, jbyteArray a, char *buf, size_t size) {
    size_t n = 0;
    if (a != NULL) {
        n = (size_t) (*env)->GetArrayLength(env, a);
        if (n >= size) n = size - 1;
        (*env)->GetByteArrayRegion(env, a, 0, (jsize) n, (jbyte *) buf);
    }
    buf[n] = 0;
    return buf;
}

/* A byte array in lower-case hex ("-" for null), up to 16 bytes. */
static const char *hex(JNIEnv *env, jbyteArray a, char *buf) {
    jbyte b[16];
    if (a == NULL) return strcpy(buf, "-");
    jsize n = (*env)->GetArrayLength(env, a);
    if (n > 16) n = 16;
    (*env)->GetByteArrayRegion(env, a, 0, n, b);
    for (int i = 0; i < n; i++) sprintf(buf + 2 * i, "%02x", (unsigned char) b[i]);
    buf[2 * n] = 0;
    return buf;
}

/* ---- real MD5s of an APK and of its classes.dex ---- */

/* MD5 of data, or NULL. */
static jbyteArray md5(JNIEnv *env, jbyteArray data) {
    if (data == NULL) return NULL;
    jclass digests = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject digest = (*env)->CallStaticObjectMethod(env, digests,
            (*env)->GetStaticMethodID(env, digests, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
            (*env)->NewStringUTF(env, "MD5"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return (jbyteArray) (*env)->CallObjectMethod(env, digest,
            (*env)->GetMethodID(env, digests, "digest", "([B)[B"), data);
}

/* All bytes of a stream, which is closed; NULL on an error. */
static jbyteArray read_all(JNIEnv *env, jobject in) {
    if (in == NULL) return NULL;
    jclass streams = (*env)->FindClass(env, "java/io/InputStream");
    jbyteArray data = (jbyteArray) (*env)->CallObjectMethod(env, in,
            (*env)->GetMethodID(env, streams, "readAllBytes", "()[B"));
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, streams, "close", "()V"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return data;
}

/* MD5 of the file at path; NULL when it can't be read (missing, a folder). */
static jbyteArray apk_md5(JNIEnv *env, jstring path) {
    if (path == NULL) return NULL;
    jclass files = (*env)->FindClass(env, "java/io/FileInputStream");
    jobject in = (*env)->NewObject(env, files, (*env)->GetMethodID(env, files, "<init>", "(Ljava/lang/String;)V"), path);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return md5(env, read_all(env, in));
}

/* MD5 of the classes.dex entry of the zip at path; NULL when there is none. */
static jbyteArray dex_md5(JNIEnv *env, jstring path) {
    if (path == NULL) return NULL;
    jclass zips = (*env)->FindClass(env, "java/util/zip/ZipFile");
    jobject zip = (*env)->NewObject(env, zips, (*env)->GetMethodID(env, zips, "<init>", "(Ljava/lang/String;)V"), path);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jobject entry = (*env)->CallObjectMethod(env, zip,
            (*env)->GetMethodID(env, zips, "getEntry", "(Ljava/lang/String;)Ljava/util/zip/ZipEntry;"),
            (*env)->NewStringUTF(env, "classes.dex"));
    jbyteArray data = NULL;
    if (entry != NULL) {
        data = read_all(env, (*env)->CallObjectMethod(env, zip, (*env)->GetMethodID(env, zips, "getInputStream",
                "(Ljava/util/zip/ZipEntry;)Ljava/io/InputStream;"), entry));
    }
    (*env)->CallVoidMethod(env, zip, (*env)->GetMethodID(env, zips, "close", "()V"));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    return md5(env, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_dorrarex_components_statistics_popularity_Wlips_getApkMd5(JNIEnv *env,
        jclass cls, jstring path) {
    return apk_md5(env, path);
}

JNIEXPORT jbyteArray JNICALL Java_com_dorrarex_components_statistics_popularity_Wlips_getDexMd5(JNIEnv *env,
        jclass cls, jstring path) {
    return dex_md5(env, path);
}

/* ---- the popularity batches (Wlips) ---- */

#define BATCHES 8
static struct {
    int open;
    int count;
    char pairs[4096];
    char brief[200];
} batches[BATCHES];
static int wlips_sends;

/* The index of the batch of handle h (1..BATCHES) if it is open, else -1. */
static int batch_index(jint h) {
    return h >= 1 && h <= BATCHES && batches[h - 1].open ? h - 1 : -1;
}

static jboolean add_pair(JNIEnv *env, jint h, jbyteArray apk, jbyteArray dex, jboolean excludeDex) {
    int i = batch_index(h);
    char a[33], d[33];
    if (i < 0 || apk == NULL) return JNI_FALSE;
    size_t used = strlen(batches[i].pairs), brief = strlen(batches[i].brief);
    snprintf(batches[i].pairs + used, sizeof batches[i].pairs - used, "%s%s:%s%s", used ? "," : "",
            hex(env, apk, a), hex(env, dex, d), excludeDex ? "x" : "");
    snprintf(batches[i].brief + brief, sizeof batches[i].brief - brief, "%s%.8s:%.8s", brief ? "," : "", a, d);
    batches[i].count++;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_dorrarex_components_statistics_popularity_Wlips_prepareToSend(JNIEnv *env,
        jclass cls) {
    for (int i = 0; i < BATCHES; i++) {
        if (!batches[i].open) {
            batches[i].open = 1;
            batches[i].count = 0;
            batches[i].pairs[0] = batches[i].brief[0] = 0;
            return i + 1;
        }
    }
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_dorrarex_components_statistics_popularity_Wlips_addApplication(JNIEnv *env,
        jclass cls, jint h, jstring path, jboolean excludeDex) {
    if (batch_index(h) < 0) return JNI_FALSE;
    return add_pair(env, h, apk_md5(env, path), dex_md5(env, path), excludeDex);
}

JNIEXPORT jboolean JNICALL Java_com_dorrarex_components_statistics_popularity_Wlips_addApplicationByMd5(JNIEnv *env,
        jclass cls, jint h, jbyteArray apk, jbyteArray dex, jboolean excludeDex) {
    return add_pair(env, h, apk, dex, excludeDex);
}

JNIEXPORT jboolean JNICALL Java_com_dorrarex_components_statistics_popularity_Wlips_send(JNIEnv *env,
        jclass cls, jint h, jint mode) {
    int i = batch_index(h);
    if (i < 0) return JNI_FALSE;
    fprintf(stderr, "statistics stand-in: wlips batch %s\n", batches[i].pairs);
    record("wlips.send", &wlips_sends, "%d|%s", batches[i].count, batches[i].brief);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_dorrarex_components_statistics_popularity_Wlips_release(JNIEnv *env,
        jclass cls, jint h) {
    int i = batch_index(h);
    if (i >= 0) batches[i].open = 0;
}

/* ---- one package's popularity (Wlip) ---- */

static int wlip_sends;

JNIEXPORT jboolean JNICALL Java_com_dorrarex_components_statistics_popularity_Wlip_send(JNIEnv *env, jclass cls,
        jstring file, jstring dir, jstring packageName, jstring installer, jstring packageStatistics, jint versionCode,
        jbyteArray apkMd5, jbyteArray dexMd5, jint type, jint verdict, jint scenario) {
    char f[64], p[96], i[64], a[33], d[33];
    record("wlip.send", &wlip_sends, "%s|%s|%s|%d|%s|%s|%d|%d|%d", text(env, packageName, p, sizeof p),
            text(env, file, f, sizeof f), text(env, installer, i, sizeof i), versionCode, hex(env, apkMd5, a),
            hex(env, dexMd5, d), type, verdict, scenario);
    return JNI_TRUE;
}

/* ---- raw and on-access-scan records ---- */

static int raw_sends, oas_sends;

JNIEXPORT void JNICALL Java_com_dorrarex_components_statistics_raw_RawStatisticsSender_send(JNIEnv *env, jclass cls,
        jstring osVersion, jstring component, jbyteArray recordBytes, jstring appVersion, jboolean singleton,
        jint singletonKey, jint recordType, jint contextId, jint context) {
    char o[32], c[48], r[64], v[48];
    record("raw.send", &raw_sends, "%s|%s|%s|%s|%d|%d|%d|%d|%d", text(env, osVersion, o, sizeof o),
            text(env, component, c, sizeof c), bytes_text(env, recordBytes, r, sizeof r),
            text(env, appVersion, v, sizeof v), singleton, singletonKey, recordType, contextId, context);
}

JNIEXPORT void JNICALL Java_com_dorrarex_components_statistics_oas_OasStatisticsSender_send(JNIEnv *env, jclass cls,
        jstring productId, jstring appVersion, jboolean enabled, jint scanType, jint resultCode, jint threatCount,
        jlong basesDate, jint detectType, jint handle) {
    char p[48], v[48];
    record("oas.send", &oas_sends, "%s|%s|%d|%d|%d|%d|%lld|%d", text(env, productId, p, sizeof p),
            text(env, appVersion, v, sizeof v), enabled, scanType, resultCode, threatCount, (long long) basesDate,
            detectType);
}

/* ---- firmware ---- */

static int firmware_sends;

/* A byte[] field of the FirmwareStatistic as text. */
static const char *field(JNIEnv *env, jobject statistic, const char *name, char *buf, size_t size) {
    jclass cls = (*env)->GetObjectClass(env, statistic);
    return bytes_text(env, (jbyteArray) (*env)->GetObjectField(env, statistic,
            (*env)->GetFieldID(env, cls, name, "[B")), buf, size);
}

JNIEXPORT jboolean JNICALL Java_com_dorrarex_components_statistics_firmware_FirmwareStatisticsSender_send(JNIEnv *env,
        jclass cls, jobject statistic, jint handle) {
    char model[48], manufacturer[48], release[24], fingerprint[96];
    if (statistic == NULL) return JNI_FALSE;
    jboolean rooted = (*env)->GetBooleanField(env, statistic,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, statistic), "mIsRooted", "Z"));
    record("firmware.send", &firmware_sends, "%s|%s|%s|%s|%d", field(env, statistic, "mModel", model, sizeof model),
            field(env, statistic, "mManufacturer", manufacturer, sizeof manufacturer),
            field(env, statistic, "mRelease", release, sizeof release),
            field(env, statistic, "mFingerprint", fingerprint, sizeof fingerprint), rooted);
    return JNI_TRUE;
}
