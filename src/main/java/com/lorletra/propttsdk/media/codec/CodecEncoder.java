/*
 * Base type for encoders, with a factory that maps a numeric codec id to a concrete encoder. For
 * ids 17, 18, 20 and 4128 the encoder is created, given its id and initialised. Ids 8224 and 12320
 * return early with only the id set, so init is left to the caller. Unknown ids give null, which
 * releaseEncoder tolerates. Subclasses implement encode2 and the configure methods; flush is a
 * no-op returning 0 unless overridden.
 */
package com.lorletra.propttsdk.media.codec;

import codec4128.Type4128Encoder;
import hevcencoder.H265Encoder;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.H264.H264NativeEncoder;
import com.lorletra.propttsdk.media.codec.codec2.codec2Encoder;
import com.lorletra.propttsdk.media.codec.opus.opusEncoder;

public abstract class CodecEncoder extends BaseCodec {
	
	public static CodecEncoder createEncoder(int codec) {
		CodecEncoder encoder = null;
		switch(codec)
		{
            case 17:
                encoder = new opusEncoder();
                break;
              case 8224:
                // video encoders are returned without init()
                encoder = new H264NativeEncoder();
                encoder.codec = codec;
                return encoder;
            case 12320:
                encoder = new H265Encoder();
                encoder.codec = codec;
                return encoder;
            case 4128:
                encoder = new Type4128Encoder();
                break;
            case 20:
                encoder = new codec2Encoder();
                break;
            case 18:
                encoder = new opusEncoder();
                break;
            default:
                break;
        }
	    // The return code of init is ignored, so an encoder whose init failed is still returned.
	    if (encoder != null) {
	        encoder.codec = codec;
	        encoder.init();
	    }
		return encoder;
	}
	
	public static void releaseEncoder(CodecEncoder encoder) {
		if(encoder != null)
			encoder.uninit();
	}

    @Override
    public abstract int uninit();

    @Override
    public int flush() {
        return 0;
    }

    public abstract int encode2(QueueElement streamBuffer, EncodeCallback context);
	
	public abstract int configureAudio(AudioConfig ac);
	
	public abstract int configureVideo(VideoConfig vc);
}
