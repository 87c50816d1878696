/*
 * Renders a home-screen widget showing two labeled values and an optional progress bar for one
 * line. updateWidget gets a WidgetInfo for the widget id, wraps a tap intent that opens
 * MainViewActivity on that account, picks a layout from which percentage is available, fills the
 * texts and bar, and pushes the RemoteViews to the AppWidgetManager. onUpdate redraws every
 * requested widget after applying the stored language, and onDeleted drops each removed widget's
 * stored account.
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
import daltevel.WidgetInfoHelper;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.activities.MainViewActivity;

/**
 * Provider para el widget que muestra la información "condensada" de una línea.
 */
public class InfoWidgetProvider extends AppWidgetProvider {

	public static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, boolean forceUpdate) {
		
		WidgetInfoHelper.WidgetInfo info = WidgetInfoHelper.getInstance(context).buildInfo(appWidgetId);
		
		Intent resultIntent = new Intent(context, MainViewActivity.class);
		resultIntent.setAction(Intent.ACTION_VIEW);

		resultIntent.putExtra("account", info.phoneNumber);
		// CLEAR_TOP with SINGLE_TOP brings an existing MainViewActivity to the front and hands it
		// the new intent instead of stacking another copy.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// PendingIntents that differ only in their extras match each other, so the widget id as
		// request code keeps widgets for different accounts from sharing one;
		// FLAG_CANCEL_CURRENT replaces this widget's earlier intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				appWidgetId,
				resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// Construct the RemoteViews object
		RemoteViews views;
		
		// A negative percentage means that value gets no bar, and the first value wins. For
		// example, firstPercent -1 with secondPercent 40 selects the voice bar layout, and the bar
		// is later set to 40 of 100.
		if (info.firstPercent>=0){
			views = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout_data_bar);
		}else{
			if (info.secondPercent>=0){
				views = new RemoteViews(context.getPackageName(),
						R.layout.widget_layout_voice_bar);
			}else{
				views = new RemoteViews(context.getPackageName(),
						R.layout.widget_layout_nobar);
			}
		}
		
		views.setOnClickPendingIntent(R.id.widget_lo, pendingIntent);
			
		// Without forceUpdate, the widget is only reset to placeholders and none of the info is
		// shown.
		if (!forceUpdate){
			views.setTextViewText(R.id.widget_title, "???");
			views.setTextViewText(R.id.widget_data2_type, "");
			views.setTextViewText(R.id.widget_data2, "");
			views.setTextViewText(R.id.widget_data1_type, "");
			views.setTextViewText(R.id.widget_data1, "");	
			
			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
			return;
		}
		if (info.phoneNumber!=null){
			views.setTextViewText(R.id.widget_title, PhoneMasker.maskNumber(context, info.phoneNumber));
			views.setTextViewText(R.id.widget_data1_type, info.firstTitle);
			views.setTextViewText(R.id.widget_data1, info.firstValue);
			views.setTextViewText(R.id.widget_data2_type, info.secondTitle);
			views.setTextViewText(R.id.widget_data2, info.secondValue);	
		}else{
			views.setTextViewText(R.id.widget_title, "???");
			views.setTextViewText(R.id.widget_data1_type, "");
			views.setTextViewText(R.id.widget_data1, "");
			views.setTextViewText(R.id.widget_data2_type, "");
			views.setTextViewText(R.id.widget_data2, "");	
		}
		
		// Both bar layouts must contain widget_data_bar, since it receives whichever percentage
		// chose the layout.
		if (info.firstPercent>=0){
			views.setProgressBar(R.id.widget_data_bar, 100, info.firstPercent, false);
		} else {
			if (info.secondPercent>=0){
				views.setProgressBar(R.id.widget_data_bar, 100, info.secondPercent, false);
			}
		}
		
		// A negative lineType leaves the color tag with the layout's own background.
		if (info.lineType>=0){
			views.setInt(R.id.sw_color_tag, "setBackgroundColor", WidgetColorTheme.pickTheme(context, info.lineType).color);
		}
		
		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);		
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Perform this loop procedure for each App Widget that belongs to this
		// provider

		LocaleManager.applyStoredLanguage(context);

		// The stored language is applied before this loop, so text resolved during the updates
		// uses it.
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, appWidgetId, true);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for (int appWidgetId : appWidgetIds) {
			// Forgets which account this widget id showed.
			WidgetInfoHelper.getInstance(context).removeAccount(appWidgetId);
			Logger.log("Widget borrado id=" + appWidgetId);
		}
	}
}
