package app.audio.flac;

import com.google.android.exoplayer2.extractor.BinarySearchSeeker;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.FlacFrameReader;
import com.google.android.exoplayer2.extractor.FlacStreamMetadata;

import java.io.IOException;



final class FlacSeekMap extends BinarySearchSeeker
{
  /**
   * The constructor's second argument reaches FlacSeekFinder as trackIndex; FlacExtractor passes
   * maxFrameSize here.
   */
  public FlacSeekMap(FlacStreamMetadata streamInfo, int firstFrameOffset, long firstFramePosition,
                     long inputLength)
  {
    super(
        streamInfo::getSampleNumber,
        new FlacSeekFinder(streamInfo, firstFrameOffset),
        streamInfo.getDurationUs(),
        0L,
        streamInfo.totalSamples,
        firstFramePosition,
        inputLength,
        streamInfo.getApproxBytesPerFrame(),
        Math.max(6, streamInfo.minFrameSize));
  }

  /**
   * Finds seek points in a FLAC stream.
   */
  private static final class FlacSeekFinder implements BinarySearchSeeker.TimestampSeeker
  {

    private final FlacStreamMetadata streamInfo;
    private final int trackIndex;
    private final FlacFrameReader.SampleNumberHolder frameInfo;

    private FlacSeekFinder(FlacStreamMetadata streamInfo, int trackIndex)
    {
      this.streamInfo = streamInfo;
      this.trackIndex = trackIndex;
      this.frameInfo = new FlacFrameReader.SampleNumberHolder();
    }

    /**
     * timeUs is compared directly with sample numbers below, so here it is in sample units.
     */
    @Override
    public BinarySearchSeeker.TimestampSearchResult searchForTimestamp(ExtractorInput input, long timeUs)
        throws IOException
    {
      long searchStartPosition = input.getPosition();
      long firstFrameFirstSampleNumber = scanForFrame(input);
      long firstFramePosition = input.getPeekPosition();
      // Skip at least the minimum frame size before looking for the second frame.
      input.advancePeekPosition(Math.max(6, streamInfo.minFrameSize));
      // Read the second frame.
      long secondFrameFirstSampleNumber = scanForFrame(input);
      long secondFramePosition = input.getPeekPosition();

      // Three outcomes: the target lies before the first frame, between the two frames, or at or
      // after the second frame.
      if (firstFrameFirstSampleNumber <= timeUs && secondFrameFirstSampleNumber > timeUs)
      {
        // The target lies between the first and the second frame.
        return BinarySearchSeeker.TimestampSearchResult.targetFoundResult(firstFramePosition);
      }
      else if (secondFrameFirstSampleNumber <= timeUs)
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
      while (input.getPeekPosition() < input.getLength() - 6
          && !FlacFrameReader.checkFrameHeaderFromPeek(input, this.streamInfo, this.trackIndex, this.frameInfo))
      {
        input.advancePeekPosition(1);
      }
      if (input.getPeekPosition() < input.getLength() - 6)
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
