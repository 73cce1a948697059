/*
 * Native side of yo.lib.skyeraser.cv.ColorKiller (library "hsv"): magic-wand selection in HSV.
 *
 * HSV follows android.graphics.Color.colorToHSV (Skia's SkRGBToHSV): H 0..360, S and V 0..1.
 * Bitmap pixels are reached through the Java methods Bitmap.getPixels/setPixels.
 *
 * State (shared by all ColorKiller instances):
 * - band: HSV bounds from updateHSVThresholds (HsvThresholds around the reference colour).
 * - tolerances: hue (degrees), saturation (0..1) and value (0..255) from updateThresholdValues;
 *   they build the band around the touched colour while no band has been given.
 * - composite: the slider 0..255 from updateCompositeThreshold; 50 (the default) keeps the band
 *   as given, 0 narrows it to the touched colour, 255 widens it 5.1 times.
 */
#include <jni.h>
#include <stdlib.h>

static float band[6];           /* minH, maxH, minS, maxS, minV, maxV */
static int bandSet = 0;
static float tolH = 70, tolS = 0.15f, tolV = 70;
static int composite = 50;

static void rgbToHsv(jint c, float hsv[3]) {
    int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
    int max = r > g ? (r > b ? r : b) : (g > b ? g : b);
    int min = r < g ? (r < b ? r : b) : (g < b ? g : b);
    int delta = max - min;
    float h;

    hsv[2] = (float) max / 255;
    if (delta == 0) {
        hsv[0] = 0;
        hsv[1] = 0;
        return;
    }
    hsv[1] = (float) delta / max;
    if (r == max)
        h = (float) (g - b) / delta;
    else if (g == max)
        h = 2 + (float) (b - r) / delta;
    else
        h = 4 + (float) (r - g) / delta;
    h *= 60;
    if (h < 0)
        h += 360;
    hsv[0] = h;
}

/* Moves a bound towards (f < 1) or away from (f > 1) the centre c, then clamps it to 0..top. */
static float scaleBound(float bound, float c, float f, float top) {
    float v = f == 1 ? bound : c + (bound - c) * f;
    return v < 0 ? 0 : v > top ? top : v;
}

static jintArray readPixels(JNIEnv *env, jobject bitmap, jmethodID getPixels, int w, int h) {
    jintArray arr = (*env)->NewIntArray(env, w * h);
    if (arr == NULL)
        return NULL;
    (*env)->CallVoidMethod(env, bitmap, getPixels, arr, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    return arr;
}

/*
 * Selects the 4-connected region around (x, y) of src whose HSV lies in the band (inclusive) and
 * writes color into out there, except where overlay (may be null) is not 0. Every other pixel of
 * out keeps its value. out and overlay must be at least the size of src.
 */
JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_processHsv(JNIEnv *env, jobject thiz,
        jobject src, jobject out, jobject overlay, jint x, jint y, jint color) {
    jclass cls = (*env)->GetObjectClass(env, src);
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    int w, h, n, i, head = 0, tail = 0;
    jintArray srcArr, outArr, ovArr = NULL;
    jint *sp, *op, *vp = NULL;
    int *queue;
    unsigned char *visited;
    float seed[3], hsv[3], lo[3], hi[3], f = composite / 50.0f;

    if (getWidth == NULL || getHeight == NULL || getPixels == NULL || setPixels == NULL)
        return;
    w = (*env)->CallIntMethod(env, src, getWidth);
    if ((*env)->ExceptionCheck(env))
        return;
    h = (*env)->CallIntMethod(env, src, getHeight);
    if ((*env)->ExceptionCheck(env) || x < 0 || y < 0 || x >= w || y >= h)
        return;
    n = w * h;
    srcArr = readPixels(env, src, getPixels, w, h);
    if (srcArr == NULL)
        return;
    outArr = readPixels(env, out, getPixels, w, h);
    if (outArr == NULL)
        return;
    if (overlay != NULL && (ovArr = readPixels(env, overlay, getPixels, w, h)) == NULL)
        return;

    sp = (*env)->GetIntArrayElements(env, srcArr, NULL);
    op = (*env)->GetIntArrayElements(env, outArr, NULL);
    if (ovArr != NULL)
        vp = (*env)->GetIntArrayElements(env, ovArr, NULL);
    queue = malloc(sizeof(int) * n);
    visited = calloc(n, 1);

    rgbToHsv(sp[y * w + x], seed);
    if (bandSet) {
        for (i = 0; i < 3; i++) {
            lo[i] = band[2 * i];
            hi[i] = band[2 * i + 1];
        }
    } else {
        lo[0] = seed[0] - tolH; hi[0] = seed[0] + tolH;
        lo[1] = seed[1] - tolS; hi[1] = seed[1] + tolS;
        lo[2] = seed[2] - tolV / 255; hi[2] = seed[2] + tolV / 255;
    }
    for (i = 0; i < 3; i++) {
        float top = i == 0 ? 360 : 1;
        lo[i] = scaleBound(lo[i], seed[i], f, top);
        hi[i] = scaleBound(hi[i], seed[i], f, top);
    }

    queue[tail++] = y * w + x;
    visited[y * w + x] = 1;
    while (head < tail) {
        int p = queue[head++], px = p % w, py = p / w;
        int next[4], k;

        rgbToHsv(sp[p], hsv);
        if (hsv[0] < lo[0] || hsv[0] > hi[0] || hsv[1] < lo[1] || hsv[1] > hi[1]
                || hsv[2] < lo[2] || hsv[2] > hi[2])
            continue;
        if (vp == NULL || vp[p] == 0)
            op[p] = color;
        next[0] = py > 0 ? p - w : -1;
        next[1] = px > 0 ? p - 1 : -1;
        next[2] = px + 1 < w ? p + 1 : -1;
        next[3] = py + 1 < h ? p + w : -1;
        for (k = 0; k < 4; k++) {
            if (next[k] >= 0 && !visited[next[k]]) {
                visited[next[k]] = 1;
                queue[tail++] = next[k];
            }
        }
    }

    free(queue);
    free(visited);
    if (vp != NULL)
        (*env)->ReleaseIntArrayElements(env, ovArr, vp, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, srcArr, sp, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, outArr, op, 0);
    (*env)->CallVoidMethod(env, out, setPixels, outArr, 0, w, 0, 0, w, h);
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_updateHSVThresholds(JNIEnv *env,
        jobject thiz, jfloat minH, jfloat maxH, jfloat minS, jfloat maxS, jfloat minV, jfloat maxV) {
    band[0] = minH; band[1] = maxH;
    band[2] = minS; band[3] = maxS;
    band[4] = minV; band[5] = maxV;
    bandSet = 1;
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_updateThresholdValues(JNIEnv *env,
        jobject thiz, jfloat hue, jfloat saturation, jfloat value) {
    tolH = hue;
    tolS = saturation;
    tolV = value;
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_cv_ColorKiller_updateCompositeThreshold(JNIEnv *env,
        jobject thiz, jint compositeThreshold) {
    composite = compositeThreshold;
}
