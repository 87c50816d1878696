/*
 * libmanl: the app's JNI helpers. Reads the package's versionCode and versionName through the
 * PackageManager, and the device's identifiers (Settings.Secure ANDROID_ID) for DeviceProperties.
 */
#include <jni.h>

static jobject package_info(JNIEnv *env, jobject context)
{
    jclass ctx = (*env)->GetObjectClass(env, context);
    jobject pm = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, ctx, "getPackageManager", "()Landroid/content/pm/PackageManager;"));
    jobject name = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, ctx, "getPackageName", "()Ljava/lang/String;"));
    if ((*env)->ExceptionCheck(env))
        return NULL;
    jclass pmc = (*env)->GetObjectClass(env, pm);
    return (*env)->CallObjectMethod(env, pm,
            (*env)->GetMethodID(env, pmc, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;"),
            name, 0);
}

JNIEXPORT jint JNICALL Java_net_valsaro_miandroigo_utils_AppUtils_gav(JNIEnv *env, jclass cls, jobject context)
{
    jobject info = package_info(env, context);
    if (info == NULL)
        return -1;
    jclass ic = (*env)->GetObjectClass(env, info);
    return (*env)->GetIntField(env, info, (*env)->GetFieldID(env, ic, "versionCode", "I"));
}

JNIEXPORT jstring JNICALL Java_net_valsaro_miandroigo_utils_AppUtils_gas(JNIEnv *env, jclass cls, jobject context)
{
    jobject info = package_info(env, context);
    if (info == NULL)
        return NULL;
    jclass ic = (*env)->GetObjectClass(env, info);
    return (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, ic, "versionName", "Ljava/lang/String;"));
}

static jstring android_id(JNIEnv *env, jobject context)
{
    jclass ctx = (*env)->GetObjectClass(env, context);
    jobject resolver = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, ctx, "getContentResolver", "()Landroid/content/ContentResolver;"));
    jclass secure = (*env)->FindClass(env, "android/provider/Settings$Secure");
    if (resolver == NULL || secure == NULL)
        return NULL;
    return (*env)->CallStaticObjectMethod(env, secure,
            (*env)->GetStaticMethodID(env, secure, "getString", "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;"),
            resolver, (*env)->NewStringUTF(env, "android_id"));
}

JNIEXPORT jstring JNICALL Java_net_valsaro_miandroigo_device_DeviceProperties_gdid(JNIEnv *env, jclass cls, jobject context)
{
    return android_id(env, context);
}

JNIEXPORT jstring JNICALL Java_net_valsaro_miandroigo_device_DeviceProperties_gaid(JNIEnv *env, jclass cls, jobject context)
{
    jstring id = android_id(env, context);
    return id != NULL ? id : (*env)->NewStringUTF(env, "");
}
