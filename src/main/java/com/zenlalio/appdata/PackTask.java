/*
 * Turns each pending temporary directory written by FileHeaderBuilder into one upload file. For
 * each directory it builds the body, builds a header that depends on whether the body holds a type
 * 29 event, and adds an MD5 of the body. It then Base64-encodes and gzips the combined JSON and
 * writes the result beside the directory. After the loop it always queues an UploadCheckTask so
 * that the new files get sent.
 */
package com.zenlalio.appdata;

import android.content.Context;
import android.text.TextUtils;

import com.zenlalio.appdata.file.FileHeaderBuilder;
import com.zenlalio.appdata.file.Logger;
import com.zenlalio.appdata.file.Md5Util;

import java.io.File;

import org.json.JSONObject;

final class PackTask implements Runnable {

    private Context context;
    private AppDataController controller;

    public PackTask(AppDataController controller, Context context) {
    	this.controller = controller;
        this.context = context.getApplicationContext();
    }

    private File pendingFile;

    @Override
    public final void run() {



        // The loop runs at most once per directory seen at the start, e.g. 3 directories allow at
        // most 3 counted passes. The combine-failure path continues without decrementing, so that
        // pass is not counted.
        int retryCount;

        File[] flist = FileHeaderBuilder.getTmpDirs(context);
        if (flist == null || flist.length <= 0) {
            retryCount = 0;
        } else {
            retryCount = flist.length;
        }

        while ((pendingFile = FileHeaderBuilder.getFirstTmpDir(context)) != null && retryCount > 0) {

            JSONObject sendObj = new JSONObject();
            JSONObject body = AppDataController.buildBody(pendingFile);
            JSONObject header = controller.buildHeader(context,
                    AppDataController.hasType29Event(body));
            // A directory that yields no header or body is deleted, not retried, so the queue
            // moves past it.
            if (header == null || body == null) {
                Logger.warn("PackRequest", "An error occured while packaging, null header or budy.");
                FileHeaderBuilder.deleteRecursively(pendingFile, 2);
            } else {
                try {
                    String md5 = Md5Util.md5(body.toString());
                    header.put("md5", md5);

                    sendObj.put("header", header);
                    sendObj.put("body", body);
                } catch (Exception e) {
                    Logger.info("PackRequest", "An error occured while combining header and body.", e);
                    FileHeaderBuilder.deleteRecursively(pendingFile, 2);
                    continue;
                }

                File parent = pendingFile.getParentFile();
   
                // The destination name is the directory name without its last four characters,
                // e.g. "batch_0001" gives "batch_".
                String fileName = pendingFile.getName().substring(0, pendingFile.getName().length() - 4);
                // When no destination can be formed, the directory is kept and the pass still
                // counts against retryCount.
                if (parent == null || TextUtils.isEmpty(fileName)) {
                    Logger.warn("PackRequest", "Illegal state while generating destination file when packing.");
                } else {
                    File destFile = new File(parent, fileName);

                    // Base64 comes first and gzip is applied to the UTF-8 Base64 text, so the
                    // receiver has to gunzip before decoding.
                    String base64Data = EventHandler.base64Encode(sendObj.toString());
                    Logger.info("PackRequest", "Data size:" + base64Data.length());
                    byte[] result = EventHandler.gzipCompress(base64Data, "UTF-8");
                    Logger.info("PackRequest", "Data size (compressed):" + result.length);

                    // The loop allows three write attempts in total: writeCount 0 and 1 permit
                    // retries, and 2 stops. The source directory is deleted only after a write
                    // succeeds, so a failed write leaves it for a later run.
                    int writeCount = 0;
                    boolean writeSuccess;
                    int maxWriteFailureCount = 2;
                    do {
                        writeSuccess = FileHeaderBuilder.writeBytes(context, result, destFile);
                        if (writeSuccess) {
                            FileHeaderBuilder.deleteRecursively(pendingFile, 2);
                            pendingFile = null;
                        }
                    } while (!writeSuccess && writeCount++ < maxWriteFailureCount);
                }
            }
            retryCount--;
        }

        // Queued on the same serial handler, so the check starts only after this task has
        // finished.
        controller.workHandler.post(new UploadCheckTask(controller, context));
    }


}
