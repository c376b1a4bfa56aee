/*
 * Stand-in for the natives that the SDK's start reaches in the maker's libraries and that no
 * other area's file holds (not the SDK's own code).
 *
 * TargetInfoHelper.setHeurTargeted tells the engine whether its heuristics target this device:
 * the stand-in keeps the flag in core.c's table ("heurTargeted"), readable through
 * SdkTestSupport.stubState.
 */
#include <jni.h>

void stub_record(const char *key, const char *value);

JNIEXPORT void JNICALL Java_com_norsavia_updater_TargetInfoHelper_setHeurTargeted(JNIEnv *env, jclass cls,
        jboolean set, jint handle)
{
    stub_record("heurTargeted", set ? "true" : "false");
}
