/*
 * Callback that asyncCommit uses to deliver the connection, status code and response text.
 */
package com.talvelio.lib.webkit;

import java.net.URLConnection;

public interface PCRequestListener {
    void onRequestCompleted( URLConnection urlConnection, int responseCode, String responseMessage );
}
