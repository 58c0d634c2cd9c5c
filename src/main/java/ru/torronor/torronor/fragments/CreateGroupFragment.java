/*
 * An otherwise empty Fragment subclass that nests Contact, an immutable record of one contact. The
 * constructor sets the contact's id, display name, photo URI, initials, colour and phone number
 * once, and each getter reads one of them back.
 */
package ru.torronor.torronor.fragments;

import android.support.v4.app.Fragment;

/**
 * Holds the participant of a group as the contact screen lists it.
 */
public class CreateGroupFragment extends Fragment {

    /**
     * Contact is static, so one can be built without any fragment instance. Every field is final,
     * so a Contact never changes after construction.
     */
    public static class Contact {
        private final long mId;
        private final String mName;
        private final String mPhotoUri;
        private final String mInitials;
        private final int mColor;
        private final String mNumber;

        public Contact(long id, String name, String photoUri, String initials, int color, String number) {
            mId = id;
            mName = name;
            mPhotoUri = photoUri;
            mInitials = initials;
            mColor = color;
            mNumber = number;
        }

        public long getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getPhotoUri() {
            return mPhotoUri;
        }

        public String getInitials() {
            return mInitials;
        }

        public int getColor() {
            return mColor;
        }

        public String getNumber() {
            return mNumber;
        }
    }
}
