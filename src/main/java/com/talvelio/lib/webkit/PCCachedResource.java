/*
 * Holds one cached response body, either in memory or in a file, together with its source URL, the
 * time it was cached, a MIME type guessed from the URL and a version string cut from the URL. The
 * file-backed constructor also builds a file URL for the stored file and extracts the version,
 * while the in-memory one leaves the path null and the version empty. Readers call getData for a
 * fresh stream over whichever storage was given and getDataSize for its byte count.
 */
package com.talvelio.lib.webkit;

import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class PCCachedResource {
    private String mSourceUrl = null;

    private File mResFile = null;
    private ByteArrayOutputStream mResData = null;
    /**
     * Wall-clock milliseconds taken when either constructor runs.
     */
    private long mCachedAt;
    private String mResPath = null;
    private String mResVersion = "";
    private String mMIMEType = "";

    private static String RESOURCE_VERSION_TAG = "ver";
    private static String URL_ARG_EQUALS = "=";

    public PCCachedResource(String sourceUrl, ByteArrayOutputStream resData) {
        mCachedAt = System.currentTimeMillis();
        mSourceUrl = sourceUrl;
        mResData = resData;
    }

    public PCCachedResource(String sourceUrl, File resourceFile) {
        mCachedAt = System.currentTimeMillis();
        mSourceUrl = sourceUrl;
        mResFile = resourceFile;
        mResPath = String.format("file:///%s", mResFile.getAbsolutePath());
        mResVersion = getVersion(sourceUrl);
    }

    public File getResourceFile() {
        return mResFile;
    }

    public String getResourcePath() {
        return mResPath;
    }

    /**
     * Opens a new stream on every call, so the caller must close it; for in-memory data
     * toByteArray copies the buffer as it is now, so bytes written to the source stream later are
     * not seen by streams already returned.
     */
    public InputStream getData() throws FileNotFoundException {
        return (mResFile != null) ? new FileInputStream(mResFile) :
                new ByteArrayInputStream(mResData.toByteArray());
    }

    /**
     * A file's length is read from disk on each call; in-memory size is the buffer's current byte
     * count.
     */
    public long getDataSize() {
        return (mResFile != null) ? mResFile.length() : mResData.size();
    }

    public long cachedAt() {
        return mCachedAt;
    }

    public String getSourceUrl() { return mSourceUrl; }

    /**
     * Computed on the first call and cached: the URL's extension decides the type, a javascript:
     * URL is forced to text/javascript, and an unknown type falls back to text/html, so the cached
     * value is never empty afterwards and the lookup runs once.
     */
    public String getMimeType(){
        if(mMIMEType.isEmpty()){
            mMIMEType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(getSourceUrl()));
            if( getSourceUrl().startsWith("javascript:") ){
                mMIMEType = "text/javascript";
            }else{
                mMIMEType = ( mMIMEType == null || mMIMEType.isEmpty() ) ? "text/html" : mMIMEType;
            }
        }
        return mMIMEType;
    }

    public String getVersion(){
        return mResVersion;
    }

    /**
     * Returns everything after the first ver= in the URL, or an empty string; a.js?ver=12 gives
     * 12, a.js?ver=3&x=1 gives 3&x=1, and a match at index 0 is ignored because the test is
     * greater than 0.
     */
    public static String getVersion( String sourceUrl ){
        String ver = "";
        String verArgName = PCCachedResource.RESOURCE_VERSION_TAG.concat( URL_ARG_EQUALS );
        int verArgPos = sourceUrl.indexOf( verArgName );
        if( verArgPos > 0 )
            ver = sourceUrl.substring( verArgPos + verArgName.length() );
        return ver;
    }

}
