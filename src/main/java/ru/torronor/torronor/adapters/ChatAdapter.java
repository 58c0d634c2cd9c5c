/*
 * Binds the rows of a chat message cursor to RecyclerView items, with one layout for each message
 * kind and side. getItemViewType sorts each row into one of the ViewTypes codes, using its buddy,
 * group, file and body columns. onCreateViewHolder inflates the matching layout and holder
 * subclass. onBindViewHolderCursor builds a SipMessage from the row, hands it to a bind method for
 * that kind, and then fills the shared parts: delivery status, date header, sender name and
 * avatar, caption, file size and selection checkbox. File rows read progress from the injected
 * upload and download services, and audio rows read player state from AudioPlayService; runnables
 * posted every 20 ms on the item views poll both.
 */
package ru.torronor.torronor.adapters;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanberel.filepicker.utils.ExtensionIconMapping;
import com.lanberel.filepicker.utils.StorageUtils;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua.torronor_file_type;
import org.pjsip.pjsua.torronor_message_status;

import ru.torronor.torronor.EditContactActivity;
import ru.torronor.torronor.Interactions;
import ru.torronor.torronor.R;
import ru.torronor.torronor.database.DbUtils;
import ru.torronor.torronor.preferences.Preferences;
import ru.torronor.torronor.services.AudioPlayService;
import ru.torronor.torronor.services.ServiceHelper;
import ru.torronor.torronor.services.download.DownloadFileService;
import ru.torronor.torronor.services.upload.UploadFileService;
import ru.torronor.torronor.utils.AvatarDisplayUtils;
import ru.torronor.torronor.utils.DeviceStateUtils;
import ru.torronor.torronor.utils.ImageSizeTransformer;
import ru.torronor.torronor.utils.MessageUtils;
import ru.torronor.torronor.utils.PlatformVersionUtils;
import ru.torronor.torronor.utils.RoundedCornersImageTransformer;
import ru.torronor.torronor.utils.ThumbnailsUtils;
import ru.torronor.torronor.utils.TimeUtils;
import ru.torronor.torronor.widgets.AvatarView;
import ru.torronor.sip.api.SipMessage;

public class ChatAdapter extends CursorRecyclerViewAdapter<ChatAdapter.ViewHolder> {

    /**
     * Delay in milliseconds between audio progress refreshes. AudioProgressRunnable reposts itself
     * at this interval while its file is the active track, which gives about 50 refreshes a
     * second.
     */
    private static final int DURATION_PLAYER_UPDATE_TIME = 20;
    /**
     * Turns local video files into thumbnails loaded straight into an ImageView;
     * bindVideoViewHolder uses it.
     */
    ThumbnailsUtils mThumbnailsUtils;
    /**
     * Radius handed to RoundedCornersImageTransformer. It only takes effect when oldVersion() is
     * true, that is, on platforms below Lollipop.
     */
    public static final int CORNER_RADIUS = 13;
    /**
     * Picasso instance taken from AvatarDisplayUtils and used for avatars, remote thumbnails and
     * static map images. Local picture files in bindImageViewHolder go through Picasso.with
     * instead.
     */
    Picasso mPicassoInstance;
    private LayoutInflater mInflater;
    /**
     * When true, incoming rows show the sender name, and the last row of each section also shows
     * the avatar. Changed through setShowAvatar.
     */
    private boolean mShowAvatar = false;

    /**
     * Player asked for the active track id, its state and its progress. When it is null, no track
     * counts as active and getActiveAudioId returns -1.
     */
    private AudioPlayService mAudioService;
    private OnServiceStartListener mAudioServiceListener;
    /**
     * Carries out downloads for downloadFile. When none is set, every download request returns
     * false and no progress ring appears.
     */
    private FileDownloader mFileDownloader;
    private UploadFileService mUploadFileService;
    private DownloadFileService mDownloadFileService;
    private OnServiceStartListener mDownloadFileServiceListener;
    private ResendMessageInterface mResendMessageInterface;

    /**
     * Checked messages. A key is present only while its checkbox is checked, and the value is
     * always true. setSelectable clears the map whenever selection mode changes.
     */
    private HashMap<SipMessage, Boolean> mSelectedMessages = new HashMap<>();
    /**
     * Selection mode flag. While it is true, every bound row except system rows shows its
     * checkbox.
     */
    private boolean mIsSelectable = false;
    private OnSelectionChangeListener mSelectionChangeListener;
    /**
     * One listener serves every checkbox: it reads the message from the checkbox tag set at bind
     * time. After each change it reports the new number of checked messages, if a listener is set.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SipMessage message = (SipMessage) buttonView.getTag();
                    if (isChecked) {
                        mSelectedMessages.put(message, true);
                    } else {
                        mSelectedMessages.remove(message);
                    }
                    if (mSelectionChangeListener != null) {
                        mSelectionChangeListener.onSelectionChanged(mSelectedMessages.size());
                    }
                }
            };


    /**
     * IdColumnName goes to the cursor adapter base. mContext, used below, is inherited from that
     * base.
     */
    public ChatAdapter(Context context, Cursor c, String IdColumnName) {
        super(context, c, IdColumnName);
        mInflater = LayoutInflater.from(context);
        mThumbnailsUtils = new ThumbnailsUtils(context);
        mPicassoInstance = AvatarDisplayUtils.getPicasso(mContext);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        switch (viewType) {
            case ViewTypes.LEFT_TEXT_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_text_left, parent, false);
                break;
            case ViewTypes.RIGHT_TEXT_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_text_right, parent, false);
                break;
            case ViewTypes.LEFT_IMAGE_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_image_left, parent, false);
                return new FileViewHolder(v, viewType);
            case ViewTypes.RIGHT_IMAGE_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_image_right, parent, false);
                return new FileViewHolder(v, viewType);
            case ViewTypes.LEFT_VIDEO_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_video_left, parent, false);
                return new VideoViewHolder(v, viewType);
            case ViewTypes.RIGHT_VIDEO_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_video_right, parent, false);
                return new VideoViewHolder(v, viewType);
            case ViewTypes.LEFT_MAP_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_map_left, parent, false);
                break;
            case ViewTypes.RIGHT_MAP_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_map_right, parent, false);
                break;
            case ViewTypes.LEFT_CONTACT_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_contact_left, parent, false);
                return new ContactViewHolder(v, viewType);
            case ViewTypes.RIGHT_CONTACT_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_contact_right, parent, false);
                return new ContactViewHolder(v, viewType);
            case ViewTypes.LEFT_AUDIO_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_audio_left, parent, false);
                return new AudioViewHolder(v, viewType);
            case ViewTypes.RIGHT_AUDIO_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_audio_right, parent, false);
                return new AudioViewHolder(v, viewType);
            case ViewTypes.LEFT_BIN_FILE_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_bin_file_left, parent, false);
                return new BinFileViewHolder(v, viewType);
            case ViewTypes.RIGHT_BIN_FILE_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_bin_file_right, parent, false);
                return new BinFileViewHolder(v, viewType);
            case ViewTypes.CENTER_SYSTEM_TEXT_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_text_center, parent, false);
                return new SystemMessageViewHolder(v, viewType);
            case ViewTypes.LEFT_STICKER_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_sticker_left, parent, false);
                return new StickerViewHolder(v, viewType);
            case ViewTypes.RIGHT_STICKER_VIEW_TYPE:
                v = mInflater.inflate(R.layout.item_chat_sticker_right, parent, false);
                return new StickerViewHolder(v, viewType);
        }
        // Only text and map types reach this line. An unrecognised type also arrives here, with v
        // still null.
        return new ViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolderCursor(final ViewHolder holder, Cursor cursor) {
        // The SipMessage is built from the current row before the cursor moves, so it keeps this
        // row's values during the peek.
        final SipMessage message = new SipMessage(cursor);

        if(!holder.isLeftView){

        }

        // Image, video, audio, file, contact and sticker holders are cast to the subclasses that
        // onCreateViewHolder created for those same types.
        switch (holder.getItemViewType()) {
            case ViewTypes.LEFT_TEXT_VIEW_TYPE:
            case ViewTypes.RIGHT_TEXT_VIEW_TYPE:
                bindTextMessageViewHolder(holder, message);
                break;
            case ViewTypes.LEFT_IMAGE_VIEW_TYPE:
                bindImageViewHolder((FileViewHolder) holder, message);
                break;
            case ViewTypes.RIGHT_IMAGE_VIEW_TYPE:
                bindImageViewHolder((FileViewHolder) holder, message);
                break;
            case ViewTypes.RIGHT_VIDEO_VIEW_TYPE:
            case ViewTypes.LEFT_VIDEO_VIEW_TYPE:
                bindVideoViewHolder((VideoViewHolder) holder, message);
                break;
            case ViewTypes.RIGHT_MAP_VIEW_TYPE:
            case ViewTypes.LEFT_MAP_VIEW_TYPE:
                bindMapViewHolder(holder, message);
                break;
            case ViewTypes.RIGHT_CONTACT_VIEW_TYPE:
            case ViewTypes.LEFT_CONTACT_VIEW_TYPE:
                bindContactViewHolder((ContactViewHolder) holder, message);
                break;
            case ViewTypes.LEFT_AUDIO_VIEW_TYPE:
            case ViewTypes.RIGHT_AUDIO_VIEW_TYPE:
                bindAudioViewHolder((AudioViewHolder) holder, message);
                break;
            case ViewTypes.LEFT_BIN_FILE_VIEW_TYPE:
            case ViewTypes.RIGHT_BIN_FILE_VIEW_TYPE:
                bindBinFileViewHolder((BinFileViewHolder) holder, message);
                break;
            case ViewTypes.CENTER_SYSTEM_TEXT_VIEW_TYPE:
                bindSystemMessageViewHolder((SystemMessageViewHolder) holder, message);
                // System messages stop here. They get no status, date header, avatar, caption,
                // size or checkbox handling.
                return;
            case ViewTypes.RIGHT_STICKER_VIEW_TYPE:
            case ViewTypes.LEFT_STICKER_VIEW_TYPE:
                bindStickerViewHolder((StickerViewHolder) holder, message);
        }

        // Only layouts that contain background_message get this. A gsm value of 1 picks the GSM
        // variant of the bubble drawable; any other value picks the normal one.
        if(holder.mMessageBG != null){
            if(message.getGsm() == 1){
                holder.mMessageBG.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bckg_chat_self_gsm));
            }else{
                holder.mMessageBG.setBackground(ContextCompat.getDrawable(mContext, R.drawable.bckg_chat_self));
            }
        }

        int status = message.getStatus();
        // Status icons and failure reasons apply only to outgoing, right-side rows.
        if(!holder.isLeftView){
            // Failed or unknown sends show the clock icon. A reason banner appears only for the
            // HTTP codes that showErrorStatusMessege has text for.
            if(status == torronor_message_status.MSG_STATUS_NOT_SENDED.swigValue() ||
                    status == torronor_message_status.MSG_STATUS_UNKNOWN.swigValue()) {
                int status_http = message.getStatus_http();
                // These are the six codes that showErrorStatusMessege handles. Any other value, 0
                // included, hides the banner: 402 shows the payment-required text, while 408 shows
                // nothing.
                if(status_http == 402 || status_http == 400 || status_http == 401 || status_http == 500 || status_http == 404 || status_http == 403) {
                    showErrorStatusMessege(holder, message.getStatus_http());
                }else{
                    holder.mNotSent.setVisibility(View.GONE);

                }

                holder.mStatusView.setVisibility(View.VISIBLE);
                holder.mStatusView.setImageResource(R.drawable.ic_clock_24dp);
                if (mResendMessageInterface != null) {
                    holder.mNotSent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (holder.getItemViewType() == ViewTypes.RIGHT_TEXT_VIEW_TYPE ||
                                    holder.getItemViewType() == ViewTypes.RIGHT_MAP_VIEW_TYPE ||
                                    holder.getItemViewType() == ViewTypes.RIGHT_CONTACT_VIEW_TYPE){

                            }else if (canReadFromDisc() && message.getFile() != null) {

                                if (canReadFromDisc() && new File(message.getFile().getLocalPath()).exists()) {
                                }
                            }
                        }
                    });
                }
            }else{
                // Each known delivery stage has its own icon, and any other status hides the icon.
                // The not-sent banner is hidden in all of these cases.
                if(status == torronor_message_status.MSG_STATUS_NOT_DELIVERED.swigValue()) {
                    holder.mStatusView.setVisibility(View.VISIBLE);
                    holder.mStatusView.setImageResource(R.drawable.ic_clock_24dp);
                }else if(status == torronor_message_status.MSG_STATUS_SENDED.swigValue()){
                    holder.mStatusView.setVisibility(View.VISIBLE);
                    holder.mStatusView.setImageResource(R.drawable.ic_message_sent);
                }else if(status == torronor_message_status.MSG_STATUS_DELIVERED.swigValue()){
                    holder.mStatusView.setVisibility(View.VISIBLE);
                    holder.mStatusView.setImageResource(R.drawable.ic_message_delivered);
                }else if(status == torronor_message_status.MSG_STATUS_READ.swigValue()){
                    holder.mStatusView.setVisibility(View.VISIBLE);
                    holder.mStatusView.setImageResource(R.drawable.ic_message_read);
                }else{
                    holder.mStatusView.setVisibility(View.GONE);
                }
                holder.mNotSent.setVisibility(View.GONE);          }
        }

        // Recorded before the cursor moves, because isFirst reports on the current position.
        holder.isFirstInList = cursor.isFirst();
        Date date = new Date(message.getDate());
        // Looks at the next row to decide whether this row ends a section. A section ends when the
        // next row is on the other side, has a different buddy_from, or falls on another day. For
        // example, of two back-to-back incoming messages from one buddy on one day, the first does
        // not end the section, so its avatar stays hidden.
        if (cursor.moveToNext()) {
            Date nextMsgDate = DbUtils.getDateValue(cursor, "date", null);
            boolean dateSet = setDateInfo(date, nextMsgDate, holder.mDateView, holder.mTimeView);
            // getItemViewType is evaluated on the next row here, because the cursor now points at
            // it.
            boolean isNextLeft = ViewTypes.isLeftView(getItemViewType(cursor));
            long nextBuddyFrom = (DbUtils.getLongValue(cursor, "buddy_from", 0L));
            holder.isLastInSection = isNextLeft != holder.isLeftView || nextBuddyFrom != message.getBuddyFrom()
                    || dateSet;
        } else {
            // The final row has no neighbour, so its date header always shows and it always ends a
            // section.
            setDateInfo(date, null, holder.mDateView, holder.mTimeView);
            holder.isLastInSection = true;
        }
        // Restores this row in both branches. moveToNext moves past the end even when it returns
        // false, so one step back always lands on the original row. The nickname, photo and
        // contact columns read below depend on this.
        cursor.moveToPrevious();

        if (holder.isLeftView) {
            // The name falls back from the local contact nickname to the buddy nickname to the raw
            // sender. An empty string counts as missing at each step.
            String senderNickname = DbUtils.getStringValue(cursor, "local_contact_nickname", null);
            if(TextUtils.isEmpty(senderNickname)) {
                senderNickname = DbUtils.getStringValue(cursor, "nickname", null);
            }
            if(TextUtils.isEmpty(senderNickname)) {
                senderNickname = DbUtils.getStringValue(cursor, "sender", null);
            }
            // The avatar appears only on the last row of a section, so a run of messages from one
            // sender shows a single avatar.
            if (mShowAvatar && holder.isLastInSection) {
                holder.mAvatarView.setVisibility(View.VISIBLE);

                String avatarPath = DbUtils.getStringValue(cursor, "local_contact_photo_uri", null);

                // The photo URI prefers the local contact's photo over the buddy's. Without
                // either, a coloured badge with initials is drawn.
                if (TextUtils.isEmpty(avatarPath)) {
                    avatarPath = DbUtils.getStringValue(cursor, "photo_uri", null);
                }

                if (!TextUtils.isEmpty(avatarPath)) {
                    mPicassoInstance.load(Uri.parse(avatarPath))
                            .resizeDimen(R.dimen.chat_list_avatar_size, R.dimen.chat_list_avatar_size)
                            .centerCrop()
                            .into(holder.mAvatarView);
                } else {
                    int contactColor = DbUtils.getIntValue(cursor, "local_contact_color", 0);
                    String initials = DbUtils.getStringValue(cursor, "local_contact_initials", null);
                    // The local contact's colour and initials are used only as a pair. A colour of
                    // 0 or null initials switches to the primary colour with initials taken from
                    // the resolved nickname.
                    if (contactColor != 0 && initials != null) {
                        holder.mAvatarView.setColor(contactColor);
                        holder.mAvatarView.setText(initials);
                    } else {
                        holder.mAvatarView.setColor(mContext.getResources().getColor(R.color.primary));
                        holder.mAvatarView.setText(AvatarDisplayUtils.getInitials(senderNickname));
                    }
                }
                // These ids are stored as tags and read back by mAvatarClickListener; a value of 0
                // means there is no such id.
                holder.mAvatarView.setTag(R.id.tag_buddy_id, DbUtils.getLongValue(cursor, "buddies__id", 0L));
                holder.mAvatarView.setTag(R.id.tag_contact_id, DbUtils.getLongValue(cursor, "contact_id", 0L));
                holder.mAvatarView.setOnClickListener(mAvatarClickListener);
            } else {
                // INVISIBLE keeps the avatar's space, so the bubbles in a run stay aligned with
                // the row that shows it. GONE removes the space when avatars are off.
                holder.mAvatarView.setVisibility(mShowAvatar ? View.INVISIBLE : View.GONE);
            }

            holder.mNameView.setVisibility(mShowAvatar ? View.VISIBLE : View.GONE);
            holder.mNameView.setText(senderNickname);
        }

        // A caption appears only for picture files with a non-empty body, and only in layouts that
        // have text_signature.
        if(message.getFile() != null && message.getFile().getType() == torronor_file_type.FILE_TYPE_PICTURE.swigValue()
                && !TextUtils.isEmpty(message.getBody())
                && holder.mTextSignature != null){
            holder.mTextSignature.setVisibility(View.VISIBLE);
            holder.mTextSignature.setText(message.getBody());
        }else if(holder.mTextSignature != null) {
            holder.mTextSignature.setVisibility(View.GONE);
        }

        // Converts the size from bytes to mebibytes for the file_size format string; for example,
        // 3145728 bytes gives 3.0. A size of 0 hides the label.
        if(message.getFile() != null && message.getFile().getSize() != 0  && holder.mFileSize != null){
            double size = message.getFile().getSize();
            size /= (1024*1024);
            holder.mFileSize.setText(String.format(mContext.getResources().getString(R.string.file_size), size));
            holder.mFileSize.setVisibility(View.VISIBLE);
        }else if(holder.mFileSize != null){
            holder.mFileSize.setVisibility(View.GONE);
        }

        // Checkbox state is applied again on every bind, because holders are recycled between
        // messages.
        holder.mItemCheckBox.setVisibility(mIsSelectable ? View.VISIBLE : View.GONE);
        if (mIsSelectable) {
            holder.mItemCheckBox.setTag(message);
            // A missing entry means the message is unchecked.
            Boolean isChecked = mSelectedMessages.get(message);
            holder.mItemCheckBox.setChecked(isChecked == null ? false : isChecked);
            holder.mItemCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
        }

    }

    /**
     * Puts the reason for an HTTP status into the second child (index 1) of the not_sent layout
     * and makes the banner visible. The caller passes only the six listed codes, so each one has a
     * case.
     */
    private void showErrorStatusMessege(ViewHolder holder, int status_http) {
        TextView reason = (TextView) ((ViewGroup) holder.mNotSent).getChildAt(1);
        switch (status_http){
            case 402:
                reason.setText(mContext.getResources().getString(R.string.message_not_sent_payment_required));
                break;
            case 401:
                reason.setText(mContext.getResources().getString(R.string.message_not_sent_unable_to_process));
                break;
            case 400:
                reason.setText(mContext.getResources().getString(R.string.message_not_sent_bad_request));
                break;
            case 500:
                reason.setText(mContext.getResources().getString(R.string.message_not_sent_internal_server_error));
                break;
            case 404:
                reason.setText(mContext.getResources().getString(R.string.message_not_sent_not_be_found));
                break;
            case 403:
                reason.setText(mContext.getResources().getString(R.string.message_not_sent_forbidden));
                break;
        }
        holder.mNotSent.setVisibility(View.VISIBLE);
    }

    /**
     * Integer view-type codes returned by getItemViewType. LEFT means incoming (non-zero
     * buddy_from) and RIGHT means outgoing. The ViewHolder constructor evaluates the checks below
     * once per holder.
     */
    protected static class ViewTypes {
        static final int LEFT_TEXT_VIEW_TYPE = 0;
        static final int RIGHT_TEXT_VIEW_TYPE = 1;
        static final int LEFT_IMAGE_VIEW_TYPE = 2;
        static final int RIGHT_IMAGE_VIEW_TYPE = 3;
        static final int LEFT_VIDEO_VIEW_TYPE = 4;
        static final int RIGHT_VIDEO_VIEW_TYPE = 5;
        static final int LEFT_MAP_VIEW_TYPE = 6;
        static final int RIGHT_MAP_VIEW_TYPE = 7;
        static final int LEFT_CONTACT_VIEW_TYPE = 8;
        static final int RIGHT_CONTACT_VIEW_TYPE = 9;
        static final int LEFT_AUDIO_VIEW_TYPE = 10;
        static final int RIGHT_AUDIO_VIEW_TYPE = 11;
        static final int LEFT_BIN_FILE_VIEW_TYPE = 12;
        static final int RIGHT_BIN_FILE_VIEW_TYPE = 13;
        static final int CENTER_SYSTEM_TEXT_VIEW_TYPE = 14;
        static final int LEFT_STICKER_VIEW_TYPE = 15;
        static final int RIGHT_STICKER_VIEW_TYPE = 16;



        /**
         * True for every LEFT code. The system type 14 is neither left nor right, so it returns
         * false.
         */
        static boolean isLeftView(int viewType) {
            return viewType == LEFT_CONTACT_VIEW_TYPE || viewType == LEFT_IMAGE_VIEW_TYPE
                    || viewType == LEFT_MAP_VIEW_TYPE || viewType == LEFT_TEXT_VIEW_TYPE
                    || viewType == LEFT_VIDEO_VIEW_TYPE || viewType == LEFT_AUDIO_VIEW_TYPE
                    || viewType == LEFT_BIN_FILE_VIEW_TYPE || viewType == LEFT_STICKER_VIEW_TYPE;
        }

        static boolean isTextView(int viewType) {
            return viewType == LEFT_TEXT_VIEW_TYPE || viewType == RIGHT_TEXT_VIEW_TYPE;
        }

        /**
         * Covers all file, map and contact kinds, but not text, sticker or system rows.
         */
        static boolean isMediaView(int viewType) {
            return viewType == LEFT_IMAGE_VIEW_TYPE || viewType == RIGHT_IMAGE_VIEW_TYPE
                    || viewType == LEFT_VIDEO_VIEW_TYPE || viewType == RIGHT_VIDEO_VIEW_TYPE
                    || viewType == LEFT_AUDIO_VIEW_TYPE || viewType == RIGHT_AUDIO_VIEW_TYPE
                    || viewType == LEFT_MAP_VIEW_TYPE || viewType == RIGHT_MAP_VIEW_TYPE
                    || viewType == LEFT_CONTACT_VIEW_TYPE || viewType == RIGHT_CONTACT_VIEW_TYPE
                    || viewType == LEFT_BIN_FILE_VIEW_TYPE || viewType == RIGHT_BIN_FILE_VIEW_TYPE;
        }

        static boolean isImage(int viewType) {
            return viewType == LEFT_IMAGE_VIEW_TYPE || viewType == RIGHT_IMAGE_VIEW_TYPE;
        }

        static boolean isVideo(int viewType) {
            return viewType == LEFT_VIDEO_VIEW_TYPE || viewType == RIGHT_VIDEO_VIEW_TYPE;
        }

        static boolean isAudio(int viewType) {
            return viewType == LEFT_AUDIO_VIEW_TYPE || viewType == RIGHT_AUDIO_VIEW_TYPE;
        }

        static boolean isBinary(int viewType) {
            return viewType == LEFT_BIN_FILE_VIEW_TYPE || viewType == RIGHT_BIN_FILE_VIEW_TYPE;
        }
    }

    /**
     * The upload service keys its state by int, so the long id is narrowed. Callers pass the
     * message's sm id.
     */
    private boolean isUploading(long fileId) {
        return mUploadFileService != null && mUploadFileService.isUploading(((int) fileId));
    }

    /**
     * Asks the download service by file id. With no service set, nothing counts as downloading.
     */
    private boolean isDownloading(long fileId) {
        return mDownloadFileService != null && mDownloadFileService.isFileDownloading(fileId);
    }

    /**
     * Returns 0 when no upload service is set.
     */
    private int getUploadPercent(long fileId) {
        return mUploadFileService == null ? 0 : mUploadFileService.getUploadedPercent(((int) fileId));
    }

    private int getDownloadPercent(long fileId) {
        return mDownloadFileService == null ? 0 : mDownloadFileService.getDownloadedPercent(fileId);
    }

    /**
     * Always sets the time label. The date header shows only when there is no next date or the
     * next date falls on another calendar day, and that decision is returned for the section
     * check. For example, a message at 23:50 followed by one at 00:10 the next day shows its
     * header, while two messages on the same day hide it.
     */
    private boolean setDateInfo(Date msgDate, Date nextMsgDate, TextView dateView, TextView timeView) {
        boolean datesFromDifferentDays = true;
        Calendar cal = Calendar.getInstance();
        cal.setTime(msgDate);
        timeView.setText(TimeUtils.getTimeString(cal));
        if (nextMsgDate != null) {
            Calendar msgDateCal = Calendar.getInstance();
            msgDateCal.setTime(nextMsgDate);
            datesFromDifferentDays = !TimeUtils.isSameDay(cal, msgDateCal);
        }
        if (datesFromDifferentDays) {
            dateView.setVisibility(View.VISIBLE);
            // The label is Today, Yesterday or a formatted date, tested in that order.
            if (DateUtils.isToday(cal.getTimeInMillis())) {
                dateView.setText(R.string.today);
            } else if (TimeUtils.isYesterday(cal)) {
                dateView.setText(R.string.yesterday);
            } else {
                dateView.setText(TimeUtils.getDateString(cal));
            }
        } else {
            dateView.setVisibility(View.GONE);
        }
        return datesFromDifferentDays;
    }

    /**
     * Stores the file id, server URL and local path in a Bundle on the play button;
     * onAudioPlayClick and AudioProgressRunnable read them back from that tag. The flags captured
     * below fix the click behaviour at bind time, so a file that appears on disk later is only
     * noticed after the next bind.
     */
    private void bindAudioViewHolder(final AudioViewHolder holder, final SipMessage message) {
        Bundle data = new Bundle();
        final ImageView playBtn = holder.getContentView();
        data.putLong("file_id", message.getFileId());
        // The server URL is built from the message's sm id. getFile() is dereferenced directly, so
        // audio rows rely on having a file.
        data.putString("server_url", message.getFile().getUrl(mContext, Long.toString(message.getSmId())));
        data.putString("local_path", message.getFile().getLocalPath());

        playBtn.setTag(data);

        String localPath = message.getFile().getLocalPath();
        final boolean isValidLocalPath = !TextUtils.isEmpty(localPath) && new File(localPath).exists();
        // An unsent message has nothing to download, so only a local copy can be played.
        final boolean onlyLocale = message.getStatus() == torronor_message_status.MSG_STATUS_NOT_SENDED.swigValue();
        final boolean canRead = canReadFromDisc();

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playing needs a file on disk and read permission. Clicking an unsent message, or
                // a file that exists but cannot be read, does nothing. In every other case a
                // download starts only if the network preference contains the current network type
                // or "all"; otherwise the error dialog appears.
                if (isValidLocalPath && canRead) {
                    onAudioPlayClick(holder);
                } else if (onlyLocale || isValidLocalPath) {
                } else {
                    if (Preferences.getPrefNetworkType(mContext).contains(DeviceStateUtils.getCurrentNetworkState(mContext))
                            || Preferences.getPrefNetworkType(mContext).contains("all")) {
                        boolean downloadStarted = downloadFile(message);
                        // The button gives way to the progress ring only when the downloader
                        // reports that the download started.
                        if (downloadStarted) {
                            playBtn.setVisibility(View.GONE);
                            holder.mProgressView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        createErrorDownloadDialog();
                    }
                }
            }
        });



        // Shows the play icon when a local copy exists or the message is unsent, and the download
        // icon otherwise.
        playBtn.setImageResource(isValidLocalPath || onlyLocale ? R.drawable.ic_play : R.drawable.ic_download);
        // For an unsent message, a readable file shows the player. Otherwise no_access says
        // whether permission or the file is missing. The seek bar and that label are then shown or
        // hidden together from the same two flags.
        if (onlyLocale) {
            if (isValidLocalPath) {
                if (canRead) {
                    playBtn.setVisibility(View.VISIBLE);
                    holder.mProgressView.setVisibility(View.GONE);
                    bindAudioState(message.getFileId(), playBtn, holder.mSeekBar);
                    // Resumes progress polling when this file is already the playing track, for
                    // example after scrolling back to it.
                    if (message.getFileId() == getActiveAudioId()) {
                        playBtn.postDelayed(new AudioProgressRunnable(holder), DURATION_PLAYER_UPDATE_TIME);
                    }
                } else {
                    holder.mNoAccess.setText(R.string.no_storage_access);
                }
            } else {
                holder.mNoAccess.setText(R.string.cant_find_audio);
            }
            holder.mSeekBar.setVisibility(canRead && isValidLocalPath ? View.VISIBLE : View.GONE);
            holder.mNoAccess.setVisibility(canRead && isValidLocalPath ? View.GONE : View.VISIBLE);
            holder.mProgressView.setVisibility(View.GONE);
        } else {
            holder.mSeekBar.setVisibility(View.VISIBLE);
            holder.mNoAccess.setVisibility(View.GONE);

            if (isValidLocalPath) {
                if (canRead) {
                    playBtn.setVisibility(View.VISIBLE);
                    holder.mProgressView.setVisibility(View.GONE);
                    bindAudioState(message.getFileId(), playBtn, holder.mSeekBar);
                    // While the message is still uploading, the play button gives way to the
                    // progress ring. UploadFileRunnable reads the sm id from the ring's tag.
                    if (isUploading(message.getSmId())) {
                        holder.mContentView.setVisibility(View.GONE);
                        holder.mProgressView.setVisibility(View.VISIBLE);
                        Bundle data1 = new Bundle();
                        data1.putLong("sm_id", message.getSmId());
                        holder.mProgressView.setTag(data1);
                        holder.mProgressView.postDelayed(new UploadFileRunnable(holder), 20L);
                    }
                    if (message.getFileId() == getActiveAudioId()) {
                        playBtn.postDelayed(new AudioProgressRunnable(holder), DURATION_PLAYER_UPDATE_TIME);
                    }
                } else {
                    holder.mSeekBar.setVisibility(View.GONE);
                    holder.mProgressView.setVisibility(View.GONE);
                    holder.mNoAccess.setVisibility(View.VISIBLE);
                    holder.mNoAccess.setText(R.string.no_storage_access);
                }
            } else {
                // Without a local copy, the row shows the progress ring if this file is
                // downloading, and the download button otherwise.
                if (mDownloadFileService != null && mDownloadFileService.isFileDownloading(message.getFileId())) {
                    playBtn.setVisibility(View.GONE);
                    holder.mProgressView.setVisibility(View.VISIBLE);
                } else {
                    playBtn.setVisibility(View.VISIBLE);
                    holder.mProgressView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shown when the network-type preference forbids media downloads on the current connection.
     * The title and message are fixed text rather than string resources. The OK button has no
     * listener, so it only closes the dialog.
     */
    private void createErrorDownloadDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle("Загрузка невозможна")
                .setMessage("Вы запретили загрузку медифайлов в данной сети в настройках")
                .setPositiveButton(mContext.getString(R.string.ok), null)
                .show();
    }

    /**
     * A click opens the gallery for the message, downloading the file first when there is no local
     * copy. What the row shows depends on send status, read permission and whether the file
     * exists: either the local file or the server thumbnail.
     */
    private void bindImageViewHolder(final FileViewHolder holder, final SipMessage message) {
        ImageView image = holder.getContentView();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The conversation peer is buddy_to when it is set, and buddy_from otherwise.
                long msgFrom = message.getBuddyTo() == 0 ? message.getBuddyFrom() : message.getBuddyTo();
                // When a path is stored but its file is gone, the file is downloaded again and the
                // gallery opens. With no path at all, the network preference decides between
                // downloading and showing the error dialog.
                if(!TextUtils.isEmpty(message.getFile().getLocalPath())) {
                    if (checkIsFileExists(message.getFile().getLocalPath())) {
                        Interactions.openGallery2Activity(mContext, message.getSmId(), msgFrom, message.getGroupId(), message.getFileId());
                    }else{
                        downloadFile(message);
                        Interactions.openGallery2Activity(mContext, message.getSmId(), msgFrom, message.getGroupId(), message.getFileId());
                    }
                }else{
                    if (Preferences.getPrefNetworkType(mContext).contains(DeviceStateUtils.getCurrentNetworkState(mContext))
                            || Preferences.getPrefNetworkType(mContext).contains("all")) {
                        downloadFile(message);
                        Interactions.openGallery2Activity(mContext, message.getSmId(), msgFrom, message.getGroupId(), message.getFileId());
                    }else{
                        createErrorDownloadDialog();
                    }
                }
            }
        });
        String localPath = message.getFile().getLocalPath();
        boolean canRead = canReadFromDisc();
        boolean isValidLocalPath = !TextUtils.isEmpty(localPath) && new File(localPath).exists();
        RequestCreator rc = null;
        final String imageKey;

        // Unsent pictures can only come from disk. When the file is unreadable or missing, the
        // image is hidden, no_access says why, and no Picasso request is made.
        if (message.getStatus() == torronor_message_status.MSG_STATUS_NOT_SENDED.swigValue()) {
            if (isValidLocalPath) {
                if (canRead) {
                    imageKey = localPath;
                    rc = Picasso.with(mContext).load(new File(imageKey));
                } else {
                    holder.mNoAccess.setText(R.string.no_storage_access);
                    imageKey = null;
                }
            } else {
                holder.mNoAccess.setText(R.string.cant_find_image);
                imageKey = null;
            }
            image.setVisibility(canRead && isValidLocalPath ? View.VISIBLE : View.GONE);
            holder.mNoAccess.setVisibility(canRead && isValidLocalPath ? View.GONE : View.VISIBLE);
        } else {
            image.setVisibility(View.VISIBLE);
            holder.mNoAccess.setVisibility(View.GONE);
            // Sent pictures use the local file when it can be read. Otherwise they use the server
            // thumbnail, whose URL is built from the file's sm id.
            if (isValidLocalPath && canRead) {
                imageKey = localPath;
                rc = Picasso.with(mContext).load(new File(imageKey));
                if (holder.mProgressView != null) {
                    holder.mProgressView.setVisibility(View.GONE);
                }
                // The progress ring shows while this sm id is still uploading.
                if (isUploading(message.getSmId())) {
                    holder.mProgressView.setVisibility(View.VISIBLE);
                    Bundle data = new Bundle();
                    data.putLong("sm_id", message.getSmId());
                    holder.mProgressView.setTag(data);
                    holder.mProgressView.postDelayed(new UploadFileRunnable(holder), 20L);
                }
            } else {
                if (!isUploading(message.getSmId()) && holder.mProgressView != null) {
                    holder.mProgressView.setVisibility(View.GONE);
                }
                imageKey = message.getFile().getThumbUrl(mContext, Long.toString(message.getFile().getSmId()));
                rc = mPicassoInstance.load(imageKey);
            }
        }
        // Both transformations return imageKey as their key, so Picasso caches one transformed
        // bitmap per source path or URL. Rounded corners are added only below Lollipop.
        if (rc != null) {
            rc.transform(new ImageSizeTransformer(mContext.getResources().getDimensionPixelSize(R.dimen.chat_image_max_size)) {
                @Override
                public String key() {
                    return imageKey;
                }
            });
            if(oldVersion()) {
                rc.transform(new RoundedCornersImageTransformer(CORNER_RADIUS) {
                    @Override
                    public String key() {
                        return imageKey;
                    }
                });
            }
            rc.into(image);
        }
    }

    /**
     * Returns false for a null path, because the File constructor throws NullPointerException and
     * it is caught.
     */
    public boolean checkIsFileExists(String localPath) {
        boolean isExists = false;
        try {
            File f = new File(localPath);
            isExists = f.exists();
        }catch(NullPointerException e) {
            return isExists;
        }
        return isExists;
    }

    /**
     * Sticker drawables indexed by the number in a sticker message body. There are 20 entries
     * (indices 0 to 19), so reordering them changes which sticker old messages show.
     */
    private int[] stickers = {
            R.drawable.sick,
            R.drawable.good_morning,
            R.drawable.angry,
            R.drawable.sorry,
            R.drawable.gift,
            R.drawable.please,
            R.drawable.call_me,
            R.drawable.bye,
            R.drawable.hi,
            R.drawable.eat,
            R.drawable.tea,
            R.drawable.birthday,
            R.drawable.celebrate,
            R.drawable.laugh,
            R.drawable.agree,
            R.drawable.surprise,
            R.drawable.hot,
            R.drawable.cold,
            R.drawable.want_to_sleep,
            R.drawable.i_love_you};

    private void bindStickerViewHolder(final StickerViewHolder holder, final SipMessage message) {
        ImageView image = holder.getContentView();

        // Drops the first and last characters and parses what is left; for example, the body
        // "x12y" gives 12, which selects celebrate. The image is hidden for a body of two
        // characters or fewer, for non-numeric content, and for an index outside 0 to 19.
        String stickerCode = message.getBody();
        int stickerIndex = -1;
        if (stickerCode != null && stickerCode.length() > 2) {
            stickerCode = stickerCode.substring(1, (stickerCode.length() - 1));
            try {
                stickerIndex = Integer.parseInt(stickerCode);
            } catch (NumberFormatException e) {
                stickerIndex = -1;
            }
        }
        if (stickerIndex < 0 || stickerIndex >= stickers.length) {
            image.setVisibility(View.GONE);
            return;
        }

        int stickerId = stickers[stickerIndex];

        image.setImageResource(stickerId);
        image.setVisibility(View.VISIBLE);
    }

    private void bindVideoViewHolder(final VideoViewHolder holder, final SipMessage message) {
        final String localPath = message.getFile().getLocalPath();
        final boolean isValidLocalPath = !TextUtils.isEmpty(localPath) && new File(localPath).exists();
        final boolean onlyLocale = message.getStatus() == torronor_message_status.MSG_STATUS_NOT_SENDED.swigValue();
        boolean canRead = canReadFromDisc();
        final ImageView image = holder.getContentView();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A local file opens directly. Clicking an unsent message whose file is missing
                // does nothing. In every other case the network preference decides between
                // downloading and showing the error dialog.
                if (isValidLocalPath) {
                    Interactions.openViewIntent(mContext, localPath, "video/*");

                } else {
                    if (onlyLocale) {


                    } else {
                        if (Preferences.getPrefNetworkType(mContext).contains(DeviceStateUtils.getCurrentNetworkState(mContext))
                                || Preferences.getPrefNetworkType(mContext).contains("all")) {
                            boolean downloadStarted = downloadFile(message);
                            if (downloadStarted) {
                                holder.mIconView.setVisibility(View.GONE);
                                Bundle data = new Bundle();
                                // The key is "sm_id", but the value is the file id, which
                                // DownloadFileRunnable passes to the download service.
                                data.putLong("sm_id", message.getFileId());
                                holder.mProgressView.setTag(data);
                                holder.mProgressView.postDelayed(new DownloadFileRunnable(holder), 20L);
                                holder.mProgressView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            createErrorDownloadDialog();
                        }
                    }
                }
            }
        });
        final int size = mContext.getResources().getDimensionPixelSize(R.dimen.chat_video_size);
        // For an unsent video, the row shows a thumbnail from the local file at chat_video_size,
        // or else a no_access message. Visibility is then set from canRead and isValidLocalPath.
        if (onlyLocale) {
            if (isValidLocalPath) {
                if (canRead) {
                    holder.mIconView.setVisibility(View.VISIBLE);
                    holder.mProgressView.setVisibility(View.GONE);
                    holder.mIconView.setImageResource(R.drawable.ic_chat_video_play);
                    mThumbnailsUtils.getVideoThumbnail(localPath, MediaStore.Video.Thumbnails.MINI_KIND, size,
                            image);
                } else {
                    holder.mNoAccess.setText(R.string.no_storage_access);
                }
            } else {
                holder.mNoAccess.setText(R.string.cant_find_video);
            }
            image.setVisibility(canRead && isValidLocalPath ? View.VISIBLE : View.GONE);
            holder.mIconView.setVisibility(canRead && isValidLocalPath ? View.VISIBLE : View.GONE);
            holder.mProgressView.setVisibility(View.GONE);
            holder.mNoAccess.setVisibility(canRead && isValidLocalPath ? View.GONE : View.VISIBLE);
        } else {
            image.setVisibility(View.VISIBLE);
            holder.mNoAccess.setVisibility(View.GONE);
            // For a sent video with a local copy, the row uses the local thumbnail when the file
            // can be read and the remote one otherwise. While an upload is running, the progress
            // ring replaces the play icon.
            if (isValidLocalPath) {
                holder.mIconView.setVisibility(View.VISIBLE);
                holder.mProgressView.setVisibility(View.GONE);
                if (canRead) {
                    if (isUploading(message.getSmId())) {
                        holder.mIconView.setVisibility(View.GONE);
                        holder.mProgressView.setVisibility(View.VISIBLE);
                        Bundle data = new Bundle();
                        data.putLong("sm_id", message.getSmId());
                        holder.mProgressView.setTag(data);
                        holder.mProgressView.postDelayed(new UploadFileRunnable(holder), 20L);
                    }
                    mThumbnailsUtils.getVideoThumbnail(localPath, MediaStore.Video.Thumbnails.MINI_KIND, size,
                            image);
                } else {
                    RequestCreator rc = mPicassoInstance.load(
                            message.getFile().getThumbUrl(mContext, Long.toString(message.getFile().getSmId())));
                    if(oldVersion()) {
                        rc.transform(new RoundedCornersImageTransformer(CORNER_RADIUS) {
                            @Override
                            public String key() {
                                return message.getFile().getThumbUrl(mContext, Long.toString(message.getFile().getSmId()));
                            }
                        });
                    }
                    rc.into(image);
                }
                holder.mIconView.setImageResource(R.drawable.ic_chat_video_play);
            } else {
                // Without a local copy, the row shows the remote thumbnail with a download icon,
                // or the progress ring if the file is already downloading.
                RequestCreator rc = mPicassoInstance.load(
                        message.getFile().getThumbUrl(mContext, Long.toString(message.getFile().getSmId())));
                if(oldVersion()) {
                    rc.transform(new RoundedCornersImageTransformer(CORNER_RADIUS) {
                        @Override
                        public String key() {
                            return message.getFile().getThumbUrl(mContext, Long.toString(message.getFile().getSmId()));
                        }
                    });
                }
                rc.into(image);
                holder.mIconView.setImageResource(R.drawable.ic_download);

                if (mDownloadFileService != null && mDownloadFileService.isFileDownloading(message.getFileId())) {
                    holder.mIconView.setVisibility(View.GONE);
                    holder.mProgressView.setVisibility(View.VISIBLE);
                } else {
                    holder.mIconView.setVisibility(View.VISIBLE);
                    holder.mProgressView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A generic file shows an icon for its extension plus the extension's first letter; for
     * example, "pdf" shows "p", and a name with no extension shows "?". A sent file without a
     * local copy shows download_text and either a download button or a progress ring instead.
     */
    private void bindBinFileViewHolder(final BinFileViewHolder holder, final SipMessage message) {
        ImageView image = holder.getContentView();
        String localPath = message.getFile().getLocalPath();
        final boolean isValidLocalPath = !TextUtils.isEmpty(localPath) && new File(localPath).exists();
        final boolean onlyLocale = message.getStatus() == torronor_message_status.MSG_STATUS_NOT_SENDED.swigValue();
        boolean canRead = canReadFromDisc();

        // For unsent files the icon and letter always show, even when the file is missing. Only
        // the name and the no_access label depend on canRead and isValidLocalPath.
        if (onlyLocale) {
            if (isValidLocalPath) {
                if (canRead) {
                    holder.mNameView.setText(message.getFile().getName());
                } else {
                    holder.mNoAccess.setText(R.string.no_storage_access);
                }
            } else {
                holder.mNoAccess.setText(R.string.cant_find_file);
            }
            String ext = StorageUtils.getFileExtensionFromName(message.getFile().getName());
            image.setVisibility(View.VISIBLE);
            holder.mLetterView.setVisibility(View.VISIBLE);
            image.setImageResource(ExtensionIconMapping.getIconId(ext));
            char frstLet;
            if (!TextUtils.isEmpty(ext)) {
                frstLet = ext.charAt(0);
            } else {
                frstLet = '?';
            }
            holder.mLetterView.setText(Character.toString(frstLet));

            holder.mDownloadView.setVisibility(View.GONE);
            holder.mProgressView.setVisibility(View.GONE);
            holder.mNameView.setVisibility(canRead && isValidLocalPath ? View.VISIBLE : View.GONE);
            holder.mNoAccess.setVisibility(canRead && isValidLocalPath ? View.GONE : View.VISIBLE);
        } else {
            holder.mNoAccess.setVisibility(View.GONE);
            holder.mNameView.setVisibility(View.VISIBLE);
            if (!isValidLocalPath) {
                holder.mNameView.setText(R.string.download_text);
                holder.mLetterView.setVisibility(View.GONE);
                image.setVisibility(View.GONE);
                if (mDownloadFileService != null && mDownloadFileService.isFileDownloading(message.getFileId())) {
                    holder.mDownloadView.setVisibility(View.GONE);
                    holder.mProgressView.setVisibility(View.VISIBLE);
                } else {
                    holder.mDownloadView.setVisibility(View.VISIBLE);
                    holder.mProgressView.setVisibility(View.GONE);
                }
            } else {
                String ext = StorageUtils.getFileExtensionFromName(message.getFile().getName());
                image.setVisibility(View.VISIBLE);
                holder.mLetterView.setVisibility(View.VISIBLE);
                holder.mDownloadView.setVisibility(View.GONE);
                holder.mProgressView.setVisibility(View.GONE);
                image.setImageResource(ExtensionIconMapping.getIconId(ext));
                char frstLet;
                if (!TextUtils.isEmpty(ext)) {
                    frstLet = ext.charAt(0);
                } else {
                    frstLet = '?';
                }
                holder.mLetterView.setText(Character.toString(frstLet));
                holder.mNameView.setText(message.getFile().getName());
                // While an upload is running, the progress ring hides the icon and letter.
                if (canRead && isUploading(message.getSmId())) {
                    holder.mLetterView.setVisibility(View.GONE);
                    holder.mContentView.setVisibility(View.GONE);
                    holder.mDownloadView.setVisibility(View.GONE);
                    holder.mProgressView.setVisibility(View.VISIBLE);
                    Bundle data = new Bundle();
                    data.putLong("sm_id", message.getSmId());
                    holder.mProgressView.setTag(data);
                    holder.mProgressView.postDelayed(new UploadFileRunnable(holder), 20L);
                }
            }
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidLocalPath) {
                    String uri = "file://" + message.getFile().getLocalPath();
                    String extension = StorageUtils.getFileExtensionFromUrl(uri);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    Interactions.openViewIntent(mContext, uri, mimeType);
                } else {
                    if (onlyLocale) {

                    } else {
                        boolean downloadStarted = downloadFile(message);
                        if (downloadStarted) {
                            holder.mDownloadView.setVisibility(View.GONE);
                            Bundle data = new Bundle();
                            data.putLong("sm_id", message.getFileId());
                            holder.mProgressView.setTag(data);
                            holder.mProgressView.postDelayed(new DownloadFileRunnable(holder), 20L);
                            holder.mProgressView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * The body must be a URI whose q query parameter holds "latitude,longitude"; for example,
     * q=55.75,37.62 gives LatLng(55.75, 37.62). A click saves that point as the map's last
     * location and opens the map screen. The preview is a static map image of map_width by
     * map_height.
     */
    private void bindMapViewHolder(final ViewHolder holder, final SipMessage message) {
        ImageView image = holder.getContentView();
        Uri uri = Uri.parse(message.getBody());
        String query = uri.getQueryParameter("q");
        String[] coords = query.split(",");
        final LatLng latLng = new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.setMapLastLocation(mContext, latLng);
                Interactions.openMapActivity(mContext);
            }
        });
        final int width = mContext.getResources().getDimensionPixelSize(R.dimen.map_width);
        final int height = mContext.getResources().getDimensionPixelSize(R.dimen.map_height);
        RequestCreator rc = mPicassoInstance.load(MessageUtils.getGoogleStaticMapUrl(width, height, latLng));

        // The transformation's key is the same map URL, so each location caches its own rounded
        // bitmap.
        if(oldVersion()){
            rc.transform(new RoundedCornersImageTransformer(CORNER_RADIUS) {
                @Override
                public String key() {
                    return MessageUtils.getGoogleStaticMapUrl(width, height, latLng);
                }
            });
        }
        rc.into(image);
    }

    /**
     * The body must match tel:<digits or +>;<name>. For example, "tel:+123456;Office" gives the
     * number "+123456" and the name "Office". A body that does not match leaves the views showing
     * whatever a recycled holder last held.
     */
    private void bindContactViewHolder(final ContactViewHolder holder, final SipMessage message) {
        Pattern pattern = Pattern.compile("^tel:([0-9\\+]+);(.+)");
        Matcher matcher = pattern.matcher(message.getBody());
        if (matcher.find()) {
            // For outgoing contacts that are delivered or read, the number goes through the
            // text_with_space format. All others show the number unchanged.
            boolean showRight = !holder.isLeftView && (message.getStatus() == torronor_message_status.MSG_STATUS_DELIVERED.swigValue()
                    || message.getStatus() == torronor_message_status.MSG_STATUS_READ.swigValue());
            String contactNumber = showRight ?
                    mContext.getResources().getString(R.string.text_with_space, matcher.group(1)) :
                    matcher.group(1);
            holder.mNumberView.setText(contactNumber);
            holder.mNameView.setText(matcher.group(2));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    private void bindSystemMessageViewHolder(SystemMessageViewHolder holder, SipMessage message) {
        holder.mMessage.setText(message.getBody());
    }

    /**
     * Outgoing text goes through the text_with_space format, while incoming text is shown
     * unchanged. A long press on the text opens the row's context menu and consumes the event.
     */
    private void bindTextMessageViewHolder(final ViewHolder holder, SipMessage message) {
        String text = holder.isLeftView ?
                message.getBody() :
                mContext.getResources().getString(R.string.text_with_space, message.getBody());
        ((TextView) holder.mContentView).setText(text);
        holder.mContentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                holder.itemView.showContextMenu();
                return true;
            }
        });
    }

    /**
     * One avatar click handler for all rows. It reads the buddy and contact ids that
     * onBindViewHolderCursor stored as tags.
     */
    private View.OnClickListener mAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unboxes the Long tags. onBindViewHolderCursor always sets both whenever the avatar
            // is visible and clickable.
            long buddyId = (long) v.getTag(R.id.tag_buddy_id);
            long contactId = (long) v.getTag(R.id.tag_contact_id);
            // open the saved contact, or start creating one from the buddy
            if (contactId > 0) {
                Interactions.openContact(mContext, contactId);
            } else {
                if (buddyId > 0) {
                    EditContactActivity.startNewContactFromBuddyMode(mContext, buddyId);
                }
            }
        }
    };

    /**
     * Scans the checked messages one by one and compares sm ids, so a match does not rely on how
     * SipMessage behaves as a map key.
     */
    public boolean isItemChecked(long smId) {
        // The map is keyed by messages and holds only checked ones.
        for (SipMessage message : mSelectedMessages.keySet()) {
            if (message.getSmId() == smId) {
                return true;
            }
        }
        return false;
    }

    public boolean isSelectable() {
        return mIsSelectable;
    }

    /**
     * Rebinds only on a real change, and both entering and leaving selection mode drop every
     * checked message. RecyclerView rebinds on a later layout pass, so the rows see the cleared
     * map.
     */
    public void setSelectable(boolean isSelectable) {
        if (isSelectable != mIsSelectable) {
            mIsSelectable = isSelectable;
            notifyDataSetChanged();
            mSelectedMessages.clear();
        }
    }

    /**
     * Returns the adapter's own map rather than a copy, so changes made by the caller affect the
     * adapter.
     */
    public HashMap<SipMessage, Boolean> getSelectedMessages() {
        return mSelectedMessages;
    }

    /**
     * Starts downloading the file attached to a message
     */
    public interface FileDownloader {
        /**
         * Returns whether a download started. The bind code shows a progress ring only when it is
         * true.
         */
        boolean downloadFile(SipMessage message);
    }

    /**
     * Item selection changed callback
     */
    public interface OnSelectionChangeListener {
        /**
         * Called with the number of checked messages after each checkbox change.
         */
        void onSelectionChanged(int checked);
    }

    /**
     * Base holder for every row kind. It looks up all shared views by id and records the kind
     * flags for the view type. In layouts without a given id that field stays null, which is why
     * the bind code null-checks the optional views.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        View mContentContainer;
        View mContentView;
        View mNotSent;
        TextView mTimeView;
        TextView mDateView;
        TextView mNameView;
        TextView mFileSize;
        AvatarView mAvatarView;
        ImageView mStatusView;
        RelativeLayout mMessageBG;
        TextView mNoAccess;
        TextView mTextSignature;

        boolean isLeftView;
        boolean isTextView;
        boolean isMediaView;
        boolean isImage;
        boolean isVideo;
        boolean isAudio;
        boolean isBinary;
        boolean isLastInSection;
        boolean isFirstInList;

        CheckBox mItemCheckBox;

        public ViewHolder(View v, int viewType) {
            super(v);
            mContentView = v.findViewById(R.id.content_view);
            mAvatarView = (AvatarView) v.findViewById(R.id.avatar_view);
            mDateView = (TextView) v.findViewById(R.id.date);
            mNotSent = v.findViewById(R.id.not_sent);

            // The kind flags are fixed for each holder, because RecyclerView reuses a holder only
            // for the same view type.
            isLeftView = ViewTypes.isLeftView(viewType);
            isTextView = ViewTypes.isTextView(viewType);
            isMediaView = ViewTypes.isMediaView(viewType);
            isImage = ViewTypes.isImage(viewType);
            isVideo = ViewTypes.isVideo(viewType);
            isAudio = ViewTypes.isAudio(viewType);
            isBinary = ViewTypes.isBinary(viewType);
            mContentContainer = v.findViewById(R.id.content_container);
            mTimeView = (TextView) v.findViewById(R.id.time_view);
            mNameView = (TextView) v.findViewById(R.id.sender_name);
            mNoAccess = (TextView) v.findViewById(R.id.no_access);
            mStatusView = (ImageView) v.findViewById(R.id.status);
            mItemCheckBox = (CheckBox) v.findViewById(R.id.item_checkbox);
            mTextSignature = (TextView)v.findViewById(R.id.text_signature);
            mFileSize = (TextView)v.findViewById(R.id.size);
            mMessageBG = (RelativeLayout) v.findViewById(R.id.background_message);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }

        /**
         * An unchecked cast to whatever view type the caller assigns to, such as ImageView for
         * media rows or TextView for text. A wrong target type fails with ClassCastException at
         * the call site.
         */
        @SuppressWarnings("unchecked")
        public <T extends View> T getContentView() {
            return (T) mContentView;
        }

        public View getContentContainer() {
            return mContentContainer;
        }

        public TextView getTimeView() {
            return mTimeView;
        }

        public boolean isLeftView() {
            return isLeftView;
        }

        public boolean isTextView() {
            return isTextView;
        }

        public boolean isMediaView() {
            return isMediaView;
        }

        public boolean isImage() {
            return isImage;
        }

        public boolean isVideo() {
            return isVideo;
        }

        public boolean isAudio() {
            return isAudio;
        }

        public boolean isBinary() {
            return isBinary;
        }

        /**
         * Decided by the holder's class rather than a flag; only contact rows create a
         * ContactViewHolder.
         */
        public boolean isContactView() {
            return this instanceof ContactViewHolder;
        }

        public boolean isLastInSection() {
            return isLastInSection;
        }

        public boolean isFirstInList() {
            return isFirstInList;
        }
    }

    private class SystemMessageViewHolder extends ViewHolder {

        TextView mMessage;

        public SystemMessageViewHolder(View v, int viewType) {
            super(v, viewType);
            // System rows treat content_view as a TextView holding the message body.
            mMessage = (TextView) v.findViewById(R.id.content_view);
        }
    }

    private class TextMessageViewHolder extends ViewHolder {

        TextView mMessage;

        public TextMessageViewHolder(View v, int viewType) {
            super(v, viewType);
            mMessage = (TextView) mContentView;
        }
    }

    /**
     * Adds the progress ring used for both upload and download progress. The field is null in
     * layouts without progress_view.
     */
    private class FileViewHolder extends ViewHolder {

        DonutProgress mProgressView;

        public FileViewHolder(View v, int viewType) {
            super(v, viewType);
            mProgressView = (DonutProgress) v.findViewById(R.id.progress_view);
            if (mProgressView != null) {
                mProgressView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }
    }


    private class StickerViewHolder extends ViewHolder{

        public StickerViewHolder(View v, int viewType) {
            super(v, viewType);
        }

    }

    private class AudioViewHolder extends FileViewHolder {

        SeekBar mSeekBar;

        public AudioViewHolder(View v, int viewType) {
            super(v, viewType);
            mSeekBar = (SeekBar) v.findViewById(R.id.seek_bar);
        }
    }

    private class VideoViewHolder extends FileViewHolder {

        ImageView mIconView;

        public VideoViewHolder(View v, int viewType) {
            super(v, viewType);
            mIconView = (ImageView) v.findViewById(R.id.video_icon);
        }
    }

    private class BinFileViewHolder extends FileViewHolder {

        /**
         * Hides the base mNameView field: here it points at file_name, while the base field still
         * points at sender_name, which onBindViewHolderCursor uses through its ViewHolder-typed
         * parameter.
         */
        TextView mNameView;
        TextView mLetterView;
        ImageView mDownloadView;

        public BinFileViewHolder(View v, int viewType) {
            super(v, viewType);
            mNameView = (TextView) v.findViewById(R.id.file_name);
            mLetterView = (TextView) v.findViewById(R.id.file_letter);
            mDownloadView = (ImageView) v.findViewById(R.id.download_btn);
        }
    }

    private class ContactViewHolder extends ViewHolder {

        /**
         * Hides the base mNameView field with contact_name. The sender name is still written
         * through the base field.
         */
        TextView mNameView;
        TextView mNumberView;

        public ContactViewHolder(View v, int viewType) {
            super(v, viewType);
            mNameView = (TextView) v.findViewById(R.id.contact_name);
            mNumberView = (TextView) v.findViewById(R.id.contact_number);
        }
    }

    /**
     * Rebinds only when the value changes, since the flag affects every incoming row.
     */
    public void setShowAvatar(boolean showAvatar) {
        if (mShowAvatar != showAvatar) {
            mShowAvatar = showAvatar;
            notifyDatasetChanged();
        }
    }

    /**
     * Below Marshmallow, reading counts as allowed. From Marshmallow on, it depends on the
     * READ_EXTERNAL_STORAGE runtime permission.
     */
    private boolean canReadFromDisc() {
        return !PlatformVersionUtils.hasMarshmallow()
                || mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Delegates to the injected downloader, and returns false when none is set.
     */
    public boolean downloadFile(SipMessage message) {
        return mFileDownloader != null ? mFileDownloader.downloadFile(message) : false;
    }


    @Override
    public int getItemViewType(Cursor cursor) {
        int type;

        long buddyFrom = DbUtils.getLongValue(cursor, "buddy_from", 0L);
        long buddyTo = DbUtils.getLongValue(cursor, "buddy_to", 0L);
        // messages without a sender are outgoing and shown on the right
        boolean isLeftView = buddyFrom != 0;
        long fileId = DbUtils.getLongValue(cursor, "file_id", 0);
        if (fileId == 0) { // message without file
            // A system message has group_id, buddy_from and buddy_to all equal and non-zero, for
            // example 7, 7 and 7. A group_id of 0 never qualifies.
            if (cursor.getLong(cursor.getColumnIndex("group_id")) == buddyFrom
                    && buddyFrom == buddyTo
                    && cursor.getLong(cursor.getColumnIndex("group_id")) != 0) {
                type = ViewTypes.CENTER_SYSTEM_TEXT_VIEW_TYPE;
            } else {
                String message = DbUtils.getStringValue(cursor, "body", "");

                // The tests run in order, so a body that matches several formats takes the first
                // kind: map, then contact, then sticker, and otherwise text.
                if (MessageUtils.isMap(message)) {
                    type = isLeftView ? ViewTypes.LEFT_MAP_VIEW_TYPE : ViewTypes.RIGHT_MAP_VIEW_TYPE;
                } else if (MessageUtils.isContact(message)) {
                    type = isLeftView ? ViewTypes.LEFT_CONTACT_VIEW_TYPE : ViewTypes.RIGHT_CONTACT_VIEW_TYPE;
                } else if (MessageUtils.isSticker(message)) {
                    type = isLeftView ? ViewTypes.LEFT_STICKER_VIEW_TYPE : ViewTypes.RIGHT_STICKER_VIEW_TYPE;
                } else {
                    type = isLeftView ? ViewTypes.LEFT_TEXT_VIEW_TYPE : ViewTypes.RIGHT_TEXT_VIEW_TYPE;
                }
            }
        } else { // message with file
            int fileType = DbUtils.getIntValue(cursor, "file_type", 0);
            torronor_file_type ptype = torronor_file_type.swigToEnum(fileType);
            // Only picture, video, audio and bin files have layouts. Any other enum value throws,
            // so a new file type needs its own view types and layouts here.
            switch (ptype) {
                case FILE_TYPE_PICTURE:
                    type = isLeftView ? ViewTypes.LEFT_IMAGE_VIEW_TYPE : ViewTypes.RIGHT_IMAGE_VIEW_TYPE;
                    break;
                case FILE_TYPE_VIDEO:
                    type = isLeftView ? ViewTypes.LEFT_VIDEO_VIEW_TYPE : ViewTypes.RIGHT_VIDEO_VIEW_TYPE;
                    break;
                case FILE_TYPE_AUDIO:
                    type = isLeftView ? ViewTypes.LEFT_AUDIO_VIEW_TYPE : ViewTypes.RIGHT_AUDIO_VIEW_TYPE;
                    break;
                case FILE_TYPE_BIN:
                    type = isLeftView ? ViewTypes.LEFT_BIN_FILE_VIEW_TYPE : ViewTypes.RIGHT_BIN_FILE_VIEW_TYPE;
                    break;
                default:
                    throw new IllegalStateException("File with no type");

            }

        }
        return type;

    }

    /**
     * Starts or toggles playback from the data stored on the play button. Clicking the file that
     * is already active toggles the running player. A different file starts a new track, begins
     * progress polling and notifies the start listener, if one is set.
     */
    private void onAudioPlayClick(AudioViewHolder vh) {
        Log.i("Audio Service", "play click");
        Bundle data = (Bundle) vh.mContentView.getTag();
        long fileId = data.getLong("file_id");
        String localPath = data.getString("local_path");
        String remoteUrl = data.getString("server_url");


        if(fileId == getActiveAudioId()) {
            ServiceHelper.getInstance().toggleAudioService();
        }else {
            ServiceHelper.getInstance().startAudioService(fileId, null, remoteUrl, localPath);
            vh.mContentView.postDelayed(new AudioProgressRunnable(vh), DURATION_PLAYER_UPDATE_TIME);
            if (mAudioServiceListener != null) {
                mAudioServiceListener.onStart();
            }
        }
    }

    /**
     * The active track shows its real progress, with a pause icon while it plays. Every other file
     * shows 0 and a play icon. Progress is the service's fraction scaled to 0 to 100; for example,
     * 0.375 becomes 37.
     */
    private void bindAudioState(long fileId, ImageView btnView, SeekBar progressView) {
        Log.i("Audio Service", "bind state");
        int progress;
        int drawableId;
        if (fileId == getActiveAudioId()) {
            progress = (int) (getActiveAudioProgress() * 100);
            if (getActiveAudioState() == AudioPlayService.State.PLAYING) {
                drawableId = R.drawable.ic_pause;
            } else {
                drawableId = R.drawable.ic_play;
            }
        } else {
            progress = 0;
            drawableId = R.drawable.ic_play;
        }
        btnView.setImageResource(drawableId);
        progressView.setProgress(progress);
    }

    /**
     * Returns -1 when no service is set or the service has no track.
     */
    private long getActiveAudioId() {
        return mAudioService != null ? mAudioService.getTrack() != null ? mAudioService.getTrack().getId() : -1L
                : -1L;
    }

    private AudioPlayService.State getActiveAudioState() {
        // Returns STOPPED when no service is set, so bindAudioState then shows the play icon.
        return mAudioService != null ? mAudioService.getState() : AudioPlayService.State.STOPPED;
    }

    private float getActiveAudioProgress() {
        return mAudioService != null ? mAudioService.getProgress() : 0f;
    }

    public void setAudioServiceStartListener(OnServiceStartListener listener) {
        mAudioServiceListener = listener;
    }

    /**
     * Stores the player used for the active-track checks; it can be replaced or set to null at any
     * time.
     */
    public void setAudioService(AudioPlayService audioService) {
        mAudioService = audioService;
    }

    /**
     * Stores the downloader used by downloadFile.
     */
    public void setFileDownloader(FileDownloader downloader) {
        mFileDownloader = downloader;
    }

    /**
     * Stores the service asked for per-file download state and percentage.
     */
    public void setFileService(DownloadFileService downloadFileService) {
        mDownloadFileService = downloadFileService;
    }

    /**
     * Stores the service asked for upload state and percentage by sm id.
     */
    public void setUploadFileService(UploadFileService uploadFileService) {
        mUploadFileService = uploadFileService;
    }

    public void setFileServiceStartListener(OnServiceStartListener listener) {
        mDownloadFileServiceListener = listener;
    }

    public void setResendMessageInterface(ResendMessageInterface resendMessageInterface) {
        mResendMessageInterface = resendMessageInterface;
    }

    public void setSelectionChangeListener(OnSelectionChangeListener listener) {
        mSelectionChangeListener = listener;
    }

    public interface OnServiceStartListener {
        void onStart();
    }

    /**
     * Resend callback: text messages by sm id and body, file messages by sm id, file type and
     * path.
     */
    public interface ResendMessageInterface {
        void resendMessage(long smID, String body);

        void resendMessageWithFile(long smID, int fileType, String path);
    }

    /**
     * Polls the player for one audio row and reposts itself every DURATION_PLAYER_UPDATE_TIME ms
     * while the row's file stays the active track. It stops after the first tick on which another
     * track, or none, is active. The file id is read again from the button tag on each tick, so a
     * recycled holder follows its current message.
     */
    private class AudioProgressRunnable implements Runnable {

        private AudioViewHolder mViewHolder;

        public AudioProgressRunnable(AudioViewHolder vh) {
            mViewHolder = vh;
        }

        @Override
        public void run() {
            if (mViewHolder == null) {
                throw new IllegalStateException("You must initialize AudioProgressRunnable first");
            }
            ImageView playBtn = mViewHolder.getContentView();
            Log.i("Audio Service", "progress runnable");
            Bundle data = (Bundle) playBtn.getTag();
            long fileId = data.getLong("file_id");
            bindAudioState(fileId, playBtn, mViewHolder.mSeekBar);
            if (fileId == getActiveAudioId()) {
                mViewHolder.mSeekBar.postDelayed(this, DURATION_PLAYER_UPDATE_TIME);
            }
        }
    }

    /**
     * Polls the download progress for the id in the progress ring's tag every 20 ms. It hides the
     * ring once the download service no longer reports that id, which happens at once when no
     * service is set.
     */
    private class DownloadFileRunnable implements Runnable {

        private FileViewHolder mViewHolder;

        public DownloadFileRunnable(FileViewHolder viewHolder) {
            mViewHolder = viewHolder;
        }

        @Override
        public void run() {
            if (mViewHolder == null) {
                throw new IllegalStateException("You must initialize DownloadFileRunnable first");
            }
            Bundle data = (Bundle) mViewHolder.mProgressView.getTag();
            long fileId = data.getLong("sm_id");

            if (isDownloading(fileId)) {
                int progress = getDownloadPercent(fileId);
                mViewHolder.mProgressView.setProgress(progress);
                mViewHolder.mProgressView.postDelayed(this, 20L);
            } else {
                mViewHolder.mProgressView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same polling loop for uploads, keyed by the sm id stored in the ring's tag. It ends,
     * hiding the ring, as soon as isUploading returns false.
     */
    private class UploadFileRunnable implements Runnable {

        private FileViewHolder mViewHolder;

        public UploadFileRunnable(FileViewHolder vh) {
            mViewHolder = vh;
        }

        @Override
        public void run() {
            if (mViewHolder == null) {
                throw new IllegalStateException("You must initialize UploadFileRunnable first");
            }
            Bundle data = (Bundle) mViewHolder.mProgressView.getTag();
            long fileId = data.getLong("sm_id");

            if (isUploading(fileId)) {
                int progress = getUploadPercent(fileId);
                mViewHolder.mProgressView.setProgress(progress);
                mViewHolder.mProgressView.postDelayed(this, 20L);
            } else {
                mViewHolder.mProgressView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * True below API 21 (Lollipop). In that case the image, video and map binders add a Picasso
     * transformation that draws rounded corners onto the bitmap.
     */
    private boolean oldVersion() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
}
