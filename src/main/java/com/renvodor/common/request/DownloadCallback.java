package com.renvodor.common.request;

import com.android.volley.VolleyError;

/**
 * Tells a caller how a request it started ended: onDownloadProgress(0) on success, and
 * onDownloadStatus(error or null, state) on failure, where state -1 means the session expired.
 */
public interface DownloadCallback {
    void onDownloadProgress(long progress);

    void onDownloadStatus(VolleyError error, int status);
}
