/*
 * Switches a screen between loading and content states and disables the button while loading;
 * nothing changes unless both views are non-null.
 */
package daltevel;

import android.view.View;

public class ProgressToggle
{

	private View button, loadingView, contentView;

	public ProgressToggle(View button, View loadingView, View contentView)
	{
		super();
		this.button = button;
		this.loadingView = loadingView;
		this.contentView = contentView;
	}

	public void setLoading(boolean loading)
	{
		if (loadingView != null && contentView != null)
		{
			if (loading)
			{
				button.setEnabled(false);
				loadingView.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps each view's layout space, so the screen does
				// not jump between states.
				contentView.setVisibility(View.INVISIBLE);
			}
			else
			{
				button.setEnabled(true);
				loadingView.setVisibility(View.INVISIBLE);
				contentView.setVisibility(View.VISIBLE);
			}
		}
	}
}
