/*
 * Stand-in for the maker's native decoder libalgojni (JniUtil's six external functions), which cannot be
 * had. It decodes the frame it is given: the lit spot (full-brightness pixels of the Y plane) is the tag;
 * no spot, no tag. The tag's id is the chroma byte at the spot's centre, its codes the id's 32 bits (high
 * first), its place the spot's centre in the 2160 x 1920 space LigTag's constructor expects, its translation
 * (mm) from the spot's pixel centre and size and the intrinsics given to nativeInit, taking the tag as
 * TAG_SIZE_MM wide; its rotation is none.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define TAG_SIZE_MM 50.0f
#define MAX_MAPPINGS 256

static float fx = 1000, fy = 1000, cx = 0, cy = 0;
static int found, frame_width, frame_height;
static long long tag_id;
static float spot_x, spot_y, spot_size;
static int mapping_ids[MAX_MAPPINGS];
static jbyte mapping_models[MAX_MAPPINGS];
static int mapping_count;

static unsigned char *bytes_of(JNIEnv *env, jobject buffer, jbyteArray *array) {
    unsigned char *address = (*env)->GetDirectBufferAddress(env, buffer);
    *array = NULL;
    if (address != NULL) return address;
    jclass cls = (*env)->GetObjectClass(env, buffer);
    *array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, cls, "array", "()[B"));
    return (unsigned char *) (*env)->GetByteArrayElements(env, *array, NULL);
}

JNIEXPORT void JNICALL Java_tw_com_renritia_sdk_algo_jni_JniUtil_nativeInit(
        JNIEnv *env, jobject self, jfloat fx_, jfloat fy_, jfloat cx_, jfloat cy_) {
    fx = fx_; fy = fy_; cx = cx_; cy = cy_;
    found = 0;
}

JNIEXPORT void JNICALL Java_tw_com_renritia_sdk_algo_jni_JniUtil_nativeDecodeFrame(
        JNIEnv *env, jobject self, jobject yBuf, jobject uvBuf, jlong timestamp, jint width, jint height) {
    jbyteArray yArray, uvArray;
    unsigned char *y = bytes_of(env, yBuf, &yArray);
    unsigned char *uv = bytes_of(env, uvBuf, &uvArray);
    jlong uvLength = (*env)->GetDirectBufferCapacity(env, uvBuf);
    if (uvArray != NULL) uvLength = (*env)->GetArrayLength(env, uvArray);
    int minX = width, minY = height, maxX = -1, maxY = -1;
    for (int row = 0; row < height; row++)
        for (int col = 0; col < width; col++)
            if (y[row * width + col] == 255) {
                if (col < minX) minX = col;
                if (col > maxX) maxX = col;
                if (row < minY) minY = row;
                if (row > maxY) maxY = row;
            }
    found = maxX >= 0;
    if (found) {
        int centreX = (minX + maxX) / 2, centreY = (minY + maxY) / 2;
        long index = (long) (centreY / 2) * width + (centreX / 2) * 2;
        tag_id = index < uvLength ? uv[index] : 0;
        spot_x = (minX + maxX) / 2.0f;
        spot_y = (minY + maxY) / 2.0f;
        spot_size = (float) (maxX - minX + 1);
        frame_width = width;
        frame_height = height;
    }
    if (yArray != NULL) (*env)->ReleaseByteArrayElements(env, yArray, (jbyte *) y, JNI_ABORT);
    if (uvArray != NULL) (*env)->ReleaseByteArrayElements(env, uvArray, (jbyte *) uv, JNI_ABORT);
}

JNIEXPORT jobject JNICALL Java_tw_com_renritia_sdk_algo_jni_JniUtil_nativeGetLigTag(JNIEnv *env, jobject self) {
    if (!found) return NULL;
    float z = fx * TAG_SIZE_MM / spot_size;
    float x = (spot_x - cx) * z / fx;
    float y = (spot_y - cy) * z / fy;
    jclass cls = (*env)->FindClass(env, "tw/com/renritia/sdk/scanner/LigTag");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(JFFZFFFFFF)V");
    jobject tag = (*env)->NewObject(env, cls, init, (jlong) tag_id, (spot_x + 0.5f) * 2160 / frame_width,
                                    (spot_y + 0.5f) * 1920 / frame_height, JNI_TRUE, 0.0f, 0.0f, 0.0f, x, y, z);
    jint codes[32];
    for (int i = 0; i < 32; i++) codes[i] = (jint) ((tag_id >> (31 - i)) & 1);
    jintArray array = (*env)->GetObjectField(env, tag, (*env)->GetFieldID(env, cls, "codes", "[I"));
    (*env)->SetIntArrayRegion(env, array, 0, 32, codes);
    return tag;
}

JNIEXPORT void JNICALL Java_tw_com_renritia_sdk_algo_jni_JniUtil_nativeDestroy(JNIEnv *env, jobject self) {
    found = 0;
    mapping_count = 0;
}

JNIEXPORT jstring JNICALL Java_tw_com_renritia_sdk_algo_jni_JniUtil_nativeGetVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "2.0.0-standin");
}

JNIEXPORT jboolean JNICALL Java_tw_com_renritia_sdk_algo_jni_JniUtil_nativeSetDeviceMappings(
        JNIEnv *env, jobject self, jintArray deviceIds, jbyteArray models) {
    jsize count = (*env)->GetArrayLength(env, deviceIds);
    if (count != (*env)->GetArrayLength(env, models) || count > MAX_MAPPINGS) return JNI_FALSE;
    (*env)->GetIntArrayRegion(env, deviceIds, 0, count, mapping_ids);
    (*env)->GetByteArrayRegion(env, models, 0, count, mapping_models);
    mapping_count = count;
    return JNI_TRUE;
}
