/*
 * Reuses the buddies layout, makes its chats block visible and fills two lists from two loaders.
 * One loads the chats, most recently changed first; the other is the buddy query shared with
 * BuddiesActivity. A tap on either list builds a result intent and finishes through pick.
 * EXTRA_IS_CHAT tells the caller which set of extras to read.
 */
package ru.torronor.torronor;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import ru.torronor.torronor.adapters.BuddiesAdapter;
import ru.torronor.torronor.adapters.ChatsAdapter;
import ru.torronor.torronor.database.DBProvider;

/**
 * Picks where a message is forwarded to (Interactions.openChatsBuddiesActivity): one of the
 * chats, or one of the app's users. Returns with RESULT_OK the EXTRAS that
 * ChatActivity.forwardMessage reads: a chat's id, whether it is a group and the group's id, or
 * the buddy's id; and the number of the buddy.
 */
public class ChatBuddyActivity extends PermissionActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = ChatBuddyActivity.class.getSimpleName();

    public static final String EXTRA_BUDDY_NUMBER = "ChatBuddyActivity.EXTRAS.buddy_number";
    public static final String EXTRA_IS_CHAT = "ChatBuddyActivity.EXTRAS.is_chat";
    public static final String EXTRA_IS_GROUP = "ChatBuddyActivity.EXTRAS.is_group";
    public static final String EXTRA_CHAT_ID = "ChatBuddyActivity.EXTRAS.chat_id";
    public static final String EXTRA_GROUP_ID = "ChatBuddyActivity.EXTRAS.group_id";
    public static final String EXTRA_BUDDY_ID = "ChatBuddyActivity.EXTRAS.buddy_id";

    /**
     * Must differ from BuddiesActivity.LOADER_ID_BUDDIES, which is 0, because onCreateLoader and
     * onLoadFinished tell the two lists apart by this id.
     */
    private static final int LOADER_ID_CHATS = 1;

    private ChatsAdapter mChatsAdapter;
    private BuddiesAdapter mBuddiesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buddies);
        initToolbar(R.id.buddies_toolbar, R.string.chat_context_forward).setDisplayShowTitleEnabled(false);
        findViewById(R.id.buddies_chats_block).setVisibility(View.VISIBLE);

        mChatsAdapter = new ChatsAdapter(this, new ChatsAdapter.OnChatClickListener() {
            @Override
            public void onChatClick(long chatId, boolean isGroup, long groupId, String number) {
                // A chat result carries the chat id, the group flag, the group id and the number,
                // but no buddy id.
                pick(new Intent().putExtra(EXTRA_IS_CHAT, true).putExtra(EXTRA_CHAT_ID, chatId)
                        .putExtra(EXTRA_IS_GROUP, isGroup).putExtra(EXTRA_GROUP_ID, groupId)
                        .putExtra(EXTRA_BUDDY_NUMBER, number));
            }
        });
        mBuddiesAdapter = new BuddiesAdapter(this, new BuddiesAdapter.OnBuddyClickListener() {
            @Override
            public void onBuddyClick(long buddyId, long contactId, String number) {
                // A buddy result carries the buddy id and the number, but no chat or group id;
                // contactId is not passed on.
                pick(new Intent().putExtra(EXTRA_IS_CHAT, false).putExtra(EXTRA_BUDDY_ID, buddyId)
                        .putExtra(EXTRA_BUDDY_NUMBER, number));
            }
        });
        initList(R.id.buddies_chats, mChatsAdapter);
        initList(R.id.buddies_list, mBuddiesAdapter);
        getLoaderManager().initLoader(LOADER_ID_CHATS, null, this);
        getLoaderManager().initLoader(BuddiesActivity.LOADER_ID_BUDDIES, null, this);
    }

    private void pick(Intent data) {
        // Finishing right after setResult delivers these extras to the caller's onActivityResult.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_ID_CHATS) {
            // Loads every chat, newest first by chat_last_modified.
            return new CursorLoader(this, DBProvider.CHAT_PLUS_LOCAL_CONTACTS_ID_URI, null, null, null,
                    "chat_last_modified DESC");
        }
        // Any id other than the chats id gets the buddy loader.
        return BuddiesActivity.createBuddiesLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Routes by loader id: id 1 feeds the chats adapter and any other id feeds the buddies
        // adapter.
        if (loader.getId() == LOADER_ID_CHATS) {
            mChatsAdapter.swapCursor(data);
        } else {
            mBuddiesAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A reset passes a null cursor through the same routing, which clears whichever list that
        // loader fed.
        onLoadFinished(loader, null);
    }
}
