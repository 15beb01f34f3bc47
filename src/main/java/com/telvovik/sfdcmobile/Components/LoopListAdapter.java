/*
 * List adapter that shows each entry of a string-to-string map as a key/value row, with an
 * optional delete button per row. Rows are addressed by position in the map's iteration order, so
 * getItem walks the entry set and getView and the delete handler depend on that order. add and
 * delete edit the shared map directly and then notify the list to redraw.
 */
package com.telvovik.sfdcmobile.Components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvovik.sfdcmobile.R;

import java.util.Map;

public class LoopListAdapter extends BaseAdapter {
    /**
     * The caller's map is held, not copied, so edits here show in the caller's map and the other
     * way round.
     */
    private Map<String, String> data;
    private Context context;
    private LayoutInflater inflater = null;
    private boolean showDelete;

    public LoopListAdapter(Context context, Map<String, String> loop_list, boolean showDelete) {
        this.context = context;
        this.data = loop_list;
        this.showDelete = showDelete;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Linear walk over the entries; a position past the end returns null. Example: with
        // entries a, b, c, position 1 returns the b entry.
        int i = 0;
        Map.Entry toReturn = null;
        for (Map.Entry entry : data.entrySet()) {
            if (i == position) {
                toReturn = entry;
                break;
            }
            ++i;
        }
        return toReturn;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        // A recycled row is reused as is; only a null convertView inflates a fresh one.
        if (vi == null)
            vi = inflater.inflate(R.layout.step_list_item, null);

        TextView textKey = (TextView) vi.findViewById(R.id.list_item_key);
        TextView textValue = (TextView) vi.findViewById(R.id.list_item_value);
        ImageButton delButton = (ImageButton) vi.findViewById(R.id.list_item_del_button);
        // When deletion is off the button is made invisible but still takes its space in the row.
        if (showDelete) {
            // The listener captures this row's position and looks the entry up again at click
            // time, removing whichever key sits at that position then.
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    data.remove(((Map.Entry) getItem(position)).getKey());
                    notifyDataSetChanged();
                }
            });
        } else delButton.setVisibility(View.INVISIBLE);

        textKey.setText(((Map.Entry) getItem(position)).getKey().toString());
        textValue.setText(((Map.Entry) getItem(position)).getValue().toString());

        return vi;
    }


    /**
     * put replaces the value of an existing key instead of adding a second row.
     */
    public void add(String key, String value) {
        data.put(key, value);
        notifyDataSetChanged();
    }
}
