package ru.torronor.torronor.adapters.decorators;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.torronor.torronor.adapters.ChatAdapter;

/**
 * Spaces the rows of the chat: groupDist between sections (a run of messages from one side and
 * sender on one day), itemDist between the messages of a section. The list is laid out in
 * reverse (newest row, position 0, at the bottom), so the row that ends a section in adapter
 * order is the top one of its section on screen and gets the larger space above it.
 */
public class ChatItemDecorator extends RecyclerView.ItemDecoration {

    private final int mGroupDist;
    private final int mItemDist;

    public ChatItemDecorator(int groupDist, int itemDist) {
        mGroupDist = groupDist;
        mItemDist = itemDist;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof ChatAdapter.ViewHolder) {
            ChatAdapter.ViewHolder chatHolder = (ChatAdapter.ViewHolder) holder;
            outRect.top = chatHolder.isLastInSection() ? mGroupDist : mItemDist;
            outRect.bottom = chatHolder.isFirstInList() ? mGroupDist : 0;
        }
    }
}
