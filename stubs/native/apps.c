/*
 * Stand-in for the maker's app category and Wi-Fi statistics clouds (not part of the SDK's own
 * code), which AppCategorizer and WifiStatisticsManager reach through their natives. (The Wi-Fi
 * reputation cloud's native is in coreservices.c.)
 *
 * App categories: the cloud's data is a list in the SDK's data dir (the one the service locator's
 * settings were made with), in the file app_categories.txt: one package a line, "<package>
 * <category code>", a code being a KlAppCategory name; empty lines and lines from '#' are skipped.
 * A listed package answers its code, an unlisted one "Unknown"; without the list the cloud cannot
 * be reached: IOException.
 *
 * Wi-Fi statistics: each event is accepted and kept in core.c's table: "wifistats.ssid",
 * "wifistats.bssid", "wifistats.fields" (the other arguments in their order, apart by blanks) and
 * "wifistats.count" (events accepted so far). Without a locator handle nothing is accepted.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define LIST_NAME "app_categories.txt"

void stub_record(const char *key, const char *value);

/* The data dir from the SDK's SystemSettings (urlchecker.c). */
int stub_data_dir(JNIEnv *env, char *dir, size_t size);

JNIEXPORT jstring JNICALL Java_com_dorrarex_components_appcategorizer_AppCategorizer_getCategoryCodeForPackageName(
        JNIEnv *env, jclass cls, jstring packageName, jint handle) {
    char dir[1024], file[1100], line[1024], name[512], code[128];
    FILE *f = NULL;
    if (packageName != NULL && handle != 0 && stub_data_dir(env, dir, sizeof dir)) {
        snprintf(file, sizeof file, "%s/%s", dir, LIST_NAME);
        f = fopen(file, "r");
    }
    if (f == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "app category service unreachable");
        return NULL;
    }
    const char *p = (*env)->GetStringUTFChars(env, packageName, NULL);
    snprintf(code, sizeof code, "Unknown");
    while (fgets(line, sizeof line, f)) {
        char found[128];
        if (line[0] != '#' && sscanf(line, "%511s %127s", name, found) == 2 && strcmp(name, p) == 0) {
            snprintf(code, sizeof code, "%s", found);
            break;
        }
    }
    fclose(f);
    (*env)->ReleaseStringUTFChars(env, packageName, p);
    return (*env)->NewStringUTF(env, code);
}

JNIEXPORT jboolean JNICALL Java_com_norsavia_wifi_impl_WifiStatisticsManager_send(JNIEnv *env, jobject self,
        jstring ssid, jstring bssid, jboolean wifiTransition, jboolean numNetworks, jint duration, jint deviceType,
        jint securityType, jint statusFlags, jint keyMgmtMask, jint cipherType, jint networkType, jint handle) {
    static long count;
    char fields[256], number[32];
    if (handle == 0) return JNI_FALSE;
    const char *s = (*env)->GetStringUTFChars(env, ssid, NULL);
    const char *b = (*env)->GetStringUTFChars(env, bssid, NULL);
    stub_record("wifistats.ssid", s);
    stub_record("wifistats.bssid", b);
    (*env)->ReleaseStringUTFChars(env, ssid, s);
    (*env)->ReleaseStringUTFChars(env, bssid, b);
    snprintf(fields, sizeof fields, "%d %d %d %d %d %d %d %d %d", wifiTransition, numNetworks, duration, deviceType,
            securityType, statusFlags, keyMgmtMask, cipherType, networkType);
    stub_record("wifistats.fields", fields);
    snprintf(number, sizeof number, "%ld", ++count);
    stub_record("wifistats.count", number);
    return JNI_TRUE;
}
