/*
 * Runs queued download requests one at a time, with source, target and options carried as intent
 * extras, and reports each stage as a local broadcast that echoes the request's extras so
 * receivers can match it. Cancelling spans two threads: onStartCommand marks the URI at once, the
 * copy loop checks the mark before each read, and the queued CANCEL intent unmarks it later.
 */
package com.cyrevik.Fares_Abbad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time on the IntentService worker,
 * and broadcasts DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR with the request's
 * extras. CANCEL is caught in onStartCommand so it reaches a running download.
 */
public class FileDownloader extends IntentService {

    private final static String TAG = "FileDownloader";
    private final static String EXTRA = "com.example.audioapp.extra.";
    private final static String CANCEL = "com.example.audioapp.FileDownloader.action.CANCEL";

    /**
     * URIs cancelled on the main thread, read by the worker. A CANCEL leaves the set when the
     * worker reaches it, so only downloads queued before it are stopped.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());

    public FileDownloader() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, before the worker reaches
        // it, which is what lets a cancel stop a download already running.
        if (CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            cancelled.remove(uri);
        }
        else {
            download(intent, uri, new File(intent.getStringExtra(EXTRA + "TO_PATH")));
        }
    }

    /** An existing file is kept unless OVERWRITE is set. A failed or cancelled download leaves no file. */
    private void download(Intent request, String uri, File file) {
        // With the file present and no OVERWRITE, only DOWNLOADED is sent, with no DOWNLOADING
        // broadcast before it.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(result(request, "DOWNLOADED"));
            return;
        }
        send(result(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, lower-cased: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so entries in this list must be lower-case to
            // match.
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Any status outside 200 to 299, such as 304 or 404, becomes an ERROR, and no file is
            // written on this path.
            if ((code < 200) || (code >= 300)) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
            }
            else if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(request, "Unacceptable content type " + type);
            }
            else if (copy(connection.getInputStream(), file, request, uri,
                    Math.max(connection.getContentLength(), 0))) {
                send(result(request, "DOWNLOADED"));
            }
            else {
                // copy returned false because the URI was cancelled; the partial file is removed
                // before CANCELLED is sent.
                file.delete();
                send(result(request, "CANCELLED"));
            }
        } catch (IOException ex) {
            // The output file may already be open or partly written when the exception hits, so it
            // is removed.
            file.delete();
            sendError(request, ex.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies in to file with a PROGRESS broadcast about every percent (every 256 KB while the size
     * is unknown). Returns false when the download was cancelled.
     */
    private boolean copy(InputStream in, File file, Intent request, String uri, long totalBytes) throws IOException {
        // One percent of the length, at least one byte: 5,000,000 bytes gives a step of 50,000 and
        // 50 bytes gives 1; the 0 passed for an unknown length of -1 gives 262144.
        final long step = (totalBytes > 0) ? Math.max(totalBytes / 100, 1) : 262144;
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            long nextProgress = 0;
            int count;
            // The cancel check comes before each read, so a cancel stops the copy within one 8 KB
            // chunk; a read returning 0 or -1 also ends the loop.
            while (!cancelled.contains(uri) && ((count = in.read(buffer)) > 0)) {
                out.write(buffer, 0, count);
                progressBytes += count;
                if (progressBytes >= nextProgress) {
                    // The next threshold is one step past the bytes written so far, and
                    // nextProgress starting at 0 makes the first chunk always report.
                    nextProgress = progressBytes + step;
                    send(result(request, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                }
            }
        } finally {
            out.close();
            in.close();
        }
        // Checked again after the loop, so a cancel landing just as the stream ends still yields
        // CANCELLED and a deleted file.
        return !cancelled.contains(uri);
    }

    /** A broadcast of the given kind carrying all of the request's extras. */
    private static Intent result(Intent request, String kind) {
        Intent intent = new Intent("com.example.audioapp.FileDownloader.broadcast." + kind);
        // Receivers must register for this action with the default category; putExtras copies
        // FROM_URI, TO_PATH and the other request extras into the broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String message) {
        send(result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
