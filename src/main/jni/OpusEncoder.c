// Native side of com.lorletra.propttsdk.media.codec.opus.opusEncoder, over Debian's libopus.
// pkg-config: opus
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus.h>

#define JNI(name) Java_com_lorletra_propttsdk_media_codec_opus_opusEncoder_##name

// configure() types: 1 bit rate, 4 sample rate, 5 channel count
typedef struct {
    OpusEncoder *enc;
    int rate, channels, bitrate;
} Handle;

JNIEXPORT jlong JNICALL JNI(initialize)(JNIEnv *env, jobject self) {
    Handle *h = calloc(1, sizeof(Handle));
    h->rate = 16000;
    h->channels = 1;
    return (jlong) (intptr_t) h;
}

JNIEXPORT jint JNICALL JNI(uninitialize)(JNIEnv *env, jobject self, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (h->enc) opus_encoder_destroy(h->enc);
    free(h);
    return 0;
}

JNIEXPORT jint JNICALL JNI(configure)(JNIEnv *env, jobject self, jint type, jint value, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (!h) return -1;
    if (type == 1) h->bitrate = value;
    else if (type == 4) h->rate = value;
    else if (type == 5) h->channels = value;
    else return -1;
    // made again with the new values on the next encode
    if (h->enc) opus_encoder_destroy(h->enc);
    h->enc = NULL;
    return 0;
}

// One Opus frame from the PCM (16-bit, interleaved) of inLength bytes; returns the encoded size or
// a negative Opus error (such as OPUS_BAD_ARG for a length that is no Opus frame duration).
JNIEXPORT jint JNICALL JNI(encode)(JNIEnv *env, jobject self, jbyteArray in, jint inLength,
                                   jbyteArray out, jint outLength, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    int err = OPUS_OK;
    if (!h) return OPUS_INVALID_STATE;
    if (!h->enc) {
        h->enc = opus_encoder_create(h->rate, h->channels, OPUS_APPLICATION_VOIP, &err);
        if (err != OPUS_OK) {
            h->enc = NULL;
            return err;
        }
        if (h->bitrate > 0) opus_encoder_ctl(h->enc, OPUS_SET_BITRATE(h->bitrate));
    }
    jbyte *pcm = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *bits = (*env)->GetByteArrayElements(env, out, NULL);
    int ret = opus_encode(h->enc, (const opus_int16 *) pcm, inLength / 2 / h->channels,
                          (unsigned char *) bits, outLength);
    (*env)->ReleaseByteArrayElements(env, in, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, bits, 0);
    return ret;
}
