/*
 * Drives a status row made of a text view and a progress view. The text shows either the last
 * message or an updating or downloading string, and the progress view is visible only while
 * loading. When paused, visibility goes through `applyVisibility`, which hides both views unless
 * `keepTextVisible` is set. The last message is remembered so that `setUpdating(false)` can
 * restore it.
 */
package daltevel;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.valsaro.miandroigo.R;

public class SyncStatusController
{
	private Context context;
	private LinearLayout container;

	private TextView textView;
	private View progressView;

	private boolean updating = false;
	private boolean paused = false;
	private boolean keepTextVisible = false;
	/**
	 * Last message set, put back when updating ends.
	 */
	private String message = "";

	private final String updatingText, downloadingText, lastUpdateText;

	public SyncStatusController(Context context, LinearLayout container, TextView textView, View progressView)
	{
		this.context = context;
		this.container = container;
		this.textView = textView;
		this.progressView = progressView;

		this.progressView.setVisibility(View.GONE);
		updatingText = context.getResources().getString(R.string.updating);
		downloadingText = context.getResources().getString(R.string.ba_downloading_pdf);
		lastUpdateText = context.getResources().getString(R.string.last_update);
	}

	public void setLastUpdate(long date)
	{
		setMessage(lastUpdateText + " " + DateFormats.formatDateTime(date));
	}

	public void setMessage(String message)
	{
		if (message != null && message.length() > 0)
			showText();
		else
			applyVisibility();
		this.updating = false;
		textView.setText(message);
		this.message = message;

		// When not paused the text shows without progress; when paused, both views hide unless
		// `keepTextVisible` is set.
		if (!paused)
		{
			showText();
		}
		else
		{
			applyVisibility();
		}
	}

	public void startUpdating()
	{
		setUpdating(true);
	}

	public void setUpdating(boolean updating)
	{
		this.updating = updating;
		if (updating)
		{
			textView.setText(updatingText);
		}
		else
		{
			textView.setText(message);
		}

		if (!paused)
		{
			if (updating)
			{
				showLoading();
			}
			else
			{
				showText();
			}
		}
		else
		{
			applyVisibility();
		}
	}

	public void showDownloading()
	{
		// Unlike `setUpdating`, this shows progress even while paused, and it leaves the
		// remembered message unchanged.
		updating = true;
		textView.setText(downloadingText);
		showLoading();
	}

	private void showLoading()
	{
		textView.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.VISIBLE);
	}

	private void applyVisibility()
	{
		// With `keepTextVisible` set, the text stays shown even in states that would otherwise
		// hide the row.
		if (keepTextVisible)
		{
			showText();
		}
		else
		{
			textView.setVisibility(View.GONE);
			progressView.setVisibility(View.GONE);
		}
	}

	private void showText()
	{
		textView.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
	}
}
