/*
 * Base type for decoders, with their factory. createDecoder maps a codec id to an implementation,
 * sets the id and runs init; for 8224 and 12320 the hw flag picks between two implementations.
 * Subclasses decode one QueueElement per call and may hand results to the DecodeCallback. playView
 * and codecInfo serve video subclasses that render to a view or reconfigure from saved stream
 * data.
 */
package com.lorletra.propttsdk.media.codec;

import android.view.TextureView;

import codec4128.Type4128Decoder;
import hevcdecoder.FallbackVideoDecoder;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.H264.AndroidH264Decoder;
import com.lorletra.propttsdk.media.codec.H264.H264Decoder;
import com.lorletra.propttsdk.media.codec.H265.H265Decoder;
import com.lorletra.propttsdk.media.codec.codec2.codec2Decoder;
import com.lorletra.propttsdk.media.codec.opus.opusDecoder;

public abstract class MCDecoder extends BaseCodec {

    protected byte[] codecInfo = null;
    protected TextureView playView;

    public static MCDecoder createDecoder(int codec, boolean hw) {
        MCDecoder decoder = null;
        switch (codec) {
            case 17:
                decoder = new opusDecoder();
                break;
            case 8224:
                // hw true selects H264Decoder, which uses native libraries; false selects
                // AndroidH264Decoder, which uses MediaCodec.
                if (hw) decoder = new H264Decoder();
                else decoder = new AndroidH264Decoder();
                break;
            case 12320:
                if (hw) decoder = new H265Decoder();
                else decoder = new FallbackVideoDecoder();
                break;
            case 20:
                decoder = new codec2Decoder();
                break;
            case 18:
                decoder = new opusDecoder();
                break;
            case 4128:
                decoder = new Type4128Decoder();
                break;
            default:
                break;
        }
        // Unknown ids return null without init, and releaseDecoder accepts that null.
        if (decoder != null) {
            decoder.codec = codec;
            decoder.init();
        }
        return decoder;
    }

    public static void releaseDecoder(MCDecoder decoder) {
        if (decoder != null)
            decoder.uninit();
    }

    @Override
    public int init() {
        return 0;
    }

    @Override
    public int uninit() {
        return 0;
    }

    @Override
    public int flush() {
        return 0;
    }

    public abstract int decode(int ssrc, QueueElement streamBuffer, DecodeCallback dc);

    @Override
    public byte[] getCodecInformation() {
        // Empty array by default, while both H.264 subclasses shown return null.
        return new byte[0];
    }

    @Override
    public int configureAudio(AudioConfig ac) {
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig vc) {
        return 0;
    }

    public void setPlayView(TextureView view) {
        playView = view;
    }

    public TextureView getPlayView() {
        return playView;
    }

    public byte[] getCodecInfo() {
        return codecInfo;
    }

    public void setCodecInfo(byte[] info) {
        codecInfo = info;
    }
}
