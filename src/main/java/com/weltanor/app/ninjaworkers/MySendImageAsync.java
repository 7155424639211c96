package com.weltanor.app.ninjaworkers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

        /**
         * Base64-encodes an image, video, audio clip or file and sends it over the socket as
         * numbered chunks of up to 800 characters. All chunks share one code built from job_id and
         * a timestamp.
         */
        public class MySendImageAsync extends AsyncTask<String, String, String> {
            Globals globals = Globals.getInstance();
            Object obj;
            String to;
            String from;
            Context context;
            String mediaType;
            String name;
            String ftype;
            String mime;
            String job_id;
            String cmd;
            final int CHUNK_SIZE = 800;

            public MySendImageAsync(Object obj, Context context, String mediaType, String name, String ftype, String mime, String from, String to, String job_id, String cmd) {
                this.obj = obj;
                this.from = from;
                this.to = to;
                this.job_id = job_id;
                this.mediaType = mediaType;
                this.context = context;
                this.name = name;
                this.ftype = ftype;
                this.mime = mime;
                this.cmd = cmd;
            }

            /**
             * Capital O: this does not override onPreExecute, so AsyncTask never calls it. The
             * same applies to OnPostExecute.
             */
            protected void OnPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                Uri uri = (Uri) obj;
                globals.Log("applog", "------------------================>>>>>>>>>>>>>>>> ENCODING..." + uri);

                String imageString = null;
                if (mediaType.equals("image")) {
                    globals.Log("applog", "------------------================>>>>>>>>>>>>>>>> IMAGE...");
                    try {
                        Bitmap bmp = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
                        // Images are encoded again as JPEG at quality 100 whatever their source
                        // format, so the bytes sent may differ from the original file.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArray);
                        byte[] byteImage = byteArray.toByteArray();
                        // NO_WRAP keeps the output on one line and URL_SAFE uses - and _ in place
                        // of + and /. The receiving side has to decode with the same flags.
                        imageString = Base64.encodeToString(byteImage, Base64.NO_WRAP | Base64.URL_SAFE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (mediaType.equals("video")) {
                    globals.Log("applog", "------------------================>>>>>>>>>>>>>>>> VIDEO ...");
                    // The video is read from the URI path as a plain file path, so this works for
                    // file URIs and not for content URIs.
                    final File file = new File(uri.getPath());
                    imageString = videoToBase64(file);
                }

                if (mediaType.equals("audio") || (mediaType.equals("file"))) {
                    globals.Log("applog", "------------------================>>>>>>>>>>>>>>>> AUDIO ...");
                    try {
                        globals.Log("applog", "------------------================>>>>>>>>>>>>>>>> AUDIO 1..." + uri);
                        InputStream is = context.getContentResolver().openInputStream(uri);
                        globals.Log("applog", "------------------================>>>>>>>>>>>>>>>> AUDIO 2... " + is);

                        int nRead;
                        byte[] data = new byte[16384];
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        while ((nRead = is.read(data, 0, data.length)) != -1) {
                            buffer.write(data, 0, nRead);
                        }
                        buffer.flush();

                        globals.Log("applog", "------------------================>>>>>>>>>>>>>>>> AUDIO 3...");
                        imageString = Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP | Base64.URL_SAFE);
                        globals.Log("applog", "------------------================>>>>>>>>>>>>>>>> AUDIO 4...");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                globals.Log("applog", "------------------================>>>>>>>>>>>>>>>> DONE ENCODING ...");
                if (imageString != null) {
                    // Rounded up: 1600 characters give 2 chunks, 1601 give 3.
                    int nChunks = (imageString.length() + CHUNK_SIZE - 1) / CHUNK_SIZE;
                    // Seconds-level timestamp. Two sends for the same job within one second get
                    // the same code.
                    String code = job_id + getCurrentDateAndTime();
                    globals.Log("applog", "------------------================>>>>>>>>>>>>>>>> SENDING ..." + nChunks);

                    // The loop ends only through the break once start passes the length. The last
                    // chunk is cut short to the remaining length.
                    for (int len = imageString.length(),i = 0, start = 0, end = CHUNK_SIZE;true; start += CHUNK_SIZE, end += CHUNK_SIZE) {
                        globals.Log("apqlog", "--------------- LOOP top");
                        JSONObject jo = new JSONObject();
                        if (start >= len)
                            break;
                        if (end > len)
                            end = len;
                        globals.Log("apqlog", "--------------- LOOP getting chunk");
                        String chunk = imageString.substring(start, end);
                        globals.Log("apqlog", "--------------- LOOP got chunk");
                        if (chunk != null) {
                            try {
                                globals.Log("apqlog", "--------------- LOOP populting");
                                jo.put("text", chunk);
                                jo.put("cmd", cmd);
                                jo.put("from", from);
                                jo.put("to", to);
                                jo.put("name", name);
                                jo.put("ftype", ftype);
                                jo.put("mode", "pm");
                                jo.put("mime", mime);
                                jo.put("mediaType", mediaType);
                                jo.put("job_id", job_id);
                                jo.put("chunk", i);
                                jo.put("code", code);
                                jo.put("nchunk", nChunks);
                                String sendStr = jo.toString();
                                globals.Log("apqlog", "---------------sending....i="+i + " nc=" + nChunks + " start="+start + " end=" + end + " len=" + sendStr.length());
                                globals.ServiceSendToSocket(sendStr);
                                globals.Log("apqlog", "---------------sent");
                            } catch (Exception e) {
                                globals.Log("apqlog", "---------------sending  exception");
                                e.printStackTrace();
                            }
                        } else
                            globals.Log("apqlog", "i= CHUNK NULL");
                        // The chunk index goes up even if sending fails, so a failed chunk leaves
                        // a gap in the numbering instead of being retried.
                        i++; // next chunk
                    }
                    globals.Log("applog", "------------------================>>>>>>>>>>>>>>>> LOOP OUT");
                }
                globals.Log("applog", "------------------================>>>>>>>>>>>>>>>>SENDING IMAGE DONE");

                return null;
            }

            protected void OnPostExecute(String result) {
                super.onPostExecute(result);
            }

            public String getCurrentDateAndTime() {
                Calendar c = Calendar.getInstance();
                // Built on each call with the device's default time zone and locale.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                return df.format(c.getTime());
            }

            private String videoToBase64(File file) {

                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file);
                } catch (Exception e) {
                }
                byte[] buffer = new byte[8192];
                int bytesRead;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try {
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP | Base64.URL_SAFE);
            }
        }
