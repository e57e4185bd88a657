/*
 * Shows one ListItem as a list row or grid cell. It inflates a layout chosen by the item's view
 * mode, looks up the child views, then binds the title, icon, info text, selection mark and, in
 * list mode, a tree expander. setItem re-inflates only when the new item's view mode differs, so
 * adapters can recycle the view. Tapping the expander toggles the item's tree node.
 */
package app.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import garlera.applications.allmakers.LayoutIds;
import garlera.applications.allmakers.AppConstants;
import garlera.applications.allmakers.GarleRaActivity;
import garlera.applications.allmakers.SystemHelper;
import garlera.applications.allmakers.ViewIds;

public class ItemView extends LinearLayout {
    /**
     * The constructor casts its context to this type, so the view can only be built from that
     * activity.
     */
    private GarleRaActivity activity;
    private ListItem item;
    private TextView infoView;
    private ImageView typeIcon;//icon
    private ImageView selectMark;
    private ImageView expandIcon;

    private TextView titleView;
    /**
     * Left padding, in pixels, added to the expander for each tree level.
     */
    private static int indentWidth = 25;


    public ItemView(Context context, ListItem item) {
        super(context);
        activity = (GarleRaActivity) context;
        this.item = item;
        inflateLayout(context);
        bindItem();
    }

    /**
     * Each mode removes the existing children before inflating into this view, so re-inflation
     * replaces the old layout instead of stacking on it. A mode matching none of the four keeps
     * the current children. The lookups must come after inflation because the ids resolve against
     * the new children.
     */
    private void inflateLayout(Context context) {
        if (item.viewMode == FileBrowserFragment.ViewMode.VIEW_MODE_LIST) {
            this.removeAllViews();
            this.setOrientation(HORIZONTAL);
            LayoutInflater.from(context).inflate(LayoutIds.itemList, this);
        } else if (item.viewMode == FileBrowserFragment.ViewMode.VIEW_MODE_GRID_SMALL) {
            this.removeAllViews();
            this.setOrientation(HORIZONTAL);
            LayoutInflater.from(context).inflate(LayoutIds.itemGridSmall, this);
        } else if (item.viewMode == FileBrowserFragment.ViewMode.VIEW_MODE_GRID_BIG) {
            this.removeAllViews();
            this.setOrientation(HORIZONTAL);
            LayoutInflater.from(context).inflate(LayoutIds.itemGridBig, this);
        } else if (item.viewMode == FileBrowserFragment.ViewMode.VIEW_MODE_GRID_MIDDLE) {
            this.removeAllViews();
            this.setOrientation(HORIZONTAL);
            LayoutInflater.from(context).inflate(LayoutIds.itemGridMiddle, this);
        }

        expandIcon = (ImageView) this.findViewById(ViewIds.expandIcon);
        typeIcon = (ImageView) this.findViewById(ViewIds.typeIcon);
        titleView = (TextView) this.findViewById(ViewIds.title);

        infoView = (TextView) this.findViewById(ViewIds.info);
        selectMark = (ImageView) this.findViewById(ViewIds.selectMark);

    }


    /**
     * Takes the selected-mark drawable from the shared activity's resources, or clears the image
     * when the item is not selected.
     */
    private void updateSelection() {

        if (item.isSelected()) {


            Drawable mark = SystemHelper.getActivity().getResources().getDrawable(AppConstants.selectedMark);
            selectMark.setImageDrawable(mark);

        } else {
            selectMark.setImageDrawable(null);
        }
    }


    /**
     * An expanded item shows only its title at 40 dip and hides the expander, type icon and info;
     * any other item gets its icon and info set.
     */
    private void bindItem() {
        titleView.setText(item.getTitle());
        if (item.isExpanded()) {
            expandIcon.setVisibility(GONE);
            typeIcon.setVisibility(GONE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
            infoView.setVisibility(GONE);
        } else {
            String info = item.getInfo();
            // Info that starts with ListItem.unknownType gets the generic icon for that type and
            // has the prefix removed: "unknowntype12 KB" shows as "12 KB".
            if (info.startsWith(ListItem.unknownType)) {
                typeIcon.setImageDrawable(FileBrowserFragment.iconForFile(ListItem.unknownType));
                info = info.substring(ListItem.unknownType.length());
                infoView.setText(info);

            } else {
                typeIcon.setImageDrawable(item.getIcon());
                infoView.setText(item.getInfo());
            }
        }
        updateSelection();

        // Only list mode updates the tree expander.
        if (item.viewMode == FileBrowserFragment.ViewMode.VIEW_MODE_LIST)
            updateExpandIcon();


    }

    /**
     * Level -1 marks an item outside any tree, so the expander's image, padding and click listener
     * are cleared. Otherwise the expander is indented by level times indentWidth (level 2 gives 50
     * pixels) and shows the opened, closed or no-child image, or no image for UNKNOWN.
     */
    public void updateExpandIcon() {
        if (item.getLevel() == -1) {
            expandIcon.setImageDrawable(null);
            expandIcon.setPadding(0, 0, 0, 0);
            expandIcon.setOnClickListener(null);
        } else {
            expandIcon.setPadding(item.getLevel() * indentWidth, 0, 0, 0);
            if (item.getIconState() == ListItem.IconState.OPENED) {
                expandIcon.setImageResource(AppConstants.treeOpened);

            } else if (item.getIconState() == ListItem.IconState.CLOSED) {
                expandIcon.setImageResource(AppConstants.treeClosed);
            } else if (item.getIconState() == ListItem.IconState.NO_CHILD) {
                expandIcon.setImageResource(AppConstants.treeNoChild);
            } else {
                expandIcon.setImageDrawable(null);
            }

            // The listener reads the item field when clicked, so it toggles whichever item is
            // bound at that moment.
            expandIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    item.getExpandInfo().toggle();
                    Log.d("onIcon", "guid=" + item.guid + " info=" + item.getInfo() + " text=" + item.getTitle());
                }
            });
        }
    }


    public ListItem getItem() {
        return item;
    }

    public CharSequence getText() {
        return titleView.getText();
    }

    /**
     * The new item is stored before inflateLayout, because that method reads item.viewMode to pick
     * the layout. Re-inflation uses SystemHelper's activity, not the view's own context.
     */
    public void setItem(ListItem newItem) {
        if (item.viewMode != newItem.viewMode) {
            item = newItem;
            inflateLayout(SystemHelper.getActivity());
        } else {
            item = newItem;
        }

        bindItem();
    }

}
