package com.dalvinex.companion;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.widget.RemoteViews;

/** The Kind Door home-screen widget: the line the app stored with setKindDoor; a tap opens the
 *  app on the kind_door entry. */
public class KindDoorWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        push(context, manager, ids);
    }

    /** Shows the stored line on every placed Kind Door widget. */
    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        push(context, manager, manager.getAppWidgetIds(new ComponentName(context, KindDoorWidget.class)));
    }

    private static void push(Context context, AppWidgetManager manager, int[] ids) {
        SharedPreferences prefs = context.getSharedPreferences("kokoro_kind_door", Context.MODE_PRIVATE);
        String line = prefs.getString("line", "");
        // A line that is not plain carries simple HTML markup.
        CharSequence shown = prefs.getBoolean("plain", true)
                ? line : Html.fromHtml(line, Html.FROM_HTML_MODE_COMPACT);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.kind_door_widget);
        views.setTextViewText(R.id.kind_door_line, shown);
        views.setOnClickPendingIntent(R.id.kind_door_line, PendingIntent.getActivity(context, 0,
                KokoroDevicePlugin.entryIntent(context, "kind_door"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        manager.updateAppWidget(ids, views);
    }
}
