/*
 * Stand-in for the native bootstrap that Titanium's module build generates, which registers the
 * module with Titanium's JavaScript engine. That engine is not rebuilt: this only answers the call.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_pw_localytics_LocalyticsBootstrap_nativeBootstrap(JNIEnv *env, jobject self)
{
}
