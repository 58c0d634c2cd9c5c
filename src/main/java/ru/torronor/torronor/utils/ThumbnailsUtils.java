/*
 * Loads video and image thumbnails into ImageViews through a private Picasso instance. The public
 * methods turn a media-store id or a file path into a URI with one of two custom schemes, carrying
 * id, path and kind as query parameters. The nested request handler claims those URIs, parses the
 * values back and fetches the bitmap from MediaStore or decodes a video frame from a file. Plain
 * path loads skip the handler and use Picasso's built-in handlers.
 */
package ru.torronor.torronor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

import ru.torronor.torronor.adapters.ChatAdapter;
import ru.torronor.torronor.debug.DebugConfig;

public class ThumbnailsUtils {

    private Context mContext;
    private Picasso mPicassoInstance;
    /**
     * These schemes route requests to ThumbnailsRequestHandler; the query keys must match between
     * getUri and load.
     */
    private static final String scheme_image  = "my_thumbnail_scheme_image";
    private static final String scheme_video  = "my_thumbnail_scheme_video";
    private static final String query_key_id   = "query_key_id";
    private static final String query_key_path   = "query_key_path";
    private static final String query_key_kind = "query_key_kind";

    public ThumbnailsUtils(Context context) {
        mContext = context;
        // Every load in this class goes through this instance, which is the only one that knows
        // the custom schemes.
        mPicassoInstance = new Picasso.Builder(context)
                .addRequestHandler(new ThumbnailsRequestHandler())
                .indicatorsEnabled(DebugConfig.isPicassoIndicatorEnabled())
                .loggingEnabled(DebugConfig.isPicassoLoggingEnabled())
                .build();
    }

    /**
     * Id-based video thumbnail scaled to an exact size and cropped to fill it.
     */
    public void getVideoThumbnail(long origId, int kind, int width, int height, ImageView imageView) {
        Uri uri = getUri(scheme_video, origId, kind);
        mPicassoInstance
                .load(uri)
                .resize(width, height)
                .centerCrop()
                .into(imageView);
    }

    /**
     * fit() defers resizing until the ImageView has been measured, then crops to its size.
     */
    public void getVideoThumbnail(long origId, int kind, ImageView imageView) {
        Uri uri = getUri(scheme_video, origId, kind);
        mPicassoInstance
                .load(uri)
                .fit()
                .centerCrop()
                .into(imageView);
    }

    /**
     * Video by file path; id 0 tells the handler to decode a frame from the file. centerInside
     * keeps the whole frame within the size-by-size square.
     */
    public void getVideoThumbnail(final String path, int kind, int size, ImageView imageView) {
        Uri uri = getUri(scheme_video, 0, path, kind);

        RequestCreator rc = mPicassoInstance
                .load(uri)
                .resize(size, size)
                .centerInside();

        // Rounded corners are applied only below Lollipop; key() returns the path so cached
        // transformed bitmaps are kept per file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            rc.transform(new RoundedCornersImageTransformer(ChatAdapter.CORNER_RADIUS) {
                @Override
                public String key() {
                    return path;
                }
            });
        }
        rc.into(imageView);
    }

    public void getImageThumbnail(long origId, int kind, int width, int height, ImageView imageView) {
        Uri uri = getUri(scheme_image, origId, kind);

        mPicassoInstance
                .load(uri)
                .resize(width, height)
                .centerCrop()
                .into(imageView);
    }

    /**
     * Loads the path directly; the custom handler declines it, so Picasso's own handlers decode
     * the file.
     */
    public void getImageThumbnail(String path, int width, int height,  ImageView imageView) {
        mPicassoInstance
                .load(path)
                .resize(width, height)
                .centerCrop()
                .into(imageView);

    }

    public void getImageThumbnail(long origId, int kind, ImageView imageView) {
        Uri uri = getUri(scheme_image, origId, kind);
        mPicassoInstance
                .load(uri)
                .fit()
                .centerCrop()
                .into(imageView);
    }

    /**
     * Id-based loads pass an empty path; the handler ignores it for images and for videos with a
     * nonzero id.
     */
    private Uri getUri(String scheme, long id, int kind) {
        return getUri(scheme, id, "", kind);
    }
    /**
     * Encodes the three values as strings; load parses id and kind back with Long.valueOf and
     * Integer.valueOf.
     */
    private Uri getUri(String scheme, long id, String path, int kind) {
        return new Uri.Builder()
                .scheme(scheme)
                .appendQueryParameter(query_key_id,    Long.toString(id))
                .appendQueryParameter(query_key_path,  path)
                .appendQueryParameter(query_key_kind,  Integer.toString(kind))
                .build();
    }

    private class ThumbnailsRequestHandler extends RequestHandler {
        @Override
        public boolean canHandleRequest(final Request data) {
            // A plain path has no scheme.
            return scheme_image.equals(data.uri.getScheme())
                    || scheme_video.equals(data.uri.getScheme());
        }

        @Override
        public Result load(final Request request, int networkPolicy) throws IOException {
            long   id   = Long.valueOf(request.uri.getQueryParameter(query_key_id));
            String path = request.uri.getQueryParameter(query_key_path);
            int    kind = Integer.valueOf(request.uri.getQueryParameter(query_key_kind));

            Bitmap bmp;
            if(request.uri.getScheme().equals(scheme_image)) {
                bmp = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), id, kind, null);
            } else {
                // Id 0 marks a path-based request from the path overload; any other id is looked
                // up in the video media store.
                if(id != 0) {
                    bmp = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), id, kind, null);
                } else { //Load video frame
                    bmp = ThumbnailUtils.createVideoThumbnail(path, kind);
                }
            }

            // A null bitmap becomes an IOException, so Picasso reports the load as failed instead
            // of showing nothing.
            if (bmp == null) {
                throw new IOException("No thumbnail for " + request.uri);
            }
            // Reported as loaded from disk, which is the source the debug indicators show.
            return new Result(bmp, Picasso.LoadedFrom.DISK);
        }
    }
}
