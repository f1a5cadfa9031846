/*
 * Video only: init, uninit and configureAudio do nothing, and getCodecInformation returns an empty
 * array. configureVideo stores the config, and encode2 reads its size and quality on every frame.
 * encode2 overwrites the input element's buffer with the JPEG and passes that same element to the
 * callback, returning the JPEG length or -1.
 */
package codec4128;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.CodecEncoder;
import com.lorletra.propttsdk.media.codec.EncodeCallback;
import com.lorletra.propttsdk.media.codec.VideoConfig;

import java.io.ByteArrayOutputStream;

/**
 * Codec 4128 (MJPEG): each NV21 camera preview frame of the configured size becomes one JPEG at
 * the configured quality.
 */
public class Type4128Encoder extends CodecEncoder {

    @Override
    public int init() {
        return 0;
    }

    @Override
    public int uninit() {
        return 0;
    }

    @Override
    public int encode2(QueueElement input, EncodeCallback callback) {
        int width = videoConfig.getWidth();
        int height = videoConfig.getHeight();
        // NV21 needs width*height luma bytes plus half as many chroma bytes; for example, 640 x
        // 480 needs 460,800. A shorter or missing buffer is rejected before YuvImage sees it.
        if (input.buffer == null || input.buffer.length < width * height * 3 / 2)
            return -1;

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        YuvImage image = new YuvImage(input.buffer, ImageFormat.NV21, width, height, null);
        // A quality of 0 or less falls back to 80; a failed compression returns -1 and leaves the
        // input untouched.
        if (!image.compressToJpeg(new Rect(0, 0, width, height), videoConfig.getQuality() > 0 ? videoConfig.getQuality() : 80, jpeg))
            return -1;

        input.buffer = jpeg.toByteArray();
        input.bufferLen = input.buffer.length;
        callback.onEncoded(codec, input);
        return input.bufferLen;
    }

    @Override
    public int configureAudio(AudioConfig ac) {
        return 0;
    }

    @Override
    public int configureVideo(VideoConfig vc) {
        videoConfig = vc;
        return 0;
    }

    @Override
    public byte[] getCodecInformation() {
        return new byte[0];
    }
}
