/*
 * Lets a user browse a directory tree under external storage in a ListView, and adds static
 * helpers to read, write and recreate files. The constructor resolves a start directory, builds
 * the click listener and lists that directory. Every listing goes through getFilesForDir, then
 * updateAdapterForContent, then showContentIn, which attaches a new adapter and the shared
 * listener. Clicking a directory moves mCurrentPath and relists, and clicking a file records it
 * and notifies the optional PCOnFileClickListener. The extension filter and text style fields are
 * read each time rows are built, so their setters can trigger a relisting.
 */
package com.talvelio.lib.guikit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

public class PCFileBrowser
{
    private Context mContext;

    private ArrayAdapter<File> mFilesListAdapter = null;
    private AdapterView.OnItemClickListener mItemClickListener;

    private PCOnFileClickListener mOnFileClickListener = null;

    /**
     * Directory being listed. Every listing and the ".." row check read it, and only the
     * constructor and directory clicks move it.
     */
    private File mCurrentPath = null;

    private int mContentTitleSize = 16;
    private int mContentTitleColor = Color.BLACK;

    private int mContentDescriptionSize = 12;
    private int mContentDescriptionColor = Color.GRAY;

    private ListView mContentView = null;

    /**
     * Extensions allowed in listings, without the leading dot. Null means every file is shown.
     */
    private ArrayList<String> mFileExtensions = null;

    /**
     * Last file the user clicked. It is cleared whenever the user enters another directory.
     */
    private File mSelectedFile = null;

    public interface PCOnFileClickListener
    {
        public void onClick(PCFileBrowser sender, File selFile);
    }

    /**
     * Inner, non-static exception, so it can only be created through a PCFileBrowser instance.
     */
    public class PCFileAlreadyExistsException extends Exception
    {
        public PCFileAlreadyExistsException(String fileClassName, String methodName, String fileName, int linePos)
        {
            // The stack trace is replaced by a single element built from the arguments, so it
            // points at the caller-supplied class, method and file instead of where the exception
            // was created.
            this.setStackTrace(new StackTraceElement[]{new StackTraceElement(fileClassName, methodName, fileName, linePos)});
        }
    }

    // region Initialization...

    public PCFileBrowser(Context context, ListView contentView, String startPath)
    {
        mContext = context;
        mContentView = contentView;

        // Paths that don't already start with the external storage root are placed under it. With
        // a root of "/storage/emulated/0", both "Download" and "/Download" become
        // "/storage/emulated/0/Download".
        String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (startPath != null)
        {
            if (!startPath.startsWith(defaultPath))
            {
                startPath = String.format((startPath.startsWith("/")) ?
                        "%s%s" : "%s/%s", defaultPath, startPath);

            }
        }
        else
        {
            startPath = defaultPath;
        }

        mCurrentPath = new File(startPath);

        // init must run before the first listing, because showContentIn attaches
        // mItemClickListener, and without init that would be null.
        init();
        updateListContent();
    }

    private void init()
    {
        mItemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                if (mFilesListAdapter != null)
                {
                    // The row may be the ".." parent entry, which is also a directory, so it takes
                    // the same navigation path.
                    File clickedFile = mFilesListAdapter.getItem(position);
                    if (clickedFile.isDirectory())
                    {
                        mSelectedFile = null;
                        File prevPath = mCurrentPath;
                        mCurrentPath = clickedFile;
                        // If the new directory can't be listed (listFiles gives null), the
                        // previous path is restored and the old adapter stays in place, so the
                        // view and mCurrentPath stay consistent.
                        if (!updateListContent())
                            mCurrentPath = prevPath;
                    }
                    else
                    {
                        mSelectedFile = clickedFile;
                        if (mOnFileClickListener != null)
                            mOnFileClickListener.onClick(PCFileBrowser.this, clickedFile);
                    }
                }
            }
        };
    }

    // endregion

    // region Files list functions...

    public static String getFileExtension(String fileName)
    {
        if (fileName != null)
        {
            // Takes the text after the last dot. "archive.tar.gz" gives "gz", while "README" and
            // "name." both give "", because split drops trailing empty strings.
            String[] splitted = fileName.split("\\.");
            if (splitted.length > 1)
                return splitted[splitted.length - 1];
        }

        return "";
    }

    public static String getFileExtension(File file)
    {
        // Directories have no extension and give null, which never matches a filter entry.
        return (!file.isDirectory()) ? getFileExtension(file.getAbsolutePath()) : null;
    }

    public ArrayList<File> getFilesForDir(File dir)
    {
        // Stays null if dir is null or listFiles fails (not a directory or unreadable), so callers
        // can tell "can't list" from an empty directory.
        ArrayList<File> newContent = null;
        if (dir != null)
        {
            File[] content = dir.listFiles();
            if (content  != null)
            {
                ArrayList<File> dirs = new ArrayList<>();
                ArrayList<File> files = new ArrayList<>();

                for (File item : content)
                {
                    // If the item is directory.
                    if (item.isDirectory())
                    {
                        dirs.add(item);
                    }
                    // Else, the item is file.
                    else
                    {
                        String fileExt = getFileExtension(item);
                        // The comparison uses ArrayList.contains, so it is case-sensitive: a
                        // filter of "txt" skips "NOTE.TXT".
                        if (mFileExtensions == null || mFileExtensions.contains(fileExt))
                            files.add(item);
                    }
                }

                // Directories and files are sorted separately by File's natural path order, so all
                // directories appear before all files.
                Collections.sort(dirs);
                Collections.sort(files);

                newContent = new ArrayList<>();
                // At the external storage root no parent row is added, so the user can't browse
                // above it. The comparison ignores case.
                if (!dir.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()))
                {
                    // Add parent content reference.
                    newContent.add(dir.getParentFile());
                }

                newContent.addAll(dirs);
                newContent.addAll(files);
            }
        }

        return newContent;
    }

    @SuppressWarnings("unused")
    public ArrayList<File> getFilesForDir(String dirPath)
    {
        File dir = new File(dirPath);
        // Returns null for a missing path or a regular file, instead of listing it.
        return ((dir.exists()) && (!dir.isFile())) ? getFilesForDir(dir) : null;
    }

    private boolean updateAdapterForContent(final ArrayList<File> content)
    {
        // With null content the current adapter is kept and false tells the caller nothing
        // changed.
        if (content == null)
            return false;

        // simple_list_item_2 gives each row a title (text1) and a description (text2). Rows are
        // refilled from the captured list on every getView, so recycled views need no extra state.
        mFilesListAdapter = new ArrayAdapter<File>(mContext, android.R.layout.simple_list_item_2, android.R.id.text1, content)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                File contentItem = content.get(position);
                if (convertView == null)
                    convertView = super.getView(position, null, parent);

                String rowTitle = contentItem.getName().replaceFirst(Pattern.quote(contentItem.getParentFile().getAbsolutePath()), "");
                TextView titleTextView = convertView.findViewById(android.R.id.text1);
                // The row equal to the current directory's parent is shown as ".." and its
                // description shows its full path. Other directories show "dir", and files show
                // their size, e.g. "2048 bytes".
                titleTextView.setText((contentItem.getAbsolutePath().equalsIgnoreCase(mCurrentPath.getParentFile().getAbsolutePath())) ?
                        ".." : rowTitle);
                // Sizes are in scale-independent pixels and are read on each bind, so new values
                // only show once rows are rebuilt.
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mContentTitleSize);
                titleTextView.setTextColor(mContentTitleColor);

                TextView valTextView = convertView.findViewById(android.R.id.text2);
                valTextView.setText((titleTextView.getText().toString().equals("..")) ?
                        contentItem.getAbsolutePath() : ((contentItem.isDirectory()) ?
                            "dir" : String.format("%d bytes", contentItem.length())));
                valTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mContentDescriptionSize);
                valTextView.setTextColor(mContentDescriptionColor);

                return convertView;
            }
        };

        return true;
    }

    public boolean showContentIn(ListView pathListView)
    {
        // A false result leaves the list view's previous adapter and listener untouched.
        pathListView.setSelected(false);

        boolean res = false;
        ArrayList<File> newFileListContent = getFilesForDir(mCurrentPath);
        if ((res = updateAdapterForContent(newFileListContent)))
        {
            pathListView.setAdapter(mFilesListAdapter);
            pathListView.setOnItemClickListener(mItemClickListener);
        }

        return res;
    }

    /**
     * Relists mCurrentPath from disk into the ListView given at construction.
     */
    public boolean updateListContent()
    {
        return showContentIn(mContentView);
    }

    public void setOnFileClickListener(PCOnFileClickListener onFileClickListener)
    {
        mOnFileClickListener = onFileClickListener;
    }

    public File getCurrentDir()
    {
        return mCurrentPath;
    }

    /**
     * Passing true for updateContentView relists the directory right away. Otherwise the size
     * shows up at the next listing.
     */
    public void setTextContentTitleSize(int size, boolean updateContentView)
    {
        mContentTitleSize = size;
        if (updateContentView)
            updateListContent();
    }

    public void setTextContentDescriptionSize(int size, boolean updateContentView)
    {
        mContentDescriptionSize = size;
        if (updateContentView)
            updateListContent();
    }

    public void setContentTitleColor(int color, boolean updateContentView)
    {
        mContentTitleColor = color;
        if (updateContentView)
            updateListContent();
    }

    public void setContentDescriptionColor(int color, boolean updateContentView)
    {
        mContentDescriptionColor = color;
        if (updateContentView)
            updateListContent();
    }

    /**
     * Refuses to overwrite an existing file. A read or write failure removes the partly written
     * file and is thrown to the caller.
     */
    public void saveFile(File file, InputStream data)
            throws PCFileAlreadyExistsException, IOException
    {
        if (file.exists())
            throw new PCFileAlreadyExistsException(getClass().getSimpleName(), "saveFile()", file.getAbsolutePath(), 197);

        // Missing parent directories are created first. A failed mkdirs is not checked here and
        // shows up as the FileOutputStream error.
        file.getParentFile().mkdirs();

        FileOutputStream outStream = null;
        try
        {
            outStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 (end of stream).
            while ((len = data.read(buffer)) > 0)
                outStream.write(buffer, 0, len);

            outStream.flush();
        }
        catch (IOException ex)
        {
            // Only IOExceptions are caught. Any other exception leaves the partial file on disk.
            file.delete();
            throw ex;
        }
        finally
        {
            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (IOException ignored)
                {
                }
            }

            // The caller's input stream is always closed, even on success, so it can't be reused
            // afterwards. Close errors on either stream are ignored.
            if (data != null)
            {
                try
                {
                    data.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    public void saveFile(String fileName, InputStream data)
            throws PCFileAlreadyExistsException, IOException
    {
        saveFile(new File(fileName), data);
    }

    public static Dialog showFileBrowser(Context context, int fileBrowserDialogStyleResId,
                                         ViewGroup contentLayout, ListView filesContentView,
                                         TextView selDirNameTextView, String handledTitle,
                                         String defaultBrowsePath, ArrayList<String> fileExtensions)
    {
        Dialog fileDlg = new Dialog(context, fileBrowserDialogStyleResId);
        fileDlg.setContentView(contentLayout);

        // The browser fills filesContentView as it is built and is not kept, so the dialog is its
        // only link to the list. The dialog is returned without being shown.
        new PCFileBrowser(context, filesContentView, defaultBrowsePath).setFileExtensions(fileExtensions);

        if (handledTitle != null)
            fileDlg.setTitle(handledTitle);

        return fileDlg;
    }

    // region Writing...

    public static void writeFile(File file, String content, boolean append) throws IOException
    {
        // Encodes the text as UTF-8 bytes, then writes them with the byte overload.
        byte[] contentBuff = content.getBytes("UTF-8");
        writeFile(file, contentBuff, append);
    }

    public static void writeFile(File file, byte[] content, boolean append) throws IOException
    {
        FileOutputStream outStream = null;
        IOException error = null;

        try
        {
            outStream = new FileOutputStream(file, append);
        }
        catch (FileNotFoundException ex)
        {
            error = ex;
        }

        // A failed open or write is stored instead of thrown, so the stream is closed first. An
        // exception from close is thrown and takes the place of any stored error.
        if (error == null)
            error = writeFileData(outStream, content);

        if (outStream != null)
            outStream.close();

        if (error != null)
            throw error;
    }

    /**
     * Only chosen when the argument's static type is Object. Strings are written through
     * FileWriter in the default charset, and anything else is cast to byte[], which throws
     * ClassCastException for other types.
     */
    public static void writeFile(File file, Object content, boolean append) throws IOException
    {
        IOException error = null;

        if (content instanceof String)
        {
            FileWriter fileWriter = null;
            try
            {
                fileWriter = new FileWriter(file, append);
            }
            catch (IOException ex)
            {
                error = ex;
            }

            if (error == null)
                error = writeFileData(fileWriter, (String) content);

            if (fileWriter != null)
                fileWriter.close();
        }
        else
        {
            writeFile(file, (byte[])content, append);
            return;
        }

        if (error != null)
            throw error;
    }

    /**
     * Returns the IOException instead of throwing it, so callers can close the writer before
     * rethrowing.
     */
    private static IOException writeFileData(FileWriter fileWriter, String content)
    {
        try
        {
            fileWriter.write(content);
        }
        catch (IOException ex)
        {
            return ex;
        }

        return null;
    }

    private static IOException writeFileData(FileOutputStream outStream, byte[] bytes)
    {
        try
        {
            outStream.write(bytes);
        }
        catch (IOException ex)
        {
            return ex;
        }

        return null;
    }

    /**
     * Leaves an empty file at the path, creating parent directories and deleting any existing file
     * first. It either returns true or throws.
     */
    public static boolean rewriteFile(File file)
            throws IOException
    {
        File fileDir = file.getParentFile();
        if (fileDir != null)
            fileDir.mkdirs();

        if (file.exists())
        {
            if (!file.delete())
                throw new IOException(String.format("Can not delete file '%s'!", file.getAbsolutePath()));
        }

        if (!file.createNewFile())
            throw new IOException(String.format("Can not create file '%s'!", file.getAbsolutePath()));

        return true;
    }

    // endregion

    // region Reading...

    public static byte[] readFile(File file)
            throws IOException
    {
        byte[] res = null;
        // An unreadable or missing file gives null rather than an exception.
        if (file.canRead())
        {
            // The buffer is sized from the length at this moment, and readFully throws
            // EOFException if the file then holds fewer bytes.
            res = new byte[(int) file.length()];
            DataInputStream instream = null;
            try
            {
                instream = new DataInputStream(new FileInputStream(file));
                instream.readFully(res);
            }
            finally
            {
                if (instream != null)
                    instream.close();
            }
        }

        return res;
    }

    public static byte[] readFile(String filePath)
            throws IOException
    {
        File file = new File(filePath);
        return (file.exists()) ? readFile(file) : null;
    }

    public static String readFileAsString(File file)
            throws IOException
    {
        byte[] fileData = readFile(file);
        // Both an empty file and an unreadable one give null, not "".
        return ((fileData != null) && (fileData.length > 0)) ? new String(fileData, "UTF-8") : null;
    }

    // endregion

    public void setFileExtensions(ArrayList<String> fileExtensions)
    {
        // Replaces the filter and relists the current directory at once. Null removes the filter.
        mFileExtensions = fileExtensions;

        updateListContent();
    }

    // endregion
}
