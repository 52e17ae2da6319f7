/*
 * Turns an incoming GCM intent into either an in-app dialog or a status-bar notification, doing
 * the work off the main thread. handleGCM starts a BackGroundTask, which reads the intent extras
 * and acts only when the type is a regular message. A message carrying linkedPromotion first makes
 * sure that promotion is in the local database, fetching it from the server when it is absent and
 * the network is up, then offers a View button. Any other message is titled with the first club's
 * name. When RalveNiaActivity.getActivity() returns an activity, the dialog is posted to its UI
 * thread; otherwise addToNotificationbar builds a notification that opens activityClass.
 */
package au.net.ralvenia.gcm;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.Promotion;
import au.net.ralvenia.fragments.MenuFragment;
import au.net.ralvenia.network.ServerRequestHandler;
import au.net.ralvenia.util.Util;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

public class GCMHelper {

    /**
     * Returns at once because the work runs on an AsyncTask, so a caller such as a broadcast
     * receiver does not wait on database or network access. activityClass is the activity the
     * notification opens, and gcmNotificationAppIcon is its small icon.
     */
    public static void handleGCM(Context context, Intent intent, Class<?> activityClass, int gcmNotificationAppIcon) {

        new BackGroundTask(intent, context, activityClass, gcmNotificationAppIcon).execute();
    }

    /**
     * Carries the caller's arguments into doInBackground; being a static nested class, it holds no
     * reference to an enclosing object.
     */
    private static class BackGroundTask extends AsyncTask<Void, Void, Void> {

        private Intent intent;
        private Context context;
        private Class<?> activityClass;
        private int gcmNotificationAppIcon;

        public BackGroundTask(Intent intent, Context context, Class<?> activityClass, int gcmNotificationAppIcon) {

            this.intent = intent;
            this.context = context;
            this.activityClass = activityClass;
            this.gcmNotificationAppIcon = gcmNotificationAppIcon;
        }

        /**
         * Runs on a worker thread; send errors, deleted-message notices and any other non-message
         * type skip every branch and return null with nothing shown.
         */
        @Override
        protected Void doInBackground(Void... params) {

            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String messageType = gcm.getMessageType(intent);
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // Final so the UI-thread runnables below can read it; it is null if the payload
                // has no message key.
                final String message = extras.getString("message");

                Log.i(getClass().getName(), "Message Type : " + messageType);
                Log.i(getClass().getName(), "Message From : " + extras.getString("from"));
                Log.i(getClass().getName(), "Message : " + extras.getString("message"));

                // Dumps every extra key and value to standard output.
                for (String key : extras.keySet()) {

                    System.out.println(key + " : " + extras.get(key));
                }

                if (extras.containsKey("linkedPromotion")) {

                    try {

                        long linkedPromotionId;
                        Object linkedPromotion = extras.get("linkedPromotion");
                        // The promotion id may arrive either as a Long or as a String
                        if (linkedPromotion instanceof Long) {
                            linkedPromotionId = extras.getLong("linkedPromotion");
                        } else {
                            // A value that is neither a Long nor a numeric String throws here and
                            // is caught below, so no alert or notification appears for that push.
                            linkedPromotionId = Long.parseLong((String) linkedPromotion);
                        }
                        // A final copy so the View button's listener can capture the id.
                        final long promotionId = linkedPromotionId;
                        final Promotion promotion = DatabaseHelper.getInstance(context).getPromotionDAO().getByServerID(linkedPromotionId, false);
                        if (promotion == null) {

                            Log.i(getClass().getName(), "Pushed Promotion is null");
                            // With no network the promotion stays missing locally, yet the alert
                            // or notification below is still raised.
                            if (RalveNiaActivity.isNetworkAvailable()) {

                                JSONObject jsonResponse = ServerRequestHandler.getInstance().lookupPromotion(linkedPromotionId);
                                // Only a status of success, in any letter case, stores the
                                // returned promo object; a missing status key throws a
                                // JSONException, which the catch logs.
                                if (jsonResponse.getString("status").equalsIgnoreCase("success")) {

                                    DatabaseHelper.getInstance(context).getPromotionDAO().loadServerResponse(jsonResponse.getJSONObject("promo"));
                                }
                            }
                        } else {

                            Log.i(getClass().getName(), "Pushed Promotion : " + promotion.getText());
                        }

                        // When getActivity returns an activity the alert is shown on it; otherwise
                        // a status-bar notification is posted instead.
                        if (RalveNiaActivity.getActivity() != null) {

                            // Dialogs must be created on the UI thread, so the builder runs inside
                            // a runnable posted there.
                            RalveNiaActivity.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    Log.i(getClass().getName(), "Showing promotion alert");
                                    AlertDialog.Builder builder = new AlertDialog.Builder(RalveNiaActivity.getActivity());
                                    builder.setTitle("New Promotion");
                                    builder.setMessage(message);

                                    builder.setNegativeButton("Cancel", null);
                                    builder.setPositiveButton("View", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens the promotion by its server id, which the
                                            // lookup above stored locally if it had to be fetched.
                                            MenuFragment.loadProimotionByServerId(promotionId);
                                        }
                                    });

                                    builder.show();
                                }
                            });
                        } else {

                            Intent futureIntent = new Intent(context, activityClass);
                            // NEW_TASK lets the activity start from a non-activity context, and
                            // SINGLE_TOP delivers the intent to an existing top instance instead
                            // of stacking another.
                            futureIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            // set extras
                            futureIntent.putExtra("isAppLauncedFromNotification", true);
                            // These extras travel with the intent to the activity started when the
                            // notification is tapped.
                            futureIntent.putExtra("notificationPromotionId", linkedPromotionId);

                            addToNotificationbar(context, futureIntent, "New Promotion", message, gcmNotificationAppIcon);
                        }
                    } catch (Exception e) {

                        Log.e(getClass().getName(), "Unable to Update Promotion push notification");
                        e.printStackTrace();
                    }
                } else {

                    try {

                        // Takes the name of the first club row; an empty club list throws, the
                        // catch logs it, and neither dialog nor notification appears.
                        final String title = "New Message From : " + DatabaseHelper.getInstance(context).getClubDAO().getAll().get(0).getName();
                        if (RalveNiaActivity.getActivity() != null) {

                            RalveNiaActivity.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Log.i(getClass().getName(), "Showing Alert");
                                    Util.showDialog(RalveNiaActivity.getActivity(), title, message, android.R.drawable.ic_dialog_alert);
                                }
                            });
                        } else {

                            Log.i(getClass().getName(), "Adding to notificationbar");
                            Intent futureIntent = new Intent(context, activityClass);
                            futureIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            addToNotificationbar(context, futureIntent, title, message, gcmNotificationAppIcon);
                        }
                    } catch (Exception e) {

                        Log.e(getClass().getName(), "Unable to show push notification dialog");
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Derives a fresh action and request code from the current time on each call, so notifications
     * do not share a PendingIntent or replace one another. For example, at 5,000,000,000 ms the
     * modulo by 2,147,483,647 gives 705,032,706, which fits in an int.
     */
    private static void addToNotificationbar(Context context, Intent futureIntent, String title, String message, int gcmNotificationAppIcon) {

        // Intents that differ only in extras count as equal when matching PendingIntents, so the
        // unique action keeps each notification's extras separate.
        futureIntent.setAction("actionstring" + System.currentTimeMillis());
        int requestCode = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        // FLAG_CANCEL_CURRENT drops any matching earlier PendingIntent and creates a new one
        // carrying the current extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, futureIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder pushMessage = new NotificationCompat.Builder(context).setSmallIcon(gcmNotificationAppIcon)
                .setContentTitle(title).setContentText(message).setContentIntent(pendingIntent)
                .setAutoCancel(true).setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The request code doubles as the notification id.
        notificationManager.notify(requestCode, pushMessage.build());
    }
}
