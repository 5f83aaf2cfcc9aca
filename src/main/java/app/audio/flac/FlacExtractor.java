package app.audio.flac;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.FlacFrameReader;
import com.google.android.exoplayer2.extractor.FlacMetadataReader;
import com.google.android.exoplayer2.extractor.FlacSeekTableSeekMap;
import com.google.android.exoplayer2.extractor.FlacStreamMetadata;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.FlacConstants;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

public final class FlacExtractor implements Extractor
{
  /**
   * Flags for the extractor.
   */
  private static final int FLAG_DISABLE_ID3_METADATA = 0x1;
  /**
   * Filled in state 1 and later passed with metadata to build the track format.
   */
  private final byte[] streamInfoBuffer = new byte[FlacConstants.STREAM_MARKER_SIZE + FlacConstants.STREAM_INFO_BLOCK_SIZE];
  // Temporary arrays.
  private final ParsableByteArray buffer = new ParsableByteArray(new byte[32768], 0);
  private final FlacFrameReader.SampleNumberHolder frameHeader;
  private final boolean skipId3Tag;
  /**
   * Current state of this extractor, from 0 to 5.
   */
  private int state;
  private ExtractorOutput extractorOutput;
  private TrackOutput trackOutput;
  private Metadata metadata;
  private FlacStreamMetadata streamInfo;
  private int minFrameSize;
  private int frameStartMarker;
  private int currentFrameBytesWritten;
  private FlacSeekMap seekMap;
  private long currentFrameFirstSampleNumber;

  public FlacExtractor()
  {
    this(0);
  }

  public FlacExtractor(int flags)
  {
    this.skipId3Tag = (flags & FLAG_DISABLE_ID3_METADATA) != 0;
    this.frameHeader = new FlacFrameReader.SampleNumberHolder();
    state = 0;
  }

  @Override
  public boolean sniff(ExtractorInput input)
      throws IOException
  {
    FlacMetadataReader.peekId3Metadata(input, false);
    return FlacMetadataReader.checkAndPeekStreamMarker(input);
  }

  @Override
  public void init(ExtractorOutput output)
  {
    this.extractorOutput = output;
    this.trackOutput = extractorOutput.track(0, C.TRACK_TYPE_AUDIO);
    extractorOutput.endTracks();
  }

  @Override
  public void seek(long position, long timeUs)
  {
    if (position == 0)
    {
      // Seeking to position 0 restarts parsing from the ID3 step.
      state = 0;
    }
    else
    {
      if (seekMap != null)
      {
        seekMap.setSeekTargetUs(timeUs);
      }
    }
    // A non-zero target forces readFrames to locate the frame start before reading any frames.
    currentFrameFirstSampleNumber = timeUs != 0 ? -1L : 0L;
    currentFrameBytesWritten = 0;
    buffer.reset(0);
  }

  @Override
  public void release()
  {
    // Do nothing
  }

  /**
   * Finds the frame sync code pattern in {@code data} from the data's current position. If the frame
   * is found then {@link ParsableByteArray#getPosition()} points to the start of the frame when this method
   * returns. If no frame is found, the position is set to the end of the data when the end of the
   * input was reached, and otherwise to where the search stopped.
   *
   * @param data   The array to search.
   * @param foundEndOfInput Whether the end of the input was reached, in which case this method
   *                        searches up to the end of the data.
   * @return The first sample number of the found frame, or -1 if no frame was found.
   */
  private long findFrame(ParsableByteArray data, boolean foundEndOfInput)
  {
    Assertions.checkNotNull(streamInfo);

    int index = data.getPosition();
    // Leaves a 16-byte margin so a header check never runs past the data; the tail is kept for the
    // next call.
    for (; index <= data.limit() - FlacConstants.MAX_FRAME_HEADER_SIZE; index++)
    {
      data.setPosition(index);
      if (FlacFrameReader.checkAndReadFrameHeader(data, streamInfo, frameStartMarker, frameHeader))
      {
        data.setPosition(index);
        return frameHeader.sampleNumber;
      }
    }
    if (foundEndOfInput)
    {
      // At end of input, frames down to minFrameSize bytes are checked.
      for (; index <= data.limit() - minFrameSize; index++)
      {
        data.setPosition(index);
        boolean sync = false;
        try
        {
          sync = FlacFrameReader.checkAndReadFrameHeader(data, streamInfo, frameStartMarker, frameHeader);
        }
        catch (IndexOutOfBoundsException e)
        {
          // A truncated frame header counts as no match.
        }
        if (data.getPosition() <= data.limit() && sync)
        {
          data.setPosition(index);
          return frameHeader.sampleNumber;
        }
      }
      // Nothing found at end of input: every byte is consumed.
      data.setPosition(data.limit());
    }
    else
    {
      data.setPosition(index);
    }

    return -1L;
  }


    /* Private methods. */

  private void outputSeekMap(ExtractorInput input)
      throws IOException
  {
    // Must be set before createSeekMap, which passes it to FlacSeekMap.
    frameStartMarker = FlacMetadataReader.getFrameStartMarker(input);
    Util.castNonNull(extractorOutput).seekMap(createSeekMap(input.getPosition(), input.getLength()));
    state = 5;
  }

  private SeekMap createSeekMap(long firstFramePosition, long inputLength)
  {
    Assertions.checkNotNull(streamInfo);
    FlacStreamMetadata streamInfo = this.streamInfo;
    // Three paths: FlacSeekTableSeekMap when streamInfo.seekTable is present, FlacSeekMap when the input length and
    // streamInfo.totalSamples are known, otherwise one built from streamInfo.getDurationUs().
    if (streamInfo.seekTable != null)
    {
      return new FlacSeekTableSeekMap(streamInfo, firstFramePosition);
    }
    else if (inputLength != -1L && streamInfo.totalSamples > 0)
    {
      // Try seeking to get the length of the stream in samples.
      seekMap =
          new FlacSeekMap(
              streamInfo,
              frameStartMarker,
              firstFramePosition,
              inputLength);
      return seekMap.getSeekMap();
    }
    return new SeekMap.Unseekable(streamInfo.getDurationUs());
  }

  private int readFrames(ExtractorInput input, PositionHolder seekPosition)
      throws IOException
  {
    Assertions.checkNotNull(trackOutput);
    Assertions.checkNotNull(streamInfo);

    // A pending seek is resolved first, before any frame data is read.
    if (seekMap != null && seekMap.isSeeking())
    {
      return seekMap.handlePendingSeek(input, seekPosition);
    }
    if (currentFrameFirstSampleNumber == -1L)
    {
      currentFrameFirstSampleNumber = FlacFrameReader.getFirstSampleNumber(input, streamInfo);
      return 0;
    }

    int limit = buffer.limit();
    boolean readFullBuffer = false;
    if (limit < 32768)
    {
      int bytesRead = input.read(buffer.getData(), limit,
          32768 - limit);
      // -1 means end of input, so the search may scan up to the last byte.
      readFullBuffer = bytesRead == -1;
      if (!readFullBuffer)
      {
        buffer.setLimit(limit + bytesRead);
      }
      else if (buffer.bytesLeft() == 0)
      {
        // End of input with nothing buffered: emit the last frame and finish.
        outputFrameTimestamp();
        return -1;
      }
    }
    int originalPosition = buffer.getPosition();
    // Skips the current frame's first minFrameSize bytes so its own header is not matched again.
    if (currentFrameBytesWritten < minFrameSize)
    {
      buffer.skipBytes(Math.min(minFrameSize - currentFrameBytesWritten, buffer.bytesLeft()));
    }

    long nextFrameFirstSampleNumber = findFrame(buffer, readFullBuffer);
    // Bytes up to the next sync point, or up to where the search stopped, belong to the current
    // frame.
    int bytesWrittenCount = buffer.getPosition() - originalPosition;
    buffer.setPosition(originalPosition);
    trackOutput.sampleData(buffer, bytesWrittenCount);
    currentFrameBytesWritten += bytesWrittenCount;

    if (nextFrameFirstSampleNumber != -1L)
    {
      // Emits the previous frame with its accumulated size before the new frame starts.
      outputFrameTimestamp();
      currentFrameBytesWritten = 0;
      currentFrameFirstSampleNumber = nextFrameFirstSampleNumber;
    }
    // Move the unread bytes to the start of the buffer when only a few remain.
    if (buffer.bytesLeft() < FlacConstants.MAX_FRAME_HEADER_SIZE)
    {
      System.arraycopy(
          buffer.getData(),
          buffer.getPosition(),
          buffer.getData(),
          0,
          buffer.bytesLeft());
      buffer.reset(buffer.bytesLeft());
    }
    return 0;
  }

  private void outputFrameTimestamp()
  {
    // Convert the frame's first sample number to microseconds.
    long timeUs = currentFrameFirstSampleNumber * 1000000L / Util.castNonNull(streamInfo).sampleRate;
    // One sample spanning the whole frame, marked with flag 1.
    Util.castNonNull(trackOutput).sampleMetadata(timeUs, C.BUFFER_FLAG_KEY_FRAME, currentFrameBytesWritten, 0, null);
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition)
      throws IOException
  {
    switch (state)
    {
      case 0:
        readId3Metadata(input);
        return 0;
      case 1:
        readStreamInfoBuffer(input);
        return 0;
      case 2:
        skipOptionalMetadata(input);
        return 0;
      case 3:
        parseStreamInfo(input);
        return 0;
      case 4:
        outputSeekMap(input);
        return 0;
      case 5:
        return readFrames(input, seekPosition);
      default:
        throw new IllegalStateException();
    }
  }

  private void readId3Metadata(ExtractorInput input)
      throws IOException
  {
    metadata = FlacMetadataReader.readId3Metadata(input, !skipId3Tag);
    state = 1;
  }

  private void readStreamInfoBuffer(ExtractorInput input)
      throws IOException
  {
    input.peekFully(streamInfoBuffer, 0, streamInfoBuffer.length);
    input.resetPeekPosition();
    state = 2;
  }

  private void skipOptionalMetadata(ExtractorInput input)
      throws IOException
  {
    FlacMetadataReader.readStreamMarker(input);
    state = 3;
  }

  private void parseStreamInfo(ExtractorInput input)
      throws IOException
  {
    FlacMetadataReader.FlacStreamMetadataHolder streamInfoHolder =
        new FlacMetadataReader.FlacStreamMetadataHolder(streamInfo);
    boolean lastStreamInfoBlock = false;
    while (!lastStreamInfoBlock)
    {
      // Blocks are read until one flags itself as the last; streamInfo is updated after each
      // block.
      lastStreamInfoBlock = FlacMetadataReader.readMetadataBlock(input, streamInfoHolder);
      streamInfo = Util.castNonNull(streamInfoHolder.flacStreamMetadata);
    }

    Assertions.checkNotNull(streamInfo);
    // Never below 6, the same floor used by FlacSeekMap.
    minFrameSize = Math.max(streamInfo.minFrameSize, FlacConstants.MIN_FRAME_HEADER_SIZE);

    Util.castNonNull(trackOutput).format(
        streamInfo.getFormat(streamInfoBuffer, metadata));
    state = 4;
  }
}
