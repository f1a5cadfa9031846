// Native side of com.lorletra.propttsdk.media.codec.codec2.codec2Encoder, over Debian's libcodec2
// (8 kHz mono). The bit rate picks the mode: 3200 bit/s from 3200 up, else 2400; both take 20 ms
// (160 samples) a frame. Codec2Decoder.c builds the decoder from this source, so the two agree on
// the mode.
// pkg-config: codec2
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <codec2.h>

#ifndef JNI
#define JNI(name) Java_com_lorletra_propttsdk_media_codec_codec2_codec2Encoder_##name
#endif

typedef struct {
    struct CODEC2 *codec;
    int bitrate;
} Handle;

JNIEXPORT jlong JNICALL JNI(initialize)(JNIEnv *env, jobject self) {
    Handle *h = calloc(1, sizeof(Handle));
    h->bitrate = 2400;
    return (jlong) (intptr_t) h;
}

JNIEXPORT jint JNICALL JNI(uninitialize)(JNIEnv *env, jobject self, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (h->codec) codec2_destroy(h->codec);
    free(h);
    return 0;
}

// type 1 is the bit rate; the sample rate (4) and channel count (5) of Codec2 are fixed
JNIEXPORT jint JNICALL JNI(configure)(JNIEnv *env, jobject self, jint type, jint value, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (!h) return -1;
    if (type != 1) return 0;
    h->bitrate = value;
    if (h->codec) codec2_destroy(h->codec);
    h->codec = NULL;
    return 0;
}

// the codec of the configured mode, made on first use
static struct CODEC2 *codec(Handle *h) {
    if (!h->codec) h->codec = codec2_create(h->bitrate >= 3200 ? CODEC2_MODE_3200 : CODEC2_MODE_2400);
    return h->codec;
}

#ifdef DECODER
// Decodes each whole frame of the packet; returns the 16-bit PCM size in bytes, or -1.
JNIEXPORT jint JNICALL JNI(decode)(JNIEnv *env, jobject self, jbyteArray in, jint inLength,
                                   jbyteArray out, jint outLength, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (!h || !codec(h)) return -1;
    int spf = codec2_samples_per_frame(h->codec), bpf = codec2_bytes_per_frame(h->codec);
    int frames = inLength / bpf;
    if (frames * spf * 2 > outLength) frames = outLength / 2 / spf;
    jbyte *bits = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *pcm = (*env)->GetByteArrayElements(env, out, NULL);
    for (int i = 0; i < frames; i++)
        codec2_decode(h->codec, (short *) pcm + i * spf, (unsigned char *) bits + i * bpf);
    (*env)->ReleaseByteArrayElements(env, in, bits, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, pcm, 0);
    return frames * spf * 2;
}
#else
// Encodes each whole frame of the 16-bit PCM; returns the encoded size in bytes, or -1.
JNIEXPORT jint JNICALL JNI(encode)(JNIEnv *env, jobject self, jbyteArray in, jint inLength,
                                   jbyteArray out, jint outLength, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (!h || !codec(h)) return -1;
    int spf = codec2_samples_per_frame(h->codec), bpf = codec2_bytes_per_frame(h->codec);
    int frames = inLength / 2 / spf;
    if (frames * bpf > outLength) frames = outLength / bpf;
    jbyte *pcm = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *bits = (*env)->GetByteArrayElements(env, out, NULL);
    for (int i = 0; i < frames; i++)
        codec2_encode(h->codec, (unsigned char *) bits + i * bpf, (short *) pcm + i * spf);
    (*env)->ReleaseByteArrayElements(env, in, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, bits, 0);
    return frames * bpf;
}
#endif
