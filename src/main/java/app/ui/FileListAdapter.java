/*
 * Feeds a list view with download entries, each a String[] of display name and URL, kept sorted by
 * name ignoring case after every insert. Each row is a FileItemView that inflates fileItemLayout
 * and shows the name. It looks in the spell folder under the home path for a ".status" file named
 * after the URL's last path segment. When that file exists the row shows a done icon; otherwise
 * tapping the status icon starts a DownloadTask into that folder, if the network is available.
 */
package app.ui;

import app.filemanager.DownloadTask;

import android.content.Context;
import android.database.DataSetObserver;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import garlera.applications.allmakers.AppConstants;
import garlera.applications.allmakers.LayoutIds;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.GarleRaActivity;
import garlera.applications.allmakers.StringIds;
import garlera.applications.allmakers.SystemHelper;
import garlera.applications.allmakers.ViewIds;

/**
 * Adapter for the download list; each item is a String[]{fileName, url},
 * kept sorted by file name.
 */

public class FileListAdapter implements ListAdapter {
	/**
	 * Raw list of String[] pairs; index 0 is the name and index 1 the URL.
	 */
	private List items;
	/**
	 * Handed to every DownloadTask started from a row.
	 */
	DownloadTask.DownloadListener listener;
	private Context context;
	Comparator comparator = new NameComparator();
	/**
	 * Compares element 0 with compareToIgnoreCase, so "apple" sorts before "Banana".
	 */
	class NameComparator implements Comparator {
		 public int compareNames (String[] a1, String[] a2) {
		    return a1[0].compareToIgnoreCase(a2[0]);
		 }
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareNames ((String[])lhs,(String[])rhs);
		}
	}

	public FileListAdapter(Context context, DownloadTask.DownloadListener listener) {
		items = new ArrayList();
		this.context=context;
		this.listener=listener;
	}

	/**
	 * Pairs names and URLs by index; urls must be at least as long as fileNames, or an index error
	 * is thrown partway through. Each pair is sorted in as it is added.
	 */
	public void addPairs(String[] fileNames, String[] urls) {
		for (int i = 0; i < fileNames.length; i++) 
			addItem(new String[] {fileNames[i], urls[i]});
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Duplicates are kept. Sorting after every add keeps positions in name order, so n adds cost n
	 * full sorts.
	 */
	public void addItem(String[] item) {
		items.add(item);
		Collections.sort(items, comparator);
	}

	public void clearItems() {
		items.clear();
	}
	@Override
	public int getCount() { return items.size(); }
	@Override
	public Object getItem(int pos) { return null; }
	@Override
	public long getItemId(int pos) { return 0; }

	public int getItemViewType(int pos) {
		return 0;
	}

	public class FileItemView extends LinearLayout {
		private ImageView icon;
		String[] entry;
		GarleRaActivity activity;
		private TextView nameText;
		private TextView detailText;
		private ImageView statusIcon;

		/**
		 * The context is cast to GarleRaActivity, so any other context throws ClassCastException
		 * here.
		 */
		public FileItemView(Context context, String[] _entry) {
			super(context);
			this.entry = _entry;
			this.activity= (GarleRaActivity) context;
			buildLayout(context);
			bindName();
		}

		private void buildLayout(final Context context) {
			final String dir= MainGarleRaClass.getHomePath(null)+"spell/";
			this.removeAllViews();
			this.setOrientation(LinearLayout.HORIZONTAL);
			LayoutInflater.from(context).inflate(LayoutIds.fileItemLayout, this);
			icon = (ImageView) findViewById(ViewIds.iconView);
			nameText = (TextView) findViewById(ViewIds.nameView);
			detailText = (TextView) findViewById(ViewIds.detailView);
			statusIcon = ((ImageView) findViewById(ViewIds.statusView));
			final String uri=entry[1];
			// For a URL ending in /dict/en.zip, fileName is en.zip, so the download goes to the
			// spell folder as en.zip and the marker checked is en.zip.status.
			String fileName=Uri.parse(uri).getLastPathSegment();
			File uriFile = new File(dir, fileName);
			// a ".status" file next to the download marks it as done
			File statusMarker = new File (uriFile.getAbsolutePath()+".status");
			Log.d("statusFile", statusMarker.getAbsolutePath());
			// Done rows get no click listener, so their icon starts nothing.
			if (statusMarker.exists()) 
				statusIcon.setImageResource(AppConstants.statusDoneIcon);
			else
				{
				statusIcon.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (SystemHelper.isNetworkAvailable()) {
							// The icon is made invisible before the task starts, so it stops
							// taking taps while the download runs.
							statusIcon.setVisibility(View.INVISIBLE);
							// The task gets the URL and the destination path as its arguments,
							// plus the row's detail text and status icon.
							new DownloadTask (listener, SystemHelper.getActivity(), 
									entry[0], detailText, statusIcon).execute(uri, dir + fileName);
						} else 
							SystemHelper.showStringDialog(StringIds.networkErrorMessage);
					}
				});
			}
		}
		

		private void bindName() {
			nameText.setText(entry[0]); 
		}

		/**
		 * Only the stored entry is replaced; the name text and status icon keep what was built
		 * from the old entry.
		 */
		public void setIconText(String[] newEntry) {
			entry = newEntry;
		}
	}

	/**
	 * Both branches build a fresh row from the item at pos.
	 */
	public View getView(int pos, View convertView, ViewGroup parent) {
		if (convertView==null) 
			return new FileItemView(context,(String[])items.get(pos));
		return new FileItemView(context,(String[])items.get(pos));
	}
	public int getViewTypeCount() { return 1; }
	public boolean hasStableIds() { return false; }
	public boolean isEmpty() { return items.isEmpty(); }
	/**
	 * Every row reports itself disabled; the status icon's click listener is the row's only
	 * action.
	 */
	public boolean isEnabled(int pos) { return false; }
	public void registerDataSetObserver(DataSetObserver observer) {}
	public void unregisterDataSetObserver(DataSetObserver observer) {}

}
