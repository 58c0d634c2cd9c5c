package ru.torronor.torronor.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Random;

import ru.torronor.sip.api.SipProfile;
import ru.torronor.torronor.debug.DebugConfig;
import ru.torronor.torronor.managers.AccountManager;

/**
 * Avatars: the Picasso that loads contact photos, initials and avatar colours.
 */
public class AvatarDisplayUtils {

    public static final String TAG = AvatarDisplayUtils.class.getSimpleName();

    /**
     * Avatar colours (Material 500 shades) that getRandomColor picks from.
     */
    private static final int[] COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3,
            0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFFF9800,
            0xFFFF5722, 0xFF795548, 0xFF607D8B
    };

    private static final Random sRandom = new Random();

    private static Picasso sPicasso;

    /**
     * One Picasso for the whole app. Remote photos come from the contact server, which wants the
     * account's login and password (HTTP Basic), as NotificationUtils sends them.
     */
    public static synchronized Picasso getPicasso(Context context) {
        if (sPicasso == null) {
            final Context appContext = context.getApplicationContext();
            sPicasso = new Picasso.Builder(appContext)
                    .downloader(new UrlConnectionDownloader(appContext) {
                        @Override
                        protected HttpURLConnection openConnection(Uri path) throws IOException {
                            HttpURLConnection connection = super.openConnection(path);
                            connection.setRequestProperty("Authorization", getBasicAuthorization());
                            return connection;
                        }
                    })
                    .indicatorsEnabled(DebugConfig.isPicassoIndicatorEnabled())
                    .loggingEnabled(DebugConfig.isPicassoLoggingEnabled())
                    .build();
        }
        return sPicasso;
    }

    static String getBasicAuthorization() {
        SipProfile account = AccountManager.getInstance().getAccount();
        String loginPass = account.getUsername() + ":" + account.getPassword();
        return "Basic " + Base64.encodeToString(loginPass.getBytes(), Base64.NO_WRAP);
    }

    /**
     * The first letters of the first two words, in capitals: "Ivan Petrov" gives "IP", "Anna"
     * gives "A". Leading signs of a word are skipped, so "+992 93" gives "99".
     */
    public static String getInitials(String name) {
        StringBuilder initials = new StringBuilder();
        if (!TextUtils.isEmpty(name)) {
            for (String word : name.trim().split("\\s+")) {
                for (int i = 0; i < word.length(); i++) {
                    if (Character.isLetterOrDigit(word.charAt(i))) {
                        initials.append(Character.toUpperCase(word.charAt(i)));
                        break;
                    }
                }
                if (initials.length() == 2) {
                    break;
                }
            }
        }
        return initials.toString();
    }

    /**
     * An opaque colour for a new buddy's or group's avatar.
     */
    public static int getRandomColor() {
        return COLORS[sRandom.nextInt(COLORS.length)];
    }
}
