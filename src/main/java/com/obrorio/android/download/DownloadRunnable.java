/*
 * Carries one download attempt's arguments onto a worker thread and, when run, passes them back to
 * the owning Downloader's doDownload.
 */
package com.obrorio.android.download;

final class DownloadRunnable implements Runnable {
    private Downloader owner;

    private String downloadId;
    private String url;
    private double initialDelaySecs;
    /**
     * Zero on the first attempt and one higher on each retry.
     */
    private int retryNo;

    DownloadRunnable(Downloader _owner, String _downloadId, String _url, double _initialDelaySecs, int _retryNo) {
        owner = _owner;

        downloadId = _downloadId;
        url = _url;
        initialDelaySecs = _initialDelaySecs;
        retryNo = _retryNo;
    }

    @Override
    final public void run() {
        owner.log.info("thread started");
        owner.doDownload(downloadId, url, initialDelaySecs, retryNo);
    }
}
