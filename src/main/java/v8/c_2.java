package v8;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream whose skip reads single bytes when the underlying stream skips nothing
 */
public class c_2 extends FilterInputStream {

    /**
     * Skips until n bytes are gone or the stream ends. An n of zero or less returns 0 without
     * touching the stream.
     */
    @Override
    public long skip(long n) throws IOException {
        long total = 0;
        long skipped;
        while (total < n) {
            skipped = in.skip(n - total);
            // The wrapped skip may return 0 before the end. Reading one byte tells a stall from
            // end of stream; -1 returns the count so far.
            if (skipped == 0) {
                if (read() < 0)
                    return total;
                skipped = 1;
            }
            total += skipped;
        }
        return total;
    }


    /**
     * Creates a <code>FilterInputStream</code>
     * by assigning the  argument <code>in</code>
     * to the field <code>this.in</code> so as
     * to remember it for later use.
     *
     * @param in the underlying input stream, or <code>null</code> if
     *           this instance is to be created without an underlying stream.
     */
    public c_2(InputStream in) {
        super(in);
    }
}
