/*
 * Stand-in for the natives of the maker's update library (not part of the SDK's own code).
 *
 * TinyUpdater: the update server list is the updater's config file in the bases dir, one URL a
 *   line (blank lines skipped); a missing file has no URLs.
 * SignatureChecker: real work through the JDK's own crypto. The keys handed to create() are
 *   public RSA keys in X.509 form; calculateHash is the SHA-256 of the stream; verifySignature
 *   checks a SHA256withRSA signature of the text's UTF-8 bytes against each key. The stand-in
 *   holds no hash registries, so findHash finds nothing.
 * CloudInfoService.getMobileThreatsImpl: the maker's threat cloud cannot be reached here, so it
 *   knows no count (0).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* ---- TinyUpdater ---- */

/* Reads the URL lines of the config file into urls (at most max); returns their count. */
static int read_urls(JNIEnv *env, jstring path, char urls[][1024], int max) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "r");
    (*env)->ReleaseStringUTFChars(env, path, p);
    int n = 0;
    if (f == NULL) return 0;
    char line[1024];
    while (n < max && fgets(line, sizeof line, f) != NULL) {
        char *s = line, *e;
        while (*s == ' ' || *s == '\t') s++;
        e = s + strlen(s);
        while (e > s && (e[-1] == '\n' || e[-1] == '\r' || e[-1] == ' ' || e[-1] == '\t')) e--;
        *e = 0;
        if (*s) strcpy(urls[n++], s);
    }
    fclose(f);
    return n;
}

JNIEXPORT jboolean JNICALL Java_com_dorrarex_components_updater_TinyUpdater_isConfigValid(JNIEnv *env,
        jclass cls, jstring path, jint handle)
{
    char urls[1][1024];
    return path != NULL && read_urls(env, path, urls, 1) > 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_dorrarex_components_updater_TinyUpdater_getUrls(JNIEnv *env,
        jclass cls, jstring path, jstring version, jint handle)
{
    static char urls[16][1024];
    int n = path != NULL ? read_urls(env, path, urls, 16) : 0;
    jobjectArray result = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, urls[i]));
    }
    return result;
}

/* ---- SignatureChecker ---- */

#define SLOTS 8
/* The keys of each open checker; the checker's mNativePtr is its slot (0: none). */
static jobjectArray checker_keys[SLOTS];

static jfieldID ptr_field(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativePtr", "I");
}

JNIEXPORT void JNICALL Java_com_dorrarex_components_updater_SignatureChecker_construct(JNIEnv *env,
        jobject self, jobjectArray keys)
{
    int slot = 1;
    while (slot < SLOTS && checker_keys[slot] != NULL) slot++;
    if (slot == SLOTS) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "too many checkers");
        return;
    }
    checker_keys[slot] = (jobjectArray) (*env)->NewGlobalRef(env, keys);
    (*env)->SetIntField(env, self, ptr_field(env, self), slot);
}

JNIEXPORT void JNICALL Java_com_dorrarex_components_updater_SignatureChecker_destroy(JNIEnv *env, jobject self)
{
    jint slot = (*env)->GetIntField(env, self, ptr_field(env, self));
    if (slot > 0 && slot < SLOTS && checker_keys[slot] != NULL) {
        (*env)->DeleteGlobalRef(env, checker_keys[slot]);
        checker_keys[slot] = NULL;
    }
}

JNIEXPORT jbyteArray JNICALL Java_com_dorrarex_components_updater_SignatureChecker_calculateHash(JNIEnv *env,
        jobject self, jstring name, jobject in)
{
    jclass mdClass = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject md = (*env)->CallStaticObjectMethod(env, mdClass,
            (*env)->GetStaticMethodID(env, mdClass, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
            (*env)->NewStringUTF(env, "SHA-256"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jmethodID update = (*env)->GetMethodID(env, mdClass, "update", "([BII)V");
    jmethodID read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, in), "read", "([B)I");
    jbyteArray buffer = (*env)->NewByteArray(env, 16384);
    for (;;) {
        jint n = (*env)->CallIntMethod(env, in, read, buffer);
        if ((*env)->ExceptionCheck(env)) return NULL; /* the stream's IOException goes on */
        if (n < 0) break;
        (*env)->CallVoidMethod(env, md, update, buffer, 0, n);
    }
    return (jbyteArray) (*env)->CallObjectMethod(env, md, (*env)->GetMethodID(env, mdClass, "digest", "()[B"));
}

JNIEXPORT jboolean JNICALL Java_com_dorrarex_components_updater_SignatureChecker_findHash(JNIEnv *env,
        jobject self, jbyteArray hash)
{
    return JNI_FALSE;
}

/* True when sign is a SHA256withRSA signature of data by the public key (X.509 bytes). */
static int verify_with(JNIEnv *env, jbyteArray key, jbyteArray data, jbyteArray sign) {
    jclass specClass = (*env)->FindClass(env, "java/security/spec/X509EncodedKeySpec");
    jobject spec = (*env)->NewObject(env, specClass, (*env)->GetMethodID(env, specClass, "<init>", "([B)V"), key);
    jclass kfClass = (*env)->FindClass(env, "java/security/KeyFactory");
    jobject kf = (*env)->CallStaticObjectMethod(env, kfClass,
            (*env)->GetStaticMethodID(env, kfClass, "getInstance", "(Ljava/lang/String;)Ljava/security/KeyFactory;"),
            (*env)->NewStringUTF(env, "RSA"));
    if ((*env)->ExceptionCheck(env)) return 0;
    jobject pub = (*env)->CallObjectMethod(env, kf, (*env)->GetMethodID(env, kfClass, "generatePublic",
            "(Ljava/security/spec/KeySpec;)Ljava/security/PublicKey;"), spec);
    if ((*env)->ExceptionCheck(env)) return 0;
    jclass sigClass = (*env)->FindClass(env, "java/security/Signature");
    jobject sig = (*env)->CallStaticObjectMethod(env, sigClass,
            (*env)->GetStaticMethodID(env, sigClass, "getInstance", "(Ljava/lang/String;)Ljava/security/Signature;"),
            (*env)->NewStringUTF(env, "SHA256withRSA"));
    if ((*env)->ExceptionCheck(env)) return 0;
    (*env)->CallVoidMethod(env, sig, (*env)->GetMethodID(env, sigClass, "initVerify", "(Ljava/security/PublicKey;)V"), pub);
    if ((*env)->ExceptionCheck(env)) return 0;
    (*env)->CallVoidMethod(env, sig, (*env)->GetMethodID(env, sigClass, "update", "([B)V"), data);
    jboolean ok = (*env)->CallBooleanMethod(env, sig, (*env)->GetMethodID(env, sigClass, "verify", "([B)Z"), sign);
    if ((*env)->ExceptionCheck(env)) return 0;
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_dorrarex_components_updater_SignatureChecker_verifySignature(JNIEnv *env,
        jobject self, jstring data, jbyteArray sign)
{
    jint slot = (*env)->GetIntField(env, self, ptr_field(env, self));
    if (data == NULL || sign == NULL || slot <= 0 || slot >= SLOTS || checker_keys[slot] == NULL) return JNI_FALSE;
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, data,
            (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/String"), "getBytes", "(Ljava/lang/String;)[B"),
            (*env)->NewStringUTF(env, "UTF-8"));
    jsize n = (*env)->GetArrayLength(env, checker_keys[slot]);
    for (jsize i = 0; i < n; i++) {
        jbyteArray key = (jbyteArray) (*env)->GetObjectArrayElement(env, checker_keys[slot], i);
        int ok = key != NULL && verify_with(env, key, bytes, sign);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        if (ok) return JNI_TRUE;
    }
    return JNI_FALSE;
}

/* ---- CloudInfoService ---- */

JNIEXPORT jlong JNICALL Java_com_dorrarex_components_cloudinfo_CloudInfoService_getMobileThreatsImpl(JNIEnv *env,
        jclass cls, jint handle)
{
    return 0;
}
