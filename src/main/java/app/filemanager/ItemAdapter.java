/*
 * Feeds ListItem rows to an Android list or grid as ItemView views, in the order they were added.
 * getView reuses a recycled ItemView by rebinding it to the item at that position. It also paints
 * the background of the row at selectedIndex and clears the background on every other row.
 */
package app.filemanager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import garlera.applications.allmakers.AppConstants;

public class ItemAdapter extends BaseAdapter {
    /**
     * Holds ListItem objects only, because getView and both lookups cast each element.
     */
    private List items = new ArrayList();
    /**
     * Position of the highlighted row; -1, the start value, matches no position, so nothing is
     * highlighted.
     */
    public int selectedIndex = -1;
    private Context context;

    public enum ViewMode {LIST, ICON, BIGICON}

    private ViewMode viewMode = ViewMode.LIST;

    public ItemAdapter(Context context) {
        this.context = context;

    }

    public ItemAdapter(Context context, ViewMode vm) {
        this.context = context;
        viewMode = vm;
    }

    public void addItem(ListItem it) {
        items.add(it);
    }

    /**
     * Matches titles without regard to case; returns the first match or -1.
     */
    public int indexOfTitle(String title) {
        for (int i = 0; i < items.size(); i++) {
            ListItem o = (ListItem) items.get(i);
            if (title.equalsIgnoreCase(o.getTitle()))
                return i;
        }
        return -1;
    }

    /**
     * Despite the parameter name, this matches each item's data, cast to String, without regard to
     * case; returns the first match or -1.
     */
    public int indexOfInfo(String info) {
        for (int i = 0; i < items.size(); i++) {
            ListItem o = (ListItem) items.get(i);
            if (info.equalsIgnoreCase((String) o.getData()))
                return i;
        }
        return -1;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ItemView itemView;
        if (convertView == null) {
            itemView = new ItemView(context, (ListItem) items.get(position));
        } else {
            // A recycled view must be an ItemView; setItem rebinds it and re-inflates only when
            // the view mode differs.
            itemView = (ItemView) convertView;
            itemView.setItem((ListItem) items.get(position));
        }

        // highlight selected item
        if (position == selectedIndex) {
            itemView.setBackgroundResource(AppConstants.selectedItemBackground);
        } else
            itemView.setBackgroundDrawable(null);

        return itemView;
    }
}
