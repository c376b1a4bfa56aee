/*
 * Stand-in for the maker's Wi-Fi reputation cloud (not part of the SDK's own code):
 * WifiReputation.checkReputation. It keeps the network it was asked about in core.c's table
 * ("wifi.ssid", "wifi.bssid") and answers the Verdict ordinal: 1 (Protected) for an access point
 * whose BSSID (separators and case aside) is in the comma-separated system property
 * stub.wifi.protected, 0 (NotFound) for any other, -1 without a locator handle.
 */
#include <jni.h>
#include <string.h>

void stub_record(const char *key, const char *value);

/* Letters and digits only, lower case: the code may strip separators from the BSSID first. */
static void plain(const char *in, char *out, size_t size) {
    size_t n = 0;
    for (; *in && n + 1 < size; in++) {
        if ((*in >= '0' && *in <= '9') || (*in >= 'a' && *in <= 'z')) out[n++] = *in;
        else if (*in >= 'A' && *in <= 'Z') out[n++] = (char) (*in - 'A' + 'a');
    }
    out[n] = 0;
}

static int listed(JNIEnv *env, const char *bssid) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring list = (jstring) (*env)->CallStaticObjectMethod(env, system, get,
            (*env)->NewStringUTF(env, "stub.wifi.protected"));
    if (list == NULL) return 0;
    const char *l = (*env)->GetStringUTFChars(env, list, NULL);
    char wanted[64], entry[64], one[64];
    plain(bssid, wanted, sizeof wanted);
    int found = 0;
    for (const char *p = l; *p && !found; ) {
        const char *end = strchr(p, ',');
        size_t len = end ? (size_t) (end - p) : strlen(p);
        if (len >= sizeof one) len = sizeof one - 1;
        memcpy(one, p, len);
        one[len] = 0;
        plain(one, entry, sizeof entry);
        found = entry[0] && strcmp(entry, wanted) == 0;
        p = end ? end + 1 : p + len;
    }
    (*env)->ReleaseStringUTFChars(env, list, l);
    return found;
}

JNIEXPORT jint JNICALL Java_com_dorrarex_components_wifireputation_WifiReputation_checkReputation(JNIEnv *env,
        jobject self, jstring ssid, jstring bssid, jint handle) {
    if (handle == 0) return -1;
    const char *s = (*env)->GetStringUTFChars(env, ssid, NULL);
    const char *b = (*env)->GetStringUTFChars(env, bssid, NULL);
    stub_record("wifi.ssid", s);
    stub_record("wifi.bssid", b);
    jint verdict = listed(env, b) ? 1 : 0;
    (*env)->ReleaseStringUTFChars(env, ssid, s);
    (*env)->ReleaseStringUTFChars(env, bssid, b);
    return verdict;
}
