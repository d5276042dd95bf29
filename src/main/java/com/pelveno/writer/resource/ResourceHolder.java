package com.pelveno.writer.resource;

import com.pelveno.core.objects.PdfStream;

import java.io.Closeable;
import java.io.IOException;

/**
 * Holds one stream; closing the holder closes that stream.
 */
public class ResourceHolder implements Closeable {
  private PdfStream resource;

  public PdfStream getResource() {
    return resource;
  }

  @Override
  public void close() throws IOException {
    resource.close();
  }
}
