/*
 * Base for IntentService workers that report back through result bundles. Each builder puts the
 * caller's request_id plus one payload: a parcelable ApiError, a Retrofit message and kind, or an
 * int failure code. The URI helpers read content URIs from the EXTRA_URIS intent extra and notify
 * observers of them.
 */
package ru.torronor.torronor.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import retrofit.RetrofitError;

import ru.torronor.torronor.api.ApiError;

public abstract class AbsService extends IntentService {
    public static final String EXTRA_URIS = "extra_uris";
    public static final String EXTRA_PAGE = "extra_page";
    public static final String EXTRA_PER_PAGE = "extra_per_page";

    public static final String EXTRA_FIRST_STAMP = "extra_first_stamp";
    public static final String EXTRA_LAST_STAMP = "extra_last_stamp";
    public static final String EXTRA_IS_LAST_PAGE = "extra_is_last_page";

    protected AbsService(String name) {
        super(name);
    }

    protected Bundle getSuccessIntentBundle(long requestId) {
        Bundle b = new Bundle();
        b.putLong("request_id", requestId);
        return b;
    }

    /**
     * Error, Retrofit-error and failure bundles each use their own keys, so a receiver can tell
     * them apart by which key is present.
     */
    protected Bundle getErrorIntentBundle(ApiError error, long requestId) {
        Bundle b = new Bundle();
        b.putLong("request_id", requestId);
        b.putParcelable("error_code", error);
        return b;
    }

    protected Bundle getRetrofitErrorIntentBundle(RetrofitError error, long requestId) {
        Bundle b = new Bundle();
        b.putLong("request_id", requestId);
        b.putString("retrofit_error_msg", error.getMessage());
        b.putSerializable("retrofit_error_kind", error.getKind());
        return b;
    }

    protected Bundle getFailureIntentBundle(int errorCode, long requestId) {
        Bundle b = new Bundle();
        b.putLong("request_id", requestId);
        b.putInt("failure_code", errorCode);
        return b;
    }


    protected void notifyContentUris(Uri[] urises) {
        // A null array is accepted and notifies nothing; each URI is notified with no observer
        // excluded.
        if (urises != null) {
            for (Uri modelUri : urises) {
                getContentResolver().notifyChange(modelUri, null);
            }
        }
    }

    protected Uri[] unpackContentUris(Intent intent) {
        // EXTRA_URIS must be present because its length is read directly; arraycopy throws
        // ArrayStoreException if any element is not a Uri.
        Parcelable[] parceledUris = intent.getParcelableArrayExtra(EXTRA_URIS);
        Uri[] uris = new Uri[parceledUris.length];
        System.arraycopy(parceledUris, 0, uris, 0, parceledUris.length);
        return uris;
    }
}
