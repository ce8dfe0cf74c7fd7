/*
 * Keeps a home-screen mute widget in step with stored settings. Widget updates, option changes and
 * broadcasts caught by a receiver registered once per process all lead into updateWidget. That
 * method reads two flags from PrefsManager and pushes a fresh RemoteViews for one widget id. The
 * receiver is held in a static field and, being an inner class, calls onUpdate on the provider
 * instance that registered it.
 */
package com.belmera.mute.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.belmera.mute.R;
import com.belmera.mute.util.PrefsManager;

public class WidgetStyle1Provider extends AppWidgetProvider
{
	/**
	 * Null until the first broadcast reaches onReceive; once set, later provider instances skip
	 * registration.
	 */
	private static UpdateReceiver	updateReceiver;

	@SuppressLint("NewApi")
	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions)
	{
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);
		// Re-renders only the widget whose options changed.
		updateWidget(context, appWidgetManager, appWidgetId);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		// The system makes a new provider object for each broadcast, so one receiver is kept for
		// the process. It is registered once on the application context so it outlives this
		// broadcast call and can pick up data and tile update actions.
		if (updateReceiver != null)
			return;
		updateReceiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belmera.mute.action.data.update");
		filter.addAction("com.belmera.mute.action.tile.update");
		context.getApplicationContext().registerReceiver(updateReceiver,
				filter);

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// The passed ids are not used; every widget id placed for this provider class is fetched
		// and redrawn, so one call refreshes all instances.
		int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
				context, this.getClass()));
		for (int i = 0; i < widgetIds.length; i++)
		{
			updateWidget(context, appWidgetManager, widgetIds[i]);
		}
	}

	public class UpdateReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			// Delegates to the outer provider's onUpdate, which queries the ids again itself.
			onUpdate(context, appWidgetManager, appWidgetManager
					.getAppWidgetIds(new ComponentName(context, this
							.getClass())));
		}
	}

	/**
	 * Builds the whole view again on each call, so every setting is applied on every refresh.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
	{
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		PrefsManager prefs = PrefsManager.getInstance(context);
		// The force_use flag picks the on or off icon.
		if (prefs.getFlag(R.string.force_use))
		{
			rv.setImageViewResource(R.id.image, R.drawable.widget_ic_mute_on);
		}
		else
		{
			rv.setImageViewResource(R.id.image, R.drawable.widget_ic_mute_off);
		}
		if (prefs.getFlag(R.string.use_widget_txt))
		{
			rv.setViewVisibility(R.id.text, View.VISIBLE);
		}
		else
		{
			// INVISIBLE, unlike GONE, keeps the text's space in the layout.
			rv.setViewVisibility(R.id.text, View.INVISIBLE);
		}

		// Intent for starting the activity	on click
		Intent startActivityIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("belmera://mute/toggle"));
		// Uses request code 0 and no flags; a tap on the root layout fires the view intent for the
		// toggle URI.
		PendingIntent startActivityPendingIntent = PendingIntent.getActivity(context, 0,
				startActivityIntent, 0);

		rv.setOnClickPendingIntent(R.id.layout, startActivityPendingIntent);
		appWidgetManager.updateAppWidget(appWidgetId, rv);
	}
}
