/*
 * Replaces the element's JPEG bytes in place with raw pixels and hands the same element to the
 * callback. The return value is the pixel byte count, or -1 when the data is not a decodable
 * image.
 */
package codec4128;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;

import java.nio.ByteBuffer;

/**
 * Codec 4128 (MJPEG): each JPEG frame becomes packed RGBA pixels (colour format 2), the form the
 * video renderer draws for this codec; the frame size goes to the video config.
 */
public class Type4128Decoder extends MCDecoder {

    @Override
    public int decode(int ssrc, QueueElement streamBuffer, DecodeCallback dc) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(streamBuffer.buffer, 0, streamBuffer.bufferLen);
        if (bitmap == null)
            return -1;

        // Other configs are copied to ARGB_8888, so every frame has 4 bytes per pixel.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        // The buffer size is the bitmap's byte count; for example, 640 x 480 gives 1,228,800
        // bytes.
        ByteBuffer rgba = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(rgba);

        // The size is taken from each frame, so the config follows a stream whose resolution
        // changes between frames.
        videoConfig.setWidth(bitmap.getWidth());
        videoConfig.setHeight(bitmap.getHeight());
        videoConfig.setColorFormat(2);
        streamBuffer.buffer = rgba.array();
        streamBuffer.bufferLen = streamBuffer.buffer.length;
        dc.onDecoded(ssrc, codec, streamBuffer);
        return streamBuffer.bufferLen;
    }
}
