/*
 * Adapts a list of StepListValue entries to rows of a ListView. Each row shows the key and
 * description of the entry at its position and uses the entry's color as its background. Rows are
 * reused through convertView, and the delete button is hidden when the adapter is built with
 * showDelete false.
 */
package com.telvovik.sfdcmobile.Components;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvovik.sfdcmobile.Classes.StepListValue;
import com.telvovik.sfdcmobile.R;

import java.util.List;

public class StepListAdapter extends BaseAdapter {
    /**
     * The list is stored as given, so rows reflect whatever the list holds when the ListView asks
     * for them.
     */
    private List<StepListValue> data;
    private LayoutInflater inflater = null;
    private boolean showDelete;

    public StepListAdapter(Context context, List<StepListValue> step_list, boolean showDelete) {
        this.data = step_list;
        this.showDelete = showDelete;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id matches an entry only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        if (vi == null)
            vi = inflater.inflate(R.layout.step_list_item, null);

        TextView textKey = (TextView) vi.findViewById(R.id.list_item_key);
        TextView textValue = (TextView) vi.findViewById(R.id.list_item_value);
        if (!showDelete) vi.findViewById(R.id.list_item_del_button).setVisibility(View.INVISIBLE);

        StepListValue value = data.get(position);
        textKey.setText(value.getKey());
        textValue.setText(value.getDescription());
        // la riga prende il colore del valore, se ne ha uno
        String color = value.getColor();
        // The background is set on every call, transparent included, so a reused row never keeps
        // the previous entry's color. The color is read as hex digits without the "#": for example
        // "FF0000" becomes "#FF0000".
        vi.setBackgroundColor(color == null || color.isEmpty() ? Color.TRANSPARENT : Color.parseColor("#" + color));

        return vi;
    }
}
