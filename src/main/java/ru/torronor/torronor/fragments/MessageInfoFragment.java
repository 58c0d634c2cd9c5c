/*
 * Fills a message-info layout with three timestamps taken from the fragment's arguments under the
 * keys messageSent, messageSubmit and messageRead. onCreateView inflates the layout and calls
 * setTime once for each key.
 */
package ru.torronor.torronor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import ru.torronor.torronor.R;
import ru.torronor.torronor.utils.TimeUtils;

/**
 * When a message was sent, delivered (submitted) and read; a time not known yet shows a dash.
 */
public class MessageInfoFragment extends Fragment {

    public static final String TAG = MessageInfoFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_info, container, false);
        // The arguments must be set before the view is created. A missing key reads as 0 through
        // Bundle.getLong, and setTime shows 0 as a dash.
        Bundle args = getArguments();
        setTime(view, R.id.message_info_sent, args.getLong("messageSent"));
        setTime(view, R.id.message_info_submit, args.getLong("messageSubmit"));
        setTime(view, R.id.message_info_read, args.getLong("messageRead"));
        return view;
    }

    private static void setTime(View view, int id, long time) {
        String text = "-";
        // Only positive values are treated as epoch milliseconds, so 0 or a negative value means
        // not known. For example, 1000 becomes the local date and time one second after the epoch,
        // with the date and time joined by a space.
        if (time > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            text = TimeUtils.getDateString(calendar) + " " + TimeUtils.getTimeString(calendar);
        }
        ((TextView) view.findViewById(id)).setText(text);
    }
}
