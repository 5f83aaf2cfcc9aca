package app.audio.flac;

import b3.l0_2;

import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import g3.h_2;
import g3.i_2;
import g3.j_2;
import g3.m_2;
import g3.n_2;
import g3.o_2;
import g3.t_2;
import g3.v_2;

import java.io.EOFException;

import p4.p_2;

import q4.h0_2;
import q4.s_2;

import r3.a_2;

public final class FlacExtractor implements h_2
{
  /**
   * Flags for the extractor.
   */
  private static final int FLAG_DISABLE_ID3_METADATA = 0x1;
  /**
   * Filled in state 1 and later passed with metadata to build the track format.
   */
  private final byte[] streamInfoBuffer = new byte[42];
  // Temporary arrays.
  private final s_2 buffer = new s_2(new byte[32768], 0);
  private final m_2.a_2 frameHeader;
  private final boolean skipId3Tag;
  /**
   * Current state of this extractor, from 0 to 5.
   */
  private int state;
  private j_2 extractorOutput;
  private v_2 trackOutput;
  private a_2 metadata;
  private q4.j_2 streamInfo;
  private int minFrameSize;
  private int maxFrameSize;
  private int frameSize;
  private FlacSeekMap seekMap;
  private long frameStartOffset;

  public FlacExtractor()
  {
    this(0);
  }

  public FlacExtractor(int flags)
  {
    this.skipId3Tag = (flags & FLAG_DISABLE_ID3_METADATA) != 0;
    this.frameHeader = new m_2.a_2();
    state = 0;
  }

  @Override
  public boolean a(i_2 input)
      throws RawResourceDataSource.a_2, EOFException, InterruptedException, p_2.b_2
  {
    n_2.c(input, false);
    return n_2.a(input);
  }

  @Override
  public void g(j_2 output)
  {
    this.extractorOutput = output;
    this.trackOutput = extractorOutput.j(0, 1);
    extractorOutput.c();
  }

  @Override
  public void c(long position, long timeUs)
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
        seekMap.h(timeUs);
      }
    }
    // A non-zero target forces readFrames to locate the frame start before reading any frames.
    frameStartOffset = timeUs != 0 ? -1L : 0L;
    frameSize = 0;
    buffer.H();
  }

  @Override
  public void release()
  {
    // Do nothing
  }

  /**
   * Finds the frame sync code pattern in {@code data} from the data's current position. If the frame
   * is found then {@link s_2#c()} points to the start of the frame when this method
   * returns. If no frame is found, the position is set to the end of the data when the end of the
   * input was reached, and otherwise to where the search stopped.
   *
   * @param data   The array to search.
   * @param foundEndOfInput Whether the end of the input was reached, in which case this method
   *                        searches up to the end of the data.
   * @return The first sample number of the found frame, or -1 if no frame was found.
   */
  private long findFrameSyncOffset(s_2 data, boolean foundEndOfInput)
  {
    q4.a_2.e(streamInfo);

    int index = data.c();
    // Leaves a 16-byte margin so a header check never runs past the data; the tail is kept for the
    // next call.
    for (; index <= data.d() - 16; index++)
    {
      data.M(index);
      if (m_2.d(data, streamInfo, maxFrameSize, frameHeader))
      {
        data.M(index);
        return frameHeader.a;
      }
    }
    if (foundEndOfInput)
    {
      // At end of input, frames down to minFrameSize bytes are checked.
      for (; index <= data.d() - minFrameSize; index++)
      {
        data.M(index);
        boolean sync = false;
        try
        {
          sync = m_2.d(data, streamInfo, maxFrameSize, frameHeader);
        }
        catch (IndexOutOfBoundsException e)
        {
          // A truncated frame header counts as no match.
        }
        if (data.c() <= data.d() && sync)
        {
          data.M(index);
          return frameHeader.a;
        }
      }
      // Nothing found at end of input: every byte is consumed.
      data.M(data.d());
    }
    else
    {
      data.M(index);
    }

    return -1L;
  }


    /* Private methods. */

  private void outputSeekMap(i_2 input)
      throws l0_2, RawResourceDataSource.a_2, EOFException, InterruptedException, p_2.b_2
  {
    // Must be set before createSeekMap, which passes it to FlacSeekMap.
    maxFrameSize = n_2.b(input);
    h0_2.h(extractorOutput).q(createSeekMap(input.b(), input.d()));
    state = 5;
  }

  private t_2 createSeekMap(long firstFramePosition, long inputLength)
  {
    q4.a_2.e(streamInfo);
    q4.j_2 streamInfo = this.streamInfo;
    // Three paths: o_2 when streamInfo.k is present, FlacSeekMap when the input length and
    // streamInfo.j are known, otherwise one built from streamInfo.h().
    if (streamInfo.k != null)
    {
      return new o_2(streamInfo, firstFramePosition);
    }
    else if (inputLength != -1L && streamInfo.j > 0)
    {
      // Try seeking to get the length of the stream in samples.
      seekMap =
          new FlacSeekMap(
              streamInfo,
              maxFrameSize,
              firstFramePosition,
              inputLength);
      return seekMap.b();
    }
    return new t_2.b_2(streamInfo.h());
  }

  private int readFrames(i_2 input, g3.s_2 seekPosition)
      throws l0_2, RawResourceDataSource.a_2, EOFException, InterruptedException, p_2.b_2
  {
    q4.a_2.e(trackOutput);
    q4.a_2.e(streamInfo);

    // A pending seek is resolved first, before any frame data is read.
    if (seekMap != null && seekMap.d())
    {
      return seekMap.c(input, seekPosition);
    }
    if (frameStartOffset == -1L)
    {
      frameStartOffset = m_2.i(input, streamInfo);
      return 0;
    }

    int limit = buffer.d();
    boolean readFullBuffer = false;
    if (limit < 32768)
    {
      int bytesRead = input.read(buffer.a, limit,
          32768 - limit);
      // -1 means end of input, so the search may scan up to the last byte.
      readFullBuffer = bytesRead == -1;
      if (!readFullBuffer)
      {
        buffer.L(limit + bytesRead);
      }
      else if (buffer.a() == 0)
      {
        // End of input with nothing buffered: emit the last frame and finish.
        outputFrameTimestamp();
        return -1;
      }
    }
    int originalPosition = buffer.c();
    // Skips the current frame's first minFrameSize bytes so its own header is not matched again.
    if (frameSize < minFrameSize)
    {
      buffer.N(Math.min(minFrameSize - frameSize, buffer.a()));
    }

    long frameStartOffset = findFrameSyncOffset(buffer, readFullBuffer);
    // Bytes up to the next sync point, or up to where the search stopped, belong to the current
    // frame.
    int bytesWrittenCount = buffer.c() - originalPosition;
    buffer.M(originalPosition);
    trackOutput.c(buffer, bytesWrittenCount);
    frameSize += bytesWrittenCount;

    if (frameStartOffset != -1L)
    {
      // Emits the previous frame with its accumulated size before the new frame starts.
      outputFrameTimestamp();
      frameSize = 0;
      this.frameStartOffset = frameStartOffset;
    }
    // Move the unread bytes to the start of the buffer when only a few remain.
    if (buffer.a() < 16)
    {
      System.arraycopy(
          buffer.a,
          buffer.c(),
          buffer.a,
          0,
          buffer.a());
      buffer.I(buffer.a());
    }
    return 0;
  }

  private void outputFrameTimestamp()
  {
    // Convert the frame's first sample number to microseconds.
    long timeUs = frameStartOffset * 1000000L / h0_2.h(streamInfo).e;
    // One sample spanning the whole frame, marked with flag 1.
    h0_2.h(trackOutput).d(timeUs, 1, frameSize, 0, null);
  }

  @Override
  public int e(i_2 input, g3.s_2 seekPosition)
      throws l0_2, RawResourceDataSource.a_2, EOFException, InterruptedException, p_2.b_2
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

  private void readId3Metadata(i_2 input)
      throws RawResourceDataSource.a_2, EOFException, InterruptedException, p_2.b_2
  {
    metadata = n_2.d(input, !skipId3Tag);
    state = 1;
  }

  private void readStreamInfoBuffer(i_2 input)
      throws RawResourceDataSource.a_2, EOFException, InterruptedException, p_2.b_2
  {
    input.k(streamInfoBuffer, 0, streamInfoBuffer.length);
    input.f();
    state = 2;
  }

  private void skipOptionalMetadata(i_2 input)
      throws l0_2, RawResourceDataSource.a_2, EOFException, InterruptedException, p_2.b_2
  {
    n_2.j(input);
    state = 3;
  }

  private void parseStreamInfo(i_2 input)
      throws l0_2, RawResourceDataSource.a_2, EOFException, InterruptedException, p_2.b_2
  {
    n_2.a_2 streamInfoHolder =
        new n_2.a_2(streamInfo);
    boolean lastStreamInfoBlock = false;
    while (!lastStreamInfoBlock)
    {
      // Blocks are read until one flags itself as the last; streamInfo is updated after each
      // block.
      lastStreamInfoBlock = n_2.e(input, streamInfoHolder);
      streamInfo = h0_2.h(streamInfoHolder.a);
    }

    q4.a_2.e(streamInfo);
    // Never below 6, the same floor used by FlacSeekMap.
    minFrameSize = Math.max(streamInfo.c, 6);

    h0_2.h(trackOutput).b(
        streamInfo.i(streamInfoBuffer, metadata));
    state = 4;
  }
}
