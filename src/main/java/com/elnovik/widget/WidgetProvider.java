/*
 * Broadcast receiver for the home-screen news widget. onUpdate builds each widget's RemoteViews: a
 * list backed by WidgetService, a click template that routes list taps back to this receiver, and
 * buttons that send mode-switch, choose-topics and launch broadcasts. onReceive dispatches on the
 * action: it opens a tapped item, reloads list data on the alarm's UPDATE_ACTION, opens the main
 * screen, or switches between the all-news and my-topics modes stored under "widget_mode".
 * onEnabled schedules the repeating update alarm, and onDisabled cancels it. The interval comes
 * from "widget_freq".
 */
package com.elnovik.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.elnovik.ItemViewActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.WebViewActivity;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.concurrent.TimeUnit;

public class WidgetProvider extends AppWidgetProvider {

    private static String TAG = "WidgetProvider";
    public static final String UPDATE_ACTION = "com.elnovik.update_action";
    public static final String INIT_ACTION = "init_action";
    public static final String ALL_NEWS_MODE_ACTION = "all_news_mode";
    public static final String MY_TPOICS_MODE_ACTION = "my_news_mode";
    public static final String READ_ACTION = "read_action";
    public static final String CHOOSE_TOPICS_ACTION = "choose_topics_action";
    public static final String LAUNCH_APP_ACTION = "launch_app";
    /**
     * These values are persisted under "widget_mode", which defaults to MODE_ALL_NEWS when unset.
     */
    public static final int MODE_ALL_NEWS = 1;
    public static final int MODE_MY_TOPICS = 2;


    @Override
    public void onReceive(Context context, Intent intent) {

        AppWidgetManager uiManager = AppWidgetManager.getInstance(context);
        // This is -1 when the broadcast carries no id. Only the two mode-switch branches use it.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        // The mode is read before any branch runs, so the mode-switch branches compare against the
        // value stored before this broadcast.
        int mode = SharedPreference.readInteger("widget_mode", MODE_ALL_NEWS);


        //handle swipe action, open pending item intent
        if (intent.getAction().equals(READ_ACTION)) {
            AnalyticsManager.logOutOfSession("Launched from widget",
                    EventParameter.from("item position", intent.getExtras().getString("position")),
                    EventParameter.from("item source", intent.getExtras().getString("associatedSource")),
                    EventParameter.from("mode", mode == MODE_ALL_NEWS ? "all_news_mode" : "my_news_mode"));
            // All extras of the tapped item are copied to the activity intent, plus a from_widget
            // flag. NEW_TASK is required because this starts an activity from a receiver context.
            Intent openApp = new Intent();
            openApp.putExtras(intent.getExtras());
            openApp.putExtra("from_widget", true);
            openApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // There are three destinations. With skipToSite and externalBrowser on, an ACTION_VIEW
            // opens the "uri" extra. With only skipToSite on, WebViewActivity opens. Otherwise
            // ItemViewActivity opens with its parent stack.
            if (SharedPreference.readBoolean("skipToSiteEnabled", false)) {
                if (SharedPreference.readBoolean("externalBrowserEnabled", false)) {
                    openApp.setAction(Intent.ACTION_VIEW);
                    openApp.setData(Uri.parse(intent.getExtras().getString("uri")));
                } else {
                    openApp.setClass(context, WebViewActivity.class);
                }
                context.startActivity(openApp);
            } else {
                openApp.setClass(context, ItemViewActivity.class);
                // The builder puts the manifest parents of ItemViewActivity in front of it, so
                // Back goes to them. Index 0 is the root parent, which gets select_nav 3 in
                // my-topics mode.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context).addNextIntentWithParentStack(openApp);
                if (mode == MODE_MY_TOPICS) {
                    stackBuilder.editIntentAt(0).putExtra("select_nav", 3);
                }
                stackBuilder.startActivities();
            }
        }

        //handle intent from alarm to update the widgets
        if (intent.getAction().equals(UPDATE_ACTION)) {

            //if appWidgetIds not contained in intent:(obtain from manager)
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // The alarm intent carries no ids, so every widget of this provider is queried and all
            // of their lists are refreshed.
            if (appWidgetIds == null) {
                ComponentName thisAppWidget = new ComponentName(context, WidgetProvider.class);
                appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisAppWidget);
            }
            // This asks each listed widget's list to reload its data from its remote adapter.
            uiManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_listview);
        }

        if (intent.getAction().equals(CHOOSE_TOPICS_ACTION)){
            Intent openApp = new Intent(context, MainActivity.class);
            openApp.putExtra("open_my_topics", true);
            openApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openApp);
        }

        if (intent.getAction().equals(LAUNCH_APP_ACTION)){
            AnalyticsManager.logOutOfSession("Launched from widget");
            Intent openApp = new Intent(context, MainActivity.class);
            openApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openApp);
        }

        if (intent.getAction().equals(ALL_NEWS_MODE_ACTION)) {
            // Tapping the mode that is already active returns here, which also skips
            // super.onReceive.
            if (mode == MODE_ALL_NEWS) {
                return;
            }
            SharedPreference.writeInteger("widget_mode", MODE_ALL_NEWS);
            // These changes are sent as a partial update, so only these views change and the
            // adapter and click intents from createRemoveViews stay intact. The selected tab gets
            // the primary text color, and the empty view hides its action in all-news mode.
            final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            widget.setInt(R.id.mode_my_topics, "setBackgroundResource", R.drawable.widget_topic_unselected_left);
            widget.setInt(R.id.mode_all_news, "setBackgroundResource", R.drawable.widget_topic_selected_right);
            widget.setTextColor(R.id.mode_all_news, ContextCompat.getColor(context, R.color.primary));
            widget.setTextColor(R.id.mode_my_topics, ContextCompat.getColor(context, R.color.white));
            widget.setTextViewText(R.id.empty_view_text, context.getString(R.string.empty_widget_text));
            widget.setViewVisibility(R.id.empty_view_action, View.GONE);
            uiManager.partiallyUpdateAppWidget(appWidgetId, widget);
            uiManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_listview);
        }
        if (intent.getAction().equals(MY_TPOICS_MODE_ACTION)) {
            if (mode == MODE_MY_TOPICS) {
                return;
            }
            SharedPreference.writeInteger("widget_mode", MODE_MY_TOPICS);
            // This mirrors the all-news branch with the tab styles swapped. The empty view shows
            // the my-topics text and makes the choose-topics action visible.
            final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            widget.setInt(R.id.mode_my_topics, "setBackgroundResource", R.drawable.widget_topic_selected_left);
            widget.setInt(R.id.mode_all_news, "setBackgroundResource", R.drawable.widget_topic_unselected_right);
            widget.setTextColor(R.id.mode_all_news, ContextCompat.getColor(context, R.color.white));
            widget.setTextColor(R.id.mode_my_topics, ContextCompat.getColor(context, R.color.primary));
            widget.setTextViewText(R.id.empty_view_text, context.getString(R.string.empty_widget_text_my_topics));
            widget.setViewVisibility(R.id.empty_view_action, View.VISIBLE);
            uiManager.partiallyUpdateAppWidget(appWidgetId, widget);
            uiManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_listview);
        }

        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled. The custom actions above reach it too.
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        LogUtils.LOGI(TAG, "onEnabled");
        AnalyticsManager.logOutOfSession("Widget is enabled", EventParameter.from("value", true));
        // onEnabled runs when the first instance of this widget is added, and onDisabled runs when
        // the last one is removed, so one alarm serves all instances.
        scheduleAlarms(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        AnalyticsManager.logOutOfSession("Widget is enabled", EventParameter.from("value", false));
        LogUtils.LOGI(TAG, "onDisabled");
        cancelAlarms(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int widgetId : appWidgetIds) {
            // Each widget gets its full views rebuilt, carrying its own id in every intent.
            RemoteViews remoteViews = createRemoveViews(context, widgetId);
            //start list update from service
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }


    public RemoteViews createRemoveViews(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);


        //setRemoteAdapter
        Intent adapterIntent = new Intent(context, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Intent equality ignores extras. Writing the intent's own URI form into its data makes
        // intents that differ only by widget id distinct, so each widget gets its own adapter and
        // pending intents.
        adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_listview, adapterIntent);

        //pendingIntentTemplate
        Intent swipeIntnet = new Intent(context, WidgetProvider.class);
        swipeIntnet.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        swipeIntnet.setData(Uri.parse(swipeIntnet.toUri(Intent.URI_INTENT_SCHEME)));
        // Every PendingIntent here uses request code 0, and only the distinct data URIs keep them
        // apart. FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        PendingIntent swipeIntentPending = PendingIntent.getBroadcast(context, 0, swipeIntnet, PendingIntent.FLAG_UPDATE_CURRENT);
        // Item fill-in intents are merged into this broadcast template when a list row is tapped.
        remoteViews.setPendingIntentTemplate(R.id.widget_listview, swipeIntentPending);

        //Start intent for all news button
        Intent allNewsIntent = new Intent(context, WidgetProvider.class);
        allNewsIntent.setAction(ALL_NEWS_MODE_ACTION);
        allNewsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        allNewsIntent.setData(Uri.parse(allNewsIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent allNewsPendingIntent = PendingIntent.getBroadcast(context, 0, allNewsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.mode_all_news, allNewsPendingIntent);

        //Start intent for my topics button
        Intent myTopicsIntent = new Intent(context, WidgetProvider.class);
        myTopicsIntent.setAction(MY_TPOICS_MODE_ACTION);
        myTopicsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        myTopicsIntent.setData(Uri.parse(myTopicsIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent myTopicsPendingIntent = PendingIntent.getBroadcast(context, 0, myTopicsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.mode_my_topics, myTopicsPendingIntent);

        //Start intent for choose topics button
        Intent topicsIntent = new Intent(context, WidgetProvider.class);
        topicsIntent.setAction(CHOOSE_TOPICS_ACTION);
        topicsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        topicsIntent.setData(Uri.parse(topicsIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent topicsPendingIntent = PendingIntent.getBroadcast(context, 0, topicsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.empty_view_action, topicsPendingIntent);

        //Start intent for app name button
        Intent launchAppIntent = new Intent(context, WidgetProvider.class);
        launchAppIntent.setAction(LAUNCH_APP_ACTION);
        launchAppIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        launchAppIntent.setData(Uri.parse(launchAppIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent launchAppPendingIntent = PendingIntent.getBroadcast(context, 0, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.app_name, launchAppPendingIntent);


        // The empty view is shown in place of the list whenever the adapter reports no items.
        remoteViews.setEmptyView(R.id.widget_listview, R.id.empty_view);
        return remoteViews;
    }


    /**
     * Schedules a repeating alarm that triggers a widget update at the stored frequency.
     */
    static void scheduleAlarms(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmPending = getUpdateWidgetPendingIntent(context);
        // The interval defaults to 10 minutes if the configuration screen never saved one.
        long interval = SharedPreference.readLong("widget_freq", TimeUnit.MINUTES.toMillis(10));
        // ELAPSED_REALTIME does not wake the device, and the first trigger comes one interval from
        // now. With 30 minutes chosen, it fires at +30, +60 and so on. Calling this again replaces
        // the earlier alarm because the PendingIntent is equal.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, alarmPending);
    }


    /**
     * Cancels the repeating alarm that updates the widgets.
     */
    static void cancelAlarms(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling matches by PendingIntent equality, so rebuilding the same action and class
        // finds the scheduled alarm.
        alarmMgr.cancel(getUpdateWidgetPendingIntent(context));
    }

    /**
     * Returns the pending broadcast intent that asks this provider to update the widgets.
     */
    private static PendingIntent getUpdateWidgetPendingIntent(Context context) {
        // The intent has no widget ids, which sends the UPDATE_ACTION handler to the id lookup.
        return PendingIntent.getBroadcast(
                context, 0, new Intent(UPDATE_ACTION)
                        .setClass(context, WidgetProvider.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
