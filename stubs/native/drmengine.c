/*
 * Stand-in for the DRM library's native engine, which can't be had. It implements the private
 * native methods of com.ralrivel.drm.internal.JNI with the answers the Java side needs to go on:
 * success codes, content passed through unchanged as its "decryption", and the events a real
 * engine reports for play, register, unregister and query. It protects nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CMD_PLAY 3
#define CMD_REGISTER 5
#define CMD_UNREGISTER 7
#define CMD_REQUEST_LICENSE 11
#define CMD_QUERY_ALL_END 13
#define CMD_QUERY 14

static char *stored = NULL;

static jobjectArray reply(JNIEnv *env, const char *code, const char *detail)
{
	jobjectArray result = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
	(*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, code));
	(*env)->SetObjectArrayElement(env, result, 1, (*env)->NewStringUTF(env, detail));
	return result;
}

/* Reports an OK event for the task through JNI.reportEventCallback. */
static void report(JNIEnv *env, jobject thiz, jint session, jint hash, jint command, jstring path)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID mid = (*env)->GetMethodID(env, cls, "reportEventCallback",
		"(IIIILjava/lang/String;ZIZJJJZJJJJLjava/lang/String;)V");
	if (path == NULL)
		path = (*env)->NewStringUTF(env, "");
	(*env)->CallVoidMethod(env, thiz, mid, session, hash, command, 0, path, JNI_FALSE, 0, JNI_FALSE,
		(jlong)0, (jlong)0, (jlong)0, JNI_FALSE, (jlong)0, (jlong)0, (jlong)0, (jlong)0, (*env)->NewStringUTF(env, ""));
}

JNIEXPORT jobjectArray JNICALL Java_com_ralrivel_drm_internal_JNI_os(JNIEnv *env, jobject thiz, jint session, jint hash, jstring path, jint command, jboolean online)
{
	if (command == CMD_REQUEST_LICENSE) {
		jclass cls = (*env)->GetObjectClass(env, thiz);
		(*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "keyReceivedCallback", "(II)V"), session, hash);
	} else {
		report(env, thiz, session, hash, command, path);
	}
	return reply(env, "0", "");
}

JNIEXPORT jobjectArray JNICALL Java_com_ralrivel_drm_internal_JNI_cs(JNIEnv *env, jobject thiz, jint session, jint hash, jstring args, jint command)
{
	return reply(env, "0", "");
}

/* Leaves the buffer as it is: the content is passed through. */
JNIEXPORT jobjectArray JNICALL Java_com_ralrivel_drm_internal_JNI_d(JNIEnv *env, jobject thiz, jint session, jint hash, jobject buffer, jint length)
{
	char count[16];
	jobjectArray result = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/String"), NULL);
	snprintf(count, sizeof count, "%d", length);
	(*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, "1"));
	(*env)->SetObjectArrayElement(env, result, 1, (*env)->NewStringUTF(env, count));
	(*env)->SetObjectArrayElement(env, result, 2, (*env)->NewStringUTF(env, ""));
	return result;
}

JNIEXPORT jobjectArray JNICALL Java_com_ralrivel_drm_internal_JNI_uc(JNIEnv *env, jobject thiz, jint session, jstring a, jstring b, jstring c, jstring d, jstring e, jstring f, jint g, jstring h, jstring i, jstring j, jstring k, jstring l, jstring m)
{
	return reply(env, "0", "");
}

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_hhr(JNIEnv *env, jobject thiz, jint session, jstring response) { return 0; }
JNIEXPORT jboolean JNICALL Java_com_ralrivel_drm_internal_JNI_ir(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_gsid(JNIEnv *env, jobject thiz) { return 1; }
JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_gn(JNIEnv *env, jobject thiz, jint session, jint seed) { return seed; }

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_qa(JNIEnv *env, jobject thiz, jint session, jint hash, jstring path, jlong a, jlong b, jlong c)
{
	report(env, thiz, session, hash, CMD_QUERY, path);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_qas(JNIEnv *env, jobject thiz, jint session, jint hash)
{
	report(env, thiz, session, hash, CMD_QUERY_ALL_END, NULL);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_ss(JNIEnv *env, jobject thiz, jstring value)
{
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	free(stored);
	stored = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_rl(JNIEnv *env, jobject thiz, jint session, jint hash, jlong a, jlong b, jlong c) { return 0; }
JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_sr__II_3I(JNIEnv *env, jobject thiz, jint session, jint hash, jintArray status) { return 0; }

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_ra(JNIEnv *env, jobject thiz, jint session, jint hash, jstring path)
{
	report(env, thiz, session, hash, CMD_REGISTER, path);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ralrivel_drm_internal_JNI_ua(JNIEnv *env, jobject thiz, jint session, jint hash, jstring path)
{
	report(env, thiz, session, hash, CMD_UNREGISTER, path);
	return 0;
}

JNIEXPORT void JNICALL Java_com_ralrivel_drm_internal_JNI_rsid(JNIEnv *env, jobject thiz, jint value) {}
JNIEXPORT void JNICALL Java_com_ralrivel_drm_internal_JNI_gms(JNIEnv *env, jobject thiz, jint session, jint hash, jintArray status) {}
JNIEXPORT void JNICALL Java_com_ralrivel_drm_internal_JNI_da(JNIEnv *env, jobject thiz, jstring path) {}
JNIEXPORT void JNICALL Java_com_ralrivel_drm_internal_JNI_hhe(JNIEnv *env, jobject thiz, jint status, jint session, jstring msg) {}

JNIEXPORT jstring JNICALL Java_com_ralrivel_drm_internal_JNI_sr__(JNIEnv *env, jobject thiz)
{
	return (*env)->NewStringUTF(env, stored == NULL ? "" : stored);
}

JNIEXPORT jobjectArray JNICALL Java_com_ralrivel_drm_internal_JNI_qras(JNIEnv *env, jobject thiz, jint session, jint hash) { return reply(env, "0", ""); }
JNIEXPORT jobjectArray JNICALL Java_com_ralrivel_drm_internal_JNI_qra(JNIEnv *env, jobject thiz, jint session, jint hash, jstring path) { return reply(env, "0", ""); }
