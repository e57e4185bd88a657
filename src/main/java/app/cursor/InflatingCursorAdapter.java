/*
 * Turns cursor rows into list items by inflating one layout resource for both regular and
 * drop-down views; subclasses still supply bindView to fill each inflated view.
 */
package app.cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.cursoradapter.widget.CursorAdapter;

/**
 * A cursor adapter that inflates its item views and drop-down views from a single layout resource.
 */
public abstract class InflatingCursorAdapter extends CursorAdapter {

	private int layoutId;
	
	private int dropDownLayoutId;

	private LayoutInflater inflater;

	public InflatingCursorAdapter(Context context, int layout, Cursor cursor, boolean autoRequery) {

		super(context, cursor, autoRequery);

		layoutId = layout;

		// Drop-down views use the same layout as regular items, because nothing else assigns this
		// private field.
		dropDownLayoutId = layout;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Passing the parent with attachToRoot false applies the parent's layout params but leaves
		// adding the view to the adapter view.
		return inflater.inflate(layoutId, parent, false);
	}

	@Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {

        return inflater.inflate(dropDownLayoutId, parent, false);
    }
}
