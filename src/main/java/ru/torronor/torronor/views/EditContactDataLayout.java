/*
 * Builds one editable row for a phone, email or address value. The row has a text field whose
 * icon, hint and input type follow the content type, a spinner of type labels with the current
 * label first, and a delete button. Typing is reported through the TextWatcher passed to the
 * constructor. Pressing delete finds the row's current index in its container and shows the next
 * row's icon when the first row goes. It then passes the index and content type to OnDeleteClick.
 */
package ru.torronor.torronor.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;

import ru.torronor.torronor.EditContactActivity;
import ru.torronor.torronor.R;

public class EditContactDataLayout extends LinearLayout implements View.OnClickListener{

    public static final String TYPE = "EditContactDataLayout.type";
    private String mData;
    /**
     * This is the caller's list, not a copy, so the reordering in the constructor changes the
     * caller's list too.
     */
    private ArrayList<String> mTypeArray;
    private Context mContext;
    private int mPosition;
    private int mTypeContent;
    private TextWatcher mOnTextAddListener;

    public interface OnDeleteClick {
        void onDeleteClick(int position, int type);
    }

    private OnDeleteClick mListener;

    public EditContactDataLayout(Context context, String data, String type, ArrayList<String> arrayTypes, int position,
                                 int typeContent, OnDeleteClick listener, TextWatcher onTextAddListener) {
        super(context);
        mData = data;
        mContext = context;
        mPosition = position;
        mTypeContent = typeContent;
        mTypeArray = arrayTypes;
        // Moves the current label to the front so it becomes the spinner's first item. For
        // example, ["Home", "Work", "Mobile"] with type "Work" becomes ["Work", "Home", "Mobile"].
        // A label not in the list leaves the order unchanged.
        if (mTypeArray.contains(type)) {
            mTypeArray.remove(mTypeArray.indexOf(type));
            mTypeArray.add(0, type);
        }
        mListener = listener;
        mOnTextAddListener = onTextAddListener;

        inflate();
    }

    private void inflate() {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.layout_edit_contact_data, this, true);
        ImageView imageData = (ImageView) view.findViewById(R.id.edit_contact_data_image);
        EditText dataEditText = (EditText) view.findViewById(R.id.edit_contact_data_edit_text);
        ImageView deleteImage = (ImageView) view.findViewById(R.id.edit_contact_delete_image);
        MaterialSpinner spinner = (MaterialSpinner) view.findViewById(R.id.edit_contact_dropdown_button);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, mTypeArray);
        spinnerAdapter.setDropDownViewResource(R.layout.item_spinner_edit_contacts);
        spinner.setAdapter(spinnerAdapter);

        // The content type rides on the delete button's tag so onClick can report it.
        Bundle bundleType = new Bundle();
        bundleType.putInt(TYPE, mTypeContent);
        deleteImage.setTag(bundleType);
        deleteImage.setOnClickListener(this);

        Drawable drawable;
        // The address type and every other value get the address icon
        // and hint. Only the phone type changes the input type.
        switch (mTypeContent) {
            case EditContactActivity.TYPE_PHONE:
                drawable = ContextCompat.getDrawable(mContext, R.drawable.contacts_dial_selected);
                dataEditText.setHint(getResources().getString(R.string.activity_edit_contact_type_phone));
                dataEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case EditContactActivity.TYPE_EMAIL:
                drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_email);
                dataEditText.setHint(getResources().getString(R.string.activity_edit_contact_type_email));
                break;
            case EditContactActivity.TYPE_ADDRESS:
            default:
                drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_map_mark);
                dataEditText.setHint(getResources().getString(R.string.activity_edit_contact_type_address));
                break;
        }
        // Every icon, whatever its content type, gets the same gray tint.
        imageData.setColorFilter(Color.rgb(182, 182, 182));
        imageData.setImageDrawable(drawable);
        dataEditText.setText(mData);

        // Rows after the first hide their icon with INVISIBLE, which still reserves its space, so
        // the text fields of all rows stay aligned.
        if (mPosition > 0) {
            imageData.setVisibility(INVISIBLE);
        }

        // The one exception is an empty second row, which shows its icon. Position 1 with "" gets
        // an icon, while position 1 with text and position 2 with "" do not.
        if (TextUtils.isEmpty(mData) && mPosition == 1){
            imageData.setVisibility(VISIBLE);
        }

        // The watcher is added after setText, so filling in the initial value does not trigger it.
        dataEditText.addTextChangedListener(mOnTextAddListener);
    }
    private void onDeleteClick(int position, int type) {
        // With a null listener, the delete click still updates the next row's icon but reports
        // nothing.
        if (mListener != null) {
            mListener.onDeleteClick(position, type);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_contact_delete_image: {
                Bundle bundle = (Bundle) view.getTag();
                // The view two levels above the delete button is taken as the row, and its parent
                // as the LinearLayout list. The casts throw if that nesting changes.
                LinearLayout parent = (LinearLayout) view.getParent().getParent().getParent();
                LinearLayout viewForDelete = (LinearLayout) view.getParent().getParent();
                // This is the row's index at the moment of the click, which can differ from
                // mPosition once earlier rows have been deleted.
                int position = parent.indexOfChild(viewForDelete);
                // When the first row is deleted and another follows, the second row is about to
                // become first, so its icon is revealed with the grow animation.
                if (position == 0 && parent.getChildCount() > 1) {
                    ImageView imageView = (ImageView)(parent.getChildAt(1)).findViewById(R.id.edit_contact_data_image);
                    imageView.setVisibility(VISIBLE);
                    Animation animationUp = AnimationUtils.loadAnimation(mContext, R.anim.grow_up_300);
                    imageView.startAnimation(animationUp);
                }
                onDeleteClick(position, bundle.getInt(TYPE));
            }
            break;
        }
    }
}
