/*
 * Work runs in doInBackground on the task's worker thread, taking the pairs in order through
 * download, which streams each HTTP body into its file in 8 KB chunks and checks isCancelled after
 * every read. The count goes to the callback by a runnable posted to mHandler, not through
 * onPostExecute. The callback therefore runs on whatever thread owns that handler, and the cancel
 * check inside that runnable is made only when it runs.
 */
package kr.co.caltetec.mpx.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.co.caltetec.kstar.network.ErrorUtil;

/**
 * Downloads each (source Uri, destination File) pair in the background and reports how many files
 * were saved through the caller's handler. A cancelled task stops between reads and reports nothing.
 */
public class FileDownloadTask extends AsyncTask<Pair<Uri, File>, Integer, Integer> {
    /**
     * Gets the number of pairs whose download completed; pairs that failed are not counted.
     */
    public interface PostExecutionCallback {
        void onFileSaved(int numFilesSaved);
    }

    Handler mHandler;
    PostExecutionCallback mCallback;

    public FileDownloadTask(Handler handler, PostExecutionCallback callback) {
        mHandler = handler;
        mCallback = callback;
    }

    @Override
    protected Integer doInBackground(Pair<Uri, File>... params) {
        int saved = 0;
        // For three pairs where the second answers HTTP 404, the first and third are saved and the
        // count is 2.
        for (Pair<Uri, File> param : params) {
            if (isCancelled()) {
                break;
            }
            try {
                download(param.first, param.second);
                saved++;
            } catch (IOException e) {
                // A failed or cancelled download leaves no partial file behind.
                param.second.delete();
                if (!isCancelled()) {
                    ErrorUtil.handleUnexpectedException(e, false);
                }
            }
        }

        // Copied to a final local so the posted runnable can capture it.
        final int count = saved;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isCancelled()) {
                    mCallback.onFileSaved(count);
                }
            }
        });
        return count;
    }

    private void download(Uri source, File dest) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(source.toString()).openConnection();
        try {
            // Any status but 200, a redirect included, throws here; the catch in doInBackground
            // then deletes dest.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + source);
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
