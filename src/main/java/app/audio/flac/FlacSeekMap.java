package app.audio.flac;

import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import g3.i_2;
import g3.m_2;

import java.io.EOFException;

import p4.p_2;

import q4.j_2;

final class FlacSeekMap extends g3.a_2
{
  /**
   * The constructor's second argument reaches FlacSeekFinder as trackIndex; FlacExtractor passes
   * maxFrameSize here.
   */
  public FlacSeekMap(j_2 streamInfo, int firstFrameOffset, long firstFramePosition,
                     long inputLength)
  {
    super(
        streamInfo::k,
        new FlacSeekFinder(streamInfo, firstFrameOffset),
        streamInfo.h(),
        0L,
        streamInfo.j,
        firstFramePosition,
        inputLength,
        streamInfo.e(),
        Math.max(6, streamInfo.c));
  }

  /**
   * Finds seek points in a FLAC stream.
   */
  private static final class FlacSeekFinder implements g3.a_2.f_2
  {

    private final j_2 streamInfo;
    private final int trackIndex;
    private final m_2.a_2 frameInfo;

    private FlacSeekFinder(j_2 streamInfo, int trackIndex)
    {
      this.streamInfo = streamInfo;
      this.trackIndex = trackIndex;
      this.frameInfo = new m_2.a_2();
    }

    /**
     * timeUs is compared directly with sample numbers below, so here it is in sample units.
     */
    @Override
    public g3.a_2.e_2 a(i_2 input, long timeUs)
        throws RawResourceDataSource.a_2, EOFException, InterruptedException, p_2.b_2
    {
      long searchStartPosition = input.b();
      long firstFrameFirstSampleNumber = scanForFrame(input);
      long firstFramePosition = input.j();
      // Skip at least the minimum frame size before looking for the second frame.
      input.m(Math.max(6, streamInfo.c));
      // Read the second frame.
      long secondFrameFirstSampleNumber = scanForFrame(input);
      long secondFramePosition = input.j();

      // Three outcomes: the target lies before the first frame, between the two frames, or at or
      // after the second frame.
      if (firstFrameFirstSampleNumber <= timeUs && secondFrameFirstSampleNumber > timeUs)
      {
        // The target lies between the first and the second frame.
        return g3.a_2.e_2.e(firstFramePosition);
      }
      else if (secondFrameFirstSampleNumber <= timeUs)
      {
        // The target lies after the second frame.
        return g3.a_2.e_2.f(secondFrameFirstSampleNumber, secondFramePosition);
      }
      // The target lies before the first frame.
      return g3.a_2.e_2.d(firstFrameFirstSampleNumber, searchStartPosition);
    }

    @Override
    public void b()
    {
      g3.b_2.a(this);
    }

    /**
     * Scans until the next frame.
     *
     * @return the frame's first sample index
     */
    private long scanForFrame(i_2 input)
        throws RawResourceDataSource.a_2, EOFException, InterruptedException, p_2.b_2
    {
      // Advance one byte at a time until a frame header is found.
      while (input.j() < input.d() - 6
          && !m_2.h(input, this.streamInfo, this.trackIndex, this.frameInfo))
      {
        input.m(1);
      }
      if (input.j() < input.d() - 6)
      {
        return frameInfo.a;
      }
      else
      {
        // We've reached the end of the data.
        input.m((int) (input.d() - input.j()));
        // Stands in as the sample number, so targets below it resolve before this point.
        return streamInfo.j;
      }
    }
  }
}
