/*
 * Receives GCM broadcasts and hands each intent to GCMHelper, naming RalveNiaActivity as the
 * activity a notification opens and app_icon as its icon, then reports RESULT_OK. The nested
 * BackGroundTask and addToNotificationbar follow the same path as GCMHelper's. They read the
 * extras, fetch a linked promotion into the database when it is missing, and show a dialog on the
 * current activity's UI thread or else a status-bar notification. Here the notification opens the
 * activity with no launch flags, uses the launcher icon, and uses request code and notification id
 * 0.
 */
package au.net.ralvenia.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.Promotion;
import au.net.ralvenia.fragments.MenuFragment;
import au.net.ralvenia.network.ServerRequestHandler;
import au.net.ralvenia.util.Util;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * Returns right after starting GCMHelper's background task; the receiver itself waits for none
     * of the work.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // GCMHelper processes the intent on its own background thread.
        GCMHelper.handleGCM(context, intent, RalveNiaActivity.class, R.drawable.app_icon);
        // Sets the broadcast result code to RESULT_OK.
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * A non-static inner class, so each instance keeps a reference to the enclosing receiver,
     * whose addToNotificationbar it calls.
     */
    private class BackGroundTask extends AsyncTask<Void, Void, Void> {

        private Intent intent;
        private Context context;

        public BackGroundTask(Intent intent, Context context) {

            this.intent = intent;
            this.context = context;
        }

        /**
         * Runs off the main thread; any message type other than a regular message returns null
         * without showing anything.
         */
        @Override
        protected Void doInBackground(Void... params) {

            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String messageType = gcm.getMessageType(intent);
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // Final so the posted runnables can use it; it is null when the payload has no
                // message key.
                final String message = extras.getString("message");

                Log.i(getClass().getName(), "Message Type : " + messageType);
                Log.i(getClass().getName(), "Message From : " + extras.getString("from"));
                Log.i(getClass().getName(), "Message : " + extras.getString("message"));

                // Prints each extra to standard output.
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
                            // A non-String value or non-numeric text throws and lands in the
                            // catch, so no alert or notification is raised.
                            linkedPromotionId = Long.parseLong((String) linkedPromotion);
                        }
                        final long promotionId = linkedPromotionId;
                        // Looks the promotion up locally by its server id; a miss triggers a
                        // server fetch when the network is available.
                        final Promotion promotion = DatabaseHelper.getInstance(context).getPromotionDAO().getByServerID(linkedPromotionId, false);
                        if (promotion == null) {

                            Log.i(getClass().getName(), "Pushed Promotion is null");
                            if (RalveNiaActivity.isNetworkAvailable()) {

                                JSONObject jsonResponse = ServerRequestHandler.getInstance().lookupPromotion(linkedPromotionId);
                                // Stores the promo object only on a success status, matched
                                // ignoring case.
                                if (jsonResponse.getString("status").equalsIgnoreCase("success")) {

                                    DatabaseHelper.getInstance(context).getPromotionDAO().loadServerResponse(jsonResponse.getJSONObject("promo"));
                                }
                            }
                        } else {

                            Log.i(getClass().getName(), "Pushed Promotion : " + promotion.getText());
                        }

                        // With an activity available the alert is shown on it; otherwise a
                        // notification is posted.
                        if (RalveNiaActivity.getActivity() != null) {

                            // The dialog is built inside a runnable because UI work must run on
                            // the UI thread, not on this worker.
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
                                            // Opens the promotion by server id when View is
                                            // pressed; Cancel only dismisses the dialog.
                                            MenuFragment.loadProimotionByServerId(promotionId);
                                        }
                                    });

                                    builder.show();
                                }
                            });
                        } else {

                            // No launch flags are set on this intent.
                            Intent futureIntent = new Intent(context, RalveNiaActivity.class);
                            futureIntent.putExtra("isAppLauncedFromNotification", true);
                            // These extras travel with the intent to the activity started from the
                            // notification.
                            futureIntent.putExtra("notificationPromotionId", linkedPromotionId);
                            addToNotificationbar(context, futureIntent, "New Promotion", message);
                        }
                    } catch (Exception e) {

                        Log.e(getClass().getName(), "Unable to Update Promotion push notification");
                        e.printStackTrace();
                    }
                } else {

                    try {

                        // Uses the first club's name; an empty club list throws, the catch logs
                        // it, and nothing is shown.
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
                            Intent futureIntent = new Intent(context, RalveNiaActivity.class);
                            addToNotificationbar(context, futureIntent, title, message);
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
     * With request code 0 and flags 0, an existing matching PendingIntent is returned unchanged
     * rather than rebuilt.
     */
    private void addToNotificationbar(Context context, Intent intent, String title, String message) {

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                0);

        NotificationCompat.Builder pushMessage = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.launcher_icon)
                .setContentTitle(title).setContentText(message)
                .setContentIntent(pendingIntent).setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 means each new notification replaces the previous one posted here.
        notificationManager.notify(0, pushMessage.build());
    }
}
