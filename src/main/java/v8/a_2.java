/*
 * Wraps an InputStream and forwards reads, skip, mark, reset and close to it. Meanwhile available
 * always reports the number fixed at construction, whatever the wrapped stream actually holds.
 */
package v8;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream wrapper that reports a fixed number of available bytes
 */
public class a_2 extends InputStream {
    /** Wrapped stream */
    private final InputStream v;

    /** Value reported by {@link #available()} */
    private final int w;

    /**
     * The limit is not checked against the data, so it may be larger or smaller than what reads
     * will actually return.
     */
    public a_2(InputStream source, int limit) {
        this.v = source;
        this.w = limit;
    }

    @Override
    public int read() throws IOException {
        return v.read();
    }

    @Override
    public int read(final byte[] b) throws IOException {
        return v.read(b);
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        return v.read(b, off, len);
    }

    @Override
    public int available() {
        return w;
    }

    @Override
    public void close() throws IOException {
        // Closing this wrapper closes the wrapped stream too.
        v.close();
    }

    @Override
    public void mark(final int readlimit) {
        v.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return v.markSupported();
    }

    @Override
    public void reset() throws IOException {
        v.reset();
    }

    @Override
    public long skip(final long n) throws IOException {
        return v.skip(n);
    }
}
