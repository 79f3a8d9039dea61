/*
 * Runs HTTP requests off the main thread with AsyncTask and reports each outcome to a
 * PCRequestListener back on the main thread. Each request method builds its own task. In
 * doInBackground the task opens a connection to the URL from PCRequestProperties, lets
 * applyToConnection configure it, optionally writes a body, and reads the whole response into a
 * String. Any caught exception becomes an error code and message stored in the task's fields, and
 * the method returns null. onPostExecute then passes the connection to the listener, with either
 * 200 and the body or the stored code and message. getCookies reads the webkit cookie string for a
 * URL on the calling thread.
 */
package com.talvelio.lib.webkit;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class PCWebUtils {

    /**
     * These codes are chosen by this class, not read from the server's status line.
     * HttpURLConnection.getInputStream throws IOException for HTTP error statuses, so a server 404
     * reaches the listener as REQUEST_RESULT_INVALID_RESPONSE.
     */
    public static final int REQUEST_RESULT_SUCCESS = 200;
    public static final int REQUEST_RESULT_INVALID_PARAMS = 400;
    public static final int REQUEST_RESULT_INVALID_RESPONSE = 500;

    /**
     * Public mutable state shared by every sendJSON call and read in the background at write time.
     * For the body {} the value true sends 2 bytes. The value false uses writeUTF, which adds a
     * two-byte length, so it sends 4 bytes: 0x00 0x02 then the two braces.
     */
    public static Boolean REQUEST_USES_COPYBYTES_WAY = true;

    /**
     * Writes no request body; only the settings from applyToConnection shape the request.
     */
    public static void requestStringData(PCRequestProperties requestProperty, final PCRequestListener requestListener){

        AsyncTask<PCRequestProperties, Void, String> task = new AsyncTask<PCRequestProperties, Void, String>() {
            private int errorCode;
            private String errorMsg = "UNHANDLED REQUEST ERROR";
            // Kept as a field so onPostExecute can hand it to the listener. It stays null when new
            // URL fails, because that happens before openConnection.
            URLConnection connection;
            @Override
            protected String doInBackground(PCRequestProperties[] objs) {
                try{
                    PCRequestProperties reqProps = objs[0];

                    // The message ends in "due " so the exception text follows with no separator.
                    errorMsg = String.format("Request of '%s' FAILED due ", reqProps.getUrl());
                    URL requestUrl = new URL(reqProps.getUrl());

                    connection = requestUrl.openConnection();
                    // Must run before connect(), since URLConnection rejects request properties
                    // once it is connected.
                    reqProps.applyToConnection(connection);
                    connection.connect();

                    // Decodes with the platform default charset, unlike sendJSON, which forces
                    // UTF-8.
                    BufferedReader bufferedReader=
                            new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    int chr = 0;

                    // Reads one char at a time until -1. An empty body yields "", which is
                    // non-null and so is reported as success.
                    while((chr = bufferedReader.read()) != -1)
                        stringBuilder.append( (char) chr );

                    bufferedReader.close();
                    return stringBuilder.toString();

                } catch (MalformedURLException e) {
                    errorCode = PCWebUtils.REQUEST_RESULT_INVALID_PARAMS;
                    errorMsg += e.getMessage();

                } catch (ClassCastException e){
                    errorCode = PCWebUtils.REQUEST_RESULT_INVALID_PARAMS;
                    errorMsg += e.getMessage();
                } catch (IOException e) {
                    errorCode = PCWebUtils.REQUEST_RESULT_INVALID_RESPONSE;
                    errorMsg += e.getMessage();
                }
                // null is the only failure signal. A successful read always returns a non-null
                // String, even an empty one.
                return null;
            }

            @Override
            protected void onPostExecute(String data) {
                // Runs on the main thread. requestListener must be non-null here, or this throws
                // NullPointerException.
                if(data != null)
                    requestListener.onRequestCompleted(connection, REQUEST_RESULT_SUCCESS, data);
                else
                    requestListener.onRequestCompleted(connection, errorCode, errorMsg);
            }
        };

        task.execute(requestProperty);
    }

    public static void sendData(PCRequestProperties requestProperty, OutputStream data, final PCRequestListener requestListener){
        AsyncTask<Object, Void, String> task = new AsyncTask<Object, Void, String>() {
            private int errorCode;
            private String errorMsg = "UNHANDLED REQUEST ERROR";
            HttpURLConnection connection;
            @Override
            protected String doInBackground(Object[] objs) {
                try{
                    PCRequestProperties reqProps = (PCRequestProperties)objs[0];

                    errorMsg = String.format("Request of '%s' FAILED due ", reqProps.getUrl());
                    OutputStream dataStream = (OutputStream)objs[1];
                    URL requestUrl = new URL(reqProps.getUrl());

                    // The cast makes a URL whose scheme is not HTTP(S) fail with
                    // ClassCastException, which is reported as REQUEST_RESULT_INVALID_PARAMS.
                    connection = (HttpURLConnection)requestUrl.openConnection();
                    reqProps.applyToConnection(connection);
                    // getOutputStream below needs output enabled, and this method never enables
                    // it, so applyToConnection must. Otherwise ProtocolException, an IOException,
                    // gives REQUEST_RESULT_INVALID_RESPONSE.
                    connection.connect();

                    ((ByteArrayOutputStream)dataStream).writeTo(connection.getOutputStream());
                    // The caller's stream is closed here after its bytes are copied. Closing a
                    // ByteArrayOutputStream has no effect, so its contents remain readable.
                    dataStream.flush();
                    dataStream.close();

                    // Replaces the URL prefix, so a failure from here on reads as "Send - OK |
                    // Response - ERROR" directly followed by the exception message.
                    errorMsg = "Send - OK | Response - ERROR";
                    BufferedReader bufferedReader=
                            new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    int chr = 0;

                    while((chr = bufferedReader.read()) != -1)
                        stringBuilder.append( (char) chr );

                    bufferedReader.close();
                    return stringBuilder.toString();

                } catch (MalformedURLException e) {
                    errorCode = PCWebUtils.REQUEST_RESULT_INVALID_PARAMS;
                    errorMsg += e.getMessage();

                } catch (ClassCastException e){
                    errorCode = PCWebUtils.REQUEST_RESULT_INVALID_PARAMS;
                    errorMsg += e.getMessage();
                } catch (IOException e) {
                    errorCode = PCWebUtils.REQUEST_RESULT_INVALID_RESPONSE;
                    errorMsg += e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String data) {
                if(data != null)
                    requestListener.onRequestCompleted(connection, REQUEST_RESULT_SUCCESS, data);
                else
                    requestListener.onRequestCompleted(connection, errorCode, errorMsg);
            }
        };

        // The task reads objs[0] as PCRequestProperties and objs[1] as a ByteArrayOutputStream
        // holding the body. Anything else raises ClassCastException, which is reported as
        // REQUEST_RESULT_INVALID_PARAMS.
        task.execute(requestProperty, data);
    }

    /**
     * Same flow as sendData, but the body is a JSONObject serialized with toString(), and
     * requestListener may be null.
     */
    public static void sendJSON(PCRequestProperties requestProperty, JSONObject data, final PCRequestListener requestListener){
        AsyncTask<Object, Void, String> task = new AsyncTask<Object, Void, String>() {
            private int errorCode;
            private String errorMsg = "UNHANDLED REQUEST ERROR";
            HttpURLConnection connection;
            @Override
            protected String doInBackground(Object[] objs) {
                try{
                    PCRequestProperties reqProps = (PCRequestProperties)objs[0];

                    errorMsg = String.format("Request of '%s' FAILED due ", reqProps.getUrl());
                    JSONObject dataJson = (JSONObject)objs[1];
                    URL requestUrl = new URL(reqProps.getUrl());

                    connection = (HttpURLConnection) requestUrl.openConnection();
                    reqProps.applyToConnection(connection);


                    connection.connect();

                    DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());

                    // Read when the task runs, so a change to the flag after sendJSON returns can
                    // still affect this request.
                    if(REQUEST_USES_COPYBYTES_WAY) {
                        byte[] jsonStrBytes = dataJson.toString().getBytes("UTF-8");
                        outStream.write(jsonStrBytes);
                    } else {
                        outStream.writeUTF(dataJson.toString());
                    }

                    outStream.flush();
                    // Closing the body stream first marks the request as complete before the
                    // response is read.
                    outStream.close();

                    errorMsg = "Send - OK | Response - ERROR";
                    BufferedReader bufferedReader=
                            new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuilder stringBuilder = new StringBuilder();
                    int chr = 0;

                    while((chr = bufferedReader.read()) != -1)
                        stringBuilder.append( (char) chr );

                    bufferedReader.close();
                    return stringBuilder.toString();

                } catch (MalformedURLException e) {
                    errorCode = PCWebUtils.REQUEST_RESULT_INVALID_PARAMS;
                    // Unlike the other methods, a ": " separator is added, giving for example
                    // "Request of 'u' FAILED due : <message>".
                    errorMsg += String.format(": %s", e.getMessage());

                } catch (ClassCastException e){
                    errorCode = PCWebUtils.REQUEST_RESULT_INVALID_PARAMS;
                    errorMsg += String.format(": %s", e.getMessage());
                } catch (IOException e) {
                    errorCode = PCWebUtils.REQUEST_RESULT_INVALID_RESPONSE;
                    errorMsg += String.format(": %s", e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(String data) {
                // A null listener makes the call fire-and-forget; the result and any error are
                // dropped.
                if(requestListener != null) {
                    if (data != null)
                        requestListener.onRequestCompleted(connection, REQUEST_RESULT_SUCCESS, data);
                    else
                        requestListener.onRequestCompleted(connection, errorCode, errorMsg);
                }
            }
        };

        task.execute(requestProperty, data);
    }

    /**
     * Runs synchronously on the calling thread. The list always holds exactly one PCCookie, built
     * from the full cookie string that the webkit CookieManager returns for url; this method does
     * not split that string into separate cookies.
     */
    public static ArrayList<PCCookie> getCookies(String url){

        ArrayList<PCCookie> result = new ArrayList<PCCookie>();

        result.add(PCCookie.initWithWebCookie(PCCookieManagerProxy.getInstance().getWebkitCookieManager().getCookie(url)));

        return result;
    }
}
