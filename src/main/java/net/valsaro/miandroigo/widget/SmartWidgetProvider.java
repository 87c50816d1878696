/*
 * Renders the main home-screen widget for one line: the account, a total cost, up to five
 * icon-and-label slots, and zero, one or two usage bars. updateWidget asks WidgetStateBuilder for
 * the state of a widget id, picks a layout from state.active and state.kind, fills it, colors the
 * tag by line type and pushes the RemoteViews. onUpdate redraws every requested id after applying
 * the stored language, and onDeleted removes each deleted widget's account.
 */
package net.valsaro.miandroigo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import daltevel.LocaleManager;
import daltevel.Logger;
import daltevel.PhoneMasker;
import daltevel.WidgetColorTheme;
import daltevel.WidgetStateBuilder;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.activities.MainViewActivity;

/**
 * Widget principal.
 */
public class SmartWidgetProvider extends AppWidgetProvider {

	/**
	 * Paired by index with imageIds: slot i shows labels[i] beside iconIds[i], so both arrays and
	 * the layouts must keep the same five slots in the same order.
	 */
	public static final int[] textIds = new int[] { R.id.sw_p1_text,
			R.id.sw_p2_text, R.id.sw_p3_text, R.id.sw_p4_text, R.id.sw_p5_text };

	public static final int[] imageIds = new int[] { R.id.sw_p1_img,
			R.id.sw_p2_img, R.id.sw_p3_img, R.id.sw_p4_img, R.id.sw_p5_img };

	public static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, boolean forceUpdate) {

		WidgetStateBuilder.WidgetState state = WidgetStateBuilder.buildWidgetState(context,
				appWidgetId);
		
		Intent resultIntent = new Intent(context, MainViewActivity.class);
		resultIntent.setAction(Intent.ACTION_VIEW);

		resultIntent.putExtra("account", state.phoneNumber);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The intents differ only in the account extra, which doesn't distinguish PendingIntents,
		// so the widget id as request code keeps widgets from sharing one;
		// FLAG_CANCEL_CURRENT replaces a matching earlier one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				appWidgetId,
				resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// Construct the RemoteViews object
		RemoteViews views;
		
		// Layout by kind: 1 has no bar, 2 a data bar, 3 a voice bar, 4 both bars, and any other
		// value also has no bar; an inactive state uses the no-data layout whatever its kind.
		if (!state.active) {
			views = new RemoteViews(context.getPackageName(),
					R.layout.swidget_nodata);
		} else {
			if (state.kind == 1) {
				views = new RemoteViews(context.getPackageName(),
						R.layout.swidget_nobar);
			} else {
				if (state.kind == 3) {
					views = new RemoteViews(context.getPackageName(),
							R.layout.swidget_voice_bar);
				} else {
					if(state.kind == 2){
						views = new RemoteViews(context.getPackageName(),
								R.layout.swidget_data_bar);
					} else {
						if(state.kind == 4){
							views = new RemoteViews(context.getPackageName(),
									R.layout.swidget_both_bars);
						}else {
							views = new RemoteViews(context.getPackageName(),
									R.layout.swidget_nobar);
						}
					}
				}
			}
		}
		

		views.setOnClickPendingIntent(R.id.sm_root, pendingIntent);
			
		// A switched state shows the masked form of an empty string instead of the phone number.
		if (state.switched) {
			views.setTextViewText(R.id.sw_account_text, PhoneMasker.maskNumber(
					context, ""));
		} else {
			views.setTextViewText(R.id.sw_account_text,
					PhoneMasker.maskNumber(context, state.phoneNumber));
		}

		views.setTextViewText(R.id.sw_total_text, state.cost);

		if (state.active) {
			// Only active states fill the slots; labels must have at most five entries and iconIds
			// at least as many as labels, or the array access throws.
			for (int i = 0; i < state.labels.length; i++) {
				views.setTextViewText(textIds[i], state.labels[i]);
				views.setImageViewResource(imageIds[i], state.iconIds[i]);
			}
		}

		// For an active state, these updates mirror the layout choice above, so each kind touches
		// only the views its layout has, and kind 4 fills both pairs; for example, kind 3 with
		// callPercent 65 sets the voice bar to 65 of 100.
		if (state.kind == 3) {
			views.setTextViewText(R.id.sw_voice_text, state.callSummary);
			views.setProgressBar(R.id.sw_voice_bar, 100, state.callPercent, false);
		} else {
			if(state.kind == 2){
				views.setTextViewText(R.id.sw_data_text, state.summary);
				views.setProgressBar(R.id.sw_data_bar, 100, state.percent, false);
			}else{
				if (state.kind == 4) {
					views.setTextViewText(R.id.sw_data_text, state.summary);
					views.setProgressBar(R.id.sw_data_bar, 100, state.percent, false);
					views.setTextViewText(R.id.sw_voice_text, state.callSummary);
					views.setProgressBar(R.id.sw_voice_bar, 100, state.callPercent, false);
				}
			}
		}

		// The tag is colored for every state, with no check on the lineType value.
		views.setInt(R.id.sw_color_tag, "setBackgroundColor",
				WidgetColorTheme.pickTheme(context, state.lineType).color);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		// Perform this loop procedure for each App Widget that belongs to this provider

		LocaleManager.applyStoredLanguage(context);
		
		// The stored language is applied before the loop, so strings resolved while building each
		// state use it.
		final int N = appWidgetIds.length;
		
		Logger.log("widget update!!!!!!!!!!!!!"); 

		for (int i = 0; i < N; i++) {
			updateWidget(context, appWidgetManager, appWidgetIds[i], true);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for (int appWidgetId : appWidgetIds) {
			// Drops the account stored for this widget id.
			WidgetStateBuilder.removeAccount(context, appWidgetId);
			Logger.log("Widget borrado id=" + appWidgetId);
		}
	}
}
