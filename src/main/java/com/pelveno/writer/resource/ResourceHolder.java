/*
 * Holds one stream object and closes it when the holder is closed, so it can be used in
 * try-with-resources.
 */
package com.pelveno.writer.resource;

import com.pelveno.core.objects.PdfStreamObject;

import java.io.Closeable;
import java.io.IOException;

public class ResourceHolder implements Closeable {
  private PdfStreamObject resource;

  public ResourceHolder(PdfStreamObject resource) {
    this.resource = resource;
  }

  public PdfStreamObject getResource() {
    return resource;
  }

  @Override
  public void close() throws IOException {
    // Throws NullPointerException if the holder was built with null.
    resource.close();
  }
}
