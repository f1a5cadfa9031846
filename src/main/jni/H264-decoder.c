// Native side of com.lorletra.propttsdk.media.codec.H264.H264Decoder, over Debian's libavcodec:
// Annex B access units in, planar YUV 4:2:0 frames (I420) out. getInfo(): 8 width, 9 height,
// 12 the state of the last decode: 1000 a frame was written, 1001 the frame size is new (or larger
// than the output buffer) and is reported instead of a frame, 1002 no frame yet, 0 an error.
// pkg-config: libavcodec libavutil
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>

#ifndef JNI
#define JNI(name) Java_com_lorletra_propttsdk_media_codec_H264_H264Decoder_##name
#define CODEC_ID AV_CODEC_ID_H264
#endif

typedef struct {
    AVCodecContext *ctx;
    AVPacket *packet;
    AVFrame *frame;
    int width, height, state;
} Handle;

JNIEXPORT jlong JNICALL JNI(initialize)(JNIEnv *env, jobject self) {
    const AVCodec *codec = avcodec_find_decoder(CODEC_ID);
    if (!codec) return 0;
    Handle *h = calloc(1, sizeof(Handle));
    h->ctx = avcodec_alloc_context3(codec);
    h->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;  // each frame as soon as it is decoded
    if (avcodec_open2(h->ctx, codec, NULL) < 0) {
        avcodec_free_context(&h->ctx);
        free(h);
        return 0;
    }
    h->packet = av_packet_alloc();
    h->frame = av_frame_alloc();
    return (jlong) (intptr_t) h;
}

JNIEXPORT jint JNICALL JNI(uninitialize)(JNIEnv *env, jobject self, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    avcodec_free_context(&h->ctx);
    av_packet_free(&h->packet);
    av_frame_free(&h->frame);
    free(h);
    return 0;
}

JNIEXPORT jint JNICALL JNI(getInfo)(JNIEnv *env, jobject self, jint type, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (!h) return 0;
    switch (type) {
        case 8: return h->width;
        case 9: return h->height;
        case 12: return h->state;
        default: return 0;
    }
}

// Returns the bytes of the frame written, or 0.
JNIEXPORT jint JNICALL JNI(decode)(JNIEnv *env, jobject self, jbyteArray in, jint inLength,
                                   jbyteArray out, jint outLength, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (!h) return 0;
    h->state = 0;
    if (inLength <= 0 || av_new_packet(h->packet, inLength) < 0) return 0;
    (*env)->GetByteArrayRegion(env, in, 0, inLength, (jbyte *) h->packet->data);
    int ret = avcodec_send_packet(h->ctx, h->packet);
    av_packet_unref(h->packet);
    if (ret < 0) return 0;

    if (avcodec_receive_frame(h->ctx, h->frame) < 0) {  // low delay: a frame a packet
        h->state = 1002;
        return 0;
    }
    AVFrame *f = h->frame;
    int size = av_image_get_buffer_size(f->format, f->width, f->height, 1);
    if (size != f->width * f->height * 3 / 2) return 0;  // not 4:2:0
    if (f->width != h->width || f->height != h->height || size > outLength) {
        h->width = f->width;
        h->height = f->height;
        h->state = 1001;
        return 0;
    }
    jbyte *raw = (*env)->GetByteArrayElements(env, out, NULL);
    av_image_copy_to_buffer((uint8_t *) raw, outLength, (const uint8_t * const *) f->data, f->linesize,
                            f->format, f->width, f->height, 1);
    (*env)->ReleaseByteArrayElements(env, out, raw, 0);
    h->state = 1000;
    return size;
}
