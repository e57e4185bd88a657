/*
 * Shows a list of dictionaries, by name and URL, through a FileListAdapter that reports back to
 * this dialog through the DownloadListener callbacks. Progress callbacks update a row's percentage
 * text. Finish callbacks swap that text for a done or failed icon and record success. The close
 * button sends whether any download succeeded through BillingBridge's response builder with
 * revision 1040, then dismisses. The dialog must be built with newInstance, because onCreateView
 * relies on the adapter set there.
 */
package dialogs;

import app.filemanager.DownloadTask;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.FileListAdapter;

import garlera.applications.allmakers.AppConstants;
import garlera.applications.allmakers.ArrayResources;
import garlera.applications.allmakers.BillingBridge;
import garlera.applications.allmakers.LayoutIds;
import garlera.applications.allmakers.SystemHelper;
import garlera.applications.allmakers.ViewIds;

public class LanguageDownloadDialog extends androidx.fragment.app.DialogFragment implements DownloadTask.DownloadListener {

	private ListView listView;
	/**
	 * Set on the first successful download and never reset, so closing reports 1 if any download
	 * in this dialog succeeded, even after later failures.
	 */
	private boolean downloadDone = false;
	/**
	 * Each dialog's own adapter, made by newInstance and reporting to that dialog, so it goes
	 * with the dialog.
	 */
	private FileListAdapter adapter = null;

	/**
	 * The adapter is created here, before any view exists, with this dialog as its listener;
	 * SystemHelper.getActivity() must already return the activity.
	 */
	static LanguageDownloadDialog newInstance() {
		LanguageDownloadDialog f = new LanguageDownloadDialog();
		f.adapter = new FileListAdapter(SystemHelper.getActivity(), f);
		return f;
	}

	public static void show() {
		LanguageDownloadDialog dlg = LanguageDownloadDialog.newInstance();
		dlg.show(SystemHelper.getActivity().getSupportFragmentManager(), "DialogGetLanguage");
	}

	@Override
	public void onDownloadFinished(final ImageView imageViewState,
			final TextView textView, boolean success,
			String errorMessage, DownloadTask.DownloadResult result) {
		if(success){
			textView.setVisibility(View.INVISIBLE);
			imageViewState.setVisibility(View.VISIBLE);
			imageViewState.setImageResource(AppConstants.statusDoneIcon);

			downloadDone = true;
		}
		else {
			textView.setVisibility(View.INVISIBLE);
			imageViewState.setVisibility(View.VISIBLE);
			imageViewState.setImageResource(AppConstants.statusFailedIcon);
			SystemHelper.showMessageDialog(errorMessage);
		}
	}

	@Override
	public void onDownloadProgress(TextView textView, int percentage) {
		// A report of 100 or more is shown as "99%", so the row never reads 100%; completion shows
		// only as the icon set in onDownloadFinished.
		textView.setText("" + (percentage >= 100 ? 99 : percentage) + "%");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		View v = inflater.inflate(LayoutIds.languageDownloadDialog, container, false);

		listView = (ListView) v.findViewById(ViewIds.dictionaryList);

		if (listView != null) {

			String[] names = SystemHelper
					.getActivity()
					.getResourceStringArray(ArrayResources.dictionaryNames);
			String[] urls = SystemHelper
					.getActivity()
					.getResourceStringArray(ArrayResources.dictionaryUrls);
			// The setting dictionary.server (scheme://host:port) points the URLs at that server.
			String server = System.getProperty("dictionary.server");
			for (int i = 0; server != null && i < urls.length; i++)
				urls[i] = server + Uri.parse(urls[i]).getPath();

			// The adapter outlives the view, so it is cleared before refilling to avoid duplicate
			// rows. names and urls are added as matched pairs.
			adapter.clearItems();
			adapter.addPairs(names, urls);

			listView.setAdapter(adapter);
		}

		TextView closeButton = (TextView) v.findViewById(ViewIds.dictionaryClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

			    BillingBridge.responseBuilder.clearPrimary();
				// The prior fields are cleared first, so the message carries only this flag: 1 if
				// any download succeeded, else 0.
				BillingBridge.responseBuilder.setInt("DictionaryDownloaded", isDownloadDone() ? 1 : 0);
				BillingBridge.responseBuilder.sendWithRevision(1040);

				LanguageDownloadDialog.this.dismiss();
			}
		});

		return v;
	}

	boolean isDownloadDone(){
		return downloadDone;
	}
}
