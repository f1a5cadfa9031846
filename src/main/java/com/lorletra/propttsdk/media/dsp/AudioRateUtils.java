/*
 * Resamples and scales audio held in QueueElement buffers as 16-bit little-endian signed samples.
 * Each method builds a new byte array, stores it back into the same element and returns that
 * element. decimate keeps or averages samples for ratios 1.5, 2, 3 and 6, and upsample inserts
 * linearly interpolated samples for the same ratios. applyVolume multiplies every sample by a
 * factor. For any other ratio, decimate and upsample leave a zero-filled buffer of the scaled
 * length.
 */
package com.lorletra.propttsdk.media.dsp;

import com.lorletra.propttsdk.data.QueueElement;

public class AudioRateUtils {

    public static QueueElement applyVolume(QueueElement q, float scale)
    {
        // A scale of exactly 1.0 returns the element untouched, without copying.
        if(scale == 1.0f) return q;
        int length = q.bufferLen;
        byte sbuf[] = new byte[length];
        byte buf[] = q.buffer;

        int x = 0;
        int y = 0;

        while(y<length)
        {
            // The low byte is masked to unsigned and the high byte keeps its sign, so bytes 0x10,
            // 0x00 at scale 0.5 give 8; products outside the 16-bit range keep only their low 16
            // bits when written back.
            int value = (int)((buf[y]&0xff | buf[y+1]<<8)*scale);
            sbuf[x++] = (byte)(value&0xff);
            sbuf[x++] = (byte)((value&0xff00)>>8);
            y += 2;
        }

        q.buffer = sbuf;
        q.bufferLen = length;

        return q;

    }

    public static QueueElement decimate(QueueElement q, float rate) {
        int length = q.bufferLen;
        // The output size is bufferLen divided by the ratio and truncated, so bufferLen is
        // expected to be a whole multiple of the branch's group size of 6, 8, 12 or 24 bytes.
        byte sbuf[] = new byte[(int) (length / rate)];
        byte buf[] = q.buffer;


        // Every three input samples become two: the first is copied and the second is the midpoint
        // of the other two, so 100, 200, 300 become 100, 250.
        if (rate == 1.5f) {
            int x = 0;
            int y = 0;

            while (y < length) {
                int value2 = (buf[y + 2] & 0xff | buf[y + 3] << 8);
                int value3 = (buf[y + 4] & 0xff | buf[y + 5] << 8);

                int value = (value2) + (value3-value2) / 2;

                sbuf[x++] = buf[y + 0];
                sbuf[x++] = buf[y + 1];
                sbuf[x++] = (byte) (value & 0xff);
                sbuf[x++] = (byte) ((value & 0xff00) >> 8);


                y += 6;
            }
        }
        // Keeps samples 0 and 2 of every four, with no averaging; this is a separate if, but the
        // ratios differ, so at most one branch runs.
        if(rate == 2.0f)
        {
            int x = 0;
            int y = 0;

            while(y < length) {

                sbuf[x++] = buf[y + 0];
                sbuf[x++] = buf[y + 1];
                sbuf[x++] = buf[y + 4];
                sbuf[x++] = buf[y + 5];

                y += 8;
            }

        }
        else if(rate == 3.0f) {

            // Keeps samples 0 and 3 of every six.
            int x = 0;
            int y = 0;

            while(y < length) {
                sbuf[x++] = buf[y + 0];
                sbuf[x++] = buf[y + 1];
                sbuf[x++] = buf[y + 6];
                sbuf[x++] = buf[y + 7];

                y += 12;
            }

        }

        else if (rate == 6.0f) {

            // Keeps samples 0 and 6 of every twelve.
            int x = 0;
            int y = 0;

            while (y < length) {
                sbuf[x++] = buf[y + 0];
                sbuf[x++] = buf[y + 1];
                sbuf[x++] = buf[y + 12];
                sbuf[x++] = buf[y + 13];

                y += 24;
            }

        }
        q.buffer = sbuf;
        q.bufferLen = sbuf.length;
        return q;

    }

    public static QueueElement upsample(QueueElement q, float rate)
    {
        int length = q.bufferLen;
        // The output length is bufferLen times the ratio, truncated.
        int len = (int)(length * rate);
        byte sbuf[] = new byte[len];
        byte buf[] = q.buffer;

        if(rate == 1.5f)
        {

            // For 1.5 the output opens with sample 0, sample 1 and sample 1 again, and curr1
            // starts from that repeated sample.
            sbuf[0] = buf[0];
            sbuf[1] = buf[1];
            sbuf[2] = buf[2];
            sbuf[3] = buf[3];
            sbuf[4] = buf[2];
            sbuf[5] = buf[3];

            int ind = 4;
            int x = 6;

            int curr1 = sbuf[4]&0xff | sbuf[5]<<8;

            // Each pass consumes two input samples and writes three: a point one third of the way
            // from curr1 to the first of the pair, that sample, and the second of the pair, which
            // becomes curr1; so 0, 30, 60, 90 become 0, 30, 30, 40, 60, 90.
            while(ind < length) {
                int curr2 = buf[ind++] &0xff | buf[ind ++]<<8;
                int value = curr1 + (curr2 - curr1)/3;

                sbuf[x++] = (byte) (value&0xff);
                sbuf[x++] = (byte) ((value&0xff00)>>8);
                sbuf[x++] = buf[ind-2+0];
                sbuf[x++] = buf[ind-2+1];
                sbuf[x++] = buf[ind+0];
                sbuf[x++] = buf[ind+1];

                curr1 = buf[ind++]&0xff | buf[ind++]<<8;
            }
        }

        else if(rate == 2.0f)
        {

            // For 2.0 the first sample is written twice, then each later sample is preceded by the
            // midpoint from its predecessor, so 0, 10, 20 become 0, 0, 5, 10, 15, 20.
            sbuf[0] = buf[0];
            sbuf[1] = buf[1];
            sbuf[2] = buf[0];
            sbuf[3] = buf[1];

            int ind = 2;
            int x = 4;

            int curr1 = sbuf[2]&0xff | sbuf[3]<<8;

            while(ind < length) {
                int curr2 = buf[ind++] &0xff | buf[ind ++]<<8;
                int value = curr1 + (curr2 - curr1)/2;

                sbuf[x++] = (byte) (value&0xff);
                sbuf[x++] = (byte) ((value&0xff00)>>8);
                sbuf[x++] = buf[ind-2+0];
                sbuf[x++] = buf[ind-2+1];

                curr1 = curr2;
            }

        }
        else if(rate == 3.0f) {

            sbuf[0] = buf[0];
            sbuf[1] = buf[1];
            sbuf[2] = buf[0];
            sbuf[3] = buf[1];
            sbuf[4] = buf[0];
            sbuf[5] = buf[1];

            int ind = 2;
            int x = 6;

            // Each later sample is preceded by points at one and two thirds of the step from its
            // predecessor, so 0, 30 become 0, 0, 0, 10, 20, 30; integer division truncates toward
            // zero.
            int curr1 = buf[0]&0xff | buf[1]<<8;

            while(ind < length) {
                int curr2 = buf[ind++] &0xff | buf[ind ++]<<8;
                int value1 = curr1 + (curr2 - curr1)/3;
                int value2 = curr1 + (curr2 - curr1)*2/3;

                sbuf[x++] = (byte) (value1&0xff);
                sbuf[x++] = (byte) ((value1&0xff00)>>8);
                sbuf[x++] = (byte) (value2&0xff);
                sbuf[x++] = (byte) ((value2&0xff00)>>8);

                sbuf[x++] = buf[ind-2+0];
                sbuf[x++] = buf[ind-2+1];

                curr1 = curr2;
            }

        }

        else if(rate == 6.0f) {

            sbuf[0] = buf[0];
            sbuf[1] = buf[1];
            sbuf[2] = buf[0];
            sbuf[3] = buf[1];
            sbuf[4] = buf[0];
            sbuf[5] = buf[1];
            sbuf[6] = buf[0];
            sbuf[7] = buf[1];
            sbuf[8] = buf[0];
            sbuf[9] = buf[1];
            sbuf[10] = buf[0];
            sbuf[11] = buf[1];

            int ind = 2;
            int x = 12;

            // This follows the same scheme as the 3.0 branch, with five points at sixths of the
            // step after six copies of the first sample.
            int curr1 = buf[0]&0xff | buf[1]<<8;

            while(ind < length) {
                int curr2 = buf[ind++] &0xff | buf[ind ++]<<8;
                int value1 = curr1 + (curr2 - curr1)/6;
                int value2 = curr1 + (curr2 - curr1)*2/6;
                int value3 = curr1 + (curr2 - curr1)*3/6;
                int value4 = curr1 + (curr2 - curr1)*4/6;
                int value5 = curr1 + (curr2 - curr1)*5/6;

                sbuf[x++] = (byte) (value1&0xff);
                sbuf[x++] = (byte) ((value1&0xff00)>>8);
                sbuf[x++] = (byte) (value2&0xff);
                sbuf[x++] = (byte) ((value2&0xff00)>>8);
                sbuf[x++] = (byte) (value3&0xff);
                sbuf[x++] = (byte) ((value3&0xff00)>>8);
                sbuf[x++] = (byte) (value4&0xff);
                sbuf[x++] = (byte) ((value4&0xff00)>>8);
                sbuf[x++] = (byte) (value5&0xff);
                sbuf[x++] = (byte) ((value5&0xff00)>>8);

                sbuf[x++] = buf[ind-2+0];
                sbuf[x++] = buf[ind-2+1];

                curr1 = curr2;
            }

        }
        q.buffer = sbuf;
        q.bufferLen = sbuf.length;
        return q;

    }
}
