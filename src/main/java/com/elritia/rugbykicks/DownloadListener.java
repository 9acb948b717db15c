/*
 * Callbacks HttpDownloader makes on its worker thread: one of three outcomes per request, plus
 * per-chunk writes in file mode, where false ends the request with didError.
 */
package com.elritia.rugbykicks;

public interface DownloadListener {
    public abstract void didCancel(int requestTag, int requestId);

    public abstract void didComplete(int requestTag, int requestId,
            byte[] resultBytes, int resultLength);

    public abstract void didError(int requestTag, int requestId);

    public abstract boolean writeDownloadPacketToOutputFile(byte[] buffer, int length);
}
