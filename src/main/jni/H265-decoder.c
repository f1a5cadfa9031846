// Native side of com.lorletra.propttsdk.media.codec.H265.H265Decoder: the H.264 decoder's code for
// H.265 (HEVC), over Debian's libavcodec.
// pkg-config: libavcodec libavutil
#define JNI(name) Java_com_lorletra_propttsdk_media_codec_H265_H265Decoder_##name
#define CODEC_ID AV_CODEC_ID_HEVC
#include "H264-decoder.c"
