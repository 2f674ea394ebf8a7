/*
 * Stand-in for the native game library (libgame.so) that the game shell loads: the game proper
 * is not here. It only takes what the shell sends, JniUtils.callJni(int, HashMap), and logs it
 * through android.util.Log as "callJni code=<N> params=<map>" under the tag "game".
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_game_JniUtils_callJni(JNIEnv *env, jclass cls, jint code, jobject params)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf",
            "(Ljava/lang/Object;)Ljava/lang/String;");
    jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    char head[40];
    snprintf(head, sizeof head, "callJni code=%d params=", (int) code);
    jobject text = (*env)->CallStaticObjectMethod(env, string, valueOf, params);
    jobject line = (*env)->CallObjectMethod(env, (*env)->NewStringUTF(env, head), concat, text);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"), line);
}
