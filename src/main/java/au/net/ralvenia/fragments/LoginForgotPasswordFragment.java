/*
 * Hosts a two-page pager that switches between a password-request page and a login page, keeping a
 * page indicator and two bottom-bar text links in step with the current page. onCreateView builds
 * the pages, tints the bottom bar from the club colour, loads the logo and opens on the login page
 * when a last logged-in user name is stored. Link taps and indicator taps end in setCurPage, which
 * moves the pager and shows only the link to the other page; swipes reach it through the
 * page-change listener. A flag shared by setCurPage and that listener stops a page change made by
 * setCurPage from running setCurPage a second time.
 */
package au.net.ralvenia.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.net.ralvenia.R;
import au.net.ralvenia.customviews.PageIndicatorView;
import au.net.ralvenia.fragments.util.FragmentStatePagerAdapter;
import au.net.ralvenia.preloadedimages.ImageNames;
import au.net.ralvenia.util.Util;

import java.util.ArrayList;

/**
 * LoginForgotPasswordFragment class handles displaying forgot password fragment and login fragment based on configuration.
 */
public class LoginForgotPasswordFragment extends Fragment implements View.OnClickListener, PageIndicatorView.onPageIndicatorClickListener {

	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private TextView mtvLogin, mtvGetPassword;
	ViewPager mViewPager;
	PageIndicatorView mPageIndicatorView;
	/**
	 * isPageSelectionSetByCallback is true when the page is selected by callBack.
	 */
	private boolean mIsPageSelectionSetByCallback = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_login_get_password, container, false);
		if(Util.club.getTintColor()!=null){
			// Color.parseColor needs a leading '#', which is added to the club tint value here;
			// with no tint the layout's own background is kept.
			view.findViewById(R.id.fragmentLoginGetPasswordBottomBar).setBackgroundColor(Color.parseColor("#"+Util.club.getTintColor()));
		}

		mPageIndicatorView = (PageIndicatorView) view.findViewById(R.id.fragmentLoginGetPasswordPageIndicator);
		mPageIndicatorView.setOnPageIndicatorClickListener(this);
		mtvLogin = (TextView) view.findViewById(R.id.fragmentLoginGetPasswordtvLogin);
		mtvLogin.setOnClickListener(this);
		mtvGetPassword = (TextView) view.findViewById(R.id.fragmentLoginGetPasswordtvGetPassword);
		mtvGetPassword.setOnClickListener(this);

		Util.loadImageWithDefault(new String[] { Util.club.getClubLogo(), ImageNames.CLUB_LOGO.getImageName() }, new View[] { (ImageView) view.findViewById(R.id.fragmentLoginGetPasswordivLogo) });

		mViewPager = (ViewPager) view.findViewById(R.id.fragmentLoginGetPasswordViewPager);
		// Page order matters: index 0 is GetPasswordFragment and index 1 is LoginFragment, and
		// setCurPage, onClick and the indicator all rely on it. The list is a field, filled anew
		// each time onCreateView runs.
		fragments.clear();
		fragments.add(new GetPasswordFragment());
		fragments.add(new LoginFragment());
		
		// The indicator's page count comes from the list size, two here.
		mPageIndicatorView.setNumberOfPages(fragments.size());
		
		// The adapter reads the fragments field directly, so the list must be filled before this
		// line.
		mViewPager.setAdapter(new LoginPagerAdapter(getFragmentManager()));

		// A stored user name, written by LoginFragment on logout, opens the login page at once;
		// the indicator and links are set by hand because the page-change listener is attached
		// only below, so no page-selected callback reaches them.
		String userName = Util.getPreference(getActivity(), "lastLoggedInUser", "");
		if (userName.length() > 0) {
			mViewPager.setCurrentItem(1);
			mPageIndicatorView.onPageChanged(1);
			mtvLogin.setVisibility(View.INVISIBLE);
			mtvGetPassword.setVisibility(View.VISIBLE);

		}
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				mPageIndicatorView.onPageChanged(position);
				
				// When setCurPage caused this change it has already set the links, so the flag is
				// read once and cleared; a swipe leaves it false and goes through setCurPage to
				// update the links.
				if (!mIsPageSelectionSetByCallback) {
					setCurPage(position);
				}
				mIsPageSelectionSetByCallback = false;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		return view;
	}

	/**
	 * Moves the pager to page 0 or 1 and shows only the link that leads to the other page; for any
	 * other number only the flag changes.
	 */
	private void setCurPage(int page) {
		
		// The page shown already brings no page-selected event to clear the flag.
		mIsPageSelectionSetByCallback = page != mViewPager.getCurrentItem();
		
		switch (page) {
		case 0:
			mViewPager.setCurrentItem(0);
			mtvGetPassword.setVisibility(View.INVISIBLE);
			mtvLogin.setVisibility(View.VISIBLE);
			break;
		case 1:
			mViewPager.setCurrentItem(1);
			mtvLogin.setVisibility(View.INVISIBLE);
			mtvGetPassword.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	
	@Override
	public void onClick(View v) {
		// The login link leads to page 1 and the get-password link to page 0.
		if (v.getId() == R.id.fragmentLoginGetPasswordtvLogin) {
			setCurPage(1);
		} else if (v.getId() == R.id.fragmentLoginGetPasswordtvGetPassword) {
			setCurPage(0);
		}
	}
	

	/**
	 * Serves the fragments list by index, so the list order decides which page each position
	 * shows.
	 */
	private class LoginPagerAdapter extends FragmentStatePagerAdapter {
		public LoginPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
	}

	/**
	 * Indicator taps take the same path as link taps, so pager, links and flag stay consistent.
	 */
	@Override
	public void onPageIndicatorClicked(int page) {
		setCurPage(page);
	}
}
