/*
 * Static helpers that fetch a URL and hand back its body as a local file, a decoded Bitmap or a
 * UTF-8 string. Each fetch opens the stream, copies it in fixed-size chunks and closes its streams
 * in a finally block through closeStream, which logs close failures instead of throwing them.
 * Download failures are caught and logged, so the file methods simply return and the image and
 * text methods return null. All work runs on the calling thread.
 */
package com.dorvivik.common.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvivik.common.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WebRequest {
 
    /**
     * Sets both the buffered stream size and the copy chunk in getWebImage, and the buffered
     * stream size in getWebResponse; the file download methods copy with their own 1024-byte
     * array.
     */
    private static final int IO_BUFFER_SIZE = 4 * 1024;

    /**
     * Copies the body of a GET on videoUrl into localFile, replacing any existing content. Errors
     * are only logged. Because the file is opened after the connection succeeds, a failed connect
     * leaves the file untouched, while a read failure midway leaves the bytes copied so far in
     * place.
     */
    public static void getWebResourceToLocalFile(Context ctx, String videoUrl, File localFile){
        InputStream in = null;
    	FileOutputStream out = null;
        try {
                URL u = new URL(videoUrl);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                // Connecting before the FileOutputStream is created means an unreachable URL never
                // truncates the existing local file.
                c.connect();
                out = new FileOutputStream(localFile);

                in = c.getInputStream();
                byte[] buffer = new byte[1024];
                int len1 = 0;
                // read returns -1 at end of stream, which ends the loop; with a 1024-byte buffer
                // it never returns 0.
                while ((len1 = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len1);
                }
                out.flush();
        }
        catch (MalformedURLException e){
        	Log.e(WebRequest.class, "error getting web resource to local file: " + videoUrl + " => " + localFile.getName(), e);
        }
        catch (IOException e){
        	Log.e(WebRequest.class, "error getting web resource to local file: " + videoUrl + " => " + localFile.getName(), e);
        }
        catch (NullPointerException e){
        	Log.e(WebRequest.class, "error getting web resource to local file: " + videoUrl + " => " + localFile.getName(), e);
        }
        finally {
            // closeStream skips null, so streams that were never opened because an earlier step
            // failed are passed in harmlessly.
            closeStream(in);
            closeStream(out);
        }
    }

    /**
     * Does the same download, but writes into the app's internal storage under localFilename
     * instead of an arbitrary File.
     */
    @Deprecated
    public static void getWebResourceToLocalFile(Context ctx, String videoUrl, String localFilename){
        InputStream in = null;
    	FileOutputStream out = null;
        try {
                URL u = new URL(videoUrl);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();
                // MODE_PRIVATE replaces any existing file of that name and keeps it readable only
                // by this app.
                out = ctx.openFileOutput(localFilename, Context.MODE_PRIVATE);
 
                in = c.getInputStream();
                byte[] buffer = new byte[1024];
                int len1 = 0;
                while ((len1 = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len1);
                }
                out.flush();
        }
        catch (MalformedURLException e){
        	Log.e(WebRequest.class, "error getting web resource to local file: " + videoUrl + " => " + localFilename, e);
        }
        catch (IOException e){
        	Log.e(WebRequest.class, "error getting web resource to local file: " + videoUrl + " => " + localFilename, e);
        }
        catch (NullPointerException e){
        	Log.e(WebRequest.class, "error getting web resource to local file: " + videoUrl + " => " + localFilename, e);
        }
        finally {
            closeStream(in);
            closeStream(out);
        }
    }

    /**
     * MalformedURLException is a subclass of IOException, so a bad URL string is caught here too
     * and yields null, the same result as a failed download.
     */
    public static Bitmap getWebImage(String url) {
        Bitmap bitmap = null;
        try {
            URL imgUrl = new URL(url);
            bitmap = getWebImage(imgUrl);
        } catch (IOException ex) {
        	Log.e(WebRequest.class, "Could not load Bitmap from: " + url + " Exception: " + ex.getMessage());
        }
        return bitmap;
    }
    
    /**
     * Buffers the whole response in memory before decoding. Returns null when reading fails or
     * when BitmapFactory cannot decode the bytes as an image.
     */
    public static Bitmap getWebImage(URL url) throws IOException {
        Bitmap bitmap = null;
        InputStream in = null;
        BufferedOutputStream out = null;
 
        try {
            in = new BufferedInputStream(url.openStream(), IO_BUFFER_SIZE);
 
            // dataStream sits behind a BufferedOutputStream, so the flush below is what moves the
            // last partial 4 KB chunk into it; reading toByteArray before flushing would give a
            // truncated image.
            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
            byte[] byteArray = new byte[IO_BUFFER_SIZE];
            int read;
            while ((read = in.read(byteArray)) != -1) {
                out.write(byteArray, 0, read);
            }
            out.flush();
 
            final byte[] data = dataStream.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException ex) {
        	Log.e(WebRequest.class, "Could not load Bitmap from: " + url);
        } finally {
            closeStream(in);
            closeStream(out);
        }
        return bitmap;
    }
    
    /**
     * Returns the whole response decoded as UTF-8, or null if opening or reading the stream fails.
     */
    public static String getWebResponse(URL url) throws IOException {
        String response = null;
        InputStream in = null;
        BufferedOutputStream out = null;
 
        try {
            in = new BufferedInputStream(url.openStream(), IO_BUFFER_SIZE);
            response = convertStreamToString(in);
        } catch (IOException ex) {
        	Log.e(WebRequest.class, "Could not load Bitmap from: " + url);
        } finally {
            closeStream(in);
            closeStream(out);
        }
        return response;
    }

    /**
     * Reads the stream through a UTF-8 reader in 1024-char chunks and closes the given stream even
     * when reading fails. A null stream gives an empty string, not null.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }
    
    /**
     * Null-safe close; an IOException from close is logged under the tag "ERROR" and swallowed so
     * it cannot hide the method's real result.
     */
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                android.util.Log.e("ERROR", "Could not close stream", e);
            }
        }
    }
}
