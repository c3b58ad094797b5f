/*
 * Gives every bind a new StackRemoteViewsFactory built from the application context and the
 * binding intent, which carries the widget id.
 */
package com.dranoro.mizuu;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Bound by the widget host for the StackView's items, which StackRemoteViewsFactory makes.
 */
public class StackWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new StackRemoteViewsFactory(getApplicationContext(), intent);
	}
}
