/*
 * Stand-in for the native game engine library. The engine is a host program that is not part of
 * this project: this plain replacement implements the natives that the Java side declares,
 * prints each call it receives on standard error, and keeps it until the Java side takes it
 * (com.GHL.Activity.takeReceived).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char **received = NULL;
static int count = 0;

static void receive(const char *line)
{
    fprintf(stderr, "[engine] %s\n", line);
    fflush(stderr);
    pthread_mutex_lock(&lock);
    received = realloc(received, sizeof(char *) * (count + 1));
    received[count++] = strdup(line);
    pthread_mutex_unlock(&lock);
}

static void receive_delegate(const char *name, jlong delegate)
{
    char line[128];
    snprintf(line, sizeof line, "%s %lld", name, (long long)delegate);
    receive(line);
}

JNIEXPORT void JNICALL Java_com_jalsatix_PlatformExtension_nativeResponse(JNIEnv *env, jclass cls, jstring name, jstring data)
{
    const char *n = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    const char *d = data ? (*env)->GetStringUTFChars(env, data, NULL) : NULL;
    size_t size = strlen("nativeResponse   ") + (n ? strlen(n) : 4) + (d ? strlen(d) : 4) + 1;
    char *line = malloc(size);
    snprintf(line, size, "nativeResponse %s %s", n ? n : "null", d ? d : "null");
    receive(line);
    free(line);
    if (n) (*env)->ReleaseStringUTFChars(env, name, n);
    if (d) (*env)->ReleaseStringUTFChars(env, data, d);
}

JNIEXPORT void JNICALL Java_com_sellevan_common_AsyncPopup_onAlertDialogCancel(JNIEnv *env, jclass cls, jlong delegate)
{
    receive_delegate("onAlertDialogCancel", delegate);
}

JNIEXPORT void JNICALL Java_com_sellevan_common_AsyncPopup_onAlertDialogCancel2(JNIEnv *env, jclass cls, jlong delegate)
{
    receive_delegate("onAlertDialogCancel2", delegate);
}

JNIEXPORT void JNICALL Java_com_sellevan_common_AsyncPopup_onAlertDialogClose(JNIEnv *env, jclass cls, jlong delegate)
{
    receive_delegate("onAlertDialogClose", delegate);
}

JNIEXPORT void JNICALL Java_com_sellevan_common_GPActivity_onShowAppReviewFailed(JNIEnv *env, jclass cls, jlong delegate)
{
    receive_delegate("onShowAppReviewFailed", delegate);
}

JNIEXPORT jobjectArray JNICALL Java_com_GHL_Activity_takeReceived(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, received[i]));
        free(received[i]);
    }
    free(received);
    received = NULL;
    count = 0;
    pthread_mutex_unlock(&lock);
    return result;
}
