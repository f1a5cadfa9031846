// Native side of com.lorletra.propttsdk.media.tools.MP4Muxer, over Debian's libavformat: writes
// the Annex B video of a recording into an MP4 file. recordingMode 1 is H.265, else H.264 (the
// callers pass the channel's H.265 flag). writeVideoFrame takes the frame's size and its time in
// 90 kHz units after the frame, as ChannelMember passes them. The stream starts at the first key
// frame: its size is read from the parameter sets given to writeHeader (or the key frame's own),
// which also become the MP4's decoder configuration.
// pkg-config: libavformat libavcodec libavutil
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>

#define JNI(name) Java_com_lorletra_propttsdk_media_tools_MP4Muxer_##name

typedef struct {
    AVFormatContext *oc;
    AVStream *stream;
    enum AVCodecID codec;
    uint8_t *config;
    int configSize;
    int64_t lastDts;
} Handle;

JNIEXPORT jlong JNICALL JNI(open)(JNIEnv *env, jobject self, jstring fileName, jint recordingMode) {
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    Handle *h = calloc(1, sizeof(Handle));
    h->codec = recordingMode == 1 ? AV_CODEC_ID_HEVC : AV_CODEC_ID_H264;
    if (avformat_alloc_output_context2(&h->oc, NULL, "mp4", path) < 0
        || avio_open(&h->oc->pb, path, AVIO_FLAG_WRITE) < 0) {
        avformat_free_context(h->oc);
        free(h);
        h = NULL;
    }
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    return (jlong) (intptr_t) h;
}

JNIEXPORT jint JNICALL JNI(writeHeader)(JNIEnv *env, jobject self, jbyteArray sps, jint size, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (!h || !h->oc || h->stream || size <= 0) return -1;
    av_free(h->config);
    h->config = av_mallocz(size + AV_INPUT_BUFFER_PADDING_SIZE);
    h->configSize = size;
    (*env)->GetByteArrayRegion(env, sps, 0, size, (jbyte *) h->config);
    return 0;
}

// Makes the stream from the parameter sets and the first key frame, and writes the file header.
static int start(Handle *h, const uint8_t *key, int size) {
    if (!h->config) {
        h->config = av_mallocz(size + AV_INPUT_BUFFER_PADDING_SIZE);
        memcpy(h->config, key, size);
        h->configSize = size;
    }
    int length = h->configSize + size;
    uint8_t *data = av_mallocz(length + AV_INPUT_BUFFER_PADDING_SIZE), *unit;
    memcpy(data, h->config, h->configSize);
    memcpy(data + h->configSize, key, size);
    AVCodecParserContext *parser = av_parser_init(h->codec);
    AVCodecContext *ctx = avcodec_alloc_context3(NULL);
    int unitSize, off = 0;
    while (off < length) {
        int used = av_parser_parse2(parser, ctx, &unit, &unitSize, data + off, length - off,
                                    AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
        if (used <= 0) break;
        off += used;
    }
    av_parser_parse2(parser, ctx, &unit, &unitSize, NULL, 0, AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
    int width = parser->width, height = parser->height;
    av_parser_close(parser);
    avcodec_free_context(&ctx);
    av_free(data);
    if (width <= 0 || height <= 0) return -1;

    h->stream = avformat_new_stream(h->oc, NULL);
    AVCodecParameters *par = h->stream->codecpar;
    par->codec_type = AVMEDIA_TYPE_VIDEO;
    par->codec_id = h->codec;
    par->width = width;
    par->height = height;
    par->extradata = av_mallocz(h->configSize + AV_INPUT_BUFFER_PADDING_SIZE);
    memcpy(par->extradata, h->config, h->configSize);
    par->extradata_size = h->configSize;
    h->stream->time_base = (AVRational) {1, 90000};
    h->lastDts = AV_NOPTS_VALUE;
    return avformat_write_header(h->oc, NULL) < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL JNI(writeVideoFrame)(JNIEnv *env, jobject self, jboolean isKeyFrame, jbyteArray frame,
                                            jint size, jint timestamp, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (!h || !h->oc || size <= 0) return -1;
    AVPacket *packet = av_packet_alloc();
    if (av_new_packet(packet, size) < 0) {
        av_packet_free(&packet);
        return -1;
    }
    (*env)->GetByteArrayRegion(env, frame, 0, size, (jbyte *) packet->data);
    int ret = 0;
    if (!h->stream && (!isKeyFrame || start(h, packet->data, size) < 0)) ret = -1;
    if (ret == 0) {
        int64_t dts = av_rescale_q(timestamp, (AVRational) {1, 90000}, h->stream->time_base);
        if (h->lastDts != AV_NOPTS_VALUE && dts <= h->lastDts) dts = h->lastDts + 1;
        h->lastDts = packet->pts = packet->dts = dts;
        packet->stream_index = h->stream->index;
        if (isKeyFrame) packet->flags |= AV_PKT_FLAG_KEY;
        ret = av_write_frame(h->oc, packet) < 0 ? -1 : 0;
    }
    av_packet_free(&packet);
    return ret;
}

// Finishes the file. The handle stays (MP4Muxer keeps it and may close again) and is only marked
// closed. Returns 0 when the file holds video.
JNIEXPORT jint JNICALL JNI(close)(JNIEnv *env, jobject self, jlong handle) {
    Handle *h = (Handle *) (intptr_t) handle;
    if (!h || !h->oc) return -1;
    int ret = h->stream && av_write_trailer(h->oc) == 0 ? 0 : -1;
    avio_closep(&h->oc->pb);
    avformat_free_context(h->oc);
    h->oc = NULL;
    h->stream = NULL;
    av_freep(&h->config);
    return ret;
}
