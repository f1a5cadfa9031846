// Native side of com.lorletra.propttsdk.media.codec.opus.opusDecoder, over Debian's libopus.
// pkg-config: opus
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus.h>

#define JNI(name) Java_com_lorletra_propttsdk_media_codec_opus_opusDecoder_##name

// configure() types: 4 sample rate, 5 channel count
typedef struct {
    OpusDecoder *dec;
    int rate, channels;
} Handle;

JNIEXPORT jlong JNICALL JNI(initialize)(JNIEnv *env, jobject self) {
    Handle *h = calloc(1, sizeof(Handle));
    h->rate = 16000;
    h->channels = 1;
    return (jlong) (intptr_t) h;
}

JNIEXPORT jint JNICALL JNI(uninitialize)(JNIEnv *env, jobject self, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (h->dec) opus_decoder_destroy(h->dec);
    free(h);
    return 0;
}

JNIEXPORT jint JNICALL JNI(configure)(JNIEnv *env, jobject self, jint type, jint value, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (!h) return -1;
    if (type == 4) h->rate = value;
    else if (type == 5) h->channels = value;
    else return -1;
    if (h->dec) opus_decoder_destroy(h->dec);
    h->dec = NULL;
    return 0;
}

// One Opus packet of inLength bytes to 16-bit PCM; returns the PCM size in bytes, or a negative
// Opus error. An empty packet asks for concealment of a lost one.
JNIEXPORT jint JNICALL JNI(decode)(JNIEnv *env, jobject self, jbyteArray in, jint inLength,
                                   jbyteArray out, jint outLength, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    int err = OPUS_OK;
    if (!h) return OPUS_INVALID_STATE;
    if (!h->dec) {
        h->dec = opus_decoder_create(h->rate, h->channels, &err);
        if (err != OPUS_OK) {
            h->dec = NULL;
            return err;
        }
    }
    jbyte *bits = inLength > 0 ? (*env)->GetByteArrayElements(env, in, NULL) : NULL;
    jbyte *pcm = (*env)->GetByteArrayElements(env, out, NULL);
    int samples = opus_decode(h->dec, (const unsigned char *) bits, inLength, (opus_int16 *) pcm,
                              outLength / 2 / h->channels, 0);
    if (bits) (*env)->ReleaseByteArrayElements(env, in, bits, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, pcm, 0);
    return samples < 0 ? samples : samples * h->channels * 2;
}
