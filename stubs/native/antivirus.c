/*
 * Stand-in for the natives of the maker's antivirus engine library (not the SDK's own code).
 *
 * EngineStarter.startEngine would start the engine process; here the engine is the in-process
 * stand-in (stubs/java), so it only reports the start back through onEngineStarted, as the real
 * library does once the engine is up. passHealthcareParams feeds the maker's telemetry: nothing
 * to do. UdsAvailabilityChecker.isAvailable asks the cloud reputation service: it is not
 * reachable here, so false. Pipe.mkfifo makes a real named pipe.
 */
#include <jni.h>
#include <sys/stat.h>

JNIEXPORT jint JNICALL Java_com_norsavia_antivirus_impl_EngineStarter_startEngine(JNIEnv *env, jobject self,
        jstring appFolder, jstring urlsFile, jstring entryNames, jstring manifestEntries, jint isServiceApp,
        jlong startTime, jlong timeoutMillis, jstring path, jint version, jboolean first, jboolean second,
        jboolean third, jstring date, jstring extraName, jstring extraValue)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID started = (*env)->GetMethodID(env, cls, "onEngineStarted", "()V");
    if (started == NULL) {
        return -1;
    }
    (*env)->CallVoidMethod(env, self, started);
    return 0;
}

JNIEXPORT void JNICALL Java_com_norsavia_antivirus_impl_EngineStarter_passHealthcareParams(JNIEnv *env, jobject self,
        jstring a, jstring b, jstring c, jstring d, jstring e, jstring f, jstring g, jstring h, jstring i,
        jstring j, jstring k, jstring l, jstring m, jstring n)
{
}

JNIEXPORT jboolean JNICALL Java_com_norsavia_antivirus_impl_UdsAvailabilityChecker_isAvailable(JNIEnv *env, jclass cls,
        jint handle)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_norsavia_pipes_Pipe_mkfifo(JNIEnv *env, jobject self, jstring pipeFile)
{
    const char *path = (*env)->GetStringUTFChars(env, pipeFile, NULL);
    int result = mkfifo(path, 0600);
    (*env)->ReleaseStringUTFChars(env, pipeFile, path);
    return result == 0 ? JNI_TRUE : JNI_FALSE;
}
