/*
 * An expandable list that hides group indicators, handles every group click itself so taps never
 * expand or collapse groups, and is neither clickable nor focusable. Its size comes from
 * setMeasureSize rather than the parent, and changing adapters releases the old cursor adapter's
 * cursors first.
 */
package ru.caldadex.zwth;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class InnerListView extends ExpandableListView {
    private int displayWidth;
    private int displayHeight;

    public InnerListView(Context context) {
        super(context);
        init();
    }

    /**
     * Until this is called both sizes are 0, so onMeasure asks for zero width and a zero height
     * cap.
     */
    public void setMeasureSize(int width, int height) {
        displayWidth  = width;
        displayHeight = height;
    }

    public InnerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InnerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setGroupIndicator(null);
        setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true marks the click handled, so the default expand/collapse never
                // runs.
                return true;
            }
        });
        setClickable(false);
        setFocusable(false);
    }

    /** The cursor adapter this list showed before is dropped, so its cursors are closed. */
    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // Any earlier adapter must be a CursorTreeAdapter, or the cast below throws
        // ClassCastException.
        if (getExpandableListAdapter() != null) {
            ((CursorTreeAdapter) getExpandableListAdapter()).changeCursor(null);
        }
        super.setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parent specs are replaced: after setMeasureSize(480, 800) the list is exactly 480 wide
        // and at most 800 tall.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(displayWidth, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(displayHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
