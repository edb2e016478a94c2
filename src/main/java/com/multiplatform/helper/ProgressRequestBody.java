package com.multiplatform.helper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Wraps a request body and reports how much of it has been written, as a percentage. Each write
 * reports 0 first, then each new percentage while the bytes go out (at most 99), and 100 last,
 * once the whole body is written and flushed. A body of unknown length reports only 0 and 100.
 * The listener is called on the thread that writes the request.
 */
public class ProgressRequestBody extends RequestBody {

    public interface Listener {
        void onProgress(int progress);
    }

    private final RequestBody body;
    private final Listener listener;

    public ProgressRequestBody(RequestBody body, Listener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long total = contentLength();
        report(0);
        BufferedSink counting = Okio.buffer(new CountingSink(sink, total));
        body.writeTo(counting);
        counting.flush();
        report(100);
    }

    private void report(int progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    private final class CountingSink extends ForwardingSink {

        private final long total;
        private long written;
        private int lastProgress;

        CountingSink(Sink delegate, long total) {
            super(delegate);
            this.total = total;
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            written += byteCount;
            if (total > 0) {
                int progress = (int) Math.min(99, written * 100 / total);
                if (progress > lastProgress) {
                    lastProgress = progress;
                    report(progress);
                }
            }
        }
    }
}
