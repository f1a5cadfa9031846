// Native side of com.lorletra.propttsdk.media.dsp.Denoiser: noise suppression of 16-bit mono PCM
// with the preprocessor of Debian's libspeexdsp, in 10 ms frames at the rate that configure()
// gives (16 kHz until then).
// pkg-config: speexdsp
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_preprocess.h>

#ifndef JNI
#define JNI(name) Java_com_lorletra_propttsdk_media_dsp_Denoiser_##name
#endif

typedef struct {
    SpeexPreprocessState *state;
    int rate;
} Handle;

JNIEXPORT jlong JNICALL JNI(initialize)(JNIEnv *env, jobject self) {
    Handle *h = calloc(1, sizeof(Handle));
    h->rate = 16000;
    return (jlong) (intptr_t) h;
}

JNIEXPORT jint JNICALL JNI(uninitialize)(JNIEnv *env, jobject self, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (h->state) speex_preprocess_state_destroy(h->state);
    free(h);
    return 0;
}

// the mode is the sample rate
JNIEXPORT jint JNICALL JNI(configure)(JNIEnv *env, jobject self, jint rate, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (!h || rate < 100) return -1;
    h->rate = rate;
    if (h->state) speex_preprocess_state_destroy(h->state);
    h->state = NULL;
    return 0;
}

// Writes the denoised samples of the shorter of the two buffers; a tail shorter than a frame is
// copied as it is. Returns the bytes written, or -1.
JNIEXPORT jint JNICALL JNI(denoise)(JNIEnv *env, jobject self, jbyteArray in, jint inLength,
                                    jbyteArray out, jint outLength, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (!h) return -1;
    int frame = h->rate / 100;
    if (!h->state) {
        h->state = speex_preprocess_state_init(frame, h->rate);
#ifdef VOICE_ONLY
        // voice from a speech probability of 80 %, kept down to 65 %: steady noise stays lower
        int on = 1, start = 80, keep = 65;
        speex_preprocess_ctl(h->state, SPEEX_PREPROCESS_SET_VAD, &on);
        speex_preprocess_ctl(h->state, SPEEX_PREPROCESS_SET_PROB_START, &start);
        speex_preprocess_ctl(h->state, SPEEX_PREPROCESS_SET_PROB_CONTINUE, &keep);
#endif
    }
    int length = (inLength < outLength ? inLength : outLength) & ~1;
    jbyte *pcm = (*env)->GetByteArrayElements(env, out, NULL);
    (*env)->GetByteArrayRegion(env, in, 0, length, pcm);
    for (int off = 0; off + frame <= length / 2; off += frame) {
        spx_int16_t *samples = (spx_int16_t *) pcm + off;
        int voice = speex_preprocess_run(h->state, samples);
#ifdef VOICE_ONLY
        if (!voice) memset(samples, 0, frame * sizeof(spx_int16_t));
#endif
        (void) voice;
    }
    (*env)->ReleaseByteArrayElements(env, out, pcm, 0);
    return length;
}
