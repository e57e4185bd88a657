/*
 * Stand-in for the native engine library (libpresentations_engine.so), which is not in this
 * tree. It gives the JNI symbols of the natives of
 * garlera.applications.allmakers.MainGarleRaClass and forwards each call to the static method
 * of the same name and signature in standin.engine.Engine (stubs/engine/java), which keeps the
 * engine's queue, answers, script and transcript. FindClass from a native method uses the class
 * loader of the class that declares it, so Engine comes from the same loader as the app.
 */
#include <jni.h>
#if defined(__has_include)
#if __has_include("garlera_applications_allmakers_MainGarleRaClass.h")
/* written by javac -h once MainGarleRaClass compiles: checks the signatures below */
#include "garlera_applications_allmakers_MainGarleRaClass.h"
#endif
#endif

static jclass engineClass;

/* The stand-in's Java class, looked up on the first call (a global reference is kept). */
static jclass engine(JNIEnv *env)
{
    if (engineClass == NULL) {
        jclass found = (*env)->FindClass(env, "standin/engine/Engine");
        if (found == NULL)
            return NULL; /* NoClassDefFoundError is pending and reaches the Java caller */
        engineClass = (*env)->NewGlobalRef(env, found);
        (*env)->DeleteLocalRef(env, found);
    }
    return engineClass;
}

/* Calls the static int method NAME with signature SIG on Engine; 0 if it can't be found. */
#define FORWARD(NAME, SIG, ...)                                                   \
    jclass cls = engine(env);                                                     \
    if (cls == NULL)                                                              \
        return 0;                                                                 \
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, NAME, SIG);               \
    if (mid == NULL)                                                              \
        return 0;                                                                 \
    return (*env)->CallStaticIntMethod(env, cls, mid, __VA_ARGS__);

JNIEXPORT jint JNICALL Java_garlera_applications_allmakers_MainGarleRaClass_libCritInit(
    JNIEnv *env, jclass caller, jint which)
{
    FORWARD("libCritInit", "(I)I", which)
}

JNIEXPORT jint JNICALL Java_garlera_applications_allmakers_MainGarleRaClass_libSdCardHandle(
    JNIEnv *env, jclass caller, jint nType, jint ptrParm1, jint ptrParm2, jint ptrParm3)
{
    FORWARD("libSdCardHandle", "(IIII)I", nType, ptrParm1, ptrParm2, ptrParm3)
}

JNIEXPORT jint JNICALL Java_garlera_applications_allmakers_MainGarleRaClass_libResourceHandle(
    JNIEnv *env, jclass caller, jobject fd, jint offset, jint size, jint prot, jint flags)
{
    FORWARD("libResourceHandle", "(Ljava/io/FileDescriptor;IIII)I", fd, offset, size, prot, flags)
}

JNIEXPORT jint JNICALL Java_garlera_applications_allmakers_MainGarleRaClass_libGetDirectCData(
    JNIEnv *env, jclass caller, jint which)
{
    FORWARD("libGetDirectCData", "(I)I", which)
}

JNIEXPORT jint JNICALL Java_garlera_applications_allmakers_MainGarleRaClass_libIO(
    JNIEnv *env, jclass caller, jint which, jint parm1, jbyteArray parm2)
{
    FORWARD("libIO", "(II[B)I", which, parm1, parm2)
}

JNIEXPORT jint JNICALL Java_garlera_applications_allmakers_MainGarleRaClass_libLoop(
    JNIEnv *env, jclass caller, jint which, jint parm1, jint parm2, jint parm3, jint parm4)
{
    FORWARD("libLoop", "(IIIII)I", which, parm1, parm2, parm3, parm4)
}
