/*
 * Looks up a phone number's contact name and photo URI in the background and caches both in static
 * maps keyed by the number. On the UI thread it fills a list row's text and image, but only if the
 * row is still showing that number.
 */
package daltevel;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.HashMap;

public class ImageLoadTask extends AsyncTask
{
	private Context context;
	/**
	 * The maps are shared by all instances. A number with no contact is stored with null values,
	 * so containsKey tells "looked up, nothing found" apart from "never looked up".
	 */
	public final static HashMap<String, String> titles = new HashMap<String, String>();
	public final static HashMap<String, String> images = new HashMap<String, String>();
	
	protected Object doInBackground(final Object[] params)
	{
		return load(params);
	}
	
	protected void onPostExecute(final Object item)
	{
		showResult((RowData) item);
	}
	
	public final static void clearCaches()
	{
		titles.clear();
		images.clear();
	}
	
	public ImageLoadTask(Context context)
	{
		this.context = context;
	}
	
	protected RowData load(final Object... params)
	{
		RowData result = null;
		// The expected parameters are the phone number as params[0] and the row's views as
		// params[1].
		final String phoneNumber = (String) params[0];
		final ListRowViews views = (ListRowViews) params[1];
		ContactLookup.ContactInfo info = ContactLookup.lookup(context, phoneNumber);
		if (info != null && info.name != null)
		{
			result = new RowData();
			result.title = phoneNumber;
			result.subtitle = info.name;
			result.detail = info.photoUri;
			result.view = views;
			titles.put(phoneNumber, result.subtitle);
			images.put(phoneNumber, result.detail);
		}
		else
		{
			titles.put(phoneNumber, null);
			images.put(phoneNumber, null);
		}
		
		return result;
	}
	
	protected void showResult(RowData result)
	{
		if (result != null)
		{
			final String contact = result.title;
			// Rows can be reused for other numbers, so the result is applied only when the image
			// view's tag still equals the number this lookup was for.
			if (contact == null || result.view.getImageView().getTag().equals(contact))
			{
				if (result.subtitle != null && result.subtitle.length() > 0)
				{
					result.view.getTextView().setText(result.subtitle);
				}
				if (result.detail != null && result.detail.length() > 0)
				{
					// Any current image is cleared before the contact photo URI is set.
					if (result.view.getImageView().getDrawable() != null)
					{
						result.view.getImageView().setImageBitmap(null);
					}
					result.view.getImageView().setImageURI(Uri.parse(result.detail));
				}
			}
		}
	}
}
