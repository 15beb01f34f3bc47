/*
 * Compound view that inflates a two-column list layout into itself and exposes the list and its
 * two column headings. Callers set the headings through the setters and configure the list through
 * getList.
 */
package com.telvovik.sfdcmobile.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvovik.sfdcmobile.R;

public class StepListView extends RelativeLayout {
    private ListView list;
    private TextView column_one_caption;
    private TextView column_two_caption;

    public StepListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.step_list, this);
        column_one_caption = (TextView) findViewById(R.id.column_one_caption);
        column_two_caption = (TextView) findViewById(R.id.column_two_caption);
        list = (ListView) findViewById(R.id.list);
    }

    public void setColumnOneCaption(String caption) {
        column_one_caption.setText(caption);
    }

    public void setColumnTwoCaption(String caption) {
        column_two_caption.setText(caption);
    }

    /**
     * Returns the inner ListView itself so callers can set its adapter and listeners.
     */
    public ListView getList() {
        return list;
    }
}
