/*
 * Stand-in for the maker's DNS and certificate reputation cloud (not part of the SDK's own code),
 * which DnsCheckerImpl and CertificateChecker reach through their natives.
 *
 * DNS: a checker handle keeps the service locator's handle; without one (0) there is no cloud and
 * a check throws IOException. A checked address is untrusted when it lies in the documentation
 * test nets (192.0.2.0/24, 198.51.100.0/24, 203.0.113.0/24: the stand-in's mark of a spoofed
 * answer) or is 0.0.0.0, otherwise trusted: all trusted gives Trusted, none Untrusted, some
 * Partial with the trusted ones; no address is Unknown. The IPv6 lookup is real (through the
 * JVM's resolver, so that the tests' name table holds for it too).
 *
 * Certificates: the platform has already validated the chain; the verdict comes from the leaf's
 * bytes: a leaf that holds UNTRUSTED_MARK (a test puts it in the subject's common name) is
 * Untrusted, an empty chain Unknown, any other Trusted. The pre-Honeycomb host check is not served
 * (IOException, on which the Java side connects itself).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <string.h>

#define UNTRUSTED_MARK "untrusted-certificate-mark"
#define DNS_SLOTS 64

/* Verdict codes of DnsCheckNativeResult and of CheckResult's Verdict. */
enum { UNKNOWN = 0, UNTRUSTED = 1, TRUSTED = 2, PARTIAL = 3 };

static int dns_in_use[DNS_SLOTS];
static jint dns_locator[DNS_SLOTS];

static void throw_io(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

/* ---- DnsCheckerImpl ---- */

JNIEXPORT jint JNICALL Java_com_norsavia_dnschecker_impl_DnsCheckerImpl_init(JNIEnv *env, jobject self,
        jint locator) {
    int i;
    for (i = 0; i < DNS_SLOTS; i++) {
        if (!dns_in_use[i]) {
            dns_in_use[i] = 1;
            dns_locator[i] = locator;
            return i + 1;
        }
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_norsavia_dnschecker_impl_DnsCheckerImpl_release(JNIEnv *env, jobject self,
        jint handle) {
    if (handle > 0 && handle <= DNS_SLOTS) {
        dns_in_use[handle - 1] = 0;
    }
}

static int address_trusted(const jbyte *a, jsize n) {
    const unsigned char *b = (const unsigned char *) a;
    if (n != 4) {
        return 1;
    }
    if ((b[0] | b[1] | b[2] | b[3]) == 0) {
        return 0;
    }
    return !((b[0] == 192 && b[1] == 0 && b[2] == 2) || (b[0] == 198 && b[1] == 51 && b[2] == 100)
            || (b[0] == 203 && b[1] == 0 && b[2] == 113));
}

JNIEXPORT jobject JNICALL Java_com_norsavia_dnschecker_impl_DnsCheckerImpl_checkURL(JNIEnv *env, jobject self,
        jint handle, jstring host, jobjectArray addresses) {
    if (handle <= 0 || handle > DNS_SLOTS || !dns_in_use[handle - 1] || dns_locator[handle - 1] == 0) {
        throw_io(env, "DNS reputation cloud unreachable");
        return NULL;
    }
    jsize count = (*env)->GetArrayLength(env, addresses);
    jclass bytesClass = (*env)->FindClass(env, "[B");
    jobjectArray trusted = (*env)->NewObjectArray(env, count, bytesClass, NULL);
    jsize kept = 0;
    jsize i;
    for (i = 0; i < count; i++) {
        jbyteArray address = (jbyteArray) (*env)->GetObjectArrayElement(env, addresses, i);
        jsize n = (*env)->GetArrayLength(env, address);
        jbyte *bytes = (*env)->GetByteArrayElements(env, address, NULL);
        if (address_trusted(bytes, n)) {
            (*env)->SetObjectArrayElement(env, trusted, kept++, address);
        }
        (*env)->ReleaseByteArrayElements(env, address, bytes, JNI_ABORT);
    }
    int verdict = count == 0 ? UNKNOWN : kept == count ? TRUSTED : kept == 0 ? UNTRUSTED : PARTIAL;
    jobjectArray result = (*env)->NewObjectArray(env, kept, bytesClass, NULL);
    for (i = 0; i < kept; i++) {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->GetObjectArrayElement(env, trusted, i));
    }
    jclass cls = (*env)->FindClass(env, "com/norsavia/dnschecker/impl/DnsCheckNativeResult");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(I[[B)V");
    return (*env)->NewObject(env, cls, ctor, verdict, result);
}

/* The host's IPv6 addresses, looked up through the JVM's resolver (the name table that it is given,
 * else the system's); none when the name does not resolve. */
JNIEXPORT jobjectArray JNICALL Java_com_norsavia_dnschecker_impl_DnsCheckerImpl_getIpV6Addresses(JNIEnv *env,
        jclass cls, jstring host) {
    jclass inet = (*env)->FindClass(env, "java/net/InetAddress");
    jclass inet6 = (*env)->FindClass(env, "java/net/Inet6Address");
    jmethodID all = (*env)->GetStaticMethodID(env, inet, "getAllByName", "(Ljava/lang/String;)[Ljava/net/InetAddress;");
    jmethodID text = (*env)->GetMethodID(env, inet, "getHostAddress", "()Ljava/lang/String;");
    jobjectArray found = (jobjectArray) (*env)->CallStaticObjectMethod(env, inet, all, host);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        found = NULL;
    }
    jsize n = found != NULL ? (*env)->GetArrayLength(env, found) : 0;
    jsize count = 0;
    jsize i;
    for (i = 0; i < n; i++) {
        count += (*env)->IsInstanceOf(env, (*env)->GetObjectArrayElement(env, found, i), inet6);
    }
    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    count = 0;
    for (i = 0; i < n; i++) {
        jobject address = (*env)->GetObjectArrayElement(env, found, i);
        if ((*env)->IsInstanceOf(env, address, inet6)) {
            (*env)->SetObjectArrayElement(env, result, count++, (*env)->CallObjectMethod(env, address, text));
        }
    }
    return result;
}

/* ---- CertificateChecker ---- */

JNIEXPORT void JNICALL Java_com_dorrarex_components_certificatechecker_CertificateChecker_init(JNIEnv *env,
        jclass cls) {}

JNIEXPORT jobject JNICALL Java_com_dorrarex_components_certificatechecker_CertificateChecker_checkCertificate(
        JNIEnv *env, jobject self, jstring url, jstring ip, jobjectArray certificates, jint locator) {
    int verdict = UNKNOWN;
    if (certificates != NULL && (*env)->GetArrayLength(env, certificates) > 0) {
        jbyteArray leaf = (jbyteArray) (*env)->GetObjectArrayElement(env, certificates, 0);
        jsize n = (*env)->GetArrayLength(env, leaf);
        jbyte *der = (*env)->GetByteArrayElements(env, leaf, NULL);
        verdict = memmem(der, n, UNTRUSTED_MARK, strlen(UNTRUSTED_MARK)) != NULL ? UNTRUSTED : TRUSTED;
        (*env)->ReleaseByteArrayElements(env, leaf, der, JNI_ABORT);
    }
    jclass cls = (*env)->FindClass(env, "com/dorrarex/components/certificatechecker/CheckResult");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(III)V");
    return (*env)->NewObject(env, cls, ctor, verdict, 0, 0);
}

JNIEXPORT jobject JNICALL Java_com_dorrarex_components_certificatechecker_CertificateChecker_checkCertificateForHost(
        JNIEnv *env, jobject self, jstring host, jint port, jint locator, jint timeout) {
    throw_io(env, "host check not served");
    return NULL;
}

JNIEXPORT void JNICALL Java_com_dorrarex_components_certificatechecker_CertificateChecker_releaseSha1Ptr(
        JNIEnv *env, jobject self, jlong pointer) {}
