/*
 * Writes the decoder test's H.264 packets into an MP4 file through MP4Muxer and then inspects the
 * file's bytes. Packet 0 (the parameter sets) goes in as the header and the rest as frames, in the
 * order open, writeHeader, writeVideoFrame for each frame, then close. The checks then look for
 * MP4 box type names in the raw file.
 */
package com.lorletra.propttsdk.media.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorletra.propttsdk.media.codec.H264DecoderTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Video recording as ChannelMember drives MP4Muxer: open, parameter sets, frames with 90 kHz times, close. */
@RunWith(RobolectricTestRunner.class)
public class MP4MuxerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordsH264FramesIntoAnMp4File() throws Exception {
        List<byte[]> packets = H264DecoderTest.packets();
        File file = new File(folder.getRoot(), "record.mp4");
        MP4Muxer muxer = new MP4Muxer();
        assertEquals(0, muxer.openFile(file.getPath(), 0));
        muxer.writeHeader(packets.get(0), packets.get(0).length);
        for (int i = 1; i < packets.size(); i++)
            assertEquals(0, muxer.writeVideoFrame(i == 1 ? 1 : 0, packets.get(i), packets.get(i).length, (i - 1) * 6000));
        assertEquals(0, muxer.close());
        // the handle stays after close: a second close is refused without harm
        assertEquals(-1, muxer.close());

        // ISO-8859-1 maps each byte to exactly one char, so box names can be searched as text and
        // the string's length equals the file's length.
        String mp4 = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(mp4.startsWith("ftyp", 4));
        assertTrue(mp4.contains("avcC") && mp4.contains("moov"));
        // the samples of the four frames, with the key frame in its own sync sample box
        assertTrue(mp4.contains("stss"));
        // The file must be larger than the summed packet bytes, because it holds the frames and
        // parameter sets plus the boxes and tables around them.
        assertTrue(mp4.length() > packets.stream().mapToInt(p -> p.length).sum());
    }
}
