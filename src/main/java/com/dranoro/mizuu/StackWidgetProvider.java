/*
 * Sets up every instance of the poster widget and handles taps on it: onUpdate points each
 * StackView at StackWidgetService and installs one broadcast template, and onReceive turns the
 * resulting OPEN_MOVIE broadcast into a video-viewing activity.
 */
package com.dranoro.mizuu;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.File;

/**
 * The poster widget: a StackView filled by StackWidgetService. A tapped poster comes back here as
 * OPEN_MOVIE with the item's "movieUri" and opens that file in a video player.
 */
public class StackWidgetProvider extends AppWidgetProvider {

	public static final String OPEN_MOVIE = "com.dranoro.mizuu.OPEN_MOVIE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (OPEN_MOVIE.equals(intent.getAction())) {
			Intent open = new Intent(Intent.ACTION_VIEW);
			open.setDataAndType(Uri.fromFile(new File(intent.getStringExtra("movieUri"))), "video/*");
			// Needed because the activity is started from a receiver's context, not from an
			// activity.
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(open);
		}
		// Called for every action, so the usual widget broadcasts still reach onUpdate.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Intent intent = new Intent(context, StackWidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Makes the intent unique per widget, so each widget gets its own factory.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
			rv.setRemoteAdapter(R.id.stack_view, intent);

			// Each item's fill-in intent adds its movieUri to this template.
			Intent click = new Intent(context, StackWidgetProvider.class);
			click.setAction(OPEN_MOVIE);
			// Request code 0 and an identical intent make all widgets share one PendingIntent; it
			// must be mutable or the host cannot merge each item's movieUri extra into it.
			rv.setPendingIntentTemplate(R.id.stack_view, PendingIntent.getBroadcast(context, 0, click,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

			appWidgetManager.updateAppWidget(appWidgetId, rv);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
