package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jzlib.InflaterInputStream;

/**
 * The stream of a code-36 event batch: inflates zlib data (RFC 1950, as java.util.zip.Deflater
 * writes by default) with jzlib.
 */
final class DecodingStream extends InflaterInputStream {
	DecodingStream(InputStream in) throws IOException {
		super(in);
	}
}
