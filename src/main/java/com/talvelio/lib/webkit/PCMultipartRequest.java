/*
 * Builds a multipart/form-data POST body in memory and sends it over an HttpURLConnection,
 * returning the response text. Callers construct it, add fields, body lines and files, then call
 * commit or asyncCommit once. Fields and extra lines accumulate as text in mContent, while each
 * file is kept as its part header mapped to the File, so file contents are streamed only at send
 * time. commit first computes Content-Length from the same pieces printRequestForm later writes,
 * so the two must stay in step; an optional log file receives a copy of every body byte sent.
 */
package com.talvelio.lib.webkit;

import android.os.AsyncTask;
import android.util.Log;

import com.talvelio.lib.PCLog;
import com.talvelio.lib.PCUtils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class PCMultipartRequest {
    private final static String LOG_TAG = "PCMultipartRequest";

    /**
     * Read by init when a request is constructed, so setUserAgent changes it for later requests
     * only.
     */
    private static String USER_AGENT = "Acme MultipartForm Request";

    /**
     * Kept so a dropped connection can be reopened by init(null).
     */
    private URL mURL = null;
    private HttpURLConnection httpConn;

    private String boundary = "";
    /**
     * Closing delimiter: two dashes, the boundary, two dashes and CRLF, written after all parts.
     */
    private final String FORM_END;
    private String mContent = "";
    /**
     * Maps each file part's header text to its File; as a HashMap it sends files in no fixed
     * order, and two files with the same field and file name share one key, the later replacing
     * the earlier.
     */
    private HashMap<String, File> mFiles = new HashMap<>();
    private String charset = "UTF-8";
    /**
     * Computed with UTF-8 before the constructor body runs and recomputed there for the given
     * charset; an unsupported charset throws UnsupportedEncodingException from either place.
     */
    private int LINE_FEED_LENGTH = "\r\n".getBytes(charset).length;
    private static final String LINE_FEED = "\r\n";

    private File mLogFile = null;
    /**
     * True only once the log file was created and opened in init.
     */
    private boolean mWriteLogFile = false;
    private final static String NEW_LINE = "\r\n";
    private OutputStream mLogStream = null;

    // Limits the number of pooled HTTP connections
    static {
        System.setProperty("http.maxConnections", String.valueOf(8));
    }

    public PCMultipartRequest(HttpURLConnection urlConnection, String charset) throws IOException {
        this(urlConnection, charset, null);
    }

    public PCMultipartRequest(HttpURLConnection urlConnection, String charset, File logFile) throws IOException {
        this.charset = charset;
        this.LINE_FEED_LENGTH =  LINE_FEED.getBytes(this.charset).length;
        mLogFile = logFile;
        mURL = urlConnection.getURL();
        // Timestamp-based boundary; it contains spaces, so the Content-Type header quotes it.
        boundary = String.format( "FormSplitter was here at %d!", System.currentTimeMillis());
        FORM_END = "--"+ boundary+ "--"+NEW_LINE;
        init(urlConnection);
    }

    /**
     * Also called with null from doRequest to open a fresh connection from mURL for a retry; the
     * log file is then truncated and reopened as well.
     */
    private void init(HttpURLConnection urlConnection) throws IOException {

        if( mLogFile != null ) {
            File logDir = new File( mLogFile.getParent() );
            logDir.mkdirs();
            // Any old log is deleted so each request starts a new log.
            mLogFile.delete();

            mLogFile.createNewFile();
            if( mLogFile.exists()) {
                mLogStream = new FileOutputStream( mLogFile );
                mWriteLogFile = true;
            }
        }

        if( urlConnection != null ){
            httpConn = urlConnection;
        }else {
            httpConn = ((HttpURLConnection) mURL.openConnection());
        }
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true); // indicates POST method
        // doInput true: doRequest reads the response, which also sends the buffered body.
        httpConn.setDoInput(true);

        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty( "Content-Type", "multipart/form-data; boundary=\"" + boundary +"\"; charset=\""+ charset +"\"" );
        httpConn.setRequestProperty("Connection", "Keep-Alive");

        httpConn.setRequestProperty("User-Agent", USER_AGENT );

        // setRequestProperty replaces the earlier Keep-Alive value, so the request is sent with
        // Connection: close.
        httpConn.setRequestProperty("Connection","close");
    }

    /**
     * Appends one part made of a boundary line, a Content-Disposition line, a blank line, the
     * value and CRLF; parts keep the order of calls and all come before the files.
     */
    public void addField(String name, String value){
        mContent = mContent.concat("--" + boundary)   .concat( NEW_LINE );
        mContent = mContent.concat("Content-Disposition: form-data; name=\""+ name + "\"") .concat( NEW_LINE );
        mContent = mContent.concat( NEW_LINE );
        mContent = mContent.concat( value ) .concat( NEW_LINE );
    }

    /**
     * The part header is built now, but the file is read only when the body is written, so its
     * size is taken at commit time.
     */
    public void addFile( String fieldName, String fileName, File file ){


        String fileField ="";
        fileField = fileField.concat( "--" + boundary) .concat( NEW_LINE );
        fileField = fileField.concat( "Content-Disposition: form-data; name=\""+ fieldName + "\"; filename=\""+ fileName + "\"" ).concat( NEW_LINE );
        fileField = fileField.concat("Content-Type: application/octet-stream").concat( LINE_FEED );
        fileField = fileField.concat("Content-Transfer-Encoding: binary").concat( LINE_FEED );

        fileField = fileField.concat( LINE_FEED );

        mFiles.put( fileField, file );
    }

    /**
     * Appends a name: value line into the body text, not into the connection's request headers, so
     * its place in the body follows the order of calls relative to addField.
     */
    public void addHeader(String name, String value){
        mContent = mContent.concat( name +": "+ value )   .concat( LINE_FEED );
    }

    public String commit(){
        String result = null;
        // Content-Length must be set before doRequest opens the output stream, since request
        // properties cannot change once the connection is made.
        long size = calculateContentSize();
        httpConn.setRequestProperty("Content-Length", String.valueOf(size));

        try {
            // Any IOException, including a non-200 status, ends here as a logged null result.
            result = doRequest();
        } catch (IOException e) {
            PCLog.print(Log.ERROR, LOG_TAG, e.getMessage() );
        }
        return result;
    }

    /**
     * commit runs on a background thread; listener, which must not be null, is called on the main
     * thread with HTTP_OK when a body was read and HTTP_INTERNAL_ERROR otherwise, along with the
     * connection, which doRequest has already disconnected.
     */
    public void asyncCommit( final PCRequestListener listener ){
        new AsyncTask<Object, Void, String>() {

            @Override
            protected String doInBackground(Object... vars) {

                return PCMultipartRequest.this.commit();
            }

            @Override
            protected void onPostExecute(String result) {
                listener.onRequestCompleted( httpConn, ( result != null ) ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_INTERNAL_ERROR, result );
            }

        }.execute();
    }

    /**
     * Writing errors in printRequestForm are logged and rethrown, so the request ends with them.
     */
    private String doRequest() throws IOException {

        printRequestForm();

        if( !httpConn.getDoInput() ) { // If server not promise any response
            httpConn.disconnect();
            return null;
        }

        String rVal = null;

        BufferedReader bReader = null;
        try {
            // getResponseCode completes sending the request and reads the status line.
            int status = httpConn.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK) {
                bReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                rVal = PCUtils.bufferedReaderToString( bReader );
            } else {
                // Only status 200 yields a body; any other status becomes an IOException that
                // commit turns into null.
                throw new IOException("Server returned error: " + status);
            }

        }catch( EOFException e ){
            // Connection was dropped, retry with a fresh connection
            init( null );
            // The retry writes the whole body again on the new connection.
            rVal = doRequest();

        }finally {
            if (bReader != null)
                bReader.close();

            // Disconnects after every attempt, whether the read succeeded or failed.
            httpConn.disconnect();
        }

        return rVal;
    }

    /**
     * Total is mContent plus FORM_END, plus for each file its header, its byte length and the
     * trailing CRLF; 300 bytes of fields, a 50-byte FORM_END and one file with a 150-byte header
     * and 2048 bytes give 300 + 50 + 150 + 2048 + 2 = 2550. A missing file counts 0 bytes,
     * matching uploadFile, which then writes nothing for it.
     */
    private long calculateContentSize(){
        long size = 0;
        try {
            size = mContent.concat( FORM_END ).getBytes(charset).length;
            if (mFiles != null && mFiles.size() > 0) {
                for (Map.Entry<String, File> entry : mFiles.entrySet()) {
                    size += entry.getKey().getBytes(charset).length + entry.getValue().length() + LINE_FEED_LENGTH;
                }
            }
        }catch ( UnsupportedEncodingException e ){
            PCLog.print(Log.ERROR, LOG_TAG, e.getMessage() );
        }

        if( mWriteLogFile )
            System.out.println("Content-size = " + size);

        return size;
    }

    /**
     * Log writes do nothing when logging is off, and their errors are only logged, so they never
     * end the request.
     */
    private void writeLogFile( byte[] buffer, int offset,  int count ){
        if( mWriteLogFile ) {
            try {
                mLogStream.write( buffer, offset, count );
            } catch (IOException e) {
                PCLog.print(Log.ERROR, LOG_TAG, e.getMessage() );
            }
        }
    }

    private void writeLogFile( byte[] buffer ){
        writeLogFile( buffer, 0, buffer.length );
    }

    private void writeLogFile( String message ){
        try {
            writeLogFile( message.getBytes(charset) );
        } catch (UnsupportedEncodingException e) {
            PCLog.print(Log.ERROR, LOG_TAG, e.getMessage() );
        }
    }

    /**
     * Writes the body in the same order calculateContentSize counts it: mContent, then each file's
     * header, content and CRLF, then FORM_END. The log stream is closed at the end whether or not
     * writing succeeded.
     */
    private void printRequestForm() throws IOException {

        OutputStream os = null;
        try {
            os = httpConn.getOutputStream();
            os.write(mContent.getBytes(charset));
            if( mWriteLogFile &&  mLogStream == null )
                mLogStream = new FileOutputStream( mLogFile );
            writeLogFile( mContent );

            if (mFiles != null && mFiles.size() > 0) {
                for (Map.Entry<String, File> entry : mFiles.entrySet()) {
                    os.write(entry.getKey().getBytes(charset));
                    writeLogFile(entry.getKey());
                    uploadFile( os, entry.getValue());

                    // This CRLF ends the file's content before the next boundary line and is the
                    // LINE_FEED_LENGTH counted per file.
                    os.write(LINE_FEED.getBytes( charset ));
                    writeLogFile( NEW_LINE );
                }
            }

            os.write(FORM_END.getBytes(charset));
            writeLogFile(FORM_END);
        } catch ( IOException e ) {
            PCLog.print(Log.ERROR, LOG_TAG, e.getMessage() );
            throw e;
        } finally {
            if(mLogStream != null)
                mLogStream.close();
        }
    }


    /**
     * A missing file is logged and skipped; other read or write errors are logged and rethrown.
     */
    private void uploadFile(OutputStream os, File file ) throws IOException {
        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(file);
            int bytesRead = -1;
            // Copies in 1 KB chunks, mirroring each chunk to the log.
            byte[] fileContentBuffer = new byte[1024];

            while ( ( bytesRead = fileStream.read(fileContentBuffer) ) != -1) {
                os.write(fileContentBuffer, 0, bytesRead);
                writeLogFile(fileContentBuffer, 0, bytesRead);
            }
        }catch( FileNotFoundException e ){
            PCLog.print(Log.ERROR, LOG_TAG, e.getMessage() );
        } catch ( IOException e ) {
            PCLog.print(Log.ERROR, LOG_TAG, e.getMessage() );
            throw e;
        } finally {
            // Flushes the connection stream after each file, whether or not the copy succeeded.
            if(os != null){
                os.flush();
            }

            if( fileStream != null) {
                fileStream.close();
            }
        }
    }

    /**
     * Static, so it affects every request constructed afterwards but not ones already built.
     */
    public static void setUserAgent( String userAgent ){
        PCMultipartRequest.USER_AGENT = userAgent;
    }
}
