/*
 * Runs one HTTP request on its own thread, started by the constructor: a POST of postData when it
 * is non-null, otherwise a GET. A 200 response body is read in 131072-byte chunks, either handed
 * to the listener's writeDownloadPacketToOutputFile or gathered into a growing in-memory buffer.
 * Each run ends with exactly one listener call on the worker thread: didComplete, didError on any
 * failure or non-200 response, or didCancel when cancel was called before a chunk.
 */
package com.elritia.rugbykicks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpDownloader implements Runnable {
    private DownloadListener listener;
    private int requestTag;
    private int requestId;
    private byte[] buffer;
    private int receivedLength;
    private int contentLength;
    /**
     * volatile because cancel is called from another thread while run polls it.
     */
    private volatile boolean cancelled;
    private boolean streamToFile;
    private String url;
    private byte[] postData;
    private Thread worker;

    /**
     * Reads until length bytes arrive or the stream ends, so a short count means end of stream.
     * Example: asking for 131072 when the stream yields 50000, then 30000, then its end returns
     * 80000; 0 means the stream was already at its end.
     */
    private static int readFully(InputStream stream, byte[] buffer, int offset,
            int length)
            throws IOException {
        int bytesRead = 0;
        while (length > 0) {
            int bytesThisTime = stream.read(buffer, offset, length);
            if (bytesThisTime < 0) {
                break;
            }
            offset += bytesThisTime;
            length -= bytesThisTime;
            bytesRead += bytesThisTime;
        }
        return bytesRead;
    }

    HttpDownloader(DownloadListener listener, int requestTag, int requestId,
            String url, byte[] postData, boolean streamToFile) {
        this.contentLength = 0;
        this.requestId = requestId;
        this.requestTag = requestTag;
        this.url = url;
        this.postData = postData;
        this.cancelled = false;
        this.streamToFile = streamToFile;
        this.buffer = null;
        this.receivedLength = 0;
        this.listener = listener;
        // The thread starts last, after every field is set, so run sees them all.
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void cancel() {
        // Takes effect only at the next chunk boundary; a read already in progress finishes first.
        this.cancelled = true;
    }

    // 1 - didError
    // 2 - didCancel
    // 0 - didComplete
    @Override
    public final void run() {
        InputStream urlStream = null;
        int result = 0;
        HttpURLConnection httpClient = null;
        try {
            URL theURL = new URL(this.url);
            httpClient = (HttpURLConnection) theURL.openConnection();
            if (this.postData != null) {
                httpClient.setDoInput(true);
                httpClient.setDoOutput(true);
                httpClient.setUseCaches(false);
                httpClient.setRequestMethod("POST");
                httpClient.setRequestProperty("Connection", "Keep-Alive");
                httpClient.setRequestProperty("Content-Type",
                        "application/octet-stream");
                httpClient.setRequestProperty("Content-Length", ""
                        + this.postData.length);
                OutputStream dataStream = httpClient.getOutputStream();
                dataStream.write(this.postData);
                dataStream.flush();
            } else {
                httpClient.setDoInput(true);
                httpClient.setUseCaches(false);
                httpClient.setRequestMethod("GET");
                httpClient.setRequestProperty("Cache-Control", "no-cache");
            }
            // Any status but 200 counts as an error, and no body is read.
            if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
                urlStream = httpClient.getInputStream();
                this.contentLength = httpClient.getContentLength();
                this.receivedLength = 0;
                // One spare byte beyond a chunk; in file mode this buffer is reused from offset 0
                // for every chunk.
                this.buffer = new byte[131072 + 1];
                while (true) {
                    // Cancel?
                    if (this.cancelled) {
                        result = 2;
                        break;
                    }
                    // Read the stream into the buffer
                    int length;
                    if (this.streamToFile) {
                        length = readFully(urlStream, this.buffer, 0, 131072);
                        boolean writeSucceeded = this.listener
                                .writeDownloadPacketToOutputFile(this.buffer,
                                        length);
                        if (!writeSucceeded) {
                            result = 1;
                            break;
                        }
                        this.receivedLength += length;
                    } else {
                        // Memory mode appends at receivedLength; the buffer always has room for a
                        // whole chunk there, because it grows whenever a chunk fills it.
                        length = readFully(urlStream, this.buffer,
                                this.receivedLength, 131072);
                        this.receivedLength += length;
                        // Resize the buffer if the previous read filled it
                        if (length == 131072) {
                            // Example: the first full chunk leaves receivedLength 131072, so the
                            // new buffer holds 262145 bytes, enough for the next chunk at offset
                            // 131072.
                            byte[] bigger = new byte[this.receivedLength + 131072 + 1];
                            System.arraycopy(this.buffer, 0, bigger, 0,
                                    this.receivedLength);
                            this.buffer = null;
                            // Tell system we need some free memory
                            System.gc();
                            // Resize the buffer
                            this.buffer = bigger;
                        }
                    }
                    // Complete?
                    if (length != 131072) {
                        // A short chunk means end of stream. A body of exactly 262144 bytes takes
                        // a third pass that reads 0 bytes and ends here, and in file mode that
                        // empty chunk is still passed to writeDownloadPacketToOutputFile.
                        result = 0;
                        break;
                    }
                }
                urlStream.close();
                urlStream = null;
            } else {
                // conn.send: Bad Response
                result = 1;
            }
            httpClient.disconnect();
            httpClient = null;
        } catch (Exception e) {
            // Any exception, such as a malformed URL or a dropped connection, becomes didError
            // after the connection and stream are closed.
            result = 1;
            try {
                if (httpClient != null) {
                    httpClient.disconnect();
                    httpClient = null;
                }
                if (urlStream != null) {
                    urlStream.close();
                    urlStream = null;
                }
            } catch (Exception e2) {
            }
        }
        // Wrap up
        if (this.streamToFile || result != 0) {
            // In file mode and on any failure the buffer and length are cleared, so file downloads
            // complete with a null buffer and length 0.
            this.buffer = null;
            this.receivedLength = 0;
        }
        // Send result back to listener
        if (result == 0) {
            // In memory mode the buffer is usually longer than the data, so the listener must use
            // resultLength.
            this.listener.didComplete(this.requestTag, this.requestId,
                    this.buffer, this.receivedLength);
        } else if (result == 1) {
            this.listener.didError(this.requestTag, this.requestId);
        } else if (result == 2) {
            this.listener.didCancel(this.requestTag, this.requestId);
        }
    }
}
