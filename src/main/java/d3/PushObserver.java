package d3;

import java.io.IOException;
import java.util.List;

import okhttp3.internal.http2.ErrorCode;
import okio.BufferedSource;

/**
 * Every method takes a stream id first. The default instance below returns true from each boolean
 * method and keeps nothing.
 */
public interface PushObserver {
    boolean onRequest(int streamId, List requestHeaders);

    boolean onHeaders(int streamId, List responseHeaders, boolean last);

    void onReset(int streamId, ErrorCode errorCode);

    boolean onData(int streamId, BufferedSource source, int byteCount, boolean last) throws IOException;

    // Default instance: accepts everything and skips any incoming data.
    PushObserver CANCEL = new PushObserver() {

        @Override
        public boolean onRequest(int streamId, List requestHeaders) {
            return true;
        }

        @Override
        public boolean onHeaders(int streamId, List responseHeaders, boolean last) {
            return true;
        }

        @Override
        public void onReset(int streamId, ErrorCode errorCode) {
        }

        @Override
        public boolean onData(int streamId, BufferedSource source, int byteCount, boolean last) throws IOException {
            source.skip(byteCount);
            return true;
        }
    };
}
