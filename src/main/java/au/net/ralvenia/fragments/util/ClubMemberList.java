/*
 * Shows a dialog listing club members, one row per member with its server id and email; tapping a
 * row closes the dialog and hands that member's server id to the login fragment. setClubMembers
 * must run before the dialog's activity is created, because the adapter built in onActivityCreated
 * reads mClubMembers directly. Each row carries the member's server id as its view tag, which
 * onItemClick reads back.
 */
package au.net.ralvenia.fragments.util;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.net.ralvenia.R;
import au.net.ralvenia.db.table.ClubMember;
import au.net.ralvenia.fragments.GetPasswordFragment;

import java.util.ArrayList;

public class ClubMemberList extends DialogFragment implements AdapterView.OnItemClickListener {

	private GetPasswordFragment mLoginFragment;
	private ArrayList<ClubMember> mClubMembers;
	private ListView mListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle("Select ClubMember");
		View view = inflater.inflate(R.layout.login_club_member_list, container, false);
		
		mListView = (ListView)view.findViewById(R.id.loginClubMemberListView);
		mListView.setOnItemClickListener(this);
		
		return view;
	}
	
	/**
	 * The context argument is not used. The list and fragment are only stored here; a null list
	 * fails later, when the adapter is built or counted.
	 */
	public void setClubMembers(Context activity,  ArrayList<ClubMember> clubMembers, GetPasswordFragment loginFragment) {
		mLoginFragment = loginFragment;
		this.mClubMembers = clubMembers;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is set here rather than in onCreateView, so the activity is available for
		// inflating rows.
		ClubMemberAdapter clubMemberAdapter = new ClubMemberAdapter(getActivity());
		mListView.setAdapter(clubMemberAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog is dismissed before the login fragment is told, so the dialog is already
		// closing when the callback runs.
		dismiss();
		// The tag is the value getView stored from getServerId for this row, so no lookup into
		// mClubMembers is needed.
		mLoginFragment.onClubMemberSelectedFromList((Long)view.getTag());
	}
	
	private class ClubMemberAdapter extends  ArrayAdapter<ClubMember> {

		public ClubMemberAdapter(Context context) {
			super(context, R.layout.login_club_member_list_row, mClubMembers);
		}
		
		@Override
		public int getCount() {
			// The count comes straight from the member list, so the list's current size is what
			// the ListView shows.
			return mClubMembers.size();
		}

		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ClubMember clubMember = mClubMembers.get(position);
			// A recycled row is reused as is, and only its text and tag are overwritten below.
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.login_club_member_list_row, parent,false);
			}
			((TextView)view.findViewById(R.id.loginClubMemberListRowMemberId)).setText(""+clubMember.getServerId());
			((TextView)view.findViewById(R.id.loginClubMemberListRowMemberEmail)).setText(clubMember.getEmail());
			// This tag is what onItemClick passes on as the selected member's id.
			view.setTag(clubMember.getServerId());
			return view;
		}
	}
	
}
