/*
 * Downloads one remote image into the remote-files directory under a random UUID file name. It
 * reports the local absolute path or an error string through an optional callback. A run checks
 * the URL, creates the directory if needed, opens the output file, connects, and copies the body
 * in 1 KB chunks only on HTTP 200. Each failure path calls downloadFailure itself.
 * downloadComplete is called only from finally, after the streams are closed, and only when
 * localPath was set.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

public class DownloadRemoteImageTask extends BaseSASCollectorTask {

    private static final String TAG = DownloadRemoteImageTask.class.getSimpleName();

    public interface Callback {
        void downloadComplete(String localPath);
        void downloadFailure(String error);
    }

    private String url;
    private Callback callback;
    private String localPath;

    private static Object lock = new Object();

    public DownloadRemoteImageTask(String url, Callback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {

        // A null or empty URL fails at once, without touching the disk or the network.
        if( url == null || url.length() == 0 ) {
            String error = "Invalid input URL: " + this.url;
            SLog.e(TAG, error);
            if( callback != null ) {
                callback.downloadFailure(error);
            }
            return;
        }

        InputStream is = null;
        FileOutputStream fos = null;
        try {

            File cacheDir = InternalSingleton.get().getRemoteFilesDir();

            // If mkdirs returns false, success stays false and control goes to the failure branch
            // below.
            boolean success = cacheDir.exists();
            if( !success ) {
                success = cacheDir.mkdirs();
            }

            if( success ) {
                // A new UUID per download gives each image its own file, so two downloads of the
                // same URL do not overwrite each other.
                File dl = new File(cacheDir, UUID.randomUUID().toString());

                // The file is created before the request, so on a non-200 response or an exception
                // it stays on disk empty or partial.
                fos = new FileOutputStream(dl);

                URL dlURL = new URL(url);
                SLog.d(TAG, "Downloading %s", dlURL);
                URLConnection urlConnection = dlURL.openConnection();
                if( urlConnection instanceof HttpURLConnection ) {
                    HttpURLConnection huc = (HttpURLConnection) urlConnection;

                    int code = huc.getResponseCode();
                    if( code == HttpURLConnection.HTTP_OK ) {
                        int n = 0;
                        int mn = 0;
                        byte[] buf = new byte[1024];
                        is = urlConnection.getInputStream();
                        // read returns -1 at end of stream. A 2,500-byte body might arrive as
                        // reads of 1024, 1024 and 452 bytes, leaving mn at 2500.
                        while( (n = is.read(buf)) > 0 ) {
                            mn += n;
                            fos.write(buf, 0, n);
                        }
                        SLog.d(TAG, "Download complete %d bytes", mn);
                        // Setting localPath is the signal the finally block uses to report
                        // success.
                        localPath = dl.getAbsolutePath();
                    } else {
                        String error = "Unexpected HTTP response: " + huc.getResponseCode();
                        // Releases the connection, which holds the error body unread.
                        huc.disconnect();
                        SLog.e(TAG, error);
                        if( callback != null ) {
                            callback.downloadFailure(error);
                        }
                    }
                } else {
                    // Reached for schemes other than HTTP and HTTPS, which openConnection serves
                    // with another connection class.
                    String error = "Unexpected URLConnection type: " + urlConnection.getClass().getName();
                    SLog.e(TAG, error);
                    if( callback != null ) {
                        callback.downloadFailure(error);
                    }
                }
            } else {
                String error = "Failed to create remote image dir structure at " + cacheDir.getAbsolutePath();
                SLog.e(TAG, error);
                if( callback != null ) {
                    callback.downloadFailure(error);
                }
            }
        } catch( Throwable t ) {
            // An exception in the middle of the copy leaves localPath null, so only the failure
            // callback fires.
            SLog.e(t, TAG, "Exception while downloading remote image.");
            if( callback != null ) {
                callback.downloadFailure("Exception while downloading remote image: " + t.getClass().getName());
            }
        } finally {
            try {
                if( fos != null ) {
                    // Both streams are closed before the success callback, so the file handle is
                    // released before the callback gets the path.
                    fos.close();
                }
                if( is != null ) {
                    is.close();
                }
            } catch( Exception e ) {
                SLog.e(e, TAG, "Error closing remote download resources: " + e.getMessage());
            }

            if (callback != null && localPath != null) {
                try {
                    // Exceptions thrown by the callback are caught and logged so they do not
                    // escape run.
                    callback.downloadComplete(localPath);
                } catch( Exception e ) {
                    SLog.e(e, TAG, "Error executing download callback: %s", e.getMessage());
                }
            }
        }
    }
}
