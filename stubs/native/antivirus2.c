/*
 * Stand-in for the natives of the maker's file-observer library behind MultiObserverThread (not
 * the SDK's own code): real inotify. init makes the inotify instance, startWatching and
 * stopWatching add and remove a watch (a repeat add on one path gives the same id, with the new
 * mask), and observe is the thread's blocking read loop: each event goes to onEvent(wd, mask,
 * name) with the name inside the watched folder, or null for the folder itself. register has
 * nothing to register here.
 */
#include <jni.h>
#include <errno.h>
#include <unistd.h>
#include <sys/inotify.h>

JNIEXPORT jint JNICALL Java_com_norsavia_filemultiobserver_MultiObserverThread_register(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norsavia_filemultiobserver_MultiObserverThread_init(JNIEnv *env, jobject self)
{
    return inotify_init1(IN_CLOEXEC);
}

JNIEXPORT jint JNICALL Java_com_norsavia_filemultiobserver_MultiObserverThread_startWatching(JNIEnv *env,
        jobject self, jint fd, jstring path, jint mask)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int wd = inotify_add_watch(fd, name, (uint32_t) mask);
    (*env)->ReleaseStringUTFChars(env, path, name);
    return wd;
}

JNIEXPORT void JNICALL Java_com_norsavia_filemultiobserver_MultiObserverThread_stopWatching(JNIEnv *env,
        jobject self, jint fd, jint wd)
{
    inotify_rm_watch(fd, wd);
}

JNIEXPORT void JNICALL Java_com_norsavia_filemultiobserver_MultiObserverThread_observe(JNIEnv *env, jobject self,
        jint fd)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID onEvent = (*env)->GetMethodID(env, cls, "onEvent", "(IILjava/lang/String;)V");
    char buffer[4096] __attribute__((aligned(__alignof__(struct inotify_event))));
    if (onEvent == NULL) {
        return;
    }
    for (;;) {
        ssize_t length = read(fd, buffer, sizeof buffer);
        if (length < 0 && errno == EINTR) {
            continue;
        }
        if (length <= 0) {
            return;
        }
        for (char *p = buffer; p < buffer + length; ) {
            struct inotify_event *event = (struct inotify_event *) p;
            jstring name = event->len > 0 ? (*env)->NewStringUTF(env, event->name) : NULL;
            (*env)->CallVoidMethod(env, self, onEvent, event->wd, (jint) event->mask, name);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
            }
            if (name != NULL) {
                (*env)->DeleteLocalRef(env, name);
            }
            p += sizeof(struct inotify_event) + event->len;
        }
    }
}
