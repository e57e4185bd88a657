/*
 * Holds the data behind one browser row: title, icon, info text, a data object of any type, its
 * view mode, and tree state (level, expander state and tree node) that ItemView reads. Items sort
 * by title with String.compareTo, which is case-sensitive, unlike the adapter's title lookup.
 */
package app.filemanager;

import android.graphics.drawable.Drawable;

public class ListItem implements Comparable {
    /**
     * UNKNOWN, the start value, leaves the expander without an image in ItemView.
     */
    enum IconState {OPENED, CLOSED, NO_CHILD, UNKNOWN};
    /**
     * A prefix marker in info: ItemView strips it and shows the generic icon for unknown types.
     */
    public static String unknownType = "unknowntype";
    private Drawable icon;
    private String title = "";
    private String info = "";

    /**
     * -1, the start value, means the item is not part of a tree; ItemView then clears its
     * expander.
     */
    private int level = -1;
    private FileBrowserFragment.TreeNode expandInfo = null;
    private IconState iconState = IconState.UNKNOWN; // opened,closed,empty,unknown
    private Object data = null;
    public FileBrowserFragment.ViewMode viewMode = FileBrowserFragment.ViewMode.VIEW_MODE_LIST;
    public Object guid = null;
    private boolean visible = true;
    private boolean selected = false;
    private boolean expanded = false;

    public ListItem(String title, Drawable icon, String info, Object data, FileBrowserFragment.ViewMode vm) {
        super();
        this.icon = icon;
        this.title = title;
        this.info = info;
        this.data = data;
        viewMode = vm;
    }

    /**
     * Throws IllegalArgumentException when this item's title is null; a null title on the other
     * item makes String.compareTo throw instead.
     */
    public int compareTitle(ListItem other) {
        if (this.title != null)
            return this.title.compareTo(other.getTitle());
        else
            throw new IllegalArgumentException();
    }

    public Object getData() {
        return data;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * An argument that is not a ListItem causes a ClassCastException.
     */
    public int compareTo(Object item) {
        return this.compareTitle((ListItem) item);
    }

    public String getInfo() {
        return info;
    }

    public int getLevel() {
        return level;
    }

    public IconState getIconState() {
        return iconState;
    }

    public String getTitle() {
        return title;
    }

    public FileBrowserFragment.TreeNode getExpandInfo() {
        return expandInfo;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setIconState(IconState iconState) {
        this.iconState = iconState;
    }

    public void setExpandInfo(FileBrowserFragment.TreeNode expandNode) {
        this.expandInfo = expandNode;
    }

}
