/*
 * Loads thumbnails into ImageViews through a private Picasso instance that has an extra request
 * handler for video files. getVideoThumbnail wraps the file's absolute path in a URI with a custom
 * scheme. Picasso passes such URIs to the handler, which pulls a frame with MediaMetadataRetriever
 * and returns it as a bitmap. getImageThumbnail hands the File straight to Picasso's built-in
 * loading. Both resize to the given size, center-crop and show the placeholder while loading.
 */
package com.lanberel.filepicker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;

/**
 *
 * Load video resource preview using Picasso
 *
 */

public class ThumbnailsUtils {
    /**
     * Used by both getUri and the handler's scheme check; the two must agree or video loads never
     * reach the handler.
     */
    private static final String scheme_video = "my_thumbnail_scheme_video";
    private Picasso mPicassoInstance;
    private Context mContext;

    public ThumbnailsUtils(Context context){
        mContext = context;
        mPicassoInstance = new Picasso.Builder(context)
                .addRequestHandler(new ThumbnailsRequestHandler())
                .build();
    }

    public void getVideoThumbnail(File image, int width, int height, int placeholder, final ImageView imgView) {
        // The absolute path becomes a single encoded path segment, read back in load through
        // uri.getPath().
        Uri inputUri = getUri(scheme_video, image.getAbsolutePath());
        mPicassoInstance.load(inputUri)
                .resize(width, height)
                .centerCrop()
                .placeholder(placeholder)
                .into(imgView);
    }

    public void getImageThumbnail(File image, int width, int height, int placeholder, final ImageView imgView) {
        mPicassoInstance.load(image)
                .resize(width, height)
                .centerCrop()
                .placeholder(placeholder)
                .into(imgView);
    }

    private Uri getUri(String scheme, String path) {
        Uri.Builder builder = new Uri.Builder();

        return builder.scheme(scheme)
                .appendPath(path)
                .build();
    }

    private class ThumbnailsRequestHandler extends RequestHandler {

        @Override
        public boolean canHandleRequest(Request data) {
            // Claims only custom-scheme URIs, so plain file loads still go to Picasso's own
            // handlers.
            return data.uri.getScheme().equals(scheme_video);
        }

        @Override
        public Result load(Request request, int networkPolicy) throws IOException {
            String path = request.uri.getPath();

            Bitmap bmp = null;
            if (request.uri.getScheme().equals(scheme_video)) {
                // bmp stays null if the frame could not be extracted, and the load fails.
                bmp = createVideoThumbnail(path);
            }
            if (bmp == null) {
                // Throwing marks the request as failed in Picasso.
                throw new IOException("No frame in " + path);
            }

            return new Result(bmp, Picasso.LoadedFrom.DISK);
        }

        public Bitmap createVideoThumbnail(String filePath) {
            Bitmap bitmap = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                // A negative time lets the retriever return any frame it considers representative;
                // the result may be null.
                bitmap = retriever.getFrameAtTime( -1);
            }
            catch (RuntimeException ex) {
                // unreadable video: fall through with no thumbnail
            }
            finally {
                // Release runs in finally so the retriever's native resources are freed even when
                // setDataSource throws.
                try {
                    retriever.release();
                }
                catch (IOException | RuntimeException ex) {
                    // release failures are ignored
                }
            }
            return bitmap;
        }
    }
}
