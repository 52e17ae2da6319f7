/*
 * Posts a status, with an optional image, to Twitter through twitter4j, and runs the OAuth sign-in
 * that posting needs. tweet checks the network, then either starts login or shows a post dialog
 * pre-filled from an event and an image. The dialog's post button hands the text and image path to
 * UpdateStatusAsyncTask. login gets a request token on a background thread and opens its
 * authentication page in a browser. storeLoginSession must then be given the callback intent,
 * which it trades for an access token using the request token login left in a static field. The
 * token, its secret and the logged-in flag live in preferences that getTwitter and isLoggedIn
 * read.
 */
package au.net.ralvenia.fragments.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.db.table.AccountItemImage;
import au.net.ralvenia.db.table.Event;
import au.net.ralvenia.util.Util;

import java.io.File;
import java.util.Collection;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public abstract class TwitterUtil {

    private static RequestToken requestToken;
    private static Dialog mPostDialog;

    /**
     * Builds a new client on each call. A non-empty stored token gives a client acting for the
     * user. An empty one, as after logout, gives a client without an access token, which is what
     * login needs to ask for a request token.
     */
    private static Twitter getTwitter(Activity activity) {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
        builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
        String token = Util.getPreference(activity,
                "twitterOauthToken", "");
        String tokenSecret = Util.getPreference(activity,
                "twitterOauthSecret", "");

        Twitter twitter;
        if (token.length() > 0) {
            AccessToken accessToken = new AccessToken(token, tokenSecret);
            twitter = new TwitterFactory(builder.build()).getInstance(accessToken);
        } else
            twitter = new TwitterFactory(builder.build()).getInstance();

        return twitter;
    }

    public static void tweet(final Activity activity, String filePath,
            Collection<AccountItemImage> images, Event event) {
        // Without a network only the dialog is shown.
        if (RalveNiaActivity.isNetworkAvailable() == false) {
            Util.showDialog(activity, activity
                    .getResources()
                    .getString(R.string.login_fragment_dialog_title), activity
                    .getResources().getString(R.string.network_not_available),
                    android.R.drawable.ic_dialog_alert);
            return;
        }

        // When not logged in, only the sign-in is started and no dialog opens, so the user must
        // ask to tweet again afterwards.
        if (isLoggedIn(activity) == false) {
            login(activity);
        } else {
            String message = null;
            if (event != null) {
                // An event time at or before now counts as past and gives the attended wording; a
                // later time gives the will-be-attending wording. With no event the message box
                // starts empty.
                long dateCompare = event.getDateAndTime().getTime() - System
                        .currentTimeMillis();
                if (dateCompare <= 0)
                    message = "I attended " + event.getName() + " On "
                            + Util.getDateForCalender(event.getDateAndTime()
                                    .getTime(), "dd MM, yyyy hh:mm a");
                else
                    message = "I will be attending " + event.getName() + " On "
                            + Util.getDateForCalender(event.getDateAndTime()
                                    .getTime(), "dd MM, yyyy hh:mm a");
            }

            mPostDialog = new Dialog(activity);
            mPostDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPostDialog.setContentView(R.layout.dialog_twitter_post);
            final EditText etMessage = (EditText) mPostDialog
                    .findViewById(R.id.dialogTwitterPostetMessage);            

            if (message != null)
                etMessage.setText(message);

            ImageView imgPost = (ImageView) mPostDialog
                    .findViewById(R.id.dialogTwitterPostivImage);

            // An explicit filePath wins. Otherwise every image with a local path is loaded into
            // the same view in turn, so the last such image is the one shown and posted.
            if (filePath != null)
                Util.loadImageFromFile(new String[] { filePath },
                        new View[] { imgPost });
            else if (images != null && images.size() > 0) {
                for (AccountItemImage image : images) {
                    if (image.getLocalPath() != null) {
                        filePath = image.getLocalPath();
                        Util.loadImageFromFile(new String[] { filePath },
                                new View[] { imgPost });
                    }
                }
            }

            // The path is taken relative to Util.clubImagesPath; null means the tweet is sent
            // without media.
            final String clubImageFilePath = (filePath != null ? Util.clubImagesPath
                    + "/" + filePath
                    : null);

            mPostDialog.findViewById(R.id.dialogTwitterPostTitlebarLeftNavigation)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mPostDialog.cancel();
                        }
                    });

            // Posting closes the dialog first and sends the text as the user left it, not
            // necessarily the pre-filled message.
            mPostDialog.findViewById(R.id.dialogTwitterPostTitlebarRighttNavigation)
            .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("Twitter Util", "Posting to Twitter");
                    mPostDialog.cancel();
                    new UpdateStatusAsyncTask(activity).execute(etMessage.getText()
                            .toString(), clubImageFilePath);
                }
            });
            mPostDialog.show();
        }
    }

    /**
     * Boolean.valueOf is true only for the text true in any letter case, so a missing preference
     * reads as false.
     */
    public static boolean isLoggedIn(Activity activity) {
        return Boolean.valueOf(Util.getPreference(activity,
                "twitterIsLoggedIn", "false"));
    }

    /**
     * Does nothing if already logged in. The network call runs off the main thread, as Android
     * requires. The request token is kept in the static field for storeLoginSession, and the
     * browser returns to the callback URL given here with the verifier.
     */
    public static void login(final Activity activity) {
        if (isLoggedIn(activity) == false) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        requestToken = getTwitter(activity)
                                .getOAuthRequestToken("oauth://t4jsample");
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse(requestToken.getAuthenticationURL())));
                    } catch (TwitterException te) {
                        Log.e("Twitter Util", "Unable to login to twitter");
                        te.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Must follow login in the same process, since it reuses the static request token. Any
     * exception, such as an intent without data, is only logged and nothing is stored. The flag is
     * written last, so isLoggedIn turns true only after the token and secret are saved.
     */
    public static void storeLoginSession(final Activity activity, final Intent intent) {
        Log.i("TwitterUtil", "Storing twitter session");
        new Thread() {
            @Override
            public void run() {
                try {
                    String verifier = intent.getData().getQueryParameter("oauth_verifier");
                    AccessToken accessToken = getTwitter(activity).getOAuthAccessToken(
                            requestToken, verifier);
                    Util.storePreference(activity, "twitterOauthToken",
                            accessToken.getToken());
                    Util.storePreference(activity,
                            "twitterOauthSecret", accessToken.getTokenSecret());
                    Util.storePreference(activity,
                            "twitterIsLoggedIn", "true");
                } catch (Exception e) {
                    Log.e("TwitterUtil", "Unable to store login session");
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Clearing the token makes getTwitter build a client without an access token again.
     */
    public static void logout(Activity activity) {
        Util.storePreference(activity, "twitterOauthToken", "");
        Util.storePreference(activity, "twitterOauthSecret", "");
        Util.storePreference(activity, "twitterIsLoggedIn", "false");
    }

    /**
     * Takes the message as params[0] and the image path, or null, as params[1].
     */
    private static class UpdateStatusAsyncTask extends AsyncTask<Object, Void, Void> {
        private ProgressDialog mProgDialog;
        private Activity mActivity;
        private boolean isTweeted;

        public UpdateStatusAsyncTask(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onPreExecute() {
            mProgDialog = ProgressDialog.show(mActivity, null, "Tweeting, Please wait...");
            // Not cancelable, so it stays up until onPostExecute. That happens even when posting
            // fails, since TwitterException is caught; the user is then told.
            mProgDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                StatusUpdate update = new StatusUpdate((String) params[0]);
                if (params[1] != null)
                    update.setMedia(new File((String) params[1]));
                // isTweeted is set only once updateStatus returns; a TwitterException leaves it
                // false.
                twitter4j.Status response = getTwitter(mActivity).updateStatus(update);
                Log.i("TwitterUtil", "Update status response : " + response.getText());
                isTweeted = true;
            } catch (TwitterException te) {
                Log.e("Twitter Util", "Unable to update twitter status");
                te.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Success shows nothing beyond closing the progress dialog; only failure gets a
            // message.
            mProgDialog.cancel();
            if (!isTweeted) {
                Util.showDialog(mActivity, mActivity.getResources().getString(R.string.event_detail_fragment_tweet_row_title),
                        mActivity.getResources().getString(R.string.twitter_tweet_failed), android.R.drawable.ic_dialog_alert);
            }
        }
    };

}
