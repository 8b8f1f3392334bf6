/*
 * libRawConverter: the native side of unnamed.LibRawConverter, over LibRaw's C API.
 * LibRawLoader loads libraw.so (Debian's thread-safe LibRaw), libiconv.so and then this library,
 * whose DT_NEEDED entries name their sonames, so both resolve to the copies already loaded.
 *
 * The file path comes as a Java string; it goes through UTF-32LE into the locale's character set,
 * as the JVM names files (codes 99/999 and 10 of LibRawErrorDialog). Every other error is LibRaw's.
 */
#include <jni.h>
#include <langinfo.h>
#include <stdlib.h>
#include <string.h>
#include <libraw/libraw.h>

/* GNU libiconv's entry points (libiconv.so; on Debian the stand-in in stubs/ hands them to glibc) */
typedef void *iconv_t;
extern iconv_t libiconv_open(const char *tocode, const char *fromcode);
extern size_t libiconv(iconv_t cd, char **inbuf, size_t *inbytesleft, char **outbuf, size_t *outbytesleft);
extern int libiconv_close(iconv_t cd);

#if __BYTE_ORDER__ == __ORDER_BIG_ENDIAN__
#define JCHAR_CODE "UTF-16BE"
#else
#define JCHAR_CODE "UTF-16LE"
#endif

/* Converts in (inlen bytes) into a new zero-ended buffer *out; returns 0, openError or convertError. */
static int recode(const char *to, const char *from, const char *in, size_t inlen, size_t outlen,
                  char **out, int openError, int convertError)
{
    iconv_t cd = libiconv_open(to, from);
    if (cd == (iconv_t) -1)
        return openError;
    char *buffer = calloc(outlen + 4, 1);
    char *inp = (char *) in, *outp = buffer;
    size_t inleft = inlen, outleft = outlen;
    if (buffer == NULL || libiconv(cd, &inp, &inleft, &outp, &outleft) == (size_t) -1
            || libiconv(cd, NULL, NULL, &outp, &outleft) == (size_t) -1) {
        free(buffer);
        libiconv_close(cd);
        return convertError;
    }
    libiconv_close(cd);
    *out = buffer;
    return 0;
}

/* The path in the locale's character set (the JVM sets the locale at start). */
static int nativePath(JNIEnv *env, jstring path, char **out)
{
    jsize length = (*env)->GetStringLength(env, path);
    const jchar *chars = (*env)->GetStringChars(env, path, NULL);
    char *wide = NULL;
    int error = recode("UTF-32LE", JCHAR_CODE, (const char *) chars, length * 2, length * 4, &wide, 99, 999);
    (*env)->ReleaseStringChars(env, path, chars);
    if (error == 0) {
        error = recode(nl_langinfo(CODESET), "UTF-32LE", wide, length * 4, length * 16, out, 10, 10);
        free(wide);
    }
    return error;
}

/* LibRaw's filters word for a 2x2 pattern such as "RGGB", the second green as colour 3. */
static unsigned patternFilters(const char *pattern)
{
    unsigned filters = 0;
    for (int row = 0; row < 8; row++)
        for (int col = 0; col < 2; col++) {
            char c = pattern[(row & 1) * 2 + col];
            unsigned colour = c == 'R' ? 0 : c == 'B' ? 2 : 1;
            filters |= colour << (((row << 1 & 14) | col) << 1);
        }
    return filters | (((filters >> 2 & 0x22222222) | (filters << 2 & 0x88888888)) & filters << 1);
}

static int store(JNIEnv *env, jintArray size, jobjectArray result, int width, int height, int bands,
                 const unsigned short *pixels, const char *cfa)
{
    jint dims[3] = {width, height, bands};
    jshortArray array = (*env)->NewShortArray(env, (jsize) width * height * bands);
    if (array == NULL) {
        (*env)->ExceptionClear(env);
        return LIBRAW_UNSUFFICIENT_MEMORY;
    }
    (*env)->SetShortArrayRegion(env, array, 0, (jsize) width * height * bands, (const jshort *) pixels);
    (*env)->SetIntArrayRegion(env, size, 0, 3, dims);
    (*env)->SetObjectArrayElement(env, result, 0, array);
    (*env)->SetObjectArrayElement(env, result, 1, (*env)->NewStringUTF(env, cfa));
    return 0;
}

/* The visible CFA data, black subtracted, white level scaled to 65535, camera white balance optional;
 * mono gives the same data with pattern "no". */
static int cfaData(JNIEnv *env, libraw_data_t *lr, jboolean cameraWhiteBalance, int mono, jintArray size,
                   jobjectArray result)
{
    int error = libraw_raw2image(lr);
    if (error != 0)
        return error;
    libraw_subtract_black(lr);
    int width = lr->sizes.iwidth, height = lr->sizes.iheight;
    /* the camera's multipliers, the second green's from the first when absent; none when one is unknown */
    double scale[4], least = 1;
    for (int c = 0; c < 4; c++) {
        scale[c] = c == 3 && lr->color.cam_mul[3] == 0 ? lr->color.cam_mul[1] : lr->color.cam_mul[c];
        if (!(scale[c] > 0))
            cameraWhiteBalance = 0;
    }
    for (int c = 0; c < 4; c++) {
        if (!cameraWhiteBalance)
            scale[c] = 1;
        if (c == 0 || scale[c] < least)
            least = scale[c];
    }
    for (int c = 0; c < 4; c++)
        scale[c] = scale[c] / least * 65535.0 / lr->color.maximum;
    unsigned short *pixels = malloc((size_t) width * height * sizeof(unsigned short));
    if (pixels == NULL)
        return LIBRAW_UNSUFFICIENT_MEMORY;
    for (int row = 0; row < height; row++)
        for (int col = 0; col < width; col++) {
            int colour = libraw_COLOR(lr, row, col);
            double value = lr->image[(size_t) row * width + col][colour] * scale[colour] + 0.5;
            pixels[(size_t) row * width + col] = value > 65535 ? 65535 : (unsigned short) value;
        }
    char cfa[5];
    for (int i = 0; i < 4; i++)
        cfa[i] = "RGBG"[libraw_COLOR(lr, i >> 1, i & 1)];
    cfa[4] = 0;
    error = store(env, size, result, width, height, 1, pixels, mono ? "no" : cfa);
    free(pixels);
    return error;
}

/* LibRaw's own demosaic: linear 16-bit, no auto brightness, unrotated; AAHD (0) or VNG (1) as chosen,
 * colour 0 keeps the camera's colours, 1 gives sRGB. */
static int demosaiced(JNIEnv *env, libraw_data_t *lr, jboolean cameraWhiteBalance, jboolean cameraColorMatrix,
                      jint demosaic, jint colour, jintArray size, jobjectArray result)
{
    lr->params.output_bps = 16;
    lr->params.gamm[0] = lr->params.gamm[1] = 1.0;
    lr->params.no_auto_bright = 1;
    lr->params.user_flip = 0;
    lr->params.use_camera_wb = cameraWhiteBalance;
    if (!cameraWhiteBalance)
        for (int c = 0; c < 4; c++)
            lr->params.user_mul[c] = 1.0f;
    if (demosaic < 2)
        lr->params.user_qual = demosaic == 0 ? 12 : 1;
    lr->params.output_color = colour;
    lr->params.use_camera_matrix = cameraColorMatrix ? 3 : 0;
    int error = libraw_dcraw_process(lr);
    if (error != 0)
        return error;
    libraw_processed_image_t *image = libraw_dcraw_make_mem_image(lr, &error);
    if (image == NULL)
        return error;
    error = store(env, size, result, image->width, image->height, image->colors,
                  (const unsigned short *) image->data, "no");
    libraw_dcraw_clear_mem(image);
    return error;
}

JNIEXPORT jint JNICALL Java_unnamed_LibRawConverter_convert(JNIEnv *env, jclass cls, jstring path,
        jboolean forceCfa, jboolean cameraWhiteBalance, jboolean cameraColorMatrix, jint demosaic, jint colour,
        jstring pattern, jintArray size, jobjectArray result)
{
    char *name = NULL;
    int error = nativePath(env, path, &name);
    if (error != 0)
        return error;
    libraw_data_t *lr = libraw_init(0);
    if (lr == NULL) {
        free(name);
        return LIBRAW_UNSUFFICIENT_MEMORY;
    }
    /* the white level stays the camera's, whatever the data reach */
    lr->params.adjust_maximum_thr = 0;
    error = libraw_open_file(lr, name);
    free(name);
    if (error == 0)
        error = libraw_unpack(lr);
    int bayer = lr->rawdata.raw_image != NULL && lr->idata.filters >= 1000 && lr->idata.colors == 3;
    if (error == 0 && bayer && pattern != NULL) {
        const char *letters = (*env)->GetStringUTFChars(env, pattern, NULL);
        lr->idata.filters = lr->rawdata.iparams.filters = patternFilters(letters);
        (*env)->ReleaseStringUTFChars(env, pattern, letters);
    }
    if (error == 0)
        error = bayer && (forceCfa || demosaic >= 2)
                ? cfaData(env, lr, cameraWhiteBalance && demosaic != 2, demosaic == 2, size, result)
                : demosaiced(env, lr, cameraWhiteBalance, cameraColorMatrix, demosaic, colour, size, result);
    libraw_close(lr);
    return error;
}
