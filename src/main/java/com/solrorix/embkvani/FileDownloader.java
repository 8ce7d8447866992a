/*
 * A background service that fetches one URL over HttpURLConnection into a .part file beside
 * TO_PATH. It renames that file into place only after the whole body has been written. It rejects
 * non-2xx responses and any content type listed in UNACCEPTABLE_MIME_TYPES, and it polls the
 * cancelled flag between chunks. Each stage goes out as a local broadcast carrying the request's
 * extras, and the .part file is removed on every exit.
 */
package com.solrorix.embkvani;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into a temporary file that is renamed to TO_PATH at the end, as started by
 * {@link AudioCacheService#downloadFile}. Each step is sent as a local broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) that carries all the request's extras back.
 */
public class FileDownloader extends CacheIntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle request = intent.getExtras();
        File target = new File(intent.getStringExtra("com.solrorix.embkvani.extra.TO_PATH"));
        // Without OVERWRITE, an existing target counts as done at once, with no network access.
        if (!intent.getBooleanExtra("com.solrorix.embkvani.extra.OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.solrorix.embkvani.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.solrorix.embkvani.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Example: 200 or 206 give 2 and pass. 404 gives 4 and -1 (no valid response) gives 0,
            // and both are errors.
            if (code / 100 != 2)
                throw new IOException("HTTP status " + code);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.solrorix.embkvani.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg". The
            // match is exact and case-sensitive.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + type);
            // -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before each write. The return closes both streams, and the finally
                    // block removes the partial file.
                    if (cancelled) {
                        broadcast("CANCELLED", request);
                        return;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    // One PROGRESS broadcast per read, each read being at most 16384 bytes,
                    // carrying the running total.
                    Intent bc = broadcastIntent("PROGRESS", request);
                    bc.putExtra("com.solrorix.embkvani.extra.PROGRESS_BYTES", progress);
                    bc.putExtra("com.solrorix.embkvani.extra.TOTAL_BYTES", total);
                    broadcast(bc);
                }
            }
            // Runs after both streams are closed, so the target never holds a partly written file.
            if (!temp.renameTo(target))
                throw new IOException("Unable to rename " + temp + " to " + target);
            broadcast("DOWNLOADED", request);
        } catch (IOException e) {
            Intent bc = broadcastIntent("ERROR", request);
            // e.toString() includes the exception's class, e.g. "java.io.IOException: HTTP status
            // 404".
            bc.putExtra("com.solrorix.embkvani.extra.ERROR_MESSAGE", e.toString());
            broadcast(bc);
        } finally {
            // After a successful rename the .part file no longer exists, so delete() just returns
            // false.
            temp.delete();
            if (connection != null)
                connection.disconnect();
        }
    }
}
