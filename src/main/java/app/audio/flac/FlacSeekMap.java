package app.audio.flac;

import com.google.android.exoplayer2.extractor.BinarySearchSeeker;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.FlacFrameReader;
import com.google.android.exoplayer2.extractor.FlacStreamMetadata;
import com.google.android.exoplayer2.util.FlacConstants;

import java.io.IOException;



final class FlacSeekMap extends BinarySearchSeeker
{
  /**
   * frameStartMarker is the stream's frame start marker, which FlacSeekFinder checks each frame
   * header against.
   */
  public FlacSeekMap(FlacStreamMetadata streamInfo, int frameStartMarker, long firstFramePosition,
                     long inputLength)
  {
    super(
        streamInfo::getSampleNumber,
        new FlacSeekFinder(streamInfo, frameStartMarker),
        streamInfo.getDurationUs(),
        0L,
        streamInfo.totalSamples,
        firstFramePosition,
        inputLength,
        streamInfo.getApproxBytesPerFrame(),
        Math.max(FlacConstants.MIN_FRAME_HEADER_SIZE, streamInfo.minFrameSize));
  }

  /**
   * Finds seek points in a FLAC stream.
   */
  private static final class FlacSeekFinder implements BinarySearchSeeker.TimestampSeeker
  {

    private final FlacStreamMetadata streamInfo;
    private final int frameStartMarker;
    private final FlacFrameReader.SampleNumberHolder frameInfo;

    private FlacSeekFinder(FlacStreamMetadata streamInfo, int frameStartMarker)
    {
      this.streamInfo = streamInfo;
      this.frameStartMarker = frameStartMarker;
      this.frameInfo = new FlacFrameReader.SampleNumberHolder();
    }

    @Override
    public BinarySearchSeeker.TimestampSearchResult searchForTimestamp(ExtractorInput input, long targetSampleNumber)
        throws IOException
    {
      long searchStartPosition = input.getPosition();
      long firstFrameFirstSampleNumber = scanForFrame(input);
      long firstFramePosition = input.getPeekPosition();
      // Skip at least the minimum frame size before looking for the second frame.
      input.advancePeekPosition(Math.max(FlacConstants.MIN_FRAME_HEADER_SIZE, streamInfo.minFrameSize));
      // Read the second frame.
      long secondFrameFirstSampleNumber = scanForFrame(input);
      long secondFramePosition = input.getPeekPosition();

      // Three outcomes: the target lies before the first frame, between the two frames, or at or
      // after the second frame.
      if (firstFrameFirstSampleNumber <= targetSampleNumber && secondFrameFirstSampleNumber > targetSampleNumber)
      {
        // The target lies between the first and the second frame.
        return BinarySearchSeeker.TimestampSearchResult.targetFoundResult(firstFramePosition);
      }
      else if (secondFrameFirstSampleNumber <= targetSampleNumber)
      {
        // The target lies after the second frame.
        return BinarySearchSeeker.TimestampSearchResult.underestimatedResult(secondFrameFirstSampleNumber, secondFramePosition);
      }
      // The target lies before the first frame.
      return BinarySearchSeeker.TimestampSearchResult.overestimatedResult(firstFrameFirstSampleNumber, searchStartPosition);
    }

    @Override
    public void onSeekFinished()
    {
      BinarySearchSeeker.TimestampSeeker.super.onSeekFinished();
    }

    /**
     * Scans until the next frame.
     *
     * @return the frame's first sample index
     */
    private long scanForFrame(ExtractorInput input)
        throws IOException
    {
      // Advance one byte at a time until a frame header is found.
      while (input.getPeekPosition() < input.getLength() - FlacConstants.MIN_FRAME_HEADER_SIZE
          && !FlacFrameReader.checkFrameHeaderFromPeek(input, this.streamInfo, this.frameStartMarker, this.frameInfo))
      {
        input.advancePeekPosition(1);
      }
      if (input.getPeekPosition() < input.getLength() - FlacConstants.MIN_FRAME_HEADER_SIZE)
      {
        return frameInfo.sampleNumber;
      }
      else
      {
        // We've reached the end of the data.
        input.advancePeekPosition((int) (input.getLength() - input.getPeekPosition()));
        // Stands in as the sample number, so targets below it resolve before this point.
        return streamInfo.totalSamples;
      }
    }
  }
}
