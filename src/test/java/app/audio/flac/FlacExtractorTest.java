/*
 * Robolectric tests that run FlacExtractor over a bundled FLAC resource and over a non-FLAC
 * buffer. A combined extractor and track output records the format, seek map, sample times and
 * byte count; readAll drives the extractor to the end and reopens the input whenever the extractor
 * asks to seek. The first test checks frame timing, then seeks halfway and checks which frames
 * come back.
 */
package app.audio.flac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A FLAC file of 8000 samples at 8 kHz in blocks of 1024 (no seek table), made with Debian's flac. */
@RunWith(RobolectricTestRunner.class)
public class FlacExtractorTest {

    /** Keeps the track's format and the time of each sample (one FLAC frame each). */
    static class Output implements ExtractorOutput, TrackOutput {
        Format format;
        SeekMap seekMap;
        /**
         * One entry per sampleMetadata call, in the order the extractor emits them.
         */
        final List<Long> times = new ArrayList<>();
        /**
         * Total sample bytes consumed by both sampleData forms.
         */
        int bytes;

        @Override
        public TrackOutput track(int id, int type) {
            // Fails the test if the extractor declares any track that is not audio.
            assertEquals(C.TRACK_TYPE_AUDIO, type);
            return this;
        }

        @Override
        public void endTracks() {
        }

        @Override
        public void seekMap(SeekMap seekMap) {
            this.seekMap = seekMap;
        }

        @Override
        public void format(Format format) {
            this.format = format;
        }

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int part) throws IOException {
            byte[] skipped = new byte[length];
            // Reads into a throwaway buffer; read may be -1 at end of input, which Math.max keeps
            // out of the count while still returning it to the extractor.
            int read = input.read(skipped, 0, length);
            bytes += Math.max(read, 0);
            return read;
        }

        @Override
        public void sampleData(ParsableByteArray data, int length, int part) {
            data.skipBytes(length);
            bytes += length;
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
            // Every FLAC frame must be flagged as a key frame.
            assertEquals(C.BUFFER_FLAG_KEY_FRAME, flags);
            times.add(timeUs);
        }
    }

    private final byte[] file;

    public FlacExtractorTest() throws IOException {
        // Loaded from the test classpath once per test instance; each input then reads from this
        // array.
        file = getClass().getResourceAsStream("/flac/tone.flac").readAllBytes();
    }

    private ExtractorInput input(long position) throws IOException {
        ByteArrayDataSource source = new ByteArrayDataSource(file);
        source.open(new DataSpec(Uri.EMPTY, position, C.LENGTH_UNSET));
        // Passing the start offset makes the extractor see absolute file positions after a reopen.
        return new DefaultExtractorInput(source, position, file.length);
    }

    /** Reads to the end, following the extractor's seeks. */
    private void readAll(Extractor extractor, ExtractorInput input) throws IOException {
        PositionHolder seek = new PositionHolder();
        int result;
        while ((result = extractor.read(input, seek)) != Extractor.RESULT_END_OF_INPUT) {
            if (result == Extractor.RESULT_SEEK) {
                // The extractor cannot move the old input, so a fresh one is opened at the
                // requested byte.
                input = input(seek.position);
            }
        }
    }

    @Test
    public void extractsEveryFrameAndSeeks() throws IOException {
        FlacExtractor extractor = new FlacExtractor();
        // Sniffing consumes its own input, so reading starts over on a fresh input at 0.
        assertTrue(extractor.sniff(input(0)));
        Output output = new Output();
        extractor.init(output);
        readAll(extractor, input(0));

        assertEquals(8000, output.format.sampleRate);
        assertEquals(1, output.format.channelCount);
        // 8000 samples in blocks of 1024 give seven full frames and a last one of 832 samples.
        assertEquals(8, output.times.size());
        for (int frame = 0; frame < 8; frame++) {
            // Frame k starts at k times 1024 samples, e.g. frame 1 at 1024 / 8000 s, which is
            // 128000 µs.
            assertEquals(frame * 1024 * 1_000_000L / 8000, (long) output.times.get(frame));
        }
        assertTrue(output.seekMap.isSeekable());
        // 8000 samples at 8000 Hz last exactly one second.
        assertEquals(1_000_000L, output.seekMap.getDurationUs());

        // Half of the one-second duration.
        long target = 500_000L;
        long position = output.seekMap.getSeekPoints(target).first.position;
        // Cleared so only frames delivered after the seek are counted.
        output.times.clear();
        extractor.seek(position, target);
        readAll(extractor, input(position));
        // sample 4000 lies in the fourth frame (samples 3072 to 4095)
        assertEquals(3 * 1024 * 1_000_000L / 8000, (long) output.times.get(0));
        // Frames 3 through 7 remain, five in all; the first of them starts at 3072 samples, 384000
        // µs.
        assertEquals(5, output.times.size());
    }

    @Test
    public void otherDataIsNotFlac() throws IOException {
        byte[] wav = new byte[64];
        // A 64-byte buffer that starts with the RIFF tag and is otherwise zeros; sniff must reject
        // it.
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        ByteArrayDataSource source = new ByteArrayDataSource(wav);
        source.open(new DataSpec(Uri.EMPTY));
        assertFalse(new FlacExtractor().sniff(new DefaultExtractorInput(source, 0, wav.length)));
    }
}
