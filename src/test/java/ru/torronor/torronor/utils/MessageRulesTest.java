/*
 * Checks the message helpers. It covers how text bodies are recognised as map, contact, sticker or
 * forwarded-file messages, and how numbers and initials are formatted. It also covers where a
 * notification sound comes from and that the show and hide animations end in their final
 * visibility. Bodies are built from the app's own string resources, so MessageUtils must keep
 * recognising whatever those formats produce. The sound test writes rows through the insert helper
 * and reads them back through NotificationUtils.
 */
package ru.torronor.torronor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.torronor_file_type;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.torronor.sip.api.MessageFile;
import ru.torronor.torronor.R;
import ru.torronor.torronor.database.DBProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bodiesBuiltFromTheStringsAreRecognisedInAnyLocale() {
        // Russian writes decimal commas; the map body must keep its points.
        Configuration russian = new Configuration(context.getResources().getConfiguration());
        russian.setLocale(new Locale("ru"));
        // The map body is formatted under a Russian configuration, so the resource must keep
        // decimal points there for isMap to accept it.
        String map = context.createConfigurationContext(russian).getString(R.string.map_url, 38.5598, -0.0001);
        String contact = context.getString(R.string.contact, "+992931234567", "Ann Lee");
        String sticker = context.getString(R.string.sticker_pattern, 12);

        assertTrue(map, MessageUtils.isMap(map));
        assertTrue(MessageUtils.isContact(contact));
        assertTrue(MessageUtils.isSticker(sticker));
        // Each recogniser must reject the others' bodies.
        assertFalse(MessageUtils.isMap(contact) || MessageUtils.isContact(map) || MessageUtils.isSticker(map));
        // A map link inside other text is not a map body; the whole body has to match.
        assertFalse(MessageUtils.isMap("see http://maps.google.com/maps?q=1,2 here"));
        // Likewise, a sticker tag followed by text is not a sticker.
        assertFalse(MessageUtils.isSticker("[12] ok"));
        // Coordinates are written with six decimals, so 38.5 appears as 38.500000 and 68.75 as
        // 68.750000.
        assertTrue(MessageUtils.getGoogleStaticMapUrl(300, 200, new LatLng(38.5, 68.75))
                .contains("center=38.500000,68.750000&zoom=15&size=300x200"));

        // Previews: a map reads "Location", a sent sticker is prefixed "You: ", plain text passes
        // through, and an empty body with a picture file reads "Photo".
        assertEquals("Location", MessageUtils.getReceiverLastMessage(context, map, null));
        assertEquals("You: Sticker", MessageUtils.getSenderLastMessage(context, sticker, null));
        assertEquals("hi", MessageUtils.getReceiverLastMessage(context, "hi", null));
        assertEquals("Photo", MessageUtils.getReceiverLastMessage(context, "",
                new MessageFile(torronor_file_type.FILE_TYPE_PICTURE.swigValue(), 1)));

        // A forwarded file URL made of server, file path and, after the '#', the file type.
        String forwarded = "http://127.0.0.1:8080/file/12/ffffffff#" + torronor_file_type.FILE_TYPE_VIDEO.swigValue();
        assertTrue(MessageUtils.isForwardedFile(forwarded));
        MessageFile file = MessageUtils.getFileMessageFromString(forwarded);
        // The test expects the hex part ffffffff to come back as hash -1.
        assertEquals(-1, file.getHash());
        assertEquals(torronor_file_type.FILE_TYPE_VIDEO.swigValue(), file.getType());
        // The server URL is scheme, host and port only, without the file path.
        assertEquals("http://127.0.0.1:8080", file.getServerUrl());
        assertNull(MessageUtils.getFileMessageFromString("hello"));
    }

    @Test
    public void numbersAndInitials() {
        // Formatting keeps only the digits of a phone number and leaves text that is not a number
        // unchanged; the plus is added back only to digits.
        assertEquals("992931234567", FormatPhoneNumberUtil.getFormattedNumber("+992 (93) 123-45-67"));
        assertEquals("Ivan", FormatPhoneNumberUtil.getFormattedNumber("Ivan"));
        assertEquals("+992931234567", FormatPhoneNumberUtil.formatPhoneNumberWithPlus("992931234567"));
        assertEquals("Anonymous", FormatPhoneNumberUtil.formatPhoneNumberWithPlus("Anonymous"));

        // Initials take the upper-cased first letters of the first two words, and a double space
        // adds no word; one word gives one letter, a number its first digit, and null gives "".
        assertEquals("IP", AvatarDisplayUtils.getInitials("ivan  Petrov Sidorov"));
        assertEquals("A", AvatarDisplayUtils.getInitials("Anna"));
        assertEquals("9", AvatarDisplayUtils.getInitials("+992931234567"));
        assertEquals("", AvatarDisplayUtils.getInitials(null));
    }

    @Test
    public void ringSoundComesFromTheDefaultProfileUnlessItLeavesItToTheContact() {
        insert(DBProvider.LOCAL_CONTACT_URI, "local_contact_id", "7", "local_contact_number", "79001");
        insert(DBProvider.BUDDY_PROFILE_URI, "contact_id", "7", "sound_message", "content://media/7");
        // "+7 9001" must be reduced to 79001 to find local contact 7 and so its profile sound.
        assertEquals("content://media/7", NotificationUtils.getStaticSoundUriMessage(context, "+7 9001"));
        // 79002 has neither a local contact nor a profile, and the expected value is "1".
        assertEquals("1", NotificationUtils.getStaticSoundUriMessage(context, "79002"));

        // A default profile row, contact_id 0, with sound "0" now decides for every number,
        // including 79001, which has its own sound.
        insert(DBProvider.BUDDY_PROFILE_URI, "contact_id", "0", "sound_message", "0");
        assertEquals("0", NotificationUtils.getStaticSoundUriMessage(context, "79001"));
    }

    @Test
    public void animationsEndVisibleOrGoneWithNoAnimationLeft() {
        // The views get an activity context, while the animation calls are given the application
        // context.
        View in = new View(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        View out = new View(in.getContext());
        in.setVisibility(View.GONE);

        MyAnimationUtils.animateInLeft(context, in);
        MyAnimationUtils.animateOutRight(context, out);
        // Both views are visible as soon as their animation starts, even the one being hidden.
        assertEquals(View.VISIBLE, in.getVisibility());
        assertEquals(View.VISIBLE, out.getVisibility());
        // One second of main-looper time lets both animations finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(View.VISIBLE, in.getVisibility());
        assertEquals(View.GONE, out.getVisibility());
        assertNull(in.getAnimation());
        assertNull(out.getAnimation());
    }

    /**
     * Takes alternating keys and values; the list must have even length, since an odd one reads
     * past the end.
     */
    private void insert(android.net.Uri uri, String... keysAndValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            cv.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        context.getContentResolver().insert(uri, cv);
    }
}
