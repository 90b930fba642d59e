/*
 * Replacement for the native library "unrar-jni" that RarFile loads (the original cannot be had
 * here). Each of RarFile's three native methods only forwards its call, with the RarFile
 * instance, to a static method of the Java class com.seldarex.unrarjni.UnrarJni, which does the
 * work with the junrar package and calls RarFile's own callbacks.
 */
#include <jni.h>

#define BRIDGE "com/seldarex/unrarjni/UnrarJni"

static jmethodID bridge_method(JNIEnv *env, jclass *bridge, const char *name, const char *signature)
{
    /* FindClass resolves through the class loader of RarFile, whose native method is running. */
    *bridge = (*env)->FindClass(env, BRIDGE);
    if (*bridge == NULL)
        return NULL;
    return (*env)->GetStaticMethodID(env, *bridge, name, signature);
}

JNIEXPORT jobject JNICALL
Java_com_seldarex_unrar_RarFile_nativeGetEntries(JNIEnv *env, jobject rar, jstring path)
{
    jclass bridge;
    jmethodID method = bridge_method(env, &bridge, "getEntries",
            "(Lcom/seldarex/unrar/RarFile;Ljava/lang/String;)Ljava/util/ArrayList;");
    if (method == NULL)
        return NULL;
    return (*env)->CallStaticObjectMethod(env, bridge, method, rar, path);
}

JNIEXPORT jobject JNICALL
Java_com_seldarex_unrar_RarFile_nativeGetRarInfo(JNIEnv *env, jclass rarClass, jstring path)
{
    jclass bridge;
    jmethodID method = bridge_method(env, &bridge, "getRarInfo",
            "(Ljava/lang/String;)Lcom/seldarex/unrar/RarFileInfo;");
    if (method == NULL)
        return NULL;
    return (*env)->CallStaticObjectMethod(env, bridge, method, path);
}

JNIEXPORT void JNICALL
Java_com_seldarex_unrar_RarFile_nativeExtractAll(JNIEnv *env, jobject rar, jstring source,
        jstring dest, jobjectArray selectedFiles, jboolean keepBroken)
{
    jclass bridge;
    jmethodID method = bridge_method(env, &bridge, "extractAll",
            "(Lcom/seldarex/unrar/RarFile;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;Z)V");
    if (method == NULL)
        return;
    (*env)->CallStaticVoidMethod(env, bridge, method, rar, source, dest, selectedFiles, keepBroken);
}
