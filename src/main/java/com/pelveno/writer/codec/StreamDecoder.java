package com.pelveno.writer.codec;

import java.io.InputStream;

/**
 * This will take filtered source data and decode it in to raw data.
 */
public interface StreamDecoder {
  /**
   * This will decode data.
   *
   * @param encoded   The encoded stream.
   *
   * @return The raw decoded stream data.
   */
  public byte[] decode( InputStream encoded );
}
