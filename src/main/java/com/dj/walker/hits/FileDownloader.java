/*
 * Downloads HTTP resources to files one request at a time on the IntentService worker thread,
 * streaming into a .part file and renaming it into place only after the whole body has arrived.
 * Cancel intents bypass the queue: onStartCommand, which runs before the intent is queued, stores
 * a cancel time per URI in cancelRequests, and download polls that map before starting and between
 * chunks. Every outcome is a local broadcast built by newBroadcast, which copies the request's
 * extras so a receiver can tell which request it concerns.
 */
package com.dj.walker.hits;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The FileDownloader service downloads files over HTTP, one at a time, in the order requested.
 *
 * A download request carries the FROM_URI and TO_PATH extras, and optionally ACCEPT_HEADER,
 * UNACCEPTABLE_MIME_TYPES, OVERWRITE and TIMESTAMP. The file is written next to TO_PATH first and
 * moved there once complete. The service broadcasts DOWNLOADING when a download starts, PROGRESS
 * while it runs, and then one of DOWNLOADED, CANCELLED or ERROR, locally. Each broadcast carries
 * the extras of the request (among them AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT);
 * PROGRESS adds PROGRESS_BYTES and TOTAL_BYTES, ERROR adds ERROR_MESSAGE.
 *
 * The CANCEL action with the FROM_URI extra cancels the downloads of the URI requested before its
 * TIMESTAMP, whether they are queued or running.
 * @see AudioCacheService#download(String, boolean, boolean, android.app.PendingIntent)
 * @see AudioCacheService#cancelDownload(String)
 */
public class FileDownloader extends IntentService {

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int MAX_REDIRECTS = 5;
    /** shortest time between two PROGRESS broadcasts */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** the time of the latest cancel request for each URI */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is recorded at once, so that it reaches a queued or running download.
        // It is still handed on, so that the service stops once all requests are handled.
        if (intent != null && "com.dj.walker.hits.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.dj.walker.hits.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                // Without a TIMESTAMP the cancel takes the current time, so it covers every
                // request for the URI made up to now.
                long time = intent.getLongExtra("com.dj.walker.hits.extra.TIMESTAMP", System.currentTimeMillis());
                Long previous = cancelRequests.get(uri);
                // Only the latest cancel time per URI is kept, so an older cancel arriving late
                // cannot shrink the range of cancelled requests; with 2000 stored, an incoming
                // 1500 is ignored.
                if (previous == null || previous < time) {
                    cancelRequests.put(uri, time);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent and a cancel intent are both dropped without any broadcast.
        if (intent == null || "com.dj.walker.hits.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        download(intent);
    }

    /**
     * Downloads the file of a request and broadcasts the outcome.
     *
     * @param request the download request
     */
    private void download(Intent request) {
        String uri = request.getStringExtra("com.dj.walker.hits.extra.FROM_URI");
        String toPath = request.getStringExtra("com.dj.walker.hits.extra.TO_PATH");
        // A request without TIMESTAMP has time 0, so any cancel recorded for its URI with a time
        // of 0 or later applies to it.
        long requestTime = request.getLongExtra("com.dj.walker.hits.extra.TIMESTAMP", 0L);

        // A missing URI or path is reported as an I/O error without a DOWNLOADING broadcast; a
        // null URI shows as "null" in the message.
        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, getString(R.string.download_error_io, String.valueOf(uri)));
            return;
        }
        // A request cancelled while still queued gets CANCELLED without ever having sent
        // DOWNLOADING.
        if (isCancelled(uri, requestTime)) {
            broadcast("com.dj.walker.hits.FileDownloader.broadcast.CANCELLED", request);
            return;
        }
        broadcast("com.dj.walker.hits.FileDownloader.broadcast.DOWNLOADING", request);

        boolean overwrite = request.getBooleanExtra("com.dj.walker.hits.extra.OVERWRITE", false);
        String accept = request.getStringExtra("com.dj.walker.hits.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra("com.dj.walker.hits.extra.UNACCEPTABLE_MIME_TYPES");

        File target = new File(toPath);
        // An existing target without OVERWRITE fails before any network access, after DOWNLOADING
        // has already been broadcast.
        if (target.exists() && !overwrite) {
            broadcastError(request, getString(R.string.download_error_file_exists, target.getName()));
            return;
        }
        File dir = target.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        // Writing to a sibling .part file leaves TO_PATH untouched until the body is complete, so
        // a failed or cancelled download never leaves a partial file under the target name.
        File part = new File(toPath + ".part");

        String errorMessage = null;
        boolean cancelled = false;
        boolean complete = false;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = connect(uri, accept);
            int code = connection.getResponseCode();
            // Only 2xx responses are accepted; a 3xx here means connect stopped following
            // redirects, and it becomes an HTTP error carrying the status code and message.
            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                String message = connection.getResponseMessage();
                errorMessage = getString(R.string.download_error_http, code, (message != null) ? message : "");
            } else if (isUnacceptable(connection.getContentType(), unacceptableMimeTypes)) {
                errorMessage = getString(R.string.download_error_mime_type, connection.getContentType());
            } else {
                long totalBytes = getContentLength(connection);
                long bytes = 0;
                // Starting at 0 lets the first chunk broadcast progress; later chunks wait until
                // 500 ms of uptime have passed since the last PROGRESS.
                long lastProgressTime = 0;
                in = connection.getInputStream();
                out = new FileOutputStream(part);
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before writing, so the chunk read after a cancel is dropped and the
                    // loop ends with cancelled set; the finally block then deletes the .part file.
                    if (isCancelled(uri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        broadcastProgress(request, bytes, totalBytes);
                    }
                }
                if (!cancelled) {
                    // The stream is closed before the rename so that all bytes are flushed, and
                    // set to null so that the finally block does not close it twice.
                    out.close();
                    out = null;
                    // A body shorter than its Content-Length fails: with Content-Length 1000 and
                    // 800 bytes read, the IOException message is "800 / 1000". With an unknown
                    // length of -1, any size is accepted.
                    if (totalBytes >= 0 && bytes < totalBytes) {
                        throw new IOException(bytes + " / " + totalBytes);
                    }
                    // The old target is deleted only now, after the full body has been received,
                    // so a failed download leaves it in place.
                    if (target.exists() && overwrite) {
                        target.delete();
                    }
                    if (!part.renameTo(target)) {
                        throw new IOException(target.getAbsolutePath());
                    }
                    // A final PROGRESS reports completion; when the length is unknown, the total
                    // is set to the bytes read, so receivers see the download as full.
                    broadcastProgress(request, bytes, (totalBytes >= 0) ? totalBytes : bytes);
                    complete = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            String message = e.getMessage();
            errorMessage = getString(R.string.download_error_io, (message != null) ? message : e.toString());
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on success, cancel and error alike; anything short of a completed rename
            // removes the .part file.
            if (!complete) {
                part.delete();
            }
        }

        if (complete) {
            broadcast("com.dj.walker.hits.FileDownloader.broadcast.DOWNLOADED", request);
        } else if (cancelled) {
            broadcast("com.dj.walker.hits.FileDownloader.broadcast.CANCELLED", request);
        } else {
            broadcastError(request, errorMessage);
        }
    }

    /**
     * Opens an HTTP connection to the URI and follows its redirects, also between HTTP and HTTPS.
     *
     * @return the connection, with the response of the last redirect target
     */
    private HttpURLConnection connect(String uri, String accept) throws IOException {
        URL url = new URL(uri);
        // Each pass opens a fresh connection; redirects counts the hops already followed, so at
        // most MAX_REDIRECTS hops are taken.
        for (int redirects = 0; ; redirects++) {
            URLConnection urlConnection = url.openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException(url.toString());
            }
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Redirects are followed by hand because HttpURLConnection's own following does not
            // cross between HTTP and HTTPS; this way the Accept header and timeouts also apply to
            // every hop.
            connection.setInstanceFollowRedirects(false);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            boolean redirect = (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308);
            // Returns the connection as it is for a non-redirect, for a redirect with no Location,
            // or for the sixth redirect once five have been followed; download then rejects a
            // returned 3xx as an HTTP error.
            if (!redirect || location == null || redirects >= MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            // Resolving against the current URL lets a relative Location such as /file.mp3 work.
            url = new URL(url, location);
        }
    }

    /**
     * @return true if the download of the URI requested at the given time has been cancelled
     */
    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelRequests.get(uri);
        // A request counts as cancelled if it was made at or before the latest cancel: a cancel at
        // 1000 stops requests timed 900 or 1000, but not 1100.
        return cancelTime != null && requestTime <= cancelTime;
    }

    /**
     * @return true if the MIME type of the content type is one of the unacceptable types; a type
     * ending in "/*" stands for all its subtypes
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptableMimeTypes) {
        if (contentType == null || unacceptableMimeTypes == null) {
            return false;
        }
        // Parameters are cut off and whitespace is trimmed, so "audio/mpeg; charset=x" becomes
        // "audio/mpeg".
        String mimeType = contentType;
        int semicolon = mimeType.indexOf(';');
        if (semicolon >= 0) {
            mimeType = mimeType.substring(0, semicolon);
        }
        mimeType = mimeType.trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (unacceptable == null) {
                continue;
            }
            if (unacceptable.endsWith("/*")) {
                String prefix = unacceptable.substring(0, unacceptable.length() - 1);
                if (mimeType.regionMatches(true, 0, prefix, 0, prefix.length())) {
                    return true;
                }
            } else if (mimeType.equalsIgnoreCase(unacceptable.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the length of the content in bytes, or -1 if not known
     */
    private static long getContentLength(HttpURLConnection connection) {
        String length = connection.getHeaderField("Content-Length");
        if (length != null) {
            try {
                return Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                // unknown
            }
        }
        return -1;
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already failed or finished
            }
        }
    }

    /**
     * Broadcasts an event of a download with the extras of its request.
     */
    private void broadcast(String action, Intent request) {
        sendLocalBroadcast(newBroadcast(action, request));
    }

    private void broadcastProgress(Intent request, long bytes, long totalBytes) {
        Intent intent = newBroadcast("com.dj.walker.hits.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra("com.dj.walker.hits.extra.PROGRESS_BYTES", bytes);
        // An unknown length of -1 is sent as 0.
        intent.putExtra("com.dj.walker.hits.extra.TOTAL_BYTES", Math.max(totalBytes, 0L));
        sendLocalBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast("com.dj.walker.hits.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.dj.walker.hits.extra.ERROR_MESSAGE", (message != null) ? message : "");
        sendLocalBroadcast(intent);
    }

    private Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            // Copying all request extras gives every broadcast the request's FROM_URI, TIMESTAMP
            // and other fields, so receivers can match it to its request.
            intent.putExtras(request.getExtras());
        }
        return intent;
    }

    /**
     * Sends the intent locally, to the receivers of AudioCacheService.
     */
    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
