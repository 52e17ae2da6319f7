/*
 * Shows a member-number and password form or, when a member is logged in, that member's name,
 * membership id and points balance with a live "how long ago" label. onResume chooses the view
 * from Util.loggedInClubMember and wires the shared action bar, whose right item starts a points
 * refresh. Login and refresh both run through LoginAsyncTask, which calls the server off the UI
 * thread; its onPostExecute stores the points time, updates the member and menu, and after a login
 * replaces this fragment with a new LoginFragment. Logout clears the member, stores the user name
 * for the next form and swaps in the login pager. A Timer refreshes the points label each second
 * and is cancelled on logout, when the view is destroyed and before a new one starts.
 */
package au.net.ralvenia.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.customviews.ActionBar;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.fragments.util.ClubsTouchListener;
import au.net.ralvenia.network.ServerRequestHandler;
import au.net.ralvenia.util.Util;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * LoginFragment class handles displaying login fragment and member info.
 */
public class LoginFragment extends Fragment implements ActionBar.ActionBarListener, View.OnClickListener {

	/**
	 * LoginRequestType contains the request types.
	 */
	public enum LoginRequestType {
		REQUEST_LOGIN, REQUEST_MEMBER_POINTS_BALANCE
	};

	private boolean mIsLoginState = true;
	private ScrollView mScrollView;
	private EditText metMemberNumber, metPassword;
	private Button mBtnLogin;
	private LinearLayout mLoginControlContainer, mLoginSuccessContainer;
	private ActionBar mActionbar;
	private View mFragmentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_login, null, false);
		mLoginControlContainer = (LinearLayout) view.findViewById(R.id.fragmentLoginLoginViewContainer);
		mLoginSuccessContainer = (LinearLayout) view.findViewById(R.id.fragmentLoginSuccessViewContainer);
		metMemberNumber = (EditText) view.findViewById(R.id.fragmentLoginetMemberNumber);
		metPassword = (EditText) view.findViewById(R.id.fragmentLoginetPassword);
		mBtnLogin = (Button) view.findViewById(R.id.fragmentLoginbtnLogin);
		mScrollView = (ScrollView) view.findViewById(R.id.fragmentLoginsvScroll);

		// Prefills the member number that logout stored, so a returning user types only the
		// password.
		String userName = Util.getPreference(getActivity(), "lastLoggedInUser", "");
		if (userName.length() > 0) {
			metMemberNumber.setText(userName);
		}
		metMemberNumber.requestFocus();

		mBtnLogin.setOnClickListener(this);
		mBtnLogin.setOnTouchListener(new ClubsTouchListener(mBtnLogin, Util.club.getActiveButtonTextColor(), Util.club.getInactiveButtonTextColor(), Util.club.getLargeButtonActive(), Util.club.getLargeButtonInactive()));
		metPassword.setOnClickListener(this);

		Button btnLogout = (Button) view.findViewById(R.id.fragmentLoginBtnLogout);
		btnLogout.setOnTouchListener(new ClubsTouchListener(btnLogout, Util.club.getActiveButtonTextColor(), Util.club.getInactiveButtonTextColor(), Util.club.getLargeButtonActive(), Util.club.getLargeButtonInactive()));
		btnLogout.setOnClickListener(this);

		mFragmentView = view;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The action bar belongs to DetailsFragment, so it is fetched on every resume and its
		// listener pointed back at this fragment.
		mActionbar = DetailsFragment.getInstance().getActionBar();

		// The success view is centred on both axes, the login form only horizontally.
		if (Util.loggedInClubMember != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			mScrollView.setLayoutParams(params);

			loadLoginSuccess();
		} else {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			mScrollView.setLayoutParams(params);

			// The second visibility flag is true only in loadLoginSuccess, which also shows the
			// refresh button, so that item appears only when logged in.
			mActionbar.setItemsVisibility(true, false, false);
		}

		mActionbar.setItemsText(null, getResources().getString(R.string.login_fragment_actionbar_title), null);
		mActionbar.setActionBarListener(this);
	}

	private Timer pointTimer;

	@Override
	public void onDestroyView() {
		// Without this the timer keeps firing after the view is gone and goes on updating its text
		// view.
		if (pointTimer != null)
			pointTimer.cancel();
		super.onDestroyView();
	}

	@Override
	public void onLeftNavigationItemClicked() {
		MainScreenFragment.getInstance().showMenuAnimation();
	}

	@Override
	public void onRightNavigationItemClicked() {

		mLoginAsyncTask = new LoginAsyncTask(LoginRequestType.REQUEST_MEMBER_POINTS_BALANCE);
		mLoginAsyncTask.execute();
	}

	private LoginAsyncTask mLoginAsyncTask;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fragmentLoginBtnLogout) {

			if (pointTimer != null)
				pointTimer.cancel();

			// The membership id is read and stored before the member is cleared; the next
			// LoginForgotPasswordFragment then opens on its login page with this id prefilled.
			Util.storePreference(getActivity(), "loggedInMember", "0");
			Util.storePreference(getActivity(), "lastLoggedInUser", String.valueOf(Util.loggedInClubMember.getClubMembershipId()));
			Util.loggedInClubMember = null;

			MenuFragment.onLoginStatusChanged(false);

			DetailsFragment.getInstance().replaceFragment(new LoginForgotPasswordFragment(), null);

		} else if (v.getId() == R.id.fragmentLoginbtnLogin) {

			EditText textFields[] = { metMemberNumber, metPassword };
			int errorMsgIds[] = { R.string.login_fragment_validation_empty_username, R.string.login_fragment_validation_empty_password };

			// The request starts only when both fields hold more than whitespace.
			if (validateTextFields(textFields, errorMsgIds)) {

				mLoginAsyncTask = new LoginAsyncTask(LoginRequestType.REQUEST_LOGIN);
				mLoginAsyncTask.execute();
			}

		}
	}

	/**
	 * Validates the fields are not empty before trying to login.
	 * @param textFields
	 *            EditText array
	 * @param errorMsgIds
	 *            error message ids for Alert Dialog
	 * @return true if validation is successful
	 */
	private boolean validateTextFields(EditText textFields[], int errorMsgIds[]) {
		// Fields are checked in order and the first blank one gets focus and the message at the
		// same index, so at most one dialog shows and errorMsgIds needs at least as many entries
		// as textFields; a field of only spaces counts as blank after trim.
		for (int i = 0; i < textFields.length; i++) {

			if (textFields[i].getText().toString().trim().length() <= 0) {
				textFields[i].requestFocus();
				Util.showDialog(getActivity(), getResources().getString(R.string.login_fragment_validiation_title), getResources().getString(errorMsgIds[i]), android.R.drawable.ic_dialog_alert);
				return false;
			}
		}

		return true;
	}

	/**
	 * Reset Text Fields.
	 */
	private void resetTextFields() {
		metMemberNumber.setText("");
		metPassword.setText("");
	}

	/**
	 * Load Login Success View.
	 */
	private void loadLoginSuccess() {
		// Swaps the form for the success container and fills name, membership id and points from
		// Util.loggedInClubMember.
		mActionbar.setItemsVisibility(true, true, false);
		mActionbar.showRefreshButton();

		mLoginControlContainer.setVisibility(View.GONE);
		mLoginSuccessContainer.setVisibility(View.VISIBLE);

		// A null or "-1" balance hides the points row and also skips the timer below.
		if (Util.loggedInClubMember.getPointsBalance() == null || Util.loggedInClubMember.getPointsBalance().equalsIgnoreCase("-1")) {
			mFragmentView.findViewById(R.id.fragmentLoginSuccessPointsContainer).setVisibility(View.GONE);
		}

		int resIds[] = { R.id.fragmentLoginSuccessAccountDetail, R.id.fragmentLoginSuccessUsernameDetail, R.id.fragmentLoginSuccessPointsDetail };
		for (int i = 0; i < resIds.length; i++) {
			final TextView tv = (TextView) mFragmentView.findViewById(resIds[i]);
			switch (i) {
			case 0:
				tv.setText(Util.loggedInClubMember.getFirstName() + " " + Util.loggedInClubMember.getLastName());
				break;
			case 1:
				tv.setText(Util.loggedInClubMember.getClubMembershipId());
				break;
			case 2:
				tv.setText(Util.loggedInClubMember.getPointsBalance());

				if (Util.loggedInClubMember.getPointsBalance() != null && !Util.loggedInClubMember.getPointsBalance().equalsIgnoreCase("-1")) {
					// The start time is the device-clock value stored after the last login or
					// refresh; with none stored it falls back to 0.
					final long pointTimestamp = Long.parseLong(Util.getPreference(getActivity(), "pointsTimestamp", "0"));

					if (pointTimer != null)
						pointTimer.cancel();

					// The task runs on the timer's thread, so the label is set through
					// runOnUiThread; it first fires after one second, then every second, giving
					// text such as "120 (3 minutes ago)".
					pointTimer = new Timer();
					pointTimer.scheduleAtFixedRate(new TimerTask() {
						final TextView tvPoints = (TextView) mFragmentView.findViewById(R.id.fragmentLoginSuccessPointsDetail);

						@Override
						public void run() {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Logout can clear the member between scheduling and running
									// this tick, so a null member skips the update.
									if (Util.loggedInClubMember != null) {
										tvPoints.setText(Util.loggedInClubMember.getPointsBalance() + " (" + convertTime(System.currentTimeMillis() - pointTimestamp) + ")");
									}
								}
							});

						}
					}, 1000, 1000);
				}
				break;
			}
		}
		
		Util.showNewUserPromotion(getActivity());
		Util.showBirthdayPromotion(getActivity());
	}

	/**
	 * Turns an elapsed time in milliseconds into a phrase using its absolute value, first in whole
	 * seconds and then in whole minutes. For example 4000 ms gives "Just now", 90000 ms is 90 s
	 * and gives "A minute ago", 200000 ms is 3 minutes and gives "3 minutes ago", and 4320 minutes
	 * gives 4320 / 1440 = "3 days ago". Each branch is tried in order, so only the first matching
	 * range counts.
	 */
	private String convertTime(long duration) {

		System.out.println("Points timestamp : " + duration);

		String res = "";
		long second = Math.abs(duration) / 1000;
		long minute = second / 60;
		if (second < 5) {
			res = "Just now";
		} else if (second < 60) {
			res = second + " seconds ago";
		} else if (second < 120) {
			res = "A minute ago";
		} else if (minute < 60) {
			res = minute + " minutes ago";
		} else if (minute < 120) {
			res = "An hour ago";
		} else if (minute < 1440) {
			res = (int) Math.floor(minute / 60) + " hours ago";
		} else if (minute < 2880) {
			res = "Yesterday";
		} else if (minute < 10080) {
			res = (int) Math.floor(minute / 1440) + " days ago";
		} else if (minute < 20160) {
			res = "Last week";
		} else if (minute < 44640) {
			res = (int) Math.floor(minute / 10080) + " weeks ago";
		} else if (minute < 87840) {
			res = "Last month";
		} else if (minute < 525960) {
			res = (int) Math.floor(minute / 43200) + " months ago";
		} else if (minute < 1052640) {
			res = "Last year";
		} else {
			res = (int) Math.floor(minute / 525600) + " years ago";
		}

		return res;
	}

	/**
	 * AsyncTask which handles member login and member point balance api calls
	 */
	private class LoginAsyncTask extends AsyncTask<Long, Void, JSONObject> {

		private ProgressDialog dialog;
		private LoginRequestType mLoginRequestType;

		public LoginAsyncTask(LoginRequestType loginRequestType) {
			mLoginRequestType = loginRequestType;
		}

		@Override
		protected void onPreExecute() {

			if (mLoginRequestType == LoginRequestType.REQUEST_MEMBER_POINTS_BALANCE) {
				// The dialog cannot be cancelled, so the user waits until onPostExecute closes it.
				dialog = ProgressDialog.show(getActivity(), null, "Refreshing");
			} else {
				dialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.login_fragment_dialog_title), getResources().getString(R.string.login_fragment_dialog_message_logging_in));
			}
			
			
			dialog.setCancelable(false);

		}

		@Override
		protected JSONObject doInBackground(Long... params) {

			// When the network or server check fails, jObj stays null and onPostExecute only
			// closes the dialog.
			JSONObject jObj = null;

			if (!RalveNiaActivity.isNetworkAvailable()) {
				Util.showDialog(getActivity(), getResources().getString(R.string.login_fragment_dialog_title), getResources().getString(R.string.network_not_available), android.R.drawable.ic_dialog_alert);
			} else if (!ServerRequestHandler.getInstance().isServerReachable()) {
				Util.showDialog(getActivity(), getResources().getString(R.string.login_fragment_dialog_title), getResources().getString(R.string.network_server_not_reachable), android.R.drawable.ic_dialog_alert);
			} else {

				if (mLoginRequestType == LoginRequestType.REQUEST_LOGIN) {
					// Member number and password are sent as typed, not trimmed, even though
					// validation trimmed them.
					jObj = ServerRequestHandler.getInstance().authendicate(metMemberNumber.getText().toString(), metPassword.getText().toString());
				} else if (mLoginRequestType == LoginRequestType.REQUEST_MEMBER_POINTS_BALANCE) {
					// Update point balance
					jObj = ServerRequestHandler.getInstance().getMemberPointsBalance(Util.loggedInClubMember.getPassword(), Util.loggedInClubMember.getServerId());
				}

			}

			return jObj;
		}

		@Override
		protected void onPostExecute(JSONObject resultObj) {

			if (dialog != null) {
				dialog.cancel();
			}

			// A cancelled task or a null result changes nothing after the dialog is closed.
			if (!isCancelled() && resultObj != null) {
				try {

					if (mLoginRequestType == LoginRequestType.REQUEST_MEMBER_POINTS_BALANCE) {
						if (resultObj.getString("status").equalsIgnoreCase("success")) {
							// The stored time is the server's points time shifted by the gap
							// between the device clock and the server's current time, so the timer
							// can measure against the device clock: server points 1000, server now
							// 5000, device now 8000 gives 4000, and at device time 8000 the label
							// shows 4000 ms, matching the server's 5000 − 1000.
							Util.storePreference(getActivity(), "pointsTimestamp", "" + (resultObj.getLong("pointsTimestamp") + (System.currentTimeMillis() - resultObj.getLong("currentTimestamp"))));

							Util.loggedInClubMember.setPointsBalance(resultObj.getString("points"));
							DatabaseHelper.getInstance(getActivity()).getClubMemberDAO().update(Util.loggedInClubMember);
							MenuFragment.onLoginStatusChanged(true);

						} else {
							Util.showDialog(getActivity(), getResources().getString(R.string.login_fragment_dialog_title), resultObj.getString("message"), android.R.drawable.ic_dialog_alert);
						}

						// Runs whether or not the refresh succeeded, redrawing the success view
						// and restarting the timer from the stored time.
						loadLoginSuccess();

					} else if (resultObj.getString("status").equalsIgnoreCase("error") && resultObj.has("message")) {

						// Only login reaches here, because refresh results are handled above; an
						// error status with a message shows fixed help text instead of the
						// server's message, and one APP_ID gets a version with a contact number.
						if(RalveNiaActivity.portingValues.APP_ID.equals("au.net.iapps.clubs.4138bbeb-97b8-46d2-9156-cc2365da9e63")){
							Util.showDialog(getActivity(), getResources().getString(R.string.login_fragment_dialog_title), "If you are having problems logging in please contact Club Reception on (02) 5550 0100", android.R.drawable.ic_dialog_alert);
						}else{
							Util.showDialog(getActivity(), getResources().getString(R.string.login_fragment_dialog_title), "If you are having problems logging in please contact Club Reception", android.R.drawable.ic_dialog_alert);
						}

					} else if (mLoginRequestType == LoginRequestType.REQUEST_LOGIN) {
						// memberInfo arrives as a string holding JSON, so it is parsed a second
						// time; the points time is stored only when both timestamps are present,
						// using the same offset as a refresh.
						JSONObject memberInfoObj = new JSONObject(resultObj.getString("memberInfo"));

						if (memberInfoObj.has("pointsTimestamp") && memberInfoObj.has("currentTimestamp")) {
							String pointsTimestamp = "" + (memberInfoObj.getLong("pointsTimestamp") + (System.currentTimeMillis() - memberInfoObj.getLong("currentTimestamp")));
							Util.storePreference(getActivity(), "pointsTimestamp", pointsTimestamp);
						}

						// A new LoginFragment replaces this one, and its onResume chooses form or
						// success view from Util.loggedInClubMember.
						DetailsFragment.getInstance().replaceFragment(new LoginFragment(), null);

						MenuFragment.onLoginStatusChanged(true);

					}
				} catch (Exception e) {
					// A missing key or unparsable reply is only logged; the dialog is already
					// closed and the view is left as it was.
					Log.e(getClass().getName(), "Unable to parse json response");
					e.printStackTrace();
				}
			}
		}
	}
}
