/*
 * Compound view that shows a short accelerator label on a coloured background next to a
 * description, inflated from a row layout into itself. Both constructors run init first, so the
 * child views exist before the XML-attribute constructor pushes accelerator text, description and
 * colour into them through the setters. Taps on the inner row and touch releases on the row itself
 * both end in performClick, so a click listener set on FunctionRow sees either.
 */
package com.telvovik.sfdcmobile.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvovik.sfdcmobile.R;

public class FunctionRow extends RelativeLayout {
    /**
     * Copies of the texts pushed into the child views; color is not written by setColor, which
     * only paints the background.
     */
    private String accelerator;
    private String description;
    private int color;

    private TextView textAccelerator;
    private TextView textDescription;
    private RelativeLayout functionRowLayout;

    private RelativeLayout acceleratorBackground;

    public void setAccelerator(String accelerator) {
        this.accelerator = accelerator;
        textAccelerator.setText(accelerator);
    }

    public void setDescription(String description) {
        this.description = description;
        textDescription.setText(description);
    }

    public void setColor(int color) {
        acceleratorBackground.setBackgroundColor(color);
    }

    public FunctionRow(Context context) {
        super(context);
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event is consumed so the row keeps receiving the gesture; only the release fires
        // performClick, and its result is returned.
        return (ev.getAction() == MotionEvent.ACTION_UP ? performClick() : true);
    }

    public FunctionRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

        // Values come from the FunctionRow styleable; the finally block recycles the TypedArray
        // even if a setter throws.
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FunctionRow, 0, 0);
        try {
            setAccelerator(styledAttrs.getString(R.styleable.FunctionRow_accelerator));
            setDescription(styledAttrs.getString(R.styleable.FunctionRow_functionDescription));
            // Used when the layout gives no acceleratorColor.
            int defaultColor = getResources().getColor(R.color.accelerator_default);
            setColor(styledAttrs.getColor(R.styleable.FunctionRow_acceleratorColor, defaultColor));
        } finally {
            styledAttrs.recycle();
        }
    }

    private void init() {
        // Inflating with this as root attaches the layout's views as children, so the findViewById
        // calls below search them.
        inflate(getContext(), R.layout.function_row, this);
        textAccelerator = (TextView) findViewById(R.id.function_accelerator);
        textDescription = (TextView) findViewById(R.id.function_description);
        functionRowLayout = (RelativeLayout) findViewById(R.id.function_row);
        acceleratorBackground = (RelativeLayout) findViewById(R.id.accelerator_background);
        // Forwards clicks on the inner row to the outer view's own click handling.
        functionRowLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
    }
}
