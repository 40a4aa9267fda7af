/*
 * Wraps a connection's request stream so that flush also reads the response headers of the owning
 * CookieHttpConnection. Writes and close pass straight through. flushRequest flushes the bytes
 * without reading headers.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class FlushingOutputStream extends OutputStream {

  private OutputStream out;
  private final CookieHttpConnection buffer;

  public FlushingOutputStream(CookieHttpConnection bufferedHttpConnection,
                              OutputStream paramOutputStream) {
    this.buffer = bufferedHttpConnection;
    this.out = paramOutputStream;
  }

  public final void close() throws IOException {
    this.out.close();
  }

  public final void flush() throws IOException {
    this.out.flush();
    // The underlying flush comes first so the whole request is sent before the headers are read.
    CookieHttpConnection.readHeadersOf(this.buffer);
  }

  protected final void flushRequest() throws IOException {
    this.out.flush();
  }

  public final void write(int paramInt) throws IOException {
    this.out.write(paramInt);
  }

  public final void write(byte[] paramArrayOfByte) throws IOException {
    this.out.write(paramArrayOfByte);
  }

  public final void write(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws IOException {
    this.out.write(paramArrayOfByte, paramInt1, paramInt2);
  }
}
