package ru.torronor.torronor.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import org.pjsip.pjsua.torronor_file_type;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.torronor.sip.api.MessageFile;
import ru.torronor.torronor.R;

/**
 * The kinds of message bodies. A location, a contact and a sticker travel as text, made from the
 * strings map_url ("http://maps.google.com/maps?q=LAT,LNG"), contact ("tel:NUMBER;NAME") and
 * sticker_pattern ("[N]"); the patterns here must agree with those strings.
 */
public class MessageUtils {

    private static final Pattern MAP_PATTERN =
            Pattern.compile("^http://maps\\.google\\.com/maps\\?q=(-?[0-9.]+(E-?[0-9]+)?),(-?[0-9.]+(E-?[0-9]+)?)$");

    /**
     * Same pattern as ChatAdapter's contact binding: number, then name.
     */
    private static final Pattern CONTACT_PATTERN = Pattern.compile("^tel:([0-9\\+]+);(.+)");

    private static final Pattern STICKER_PATTERN = Pattern.compile("^\\[[0-9]+\\]$");

    /**
     * A forwarded file sent as text: the file's address as MessageFile.getUrl makes it (string
     * server_url, "SERVER/file/SM_ID/HASH") with its type after "#", e.g.
     * "http://host:8080/file/12/ff#1". Nothing in the app sends this form; it is read only.
     */
    private static final Pattern FORWARDED_FILE_PATTERN =
            Pattern.compile("^(https?://\\S+)/file/([0-9]+)/([0-9a-fA-F]{1,8})#([0-9]+)$");

    public static boolean isMap(String body) {
        return body != null && MAP_PATTERN.matcher(body).matches();
    }

    public static boolean isContact(String body) {
        return body != null && CONTACT_PATTERN.matcher(body).find();
    }

    public static boolean isSticker(String body) {
        return body != null && STICKER_PATTERN.matcher(body).matches();
    }

    public static boolean isForwardedFile(String body) {
        return body != null && FORWARDED_FILE_PATTERN.matcher(body).matches();
    }

    /**
     * The file of a forwarded-file body (see isForwardedFile): its type, hash and server; null for
     * any other body. Like any received file it is then reached through the new message's sm_id.
     */
    public static MessageFile getFileMessageFromString(String body) {
        Matcher matcher = FORWARDED_FILE_PATTERN.matcher(body);
        if (!matcher.matches()) {
            return null;
        }
        MessageFile file = new MessageFile(Integer.parseInt(matcher.group(4)),
                (int) Long.parseLong(matcher.group(3), 16));
        file.setServerUrl(matcher.group(1));
        return file;
    }

    /**
     * The Google Static Maps picture of the place, width x height pixels, with a marker on it.
     * The coordinates are written with a decimal point whatever the locale.
     */
    public static String getGoogleStaticMapUrl(int width, int height, LatLng latLng) {
        String center = String.format(Locale.US, "%f,%f", latLng.latitude, latLng.longitude);
        return "https://maps.googleapis.com/maps/api/staticmap?center=" + center
                + "&zoom=15&size=" + width + "x" + height + "&markers=" + center;
    }

    /**
     * A received message as the chat list shows it: the text itself, or the kind of message
     * ("Photo", "Location", ...).
     */
    public static String getReceiverLastMessage(Context context, String body, MessageFile file) {
        if (file != null) {
            switch (torronor_file_type.swigToEnum(file.getType())) {
                case FILE_TYPE_PICTURE:
                    return context.getString(R.string.last_message_photo);
                case FILE_TYPE_VIDEO:
                    return context.getString(R.string.last_message_video);
                case FILE_TYPE_AUDIO:
                    return context.getString(R.string.last_message_audio);
                default:
                    return context.getString(R.string.last_message_file);
            }
        }
        if (isMap(body)) {
            return context.getString(R.string.last_message_location);
        }
        if (isContact(body)) {
            return context.getString(R.string.last_message_contact);
        }
        if (isSticker(body)) {
            return context.getString(R.string.last_message_sticker);
        }
        return TextUtils.isEmpty(body) ? "" : body;
    }

    /**
     * A message of ours as the chat list shows it: "You: " and the same as for a received one.
     */
    public static String getSenderLastMessage(Context context, String body, MessageFile file) {
        return context.getString(R.string.last_message_you, getReceiverLastMessage(context, body, file));
    }
}
