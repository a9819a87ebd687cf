/*
 * Fetches a stream server's status page off the main thread and turns it into a MetadataResult for
 * a ResultListener. doInBackground builds the page url from the stream url and reads the page
 * through readStatusPage, with charsetOf choosing the decoder. It then cuts out the text between
 * the body tags and parses the seven fields. On failure the result is null and errorCode is set.
 * onPostExecute reports onError before onResult, using the url and errorCode fields that
 * doInBackground left, so those fields tie the two halves of one run together.
 */
package com.dj.walker.hits;

import android.text.Html;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Asks a live stream's server for its status page in the background and hands the figures to a
 * ResultListener. The page is the SHOUTcast one at "/7.html" on the stream's host and port, whose
 * body holds seven comma-separated fields:
 * {@code <body>CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body>}.
 */
class StreamInfoTask extends InfoTask<String, MetadataResult> {

    private static final String TAG = "StreamInfoTask";

    /** The server answered, but not with a status page (an HTTP error or no body). */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached or stopped answering. */
    static final int ERROR_CONNECTION = -2;
    /** The page's body is not the seven status fields. */
    static final int ERROR_BAD_STATUS = -3;

    private static final String STATUS_PAGE_PATH = "/7.html";
    /**
     * Applies to both connecting and reading, so a silent server fails with an IOException after
     * about ten seconds, which is reported as ERROR_CONNECTION.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * A status page is short. The cap stops the read when a server sends its audio stream instead.
     */
    private static final int MAX_PAGE_CHARS = 8192;

    /**
     * Receives the outcome of a StreamInfoTask on the main thread.
     */
    interface ResultListener {

        /**
         * Called once the task is done, unless it was cancelled; after onError when the status
         * could not be read.
         *
         * @param info the stream's status, or null when it could not be read
         */
        void onResult(MetadataResult info);

        /**
         * Called before onResult(null) when the status could not be read.
         *
         * @param url the stream url the task was given
         * @param errorCode one of ERROR_NO_STATUS_PAGE, ERROR_CONNECTION or ERROR_BAD_STATUS
         */
        void onError(String url, int errorCode);
    }

    /**
     * Used only from onPostExecute, so every callback comes from that one place.
     */
    private final ResultListener listener;

    /** The stream url; set in doInBackground, read in onPostExecute. */
    private String url;
    /** 0, or the ERROR_ code of the failure; set in doInBackground, read in onPostExecute. */
    private int errorCode;

    StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * @param urls the stream's url; only the first is read
     * @return the stream's status, or null when it could not be read
     */
    @Override
    protected MetadataResult doInBackground(String... urls) {
        // Any extra urls are ignored, and the url is kept so onPostExecute can pass it to onError.
        url = urls[0];
        String page;
        try {
            page = readStatusPage(url);
        } catch (MalformedURLException e) {
            Log.w(TAG, "No status page for " + url, e);
            errorCode = ERROR_NO_STATUS_PAGE;
            return null;
        } catch (IOException e) {
            Log.w(TAG, "Unable to read the status page of " + url, e);
            errorCode = ERROR_CONNECTION;
            return null;
        }
        // readStatusPage returns null for any response other than 200, so that case counts as "no
        // status page" rather than a connection failure.
        if (page == null) {
            errorCode = ERROR_NO_STATUS_PAGE;
            return null;
        }

        // Only the lowered copy is searched, so tags such as <BODY> also match. The indexes found
        // are then applied to the original page, which keeps the title's case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // The search starts at start + 1, so a closing tag placed before the opening one is not
        // taken. When start is -1 the search begins at 0, and the next check rejects the page
        // anyway.
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            errorCode = ERROR_NO_STATUS_PAGE;
            return null;
        }

        // The title comes last and may itself hold commas, so the split stops at seven fields.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // A body with fewer than six commas gives fewer fields. For example,
        // "5,1,12,100,4,128,Artist, Song" gives seven fields, with "Artist, Song" as the last.
        if (fields.length < 7) {
            errorCode = ERROR_BAD_STATUS;
            return null;
        }
        try {
            // The first six fields are parsed as whole numbers in page order. An empty or
            // non-numeric field throws NumberFormatException. The title has its HTML entities
            // decoded by Html.fromHtml, and surrounding spaces are trimmed after decoding.
            return new MetadataResult(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_BAD_STATUS;
            return null;
        }
    }

    @Override
    protected void onPostExecute(MetadataResult info) {
        // Every failure path sets a negative code and success leaves 0, so a null info with
        // errorCode 0 cannot come from doInBackground.
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onResult(info);
    }

    /**
     * Fetches the status page from the stream's host and port.
     *
     * @return the start of the page, or null when the server answers with an HTTP error
     */
    private String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Keeps the stream's protocol, host and port but replaces its path and query. For a url
        // with no port, getPort gives -1, which makes the new URL use the protocol's default port.
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), STATUS_PAGE_PATH);

        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast server sends its status pages only to browsers; any other client gets
            // the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request, so a refused connection or a timeout throws
            // IOException here rather than returning a code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream in = connection.getInputStream();
            // The header's charset is honoured, so a UTF-8 title decodes correctly. Without one,
            // HTTP's Latin-1 default applies.
            Reader reader = new InputStreamReader(in, charsetOf(connection.getContentType()));
            try {
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                // The cap is checked before each read, so the page can exceed MAX_PAGE_CHARS by
                // less than one buffer, at most 8192 + 1023 characters. Checking isCancelled first
                // means a cancelled task makes no further blocking read. A page cut off this way
                // that lacks its closing body tag ends as ERROR_NO_STATUS_PAGE.
                while (page.length() < MAX_PAGE_CHARS && !isCancelled() && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
                return page.toString();
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @return the charset named in a Content-Type header, or HTTP's default ISO-8859-1
     */
    private static String charsetOf(String contentType) {
        // Splits on semicolons and returns the first charset parameter that Java supports. For
        // example, from text/html; charset="UTF-8" the quotes are stripped and UTF-8 is returned.
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.toLowerCase(Locale.US).startsWith("charset=")) {
                    String charset = param.substring("charset=".length()).replace("\"", "").trim();
                    try {
                        if (Charset.isSupported(charset)) {
                            return charset;
                        }
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "Unknown charset " + charset, e);
                    }
                }
            }
        }
        return "ISO-8859-1";
    }
}
