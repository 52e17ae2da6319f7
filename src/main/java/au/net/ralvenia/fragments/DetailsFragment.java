package au.net.ralvenia.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.customviews.ActionBar;

public class DetailsFragment extends Fragment implements ActionBar.ActionBarListener{
	
	private MainScreenFragment mMainScreenFragment;

	private ActionBar mActionbar;	
	/**
	 * Holds the instance whose view was created last; getInstance returns null until some
	 * DetailsFragment has run onCreateView.
	 */
	private static DetailsFragment me;
	private Boolean useChildManager = false;
	
	public static DetailsFragment getInstance(){
		return me;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate( R.layout.fragment_detail, container, false );
		
		me = this;
		
		// The action bar is looked up in the parent manager first and, if absent there, in the
		// child manager. useChildManager is set whenever the parent lookup misses.
		mActionbar = (ActionBar) getFragmentManager().findFragmentById(R.id.fragmentdetailActionbar);
		if(mActionbar == null) {
			mActionbar = (ActionBar) getChildFragmentManager().findFragmentById(R.id.fragmentdetailActionbar);
			useChildManager = true;
		}
		
		mActionbar.setItemsVisibility(true, true, false);
		mActionbar.setActionBarListener(this);
		
		// Consume all touch events on the detail container
		view.findViewById(R.id.detailFragmentContainer).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so taps on empty parts of the container
				// never reach views stacked underneath it.
				return true;
			}
		});
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public void setMainScreenFragment(MainScreenFragment mainScreenFragment){
		this.mMainScreenFragment = mainScreenFragment;
	}
	
	@Override
	public void onLeftNavigationItemClicked() {
		mMainScreenFragment.showMenuAnimation();
	}
	
	@Override
	public void onRightNavigationItemClicked(){
		mMainScreenFragment.showFilterAnimation();
	}
	
	public void addFragment(Fragment fragment,  String backStackString){
		
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		
		// Hides the fragment now shown instead of removing it, so it stays in the manager and
		// popping the back stack shows it again.
		Fragment shownFragment = getFragmentManager().findFragmentById(R.id.fragmentDetailsItemContainer);
		if(shownFragment != null)
			trans.hide(shownFragment);
		
		mActionbar.setItemsVisibility(true,false,true);
		
		trans.addToBackStack(backStackString);
		trans.add(R.id.fragmentDetailsItemContainer, fragment,backStackString);
		trans.commit();
		// RalveNiaActivity.fragments mirrors each push, and popCurrentFragment drops its last
		// entry, so the two must change together.
		RalveNiaActivity.fragments.add(fragment);
	}
	
	public void replaceFragment(Fragment fragment,  String backStackString){
		
		FragmentTransaction trans = getFragmentManager().beginTransaction();

		trans.replace(R.id.fragmentDetailsItemContainer, fragment,backStackString);
		
		// A null tag leaves the replace off the back stack, but the fragment is still appended to
		// RalveNiaActivity.fragments.
		if(backStackString != null)
		trans.addToBackStack(backStackString);
		
		trans.commit();
		
		RalveNiaActivity.fragments.add(fragment);
	}
	
	public ActionBar  getActionBar(){		
		return mActionbar;
	}
	public void popCurrentFragment(){
		FragmentManager fragManager = getFragmentManager();
		 // The pop runs immediately, so the manager's state is already updated when the list entry
		 // is removed below; with nothing to pop, the list keeps its entries.
		 if(fragManager.getBackStackEntryCount() > 0){
			fragManager.popBackStackImmediate();
			if(RalveNiaActivity.fragments.size()>0)
				RalveNiaActivity.fragments.remove(RalveNiaActivity.fragments.size()-1);
		 }
		getCurFragment();
	}
	
	public Fragment getCurFragment()
	{
		// Needs at least one entry in RalveNiaActivity.fragments, because get(size - 1) on an
		// empty list throws.
		Fragment fragment = RalveNiaActivity.fragments.get(RalveNiaActivity.fragments.size() - 1);
		System.out.println("Current Fragment : "+fragment);
		return fragment;
	}

}
