/*
 * Lets a club member ask for their password by giving a member number, postcode and date of birth.
 * A click first checks that no field is blank, then a background task looks the member up on the
 * server. If the lookup yields exactly one member, the task asks the server to send that member's
 * password straight away. Otherwise a ClubMemberList dialog is shown, and the chosen id comes back
 * through onClubMemberSelectedFromList, which starts a second task. Both paths end in
 * onPostExecute, which shows a contact message for an error status and a success dialog for
 * anything else.
 */
package au.net.ralvenia.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.customviews.ActionBar;
import au.net.ralvenia.db.table.ClubMember;
import au.net.ralvenia.fragments.util.ClubMemberList;
import au.net.ralvenia.fragments.util.ClubsTouchListener;
import au.net.ralvenia.network.ServerRequestHandler;
import au.net.ralvenia.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPasswordFragment extends Fragment implements ActionBar.ActionBarListener, View.OnClickListener {

	private EditText metMemberNumber;
	private EditText metPostCode;
	private EditText metDateofBirth;
	private Button mbtnGetPassword;

	private View mFragmentView;

	/**
	 * Holds the most recent task. A new instance is built for every request, because an AsyncTask
	 * can be executed only once.
	 */
	private LoginAsyncTask mLoginAsyncTask;
	private ActionBar mActionbar;

	private LinearLayout mLoginControlContainer;
	private LinearLayout mLoginSuccessContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_get_password, null, false);

		mLoginControlContainer = (LinearLayout) view.findViewById(R.id.fragmentLoginLoginViewContainer);
		mLoginSuccessContainer = (LinearLayout) view.findViewById(R.id.fragmentLoginSuccessViewContainer);

		metMemberNumber = (EditText) view.findViewById(R.id.fragmentGetPasswordetGetPasswordMemberNumber);
		metPostCode = (EditText) view.findViewById(R.id.fragmentGetPasswordetPostCode);
		metDateofBirth = (EditText) view.findViewById(R.id.fragmentGetPasswordetDateOfBirth);
		mbtnGetPassword = (Button) view.findViewById(R.id.fragmentGetPasswordbtnGetPassword);

		metMemberNumber.requestFocus();
		mbtnGetPassword.setOnClickListener(this);
		mbtnGetPassword.setOnTouchListener(new ClubsTouchListener(mbtnGetPassword, Util.club.getActiveButtonTextColor(), Util.club.getInactiveButtonTextColor(), Util.club.getLargeButtonActive(), Util.club.getLargeButtonInactive()));
		metDateofBirth.setOnClickListener(this);

		mFragmentView = view;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar belongs to the DetailsFragment singleton. It is re-set on every resume so
		// that it shows this screen's title and reports its navigation clicks to this fragment.
		mActionbar = DetailsFragment.getInstance().getActionBar();
		mActionbar.setItemsText(null, getResources().getString(R.string.login_fragment_actionbar_title), null);
		mActionbar.setActionBarListener(this);
	}

	@Override
	public void onLeftNavigationItemClicked() {
		MainScreenFragment.getInstance().showMenuAnimation();
	}

	@Override
	public void onRightNavigationItemClicked() {

	}

	@Override
	public void onClick(View v) {
		if (v == mbtnGetPassword) {
			// The two arrays are parallel: each field is paired with the message at the same
			// index. Validation stops at the first blank field, so at most one dialog appears.
			if (validateTextFields(new EditText[] { metMemberNumber, metPostCode, metDateofBirth }, new int[] { R.string.login_fragment_validation_empty_membername, R.string.login_fragment_validation_empty_postcode, R.string.login_fragment_validation_empty_date_of_birth })) {
				// The lookup runs with no member ids; ids are only passed for the follow-up
				// password request.
				mLoginAsyncTask = new LoginAsyncTask(LoginRequestType.REQUEST_LOOKUP_MEMBER);
				mLoginAsyncTask.execute();
			}
		} else if (v == metDateofBirth) {

			// The picker always opens on today's date, not on the date already in the field.
			Calendar cal = Calendar.getInstance();
			DatePickerDialog datePicker = new DatePickerDialog(getActivity(), dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			datePicker.show();
		}
	}

	// Set the date selected to text field
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			String[] months = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
			// monthOfYear is zero-based, so picking 5 March 1980 gives index 2 and the text "Mar
			// 5, 1980". doInBackground later parses this text with the "MMM dd, yyyy" pattern.
			metDateofBirth.setText(months[monthOfYear] + " " + dayOfMonth + ", " + year);
		}
	};

	/**
	 * Returns true only when every field has non-whitespace text. A field holding only spaces
	 * counts as empty, gets focus and shows its paired message.
	 */
	private boolean validateTextFields(EditText[] editTexts, int[] errorTextIds) {

		for (int i = 0; i < editTexts.length; i++) {
			if (editTexts[i].getText().toString().trim().length() <= 0) {
				editTexts[i].requestFocus();
				Util.showDialog(getActivity(), getResources().getString(R.string.login_fragment_validiation_title), getResources().getString(errorTextIds[i]), android.R.drawable.ic_dialog_alert);
				return false;
			}
		}

		return true;
	}

	/**
	 * The Long parameters are member ids, read only by the REQUEST_PIN branch. The result is a
	 * server response, or null when there is nothing to show.
	 */
	private class LoginAsyncTask extends AsyncTask<Long, Void, JSONObject> {

		private ProgressDialog dialog;
		private LoginRequestType mLoginRequestType;

		public LoginAsyncTask(LoginRequestType loginRequestType) {
			this.mLoginRequestType = loginRequestType;
		}

		@Override
		protected void onPreExecute() {
			// Only the points-balance type gets the short "Refreshing" text; every other type
			// shows the password-request title and message.
			if (mLoginRequestType == LoginRequestType.REQUEST_MEMBER_POINTS_BALANCE) {
				dialog = ProgressDialog.show(getActivity(), null, "Refreshing");
			} else {
				dialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.login_fragment_dialog_title), getResources().getString(R.string.login_fragment_dialog_message_requesting_password));
			}
			// Non-cancelable, so the user cannot dismiss the progress dialog while the request is
			// in flight.
			dialog.setCancelable(false);

		}

		@Override
		protected JSONObject doInBackground(Long... memberIds) {
			// Both connectivity checks run before any field is read. If either fails, a dialog is
			// shown and null is returned, so onPostExecute only closes the progress dialog.
			if (!RalveNiaActivity.isNetworkAvailable()) {
				Util.showDialog(getActivity(), getResources().getString(R.string.login_fragment_dialog_title), getResources().getString(R.string.network_not_available), android.R.drawable.ic_dialog_alert);
				return null;
			}

			if (!ServerRequestHandler.getInstance().isServerReachable()) {
				Util.showDialog(getActivity(), getResources().getString(R.string.login_fragment_dialog_title), getResources().getString(R.string.network_server_not_reachable), android.R.drawable.ic_dialog_alert);
				return null;
			}

			ArrayList<ClubMember> clubMembers;
			if (mLoginRequestType == LoginRequestType.REQUEST_LOOKUP_MEMBER) {
				String membershipNo = metMemberNumber.getText().toString();
				String postCode = metPostCode.getText().toString();
				try {
					// US locale and GMT make the date parse to midnight UTC of the picked day,
					// whatever the device settings are. A single-digit day such as "Mar 5, 1980"
					// still parses, because the width of "dd" is ignored when parsing numbers.
					SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
					formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
					long dob = formatter.parse(metDateofBirth.getText().toString()).getTime();

					JSONObject jsonResponse = ServerRequestHandler.getInstance().lookupMember(membershipNo, dob, postCode);
					// An error status is handed straight to onPostExecute, which shows the contact
					// message.
					if (jsonResponse.getString("status").equalsIgnoreCase("error")) {
						return jsonResponse;
					}

					clubMembers = getClubMemberFromLookUpMemberResponse(jsonResponse);

					// With exactly one match, the password is requested at once for that member's
					// server id, and this response becomes the task's result.
					if (clubMembers.size() == 1)
						return ServerRequestHandler.getInstance().sendPasswordAndIdForMember(clubMembers.get(0).getServerId());

					// Any other count, including zero, shows the selection dialog, and the task
					// returns null. The password request then comes later from
					// onClubMemberSelectedFromList.
					ClubMemberList clubMemberList = new ClubMemberList();
					clubMemberList.setClubMembers(getActivity(), clubMembers, GetPasswordFragment.this);
					clubMemberList.show(getFragmentManager(), "ClubMemberList");

				} catch (Exception e) {
					// A parse failure on typed date text, a JSON error or a failure in a server
					// call ends here, and the task returns null with nothing shown.
					e.printStackTrace();
				}
			} else if (mLoginRequestType == LoginRequestType.REQUEST_PIN) {
				return ServerRequestHandler.getInstance().sendPasswordAndIdForMember(memberIds[0]);
			}
			return null;
		}

		/**
		 * Receives the lookup's error response or the password request's response. Null means
		 * there is nothing to show.
		 */
		protected void onPostExecute(JSONObject jsonResponse) {
			// The progress dialog is closed before the cancellation check, so it never stays up
			// after the task ends.
			if (dialog != null)
				dialog.cancel();

			if (isCancelled()) {
				return;
			}

			try {

				if (jsonResponse != null) {
					// The comparison ignores case. A response without a "status" key throws a
					// JSONException, which is caught and logged below.
					if (jsonResponse.getString("status").equalsIgnoreCase("error")) {

						// The contact text shown depends on whether the configured app id equals
						// this fixed value.
						if (RalveNiaActivity.portingValues.APP_ID.equals("YOUR_CLUB_APP_ID")) {
							Util.showDialog(getActivity(), getResources().getString(R.string.login_fragment_dialog_title), "If you are having problems logging in please contact Club Reception on (02) 5550 0100", android.R.drawable.ic_dialog_alert);
						} else {
							Util.showDialog(getActivity(), getResources().getString(R.string.login_fragment_dialog_title), "If you are having problems logging in please contact Club Reception", android.R.drawable.ic_dialog_alert);
						}
					} else {
						// Any status other than "error" counts as success here.
						new AlertDialog.Builder(GetPasswordFragment.this.getActivity()).setTitle(getResources().getString(R.string.login_fragment_dialog_request_pin_success_title)).setMessage(getResources().getString(R.string.login_fragment_dialog_request_pin_success_message)).setPositiveButton("OK", null).show();
					}
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "Unable to parse json response");
				e.printStackTrace();
			}
		}
	}

	/**
	 * A "bestMatch" entry takes precedence: when it is present, the result is that one member and
	 * "otherMatches" is ignored. Without a "searchResult", the list comes back empty, which sends
	 * the caller to the selection dialog.
	 */
	private ArrayList<ClubMember> getClubMemberFromLookUpMemberResponse(JSONObject jsonResponse) throws JSONException {
		ArrayList<ClubMember> clubMembers = new ArrayList<ClubMember>();
		if (jsonResponse.has("searchResult")) {
			JSONObject jsonSearchResult = jsonResponse.getJSONObject("searchResult");
			if (jsonSearchResult.has("bestMatch")) {
				ClubMember bestMember = new ClubMember();
				bestMember.loadFromJSON(jsonSearchResult.getJSONObject("bestMatch"));
				clubMembers.add(bestMember);
			} else if (jsonSearchResult.has("otherMatches")) {
				JSONArray otherMatchesArray = jsonSearchResult.getJSONArray("otherMatches");
				for (int i = 0; i < otherMatchesArray.length(); i++) {
					ClubMember member = new ClubMember();
					member.loadFromJSON(otherMatchesArray.getJSONObject(i));
					clubMembers.add(member);
				}
			}
		}

		return clubMembers;
	}

	/**
	 * Called once a member is picked from the list. It starts a REQUEST_PIN task whose first
	 * parameter is the chosen id.
	 */
	public void onClubMemberSelectedFromList(Long clubMemberId) {
		mLoginAsyncTask = new LoginAsyncTask(LoginRequestType.REQUEST_PIN);
		mLoginAsyncTask.execute(clubMemberId);
	}

	/**
	 * The task's type selects the progress dialog text and which branch of doInBackground runs.
	 */
	public enum LoginRequestType {
		REQUEST_LOGIN, REQUEST_LOOKUP_MEMBER, REQUEST_PIN, REQUEST_MEMBER_POINTS_BALANCE
	}

	private boolean mIsLoginState = true;

}
