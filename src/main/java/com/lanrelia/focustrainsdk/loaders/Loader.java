/*
 * Provides the shared fetch-and-cache path for the image and GIF loaders. loadWatermark first
 * looks for a file named after the watermark id in the app cache directory. If that file is absent
 * or unreadable, it downloads the watermark's image URL and writes the bytes back under the same
 * id. The Context is held weakly, so once it is collected getCachedFile yields null, the cache is
 * skipped and every call goes to the network. All methods block, so callers run them on worker
 * threads.
 */
package com.lanrelia.focustrainsdk.loaders;

import android.content.Context;

import com.lanrelia.focustrainsdk.network.Watermark;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class Loader {

    /**
     * Held weakly so the loader does not keep the Context reachable; getCachedFile checks for null
     * on every use.
     */
    protected WeakReference<Context> weakContext;

    protected Loader(Context context) {
        weakContext = new WeakReference<>(context);
    }

    /**
     * The cache key is watermark.id while the download comes from watermark.image, so a new image
     * under an unchanged id keeps returning the old file. Network IOExceptions reach the caller.
     */
    protected byte[] loadWatermark(Watermark watermark) throws IOException {
        byte[] bytes = null;
        if (isCached(watermark)) {
            bytes = loadWatermarkFromFile(watermark);
        }
        // Null here means either no cached file or a failed read; both fall through to a download.
        if (bytes != null) {
            return bytes;
        } else {
            bytes = loadInByteArray(watermark.image);
            writeWatermarkToCache(watermark, bytes);
            return bytes;
        }
    }

    /**
     * Reads the body in 2048-byte chunks into memory; for an HTTP error status
     * HttpURLConnection.getInputStream throws IOException, which reaches the caller. The finally
     * block closes the stream and disconnects whether reading succeeded or not.
     */
    protected byte[] loadInByteArray(String url) throws IOException {
        URL imageUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
        conn.setRequestProperty("Accept", "image/*");
        InputStream is = null;
        try {
            is = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int b = 0;
            byte[] bytes = new byte[2048];
            while ((b = is.read(bytes, 0, bytes.length)) != -1) {
                buffer.write(bytes, 0, b);
            }
            buffer.flush();
            return buffer.toByteArray();
        } finally {
            if (is != null) is.close();
            conn.disconnect();
        }
    }

    protected byte[] loadWatermarkFromFile(Watermark watermark) {
        byte[] data = null;
        try {
            File file = getCachedFile(watermark.id);
            data = new byte[(int) file.length()];
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            in.read(data, 0, data.length);
            in.close();
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    protected boolean isCached(Watermark watermark) {
        File file = getCachedFile(watermark.id);
        return file != null && file.exists();
    }

    protected void writeWatermarkToCache(Watermark watermark, byte[] bytes) {
        File file = getCachedFile(watermark.id);
        if (file != null) {
            file.deleteOnExit();
            try {
                file.createNewFile();
                FileOutputStream output = new FileOutputStream(file.getAbsolutePath());
                try {
                    output.write(bytes);
                } finally {
                    output.close();
                }
            } catch (IOException e) {
                // A partly written file would later be read as the cached image.
                file.delete();
            }
        }
    }

    /**
     * Builds cacheDir/id and rejects any id whose canonical path leaves the cache directory. For
     * example, an id of ../files/x resolves outside and yields null, so isCached is false and
     * writeWatermarkToCache does nothing.
     */
    private File getCachedFile(String filename) {
        Context context = weakContext.get();
        if (context == null) return null;
        String cachePath = String.format("%s/%s", context.getCacheDir().getAbsolutePath(), filename);
        File file = new File(cachePath);
        try {
            // The trailing separator keeps a sibling directory whose name merely begins with the
            // cache directory's name from passing the prefix test.
            String basePath = context.getCacheDir().getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) return null;
        } catch (IOException e) {
            return null;
        }
        return file;
    }
}
