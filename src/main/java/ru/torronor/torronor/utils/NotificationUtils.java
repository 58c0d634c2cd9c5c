package ru.torronor.torronor.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.torronor.sip.utils.Log;
import ru.torronor.torronor.R;
import ru.torronor.torronor.database.DBProvider;

/**
 * Notifications other than the message ones of NotificationUtilsManager, and what both share:
 * the sound chosen in the profiles and the round photo.
 *
 * A sound value is "0" (silent), "1" (the default sound) or the Uri of a sound.
 */
public class NotificationUtils {

    public static final String TAG = NotificationUtils.class.getSimpleName();

    /**
     * The kind of notification; each kind is posted under its own tag.
     */
    public enum TYPE {
        MISSED_CALL("missed.call");

        private final String mTag;

        TYPE(String tag) {
            mTag = tag;
        }
    }

    private final TYPE mType;

    public NotificationUtils(TYPE type) {
        mType = type;
    }

    /**
     * Posts the notification of this kind under notificationId. The photo, if any, is the large
     * icon, the sound is the one chosen for the number. A tap sends pendingIntent, or opens the
     * app when it is null.
     */
    public void showNotification(Context context, String title, String message, String photoUri,
                                 int notificationId, PendingIntent pendingIntent, String number) {
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getActivity(context, notificationId,
                    context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_ic_launcher)
                .setColor(ContextCompat.getColor(context, R.color.primary))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        Bitmap bitmap = getCircleBitmap(photoUri, context);
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }
        String soundUri = getStaticSoundUriMessage(context, number);
        if (soundUri.equals("1")) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        } else if (!soundUri.equals("0")) {
            builder.setSound(Uri.parse(soundUri));
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(mType.mTag, notificationId, builder.build());
        Log.d(TAG, mType + " notification " + notificationId + " for " + number);
    }

    /**
     * Cancels the notification posted under this id without a tag (as the call notification is).
     */
    public static void cancelNotification(int notificationId, Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * The sound for the phone number: the one of its local contact's profile or the default
     * profile's, as getSoundUriMessage decides.
     */
    public static String getStaticSoundUriMessage(Context context, String number) {
        int contactId = 0;
        if (!TextUtils.isEmpty(number)) {
            Cursor cursor = context.getContentResolver().query(DBProvider.LOCAL_CONTACT_URI,
                    new String[]{"local_contact_id"}, "local_contact_number = ?",
                    new String[]{FormatPhoneNumberUtil.getFormattedNumber(number)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactId = cursor.getInt(0);
                }
                cursor.close();
            }
        }
        return getSoundUriMessage(context, contactId);
    }

    /**
     * The sound of the profile with contact_id 0 (the default), unless it is "1", in which case
     * the contact's own choice counts; a contact's "0" always silences.
     */
    static String getSoundUriMessage(Context context, int contactId) {
        String soundUri = null;
        String soundMessagePorifle = "1";
        String soundMessageContact = "1";

        String[] projection = new String[]{"sound_message"};
        String selection = "contact_id = ?";
        String[] selectionArgs = new String[]{"0"};
        Cursor cursor = context.getContentResolver().query(DBProvider.BUDDY_PROFILE_URI, projection, selection, selectionArgs, null);
        if( cursor != null && cursor.moveToFirst() ) {
            soundMessagePorifle = cursor.getString( cursor.getColumnIndex( "sound_message" ) );
            if(TextUtils.isEmpty(soundMessagePorifle)){
                soundMessagePorifle = "1";
            }
            cursor.close();
        }

        selectionArgs = new String[]{ String.valueOf(contactId) };
        cursor = context.getContentResolver().query(DBProvider.BUDDY_PROFILE_URI, projection, selection, selectionArgs, null);
        if( cursor != null && cursor.moveToFirst() ) {
            soundMessageContact = cursor.getString( cursor.getColumnIndex( "sound_message" ) );
            if(TextUtils.isEmpty(soundMessageContact)){
                soundMessageContact = "1";
            }
            cursor.close();
        }

        if(soundMessagePorifle.equalsIgnoreCase("0")){
            soundUri = soundMessagePorifle;
        }
        if(soundMessagePorifle.equalsIgnoreCase("1")){
            soundUri = soundMessageContact;
        }
        if(!soundMessagePorifle.equalsIgnoreCase("0") && !soundMessagePorifle.equalsIgnoreCase("1")
                &&( !soundMessageContact.equalsIgnoreCase("0") && !soundMessageContact.equalsIgnoreCase("1"))){
            soundUri = soundMessageContact;
        }
        if(soundMessageContact.equalsIgnoreCase("0")){
            soundUri = soundMessageContact;
        }else if(TextUtils.isEmpty(soundUri)){
            soundUri = soundMessagePorifle;
        }
        return soundUri;
    }

    /**
     * The photo cut to a circle, or null without one. A remote photo comes from the contact server
     * with the account's login.
     */
    static Bitmap getCircleBitmap(String photoUri, Context context) {
        Bitmap bitmap= null;
        if(!TextUtils.isEmpty(photoUri)) {
            if(photoUri.contains("http")){
                bitmap = getBitmapFromURL(photoUri);
            }else {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(photoUri));
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            if(bitmap != null) {// Получаем размеры изображения
                int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                // извлекаем картинку нужного размера
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size);
                // создаем картинку-холст
                final Bitmap canvasBitmap = Bitmap.createBitmap(
                        bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(canvasBitmap);
                // нужен для отрисовки
                final Paint paint = new Paint();
                // квадрат с границами картинки
                final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                final RectF rectF = new RectF(rect);
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setFilterBitmap(true);
                // очищаем холст
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(Color.RED);
                // рисуем овал, вписанный в квадрат
                canvas.drawOval(rectF, paint);
                paint.setColor(Color.BLUE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4.0f);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                // рисуем окружность
                canvas.drawBitmap(bitmap, rect, rect, paint);
                bitmap = canvasBitmap;
            }
        }
        return bitmap;
    }

    private static Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setRequestProperty ("Authorization", AvatarDisplayUtils.getBasicAuthorization());
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
        }
        return myBitmap;
    }
}
