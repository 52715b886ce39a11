package com.dorrenix.minifc.ministl;

import java.io.IOException;
import java.io.InputStream;

public class BufferedInputStream extends InputStream 
{
  private static int defaultBufferSize = 2048;
  /**
   * Stores the data array for the stream.
   */
  private byte[] buf;
  /**
   * Stores the number of valid bytes in buf.
   */
  private int count;
  /**
   * Index of next character to be read from stream.
   */
  private int pos;
  /**
   * Number of bytes that may be read past the mark before the mark is dropped.
   */
  private int marklimit;
  /**
   * Stores the position within the stream where a mark was set. Will be negative if not set.
   */
  private int markpos = -1;
  /**
   * Inputstream from which this stream was made.
   */
  private InputStream in;

  public BufferedInputStream (InputStream argInputStream)
  {
    this( argInputStream, defaultBufferSize );
  }

  public BufferedInputStream (InputStream argInputStream, int size)
  {
    in = argInputStream;
    if (size <= 0)
    {
      throw new IllegalArgumentException( "Buffer size <= 0" );
    }
    buf = new byte[size];
  }

  private int readFromBuffer (byte[] b, int off, int len) throws IOException
  {
    int available = count - pos;
    if (available <= 0)
    {
      // A read of at least a full buffer with no mark bypasses the buffer and goes straight into
      // the caller's array.
      if (len >= buf.length && markpos < 0)
      {
        return in.read( b, off, len );
      }
      fill();
      available = count - pos;
      if (available <= 0) return -1;
    }
    if (available >= len) available = len;
    System.arraycopy( buf, pos, b, off, available );
    pos += available;
    return available;
  }

  private void ensureOpen () throws IOException
  {
    if (in == null) throw new IOException( "Stream closed" );
  }

  private void fill () throws IOException
  {
    // When a mark is set and the buffer still has room, nothing moves and new data is appended
    // after pos.
    if (markpos < 0) pos = 0; // no mark: throw away the buffer
    else if (pos >= buf.length) // no room left in buffer
    if (markpos > 0)
    { // can throw away early part of the buffer
      int sz = pos - markpos;
      System.arraycopy( buf, markpos, buf, 0, sz );
      pos = sz;
      markpos = 0;
    } else if (buf.length >= marklimit)
    {
      markpos = -1; // buffer got too big, invalidate mark
      pos = 0; // drop buffer contents
    } else
    { // grow buffer 
      // Doubles up to marklimit. Example: pos 2048, marklimit 5000 gives 4096; the next growth is
      // capped at 5000.
      int nsz = pos << 1;
      if (nsz > marklimit) nsz = marklimit;
      byte nbuf [] = new byte[nsz];
      System.arraycopy( buf, 0, nbuf, 0, pos );
      buf = nbuf;
    }
    // A read returning -1 or 0 leaves count equal to pos, so callers see an empty buffer.
    count = pos;
    int n = in.read( buf, pos, buf.length - pos );
    if (n > 0) count = n + pos;
  }

  @Override
  public int available () throws IOException
  {
    ensureOpen();
    return(count - pos) + in.available();
  }

  @Override
  public void close () throws IOException
  {
    if (in != null)
    {
      // A second close is a no-op; afterwards every method that calls ensureOpen throws.
      in.close();
      in = null; // set to null, allows GC
      buf = null; // set to null, allows GC
    }
  }

  @Override
  public void mark (int readlimit)
  {
    marklimit = readlimit;
    markpos = pos;
  }

  @Override
  public boolean markSupported ()
  {
    return true;
  }

  @Override
  public int read () throws IOException
  {
    ensureOpen();
    if (pos >= count)
    {
      fill();
      if (pos >= count) return -1;
    }
    // Masking keeps the result in 0..255, so -1 only ever means end of stream.
    return buf[pos++] & 0xff;
  }

  @Override
  public int read (byte[] b, int off, int len) throws IOException
  {
    ensureOpen();
    // The OR is negative if any term is negative, catching negative off or len, int overflow of
    // off+len, and off+len past b.length.
    if ((off | len | (off + len) | (b.length - (off + len))) < 0)
    {
      throw new IndexOutOfBoundsException();
    }
    else if (len == 0)
    {
      return 0;
    }

    int n = readFromBuffer( b, off, len );
    if (n <= 0) return n;
    while (n < len)
    {
      // Stops once the underlying stream reports nothing available, so a read that already got
      // data does not block for more.
      if (in.available() <= 0) break;
      int n1 = readFromBuffer( b, off + n, len - n );
      if (n1 <= 0) break;
      n += n1;
    }
    return n;
  }

  @Override
  public void reset () throws IOException
  {
    ensureOpen();
    if (markpos < 0)
    {
      throw new IOException( "Resetting to invalid mark" );
    }
    pos = markpos;
  }

  @Override
  public long skip (long n) throws IOException
  {
    ensureOpen();
    if (n <= 0)
    {
      return 0;
    }
    long avail = count - pos;
    if (avail <= 0)
    {
      // If no mark position set then don't keep in buffer
      if (markpos < 0)
      {
        return in.skip( n );
      }

      // Fill in buffer to save bytes for reset
      fill();
      avail = count - pos;
      if (avail <= 0) return 0;
    }
    // Skips only within the buffer and may return less than n.
    long skipped = (avail < n) ? avail : n;
    pos += skipped;
    return skipped;
  }
}
