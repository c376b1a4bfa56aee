/*
 * Stand-in for the maker's cloud URL reputation service (not the SDK's own code), which UrlChecker
 * reaches through its natives. It answers from a category list in the SDK's data dir (the one the
 * service locator's settings were made with), in the file url_categories.txt. Its format, one
 * listed URL part a line, fields apart by blanks; empty lines and lines from '#' are skipped:
 *
 *     <URL part> <verdict> <category bits> [<extended category id> ...]
 *
 * verdict as UrlInfo's (0 unknown, 1 good, 2 bad), category bits the decimal mask of UrlCategory's
 * bits, extended category ids those of UrlCategoryExt. The first line whose URL part occurs in the
 * checked URL answers (its host in any case: list host names in lower case); an unlisted URL, or
 * no list, is unknown: verdict 0, no categories.
 *
 * It also stands for the cloud's statistics of detected URLs (ApCloudStatisticsSender for phishing,
 * WavStatisticsSender for malware, both sent by StatisticsSender): each send is accepted and counted;
 * the stand-in's table (SdkTestSupport.stubState) keeps "<sends> <last URL>" under
 * "stats.phishing" and "stats.malware".
 */
#include <ctype.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LIST_NAME "url_categories.txt"
#define MAX_EXT 32

void stub_record(const char *key, const char *value);

struct url_entry {
    int verdict;
    long long mask;
    int ext_count;
    int ext[MAX_EXT];
};

/* The data dir from the SDK's SystemSettings, or 0 (and no pending exception) before the start. */
int stub_data_dir(JNIEnv *env, char *dir, size_t size) {
    jclass cls = (*env)->FindClass(env, "com/evvania/ksn/locator/SystemSettings");
    jmethodID get = cls ? (*env)->GetStaticMethodID(env, cls, "getInstance",
            "()Lcom/evvania/ksn/locator/SystemSettings;") : NULL;
    jobject settings = get ? (*env)->CallStaticObjectMethod(env, cls, get) : NULL;
    jstring path = NULL;
    if (settings && !(*env)->ExceptionCheck(env)) {
        jmethodID getDir = (*env)->GetMethodID(env, cls, "getDataDir", "()Ljava/lang/String;");
        path = getDir ? (jstring) (*env)->CallObjectMethod(env, settings, getDir) : NULL;
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    if (path == NULL) {
        return 0;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(dir, size, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return 1;
}

/* Looks the URL up in the list; an unlisted URL leaves the entry unknown. */
static void look_up(JNIEnv *env, jstring url, struct url_entry *entry) {
    char dir[1024], file[1100], line[2048], part[1024];
    memset(entry, 0, sizeof *entry);
    if (url == NULL || !stub_data_dir(env, dir, sizeof dir)) {
        return;
    }
    snprintf(file, sizeof file, "%s/%s", dir, LIST_NAME);
    FILE *f = fopen(file, "r");
    if (f == NULL) {
        return;
    }
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    char *lower = strdup(u), *h = strstr(lower, "://");
    for (h = h ? h + 3 : lower; *h && !strchr("/?#", *h); h++) {
        *h = (char) tolower((unsigned char) *h);
    }
    while (fgets(line, sizeof line, f)) {
        int verdict, used;
        long long mask;
        if (line[0] == '#' || sscanf(line, "%1023s %d %lld%n", part, &verdict, &mask, &used) != 3
                || strstr(lower, part) == NULL) {
            continue;
        }
        entry->verdict = verdict;
        entry->mask = mask;
        char *rest = line + used, *end;
        for (long id = strtol(rest, &end, 10); end != rest && entry->ext_count < MAX_EXT;
                id = strtol(rest, &end, 10)) {
            entry->ext[entry->ext_count++] = (int) id;
            rest = end;
        }
        break;
    }
    free(lower);
    (*env)->ReleaseStringUTFChars(env, url, u);
    fclose(f);
}

/* UrlCategory's bit of the named category. */
static jlong category_mask(JNIEnv *env, const char *name) {
    jclass cls = (*env)->FindClass(env, "com/dorrarex/components/urlchecker/UrlCategory");
    jfieldID field = (*env)->GetStaticFieldID(env, cls, name, "Lcom/dorrarex/components/urlchecker/UrlCategory;");
    jobject category = (*env)->GetStaticObjectField(env, cls, field);
    jmethodID getMask = (*env)->GetMethodID(env, cls, "getMask", "()J");
    return (*env)->CallLongMethod(env, category, getMask);
}

JNIEXPORT jint JNICALL Java_com_dorrarex_components_urlchecker_UrlChecker_init(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_dorrarex_components_urlchecker_UrlChecker_free(JNIEnv *env, jobject self) {}

JNIEXPORT jobject JNICALL Java_com_dorrarex_components_urlchecker_UrlChecker_checkUrl(JNIEnv *env, jobject self,
        jint handle, jstring url, jboolean isSms) {
    struct url_entry entry;
    look_up(env, url, &entry);
    jclass cls = (*env)->FindClass(env, "com/dorrarex/components/urlchecker/UrlInfo");
    jobject info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "mVerdict", "I"), entry.verdict);
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "mCategories", "J"), entry.mask);
    return info;
}

JNIEXPORT jbyteArray JNICALL Java_com_dorrarex_components_urlchecker_UrlChecker_checkUrlExt(JNIEnv *env,
        jobject self, jint handle, jstring url, jboolean isSms) {
    struct url_entry entry;
    jbyte bytes[3 + MAX_EXT];
    look_up(env, url, &entry);
    bytes[0] = (jbyte) entry.verdict;
    bytes[1] = (entry.mask & category_mask(env, "Phishing")) != 0;
    bytes[2] = (entry.mask & category_mask(env, "Malware")) != 0;
    for (int i = 0; i < entry.ext_count; i++) {
        bytes[3 + i] = (jbyte) entry.ext[i];
    }
    jbyteArray result = (*env)->NewByteArray(env, 3 + entry.ext_count);
    (*env)->SetByteArrayRegion(env, result, 0, 3 + entry.ext_count, bytes);
    return result;
}

static void count_send(JNIEnv *env, const char *key, int *sends, jstring url) {
    char text[256];
    const char *u = url ? (*env)->GetStringUTFChars(env, url, NULL) : "";
    snprintf(text, sizeof text, "%d %s", ++*sends, u);
    stub_record(key, text);
    if (url) (*env)->ReleaseStringUTFChars(env, url, u);
}

static int phishing_sends, malware_sends;

JNIEXPORT jboolean JNICALL Java_com_dorrarex_components_statistics_apcloud_ApCloudStatisticsSender_send(JNIEnv *env,
        jclass cls, jstring productVersion, jstring url, jbyteArray address, jstring additionalData, jint context) {
    count_send(env, "stats.phishing", &phishing_sends, url);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dorrarex_components_statistics_wav_WavStatisticsSender_send(JNIEnv *env,
        jclass cls, jstring productVersion, jstring url, jstring wavId, jbyteArray modulesInfo,
        jstring additionalData, jint flags, jlong verdictId, jint context) {
    count_send(env, "stats.malware", &malware_sends, url);
    return JNI_TRUE;
}
