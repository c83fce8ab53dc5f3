/*
 * onCreate shows a status line and starts UploadTask. The task's background step calls upload with
 * the path from the FILE extra, and its main-thread step reports the outcome. On success it sets
 * LibPDF.uploadResult to 1 and finishedUpload to true, so the screen that started the upload can
 * see the result afterwards. A failure only shows a toast, and in both cases the activity
 * finishes.
 */
package net.calvovel.saintleopdf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Sends the file named by the extra FILE to LibPDF.uploadSvr as a multipart POST, then closes. */
public class UploadToServer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView status = new TextView(this);
        status.setText("Uploading ... Wait.");
        setContentView(status);
        // The thread-pool executor runs this task alongside other AsyncTasks instead of queueing
        // it behind them on the default serial executor.
        new UploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getStringExtra("FILE"));
    }

    private class UploadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... files) {
            try {
                upload(new File(files[0]));
                // "" marks success. Any IOException is returned as its text.
                return "";
            } catch (IOException e) {
                return LibPDF.getExceptionString(e);
            }
        }

        @Override
        protected void onPostExecute(String error) {
            // The shared flags change only on success; a failure leaves them as they were.
            if (error.isEmpty()) {
                LibPDF.uploadResult = 1;
                LibPDF.finishedUpload = true;
                Toast.makeText(UploadToServer.this, "File uploaded successfully.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(UploadToServer.this, "Upload failed: " + error, Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }

    static void upload(File file) throws IOException {
        // The millisecond timestamp makes each boundary distinct. A timestamp of 12345 gives
        // "----slupdf12345".
        String boundary = "----slupdf" + LibPDF.myGetTimeStamp();
        HttpURLConnection conn = (HttpURLConnection) new URL(LibPDF.uploadSvr).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try {
            OutputStream out = conn.getOutputStream();
            // One form part named "uploaded_file", which carries the file's raw bytes under the
            // file's own name.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploaded_file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            LibPDF.copyStream(in, out);
            in.close();
            // The closing delimiter adds "--" after the boundary, which ends the multipart body.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            // Any status other than 200, 201 included, throws an IOException carrying the code.
            // doInBackground turns that into the failure text.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("The server answered " + conn.getResponseCode());
            }
        } finally {
            conn.disconnect();
        }
    }
}
