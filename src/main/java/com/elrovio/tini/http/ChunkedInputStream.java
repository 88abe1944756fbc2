/*
 * Decodes a chunked HTTP request body from the connection's raw stream and returns only the chunk
 * data. chunkRemaining counts the bytes left in the current chunk; at zero, the next read, skip or
 * close parses a new size line. A zero size calls endChunks, which sets eof and has the request
 * parse the trailer fields from the same stream, with a malformed trailer reported through the
 * response.
 */
package com.elrovio.tini.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class ChunkedInputStream extends InputStream
{
  /**
   * The underlying (chunked) input stream.
   */
  private InputStream source;
  /**
   * Receives the trailer fields after the last chunk, which join its header set.
   */
  private HttpRequest request;
  private HttpResponse response;

  /** The byte counter for the current chunk. */
  private int chunkRemaining;

  /** <tt>true</tt> if the ending chunk has been received. */
  private boolean eof;

  /**
   * Creates an instance of <tt>ChunkedInputStream</tt>.
   */
  public ChunkedInputStream(InputStream source, HttpRequest request, HttpResponse response)
  {
    this.source = source;
    this.request = request;
    this.response = response;
  }

  /**
   * Returns the number of bytes that can be read without blocking.
   *
   * @throws IOException if an I/O error occurs
   */
  public int available() throws IOException
  {
    // Capped at chunkRemaining so the next chunk header never counts as body data; this is 0
    // before the first header is read.
    return Math.min(chunkRemaining, source.available());
  }

  /**
   * Skips past the chunk header.
   */
  private void readChunkHeader() throws IOException
  {
    int size = 0;

    // Skip the line end that follows the previous chunk's data
    int c = source.read();
    // The CRLF that ends a chunk's data is consumed here, when the next header is read, and not
    // right after the data.
    while (c == '\r' || c == '\n') {
      c = source.read();
    }

    // Read the length
    int val;
    // Hex digits of either case build up size, and the first non-hex byte ends it: a chunk
    // extension's ';', the CR, or end of stream (cast to 0xFFFF, which is no digit). For "1a"
    // followed by CRLF, size is 1*16+10 = 26.
    while ((val = Character.digit((char)c, 16)) >= 0) {
      // Checked before the multiply, so size is rejected before the int could wrap.
      if (size > (Integer.MAX_VALUE - val) / 16) {
        throw new IOException("Chunk size too large");
      }
      size = size * 16 + val;
      c = source.read();
    }
    chunkRemaining = size;

    // Skip the rest of the line, although technically
    // there shouldn't be anything left in it anyway.
    while (c != -1 && c != '\n') {
      c = source.read();
    }

    // Zero-length chunk?  Then we're done.
    if (size == 0) {
      endChunks();
    }
  }

  /**
   * Called when the last chunk is seen.
   */
  private void endChunks() throws IOException
  {
    // Try to read the footers
    eof = true;
    try {
      request.parseHeaders();
    } catch (HttpStatusException e) {
      try {
        response.sendError(e.getCode(), e.getMessage());
      } catch (IllegalStateException e2) {
        // Not much we can do here
      }
    }
  }

  /**
   * Reads a single byte.
   */
  public int read() throws IOException
  {
    if (eof) {
      return -1;
    }

    // Still reading the previous chunk?
    if (chunkRemaining <= 0) {
      // A size of zero, from the last chunk or from end of stream, has already set eof through
      // endChunks, so -1 ends the body.
      readChunkHeader();
      if (chunkRemaining <= 0) {
        return -1;
      }
    }

    chunkRemaining--;
    return source.read();
  }

  /**
   * Reads a number of bytes.
   */
  public int read(byte buf[], int off, int len) throws IOException
  {
    if (eof) {
      return -1;
    }

    // Still reading the previous chunk?
    if (chunkRemaining <= 0) {
      readChunkHeader();
      if (chunkRemaining <= 0) {
        return -1;
      }
    }

    // The length is clipped to the chunk's remaining bytes, so one call never reads into the next
    // chunk header.
    int num = source.read(buf, off, Math.min(chunkRemaining, len));
    chunkRemaining -= num;
    return num;
  }

  /**
   * Skips a number of bytes
   */
  public long skip(long n) throws IOException
  {
    if (eof || n <= 0) {
      return 0;
    }

    // Still reading the previous chunk?
    if (chunkRemaining <= 0) {
      readChunkHeader();
      if (chunkRemaining <= 0) {
        return 0; // We have nothing more to skip
      }
    }

    long skipped = source.skip(Math.min(chunkRemaining, n));
    chunkRemaining -= (int)skipped;
    return skipped;
  }

  /**
   * Closes this stream
   */
  public void close() throws IOException
  {
    if (eof) {
      return;
    }

    // Skip through the remainder of this chunk
    do {
      // Consumes the rest of the body chunk by chunk, including the trailers. This leaves the
      // connection stream just after the chunked message.
      long remaining = chunkRemaining;
      // Use skip to speed up the process; it skips nothing at the end of the stream
      while (remaining > 0) {
        long skipped = source.skip(remaining);
        if (skipped <= 0) {
          throw new EOFException("End of stream in a chunk");
        }
        remaining -= skipped;
      }

      // Read/skip the next chunk header
      readChunkHeader();
    } while (chunkRemaining > 0);
  }

}
