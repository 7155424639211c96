package com.weltanor.app.ninjaworkers;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads a picked file (read through the ContentResolver) to the file server under newFileName,
 * where getFile.php?id=newFileName serves it afterwards, and then calls UploadCompleted on the
 * main thread. A failed upload shows a toast and calls nothing. The file server is at the
 * "basePath" setting of WeltaNorPref, else at Globals.BASEPATH.
 */
public class UploadToServerHTTP extends AsyncTask<String, String, String>
    {
    Globals globals = Globals.getInstance();
    Uri uri;
    Context context;
    String mediaType;
    String newFileName;
    Globals.CallBackUploadCompleted callback;

    public UploadToServerHTTP(Uri uri, Context context, String mediaType, String newFileName, Globals.CallBackUploadCompleted callback)
        {
        this.uri = uri;
        this.context = context;
        this.mediaType = mediaType;
        this.newFileName = newFileName;
        this.callback = callback;
        }

    @Override
    protected String doInBackground(String... params)
        {
        try
            {
            InputStream is = context.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[16384];
            int nRead;
            while ((nRead = is.read(data, 0, data.length)) != -1)
                {
                buffer.write(data, 0, nRead);
                }
            is.close();

            String base = context.getSharedPreferences("WeltaNorPref", Context.MODE_PRIVATE).getString("basePath", globals.BASEPATH);
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "upload.php?id=" + URLEncoder.encode(newFileName, "UTF-8")).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(buffer.size());
            OutputStream out = connection.getOutputStream();
            buffer.writeTo(out);
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == HttpURLConnection.HTTP_OK ? newFileName : null;
            }
        catch (Exception e)
            {
            globals.Log("applog", "upload failed " + e);
            return null;
            }
        }

    @Override
    protected void onPostExecute(String result)
        {
        if (result != null)
            {
            callback.UploadCompleted(result);
            return;
            }
        Toast toast = Toast.makeText(context, "Upload failed, please try again", Toast.LENGTH_LONG);
        ViewGroup group = (ViewGroup) toast.getView();
        TextView messageTextView = (TextView) group.getChildAt(0);
        messageTextView.setTextSize(globals.TOAST_SIZE);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        }
    }
