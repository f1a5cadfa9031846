// Native side of com.lorletra.propttsdk.media.codec.codec2.codec2Decoder: the encoder's source with
// decode in place of encode, over Debian's libcodec2, in the encoder's mode.
// pkg-config: codec2
#define JNI(name) Java_com_lorletra_propttsdk_media_codec_codec2_codec2Decoder_##name
#define DECODER
#include "Codec2Encoder.c"
