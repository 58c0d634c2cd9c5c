/*
 * Static helpers that build explicit or view intents and start activities, or bind SipService. The
 * extra keys are the target classes' own constants, so each helper and its target must agree on
 * them.
 */
package ru.torronor.torronor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import ru.torronor.sip.service.SipService;
import ru.torronor.torronor.preferences.Preferences;

/**
 * Starts the app's screens and binds its services.
 */
public class Interactions {

    public static void bindSipService(Context context, ServiceConnection connection, String packageName) {
        Intent intent = new Intent(context, SipService.class);
        // setPackage limits intent resolution to the given package.
        intent.setPackage(packageName);
        // BIND_AUTO_CREATE starts the service if it is not running, and the caller's connection
        // then receives the binder.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public static void openUrlIntent(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openMainActivity(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
    }

    public static void openSettingsActivity(Activity activity) {
        SettingsActivity.start(activity);
    }

    public static void openChatActivity(Activity activity, long chatId) {
        // Defaults to not via GSM, not an app chat and no message to forward.
        openChatActivity(activity, chatId, false, false, null);
    }

    /**
     * A chat of the app (isTorronorChat) or by GSM; a forwarded message, when given, is sent there.
     */
    public static void openChatActivity(Activity activity, long chatId, boolean viaGsm, boolean isTorronorChat,
                                        String forwardMessage) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_CHAT_ID, chatId);
        intent.putExtra(ChatActivity.EXTRA_FIRST_MESSAGE_VIA_GSM, viaGsm);
        // EXTRA_TYPE carries the app-chat flag as a boolean.
        intent.putExtra(ChatActivity.EXTRA_TYPE, isTorronorChat);
        intent.putExtra(ChatActivity.EXTRA_FORWARD_MESSAGE, forwardMessage);
        activity.startActivity(intent);
    }

    public static void openChatsBuddiesActivity(Activity activity, int requestCode) {
        // The result comes back in the caller's onActivityResult with this request code and
        // ChatBuddyActivity's extras.
        activity.startActivityForResult(new Intent(activity, ChatBuddyActivity.class), requestCode);
    }

    /**
     * Shared by the openContact variants, so the id and the group flag always use the same keys.
     */
    private static Intent contactIntent(Context context, long id, boolean isGroup) {
        Intent intent = new Intent(context, ContactActivity.class);
        intent.putExtra(ContactActivity.CONTACT_ID, id);
        intent.putExtra(ContactActivity.CONTACT_IS_GROUP, isGroup);
        return intent;
    }

    /**
     * The contact (or group) screen, its avatar growing from where it was tapped.
     */
    public static void openContact(Activity activity, long id, int avatarTop, int avatarLeft, boolean isGroup) {
        Intent intent = contactIntent(activity, id, isGroup);
        // The tap position, in pixels, gives the contact screen the starting margins of its
        // avatar.
        intent.putExtra(ContactActivity.AVATAR_IMAGE_TOP_MARGIN, avatarTop);
        intent.putExtra(ContactActivity.AVATAR_IMAGE_LEFT_MARGIN, avatarLeft);
        activity.startActivity(intent);
    }

    public static void openContact(Context context, long contactId) {
        Intent intent = contactIntent(context, contactId, false);
        // Starting an activity from a non-activity context, such as a service or the application
        // context, needs FLAG_ACTIVITY_NEW_TASK or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openContactForResult(Activity activity, long contactId) {
        // Started with ChatActivity.REQUEST_PROFILE_ACTIONS as the request code, so the result is
        // matched by that code.
        activity.startActivityForResult(contactIntent(activity, contactId, false), ChatActivity.REQUEST_PROFILE_ACTIONS);
    }

    /**
     * Type 1: the files shared with the contact; 2: the chat background; 3: the group avatar.
     */
    public static void openFragmentContainerActivity(Activity activity, int type, String id, boolean isGroup) {
        Intent intent = new Intent(activity, FragmentContainerActivity.class);
        intent.putExtra(FragmentContainerActivity.EXTRA_TYPE, type);
        // The id is a string here, and its meaning depends on the type, as
        // FragmentContainerActivity reads it.
        intent.putExtra(FragmentContainerActivity.EXTRA_ID, id);
        intent.putExtra(FragmentContainerActivity.EXTRA_IS_GROUP, isGroup);
        activity.startActivity(intent);
    }

    public static void openNotificationsActivity(Activity activity, String id, boolean isGroup) {
        Intent intent = new Intent(activity, NotificationsActivity.class);
        intent.putExtra(NotificationsActivity.EXTRA_ID, id);
        intent.putExtra(NotificationsActivity.EXTRA_IS_GROUP, isGroup);
        activity.startActivity(intent);
    }

    /**
     * The photo of a message, full screen.
     */
    public static void openGallery2Activity(Context context, long smId, long buddyId, long groupId, long fileId) {
        Intent intent = new Intent(context, Gallery2Activity.class);
        intent.putExtra(Gallery2Activity.EXTRA_SM_ID, smId);
        intent.putExtra(Gallery2Activity.EXTRA_BUDDY_ID, buddyId);
        intent.putExtra(Gallery2Activity.EXTRA_GROUP_ID, groupId);
        // The file id selects the row whose local path Gallery2Activity shows.
        intent.putExtra(Gallery2Activity.EXTRA_FILE_ID, fileId);
        context.startActivity(intent);
    }

    /**
     * Opens a file with the app that views its type.
     */
    public static void openViewIntent(Context context, String path, String mimeType) {
        Uri uri = path.startsWith("file://") ? Uri.parse(path) : Uri.fromFile(new java.io.File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Grants the viewing app read access to the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Shows the location last chosen in a chat on a map.
     */
    public static void openMapActivity(Context context) {
        LatLng latLng = Preferences.getMapLastLocation(context);
        // Locale.US forces a dot as the decimal separator. Under a comma locale %f would write
        // 55,750000 and break the geo URI. For example, 55.75 and 37.62 give
        // geo:55.750000,37.620000?q=55.750000,37.620000, where q marks the same point.
        String geo = String.format(Locale.US, "geo:%f,%f?q=%f,%f", latLng.latitude, latLng.longitude,
                latLng.latitude, latLng.longitude);
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geo)));
    }
}
