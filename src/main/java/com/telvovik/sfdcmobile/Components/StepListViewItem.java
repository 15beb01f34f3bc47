/*
 * RelativeLayout subclass that only forwards the XML-inflation constructor, adding no behaviour.
 */
package com.telvovik.sfdcmobile.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class StepListViewItem extends RelativeLayout{
    public StepListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
