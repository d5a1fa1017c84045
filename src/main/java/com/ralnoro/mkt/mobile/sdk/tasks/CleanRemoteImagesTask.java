/*
 * Deletes files in the remote-image directory whose last-modified time is more than one day old,
 * then logs how many it removed. A failure on one file is logged and the loop moves on. Any other
 * error ends the run with only a log entry.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.File;

public class CleanRemoteImagesTask extends BaseSASCollectorTask {

    private final String logTag = CleanRemoteImagesTask.class.getSimpleName();

    @Override
    public void run() {

        SLog.d(logTag, "Begin remote image cleanup...");

        try {
            File cacheDir = InternalSingleton.get().getRemoteFilesDir();

            int deleted = 0;
            // A missing directory is only logged; listFiles then returns null and the loop is
            // skipped.
            if( !cacheDir.exists() ) {
                SLog.d(logTag, "Remote image dir does not exist: " + cacheDir.getAbsolutePath());
            }
            File[] cacheFiles = cacheDir.listFiles();
            if( cacheFiles != null && cacheFiles.length > 0 ) {

                for( File cacheFile : cacheFiles  ) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits easily in an int. A
                    // file whose lastModified reports 0 looks older than that and is also tried.
                    if( (System.currentTimeMillis() - cacheFile.lastModified()) > (24 * 60 * 60 * 1000 ) ) {
                        try {
                            // delete reports failure by returning false rather than throwing; a
                            // non-empty subdirectory is one case it refuses.
                            if( !cacheFile.delete() ) {
                                SLog.e(logTag, "Failed to clean up remote image file: " + cacheFile.getAbsolutePath());
                            } else {
                                deleted++;
                            }
                        } catch( Throwable t ) {
                            SLog.e(logTag, "Error cleaning up remote image file: " + cacheFile.getAbsolutePath() + " :: " + t.getClass().getSimpleName() + " :: " + t.getMessage());
                        }
                    }
                }
            }

            SLog.d(logTag, "Cleanup completed.  Deleted " + deleted);

        } catch( Throwable t ) {
            SLog.e(logTag, "Error cleaning up remote files: " + t.getClass().getSimpleName() + " :: " + t.getMessage());
        }

    }
}
