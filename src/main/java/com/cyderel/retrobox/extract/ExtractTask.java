/*
 * Extracts a whole zip archive with zip4j off the UI thread and reports the outcome to a listener.
 * doInBackground records the source path, counts the archive's non-directory entries and extracts
 * everything. It stores its results in fields that onPostExecute reads on the UI thread. Only a
 * ZipException is caught and reported as a failure.
 */
package com.cyderel.retrobox.extract;

import android.os.AsyncTask;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.util.List;

/**
 * Extracts a zip archive in the background. Parameters of execute: the archive path and the
 * destination directory. The listener is called on the UI thread when the task ends.
 */
public class ExtractTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives the result of the extraction
     */
    public interface ExtractListener {
        /**
         * @param sourcePath path of the archive
         * @param singleFile true if the archive held a single file: extractDestPath then names
         *                   that file; otherwise extractDestPath is the destination directory
         * @param extractDestPath extracted file or destination directory
         */
        void onExtractFinished(String sourcePath, boolean singleFile, String extractDestPath);

        void onExtractFailed();
    }

    private final ExtractListener listener;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask makes the background writes
     * visible on the UI thread.
     */
    private String sourcePath;
    private boolean singleFile;
    private String extractDestPath;

    public ExtractTask(ExtractListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        sourcePath = params[0];
        String destDir = params[1];
        try {
            ZipFile zipFile = new ZipFile(sourcePath);
            List<FileHeader> headers = zipFile.getFileHeaders();
            String fileName = null;
            int fileCount = 0;
            for (FileHeader header : headers) {
                // Directory entries are not counted, so an archive holding one file inside a
                // folder still counts as a single file.
                if (!header.isDirectory()) {
                    fileCount++;
                    // Holds the last file seen. It is used only when exactly one file exists, so
                    // it is then that file's entry name, including any folder part.
                    fileName = header.getFileName();
                }
            }
            // Extraction runs after the count. If it throws, the result fields stay unset and
            // onExtractFailed is reported.
            zipFile.extractAll(destDir);

            singleFile = fileCount == 1;
            // With one file "roms/game.bin" extracted to "/sdcard/x", the result is
            // "/sdcard/x/roms/game.bin". With 0 or several files it is destDir.
            extractDestPath = singleFile ? new File(destDir, fileName).getAbsolutePath() : destDir;
            return true;
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (succeeded) {
            listener.onExtractFinished(sourcePath, singleFile, extractDestPath);
        } else {
            listener.onExtractFailed();
        }
    }
}
