/*
 * Checks CursorRecyclerViewAdapter through a minimal anonymous subclass over a two-row
 * MatrixCursor. Binding, view types and ids must each see the cursor on the row of the position
 * asked for. Swapping in a null cursor must close the old cursor and empty the adapter.
 */
package ru.torronor.torronor.adapters;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CursorRecyclerViewAdapterTest {

    /**
     * As ChatAdapter does: the bind peeks at the next row, and the next call still finds its own.
     */
    @Test
    public void eachCallGetsTheCursorOnItsRowAndIdsComeFromTheIdColumn() {
        final List<String> bound = new ArrayList<>();
        // The third constructor argument names the id column, so getItemId(0) below must read 11
        // from "id".
        CursorRecyclerViewAdapter<RecyclerView.ViewHolder> adapter =
                new CursorRecyclerViewAdapter<RecyclerView.ViewHolder>(RuntimeEnvironment.getApplication(), null, "id") {
                    @Override
                    public void onBindViewHolderCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
                        // Reads column 1 ("body") and then moves the cursor on. The next bind only
                        // finds "bb" if the adapter puts the cursor back on the right row before
                        // each call.
                        String body = cursor.getString(1);
                        cursor.moveToNext();
                        bound.add(body);
                    }

                    @Override
                    public int getItemViewType(Cursor cursor) {
                        // The view type is the body's length, so position 1 ("bb") must give 2.
                        return cursor.getString(1).length();
                    }

                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
                        // Never called, since the test binds a holder it builds itself.
                        return null;
                    }
                };
        MatrixCursor cursor = new MatrixCursor(new String[]{"body_", "body", "id"});
        cursor.addRow(new Object[]{"", "a", 11});
        cursor.addRow(new Object[]{"", "bb", 12});
        adapter.changeCursor(cursor);

        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(new View(RuntimeEnvironment.getApplication())) {
        };
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals("[a, bb]", bound.toString());
        assertEquals(2, adapter.getItemViewType(1));
        assertEquals(11, adapter.getItemId(0));
        assertEquals(2, adapter.getItemCount());

        // Passing null must close the previous cursor and leave zero items.
        adapter.changeCursor(null);
        assertTrue(cursor.isClosed());
        assertEquals(0, adapter.getItemCount());
    }
}
