/*
 * Builds and drives a club app's side menu: a sectioned table whose first, headerless section
 * holds fixed rows (login, club info, events, promotions, RESPONSIPLAY, wallet), followed by
 * optional dining and facilities sections built from restaurant records and a preferences section
 * with settings. The fragment is the ClubsTableView's data source and click listener, and a row
 * selection replaces the fragment shown by DetailsFragment. The static field me points at the live
 * instance so the static entry points (reloadMenu, reloadFromWallet and the promotion loaders) can
 * reach it, which means onCreateView must have run before any of them is called. reloadMenu builds
 * the menu on a background thread with LoadMenuItemsAsyncTask and hands it to the table in
 * onPostExecute. Rows whose icons are not on disk queue JSON descriptors that
 * ListItemIconDownloader fetches once the last row is drawn, and onIconDownloaded puts each
 * fetched icon into its row.
 */
package au.net.ralvenia.fragments;

import android.app.Fragment;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.customcontrols.ClubsTableView;
import au.net.ralvenia.datasource.MenuItem;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.BasicItem;
import au.net.ralvenia.db.table.Club;
import au.net.ralvenia.db.table.Event;
import au.net.ralvenia.db.table.Promotion;
import au.net.ralvenia.db.table.Restaurant;
import au.net.ralvenia.fragments.util.ListItemIconDownloader;
import au.net.ralvenia.fragments.util.PromotionUtil;
import au.net.ralvenia.preloadedimages.ImageNames;
import au.net.ralvenia.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends Fragment implements ClubsTableView.ClubsTableViewDataSource,ClubsTableView.ClubsTableViewListener,ListItemIconDownloader.onIconDownloadedCallback {
	
	/**
	 * Set in onCreateView; every table call in this class goes through it.
	 */
	ClubsTableView clubsTableView ;
	/**
	 * Set through setMainScreenFragment; didSelectRowAtSection calls showDetailAnimation on it, so
	 * it must be set before any row is tapped.
	 */
	MainScreenFragment mMainScreenFragment ;
	/**
	 * One entry per section, each holding its rows in menuItemsList; index 0 is the headerless
	 * first section. setupMenuItems replaces the whole list rather than editing it.
	 */
	ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	/**
	 * Descriptors carrying entity, serverId and url, plus the section and row that
	 * viewAtSectionRow adds, so the download callback can find the row.
	 */
	ArrayList<JSONObject> downloadableImages = new ArrayList<JSONObject>();
	/**
	 * Only one downloader runs at a time: a running one is cancelled before a new one starts and
	 * when the view is destroyed.
	 */
	ListItemIconDownloader listIconDownloader;
	/**
	 * holds reference of the last selected item to set the highlight backgroundcolor for the row
	 */
	/**
	 * Basically it holds the 'lastSelectedRow' details, If the current row and section numbers not equal to the 'lastSelectedSection' and 'lastSelectedRow'
	 * then it loads the corresponding fragment
	 */
	int lastSelectedSection = -1;
	int lastSelectedRow = -1;
	/**
	 * Row index of PROMOTIONS_ROW in section 0, written while that row is drawn.
	 * getNumberOfSections resets it to 0, and updatePromotionCount treats 0 as having no
	 * promotions row.
	 */
	int promotionRow = -1;
	/**
	 * Row index of WALLET_ROW in section 0; like promotionRow, it is reset on each redraw and read
	 * by showPromotion.
	 */
	int walletRow = -1;
	/**
	 * Holds the position of the selected index from previous screen
	 */	
	private static int currentlySecectedIndex;

	/**
	 * to hold the reference of the 'MenuFragment' to call it from the static 'reloadMenu' method
	 */
	private static MenuFragment me;
	/**
	 * Forces setSelectedSectionRow and didSelectRowAtSection to repaint even when the row is
	 * unchanged; the next selection clears it.
	 */
	private boolean isReloadFromWallet = false;
	private static Promotion currentlyShownPromotion;
	/**
	 * When isAppLaunchedFromNotification is set, setupMenuItems selects the promotions row and
	 * onPostExecute opens this promotion, then clears the flag.
	 */
	public static long notificationBarPromotionId;
	public static boolean isAppLaunchedFromNotification;
	
	/**
	 * Acts only when the wallet has become empty. It removes the view at the current selection and
	 * selects row 1 when login is supported, otherwise row 0. The fields are assigned before
	 * setSelectedSectionRow is called, so its guard passes only when isFromLocationTargetPromotion
	 * is true.
	 */
	public static void reloadFromWallet(boolean isFromLocationTargetPromotion, int walletRowsCount){
		if(walletRowsCount== 0){
			me.clubsTableView.removeViewBySectionAndRow(me.lastSelectedSection, me.lastSelectedRow);
			me.isReloadFromWallet = isFromLocationTargetPromotion;
			me.lastSelectedSection = 0;
			me.lastSelectedRow = (Util.club.getSupportsLogin())?1:0;
			me.setSelectedSectionRow(me.lastSelectedSection, me.lastSelectedRow);
		}
	}
	
	/**
	 * Looks in PromotionUtil's cache first. On a miss it reads the promotion from the database,
	 * adds it to the cache and re-sorts the cache; if neither source has it, the method returns
	 * silently. The promotion is then unhidden and shown in the wallet or the promotions view,
	 * depending on whether it is consumable. Failures are logged.
	 */
	public static void loadProimotionByServerId(long promotionServerId){
		try {
			Promotion promotion = PromotionUtil.getByServerId(promotionServerId);
			currentlyShownPromotion = promotion;
			if(promotion == null){
				promotion = DatabaseHelper.getInstance(null).getPromotionDAO().getByServerID(promotionServerId, false);
				if(promotion == null){
					return;
				}
				PromotionUtil.mPromotions.add(promotion);
				PromotionUtil.SortPromotions(PromotionUtil.mPromotions);
			}
			promotion.setHidden(false);
			me.showPromotion(promotion.getConsumable(),promotionServerId);
		} catch (Exception e) {
			Log.e(me.getClass().getName(), "Unable to load locationtargeted promotions");
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the matching count, then shows the promotion. A consumable triggers a full reload,
	 * and the other kind edits the promotions row in place. A promotion missing from the cache
	 * throws when getConsumable is called, and that exception is caught and logged.
	 */
	public static void onLocationTargetedPromotionLocationUpdate(boolean isEntering, long promotionServerId, String type) {
		try {
			Promotion promotion = PromotionUtil.getByServerId(promotionServerId);
			if(promotion.getConsumable()){
				me.updateWalletCount();
			}else{
				me.updatePromotionCount();
			}
			me.showPromotion(promotion.getConsumable(),promotionServerId);
		} catch (Exception e) {
			Log.e(me.getClass().getName(), "Unable to load locationtargeted promotions");
			e.printStackTrace();
		}
	}

	/**
	 * Reloading redraws the login row with the member's name and points or the login prompt, and
	 * recounts the promotions and the wallet.
	 */
	public static void onLoginStatusChanged(boolean isLoggedIn) {
		me.updateWalletCount();
	}

	
	/**
	 * While a load task is pending, the request is kept and one more load runs after it. Does
	 * nothing when there is no activity. The task is created and executed on the UI thread, as
	 * AsyncTask requires.
	 */
	public static void reloadMenu(){
		// A non-null task means a build has not yet finished its background work.
		if(loadMenuItemsTask!=null){
			isReloadRequested = true;
		}else if(RalveNiaActivity.getActivity()!=null){
			RalveNiaActivity.getActivity().runOnUiThread(new Runnable() {
					@Override
				public void run() {
					// The club info page is refreshed together with the menu.
					Fragment curFragment = DetailsFragment.getInstance().getCurFragment();
					if(curFragment instanceof ClubInfoFragment){
						((ClubInfoFragment) curFragment).reloadClubInfo();
					}
					// The task field is assigned on the UI thread, and doInBackground clears it on
					// the worker thread.
					loadMenuItemsTask= new LoadMenuItemsAsyncTask();
					loadMenuItemsTask.execute();
				}
			});
		}
	}
	
	/**
	 * Non-null from creation until doInBackground ends; reloadMenu uses it as its busy flag.
	 */
	private static LoadMenuItemsAsyncTask loadMenuItemsTask;
	/**
	 * Volatile because reloadMenu may set it from any thread while onPostExecute reads it on the
	 * UI thread.
	 */
	private static volatile boolean isReloadRequested;
	private static class LoadMenuItemsAsyncTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
		}		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and reads both resources and the database; the table is not
			// touched until onPostExecute.
			me.setupMenuItems();
			// Cleared here, before onPostExecute, so a reloadMenu call made after this point
			// starts a new task instead of only setting isReloadRequested.
			loadMenuItemsTask = null;
			return null;
		}	
		@Override
		protected void onPostExecute(Void result) {
			// Setting the data source again makes the table redraw from the newly built menuItems.
			me.clubsTableView.setTableDataSource(me);			
			if(isAppLaunchedFromNotification){
				me.showPromotion(false,notificationBarPromotionId);
				isAppLaunchedFromNotification = false;
			}
			// A request that arrived during the build gets exactly one more build, however many
			// requests were made.
			if(isReloadRequested){
				isReloadRequested = false;
				reloadMenu();
			}
		}		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, container,false);
		clubsTableView = (ClubsTableView)view.findViewById(R.id.menuTableView);
		clubsTableView.setClubsTableViewClickListener(this);
		// Static entry points reach the fragment through this reference.
		me = this;
		// -1 tells setupMenuItems to choose the default selection on the next build.
		currentlySecectedIndex = -1;
		initializeListHeaderView(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// The first build starts here because reloadMenu needs an activity and setupMenuItems
		// calls getActivity.
		reloadMenu();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if( listIconDownloader != null && listIconDownloader.isAlive()){
			listIconDownloader.cancel(true);
			listIconDownloader = null;
		}
	}

	public void setMainScreenFragment(MainScreenFragment mainScreenFragment) {
		this.mMainScreenFragment = mainScreenFragment;
	}
	
	/**
	 * Fills the logo and club name only when a club is loaded; any error is printed and the header
	 * stays as inflated.
	 */
	public void initializeListHeaderView(View v){
		try {
			if(Util.club!= null){
				ImageView clubLogo = (ImageView)v.findViewById(R.id.menuFragmentClubIcon);
				clubLogo.setBackgroundDrawable(Drawable.createFromPath(Util.clubPreloadedImagePath + "/" + ImageNames.APP_ICON.getImageName()));
				TextView clubTitle =(TextView)v.findViewById(R.id.clubTitle);
				clubTitle.setText(Util.club.getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getNumberOfSections() {
		// The row indexes are zeroed at the start of each redraw and set again as rows with counts
		// are drawn.
		walletRow =0;
		promotionRow = 0;
		return menuItems.size();
	}

	@Override
	public int RowsForSection(int sectionNumber) {
		MenuItem parentMenu = menuItems.get(sectionNumber);
		ArrayList<MenuItem> menuItemsInEachSection = parentMenu.menuItemsList;
		return menuItemsInEachSection.size();
		
	}

	@Override
	public boolean isSectionHavingHeaderView(int section) {
		// The first section never has a header, so viewForSectionHeader returns null for it.
		if (section== 0)
			return false;
		return true;
	}

	@Override
	public View viewForSectionHeader(int section, View convertView) {
		View view = null;
		if(section != 0){
			MenuItem menuItem = menuItems.get(section);
			view = LayoutInflater.from(getActivity()
					.getApplicationContext()).inflate(
							R.layout.filter_cell_section, null, false);
			((TextView) view.findViewById(R.id.filterSectionTitle))
					.setText(menuItem.title);
		}
		return view;
	}

	@Override
	public View viewAtSectionRow(int section, int row, View convertView) {
		View view = null;
		// Row 0 of section 0 is the login row only when the club supports login; otherwise it is
		// drawn like any other row.
		if(section == 0 && row == 0 && Util.club.getSupportsLogin()){
			boolean isCurrentlySelectedRow = (section == lastSelectedSection && row == lastSelectedRow);
			view =updateLoginRow(isCurrentlySelectedRow);
		}else{
			view = LayoutInflater.from(getActivity()
					.getApplicationContext()).inflate(
							R.layout.menu_table_row,null);
			MenuItem menu = menuItems.get(section);
			ArrayList<MenuItem> sectionMenuItems = menu.menuItemsList;
			MenuItem currentMenuItem = sectionMenuItems.get(row);
			if(section == lastSelectedSection && row== lastSelectedRow){
				view.setBackgroundColor(getResources().getColor(R.color.menu_fragment_selected_item_backgroundcolor));
			}
			((TextView)view.findViewById(R.id.menuFragmentRowTitle)).setText(currentMenuItem.title);
			if(currentMenuItem.imageUrl != null){
				// For these rows imageUrl holds a drawable resource name, which is resolved to an
				// id in the app package.
				int id = getResources().getIdentifier(currentMenuItem.imageUrl, "drawable", getActivity().getPackageName());
				Drawable drawable = getResources().getDrawable(id);
				((ImageView)view.findViewById(R.id.menuIcon1)).setImageDrawable(drawable);
			}else if(currentMenuItem.downloadableImageDetails!= null){
				// Queues the icon for download. JSONObject does not override equals, so the loop
				// skips only the same descriptor object queued on an earlier redraw.
				try {
					currentMenuItem.downloadableImageDetails.put("section", section);
					currentMenuItem.downloadableImageDetails.put("row", row);
					boolean isExist = false;
					for(int i=0; i<downloadableImages.size(); i++){
						if(currentMenuItem.downloadableImageDetails.equals(downloadableImages.get(i))){
							isExist = true;
							break;
						}
					}
					if(!isExist){
						downloadableImages.add(currentMenuItem.downloadableImageDetails);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(currentMenuItem.iconLocalPath!= null){
				Util.loadImageFromFile(new String[]{currentMenuItem.iconLocalPath}, new View[]{view.findViewById(R.id.menuIcon1)});
			}else{
				((ImageView)view.findViewById(R.id.menuIcon1)).setImageResource(R.drawable.clubinfo);
			}
			// Count badge. Its left margin is width − SLIDE_DETAIL_COLLAPSED_WIDTH − 20 per digit
			// − 25; for example, a count of 12 on a 720-pixel display gives 655 −
			// SLIDE_DETAIL_COLLAPSED_WIDTH.
			if(currentMenuItem.itemCount != null ){
				int length = currentMenuItem.itemCount.toString().length();
				System.out.println("Lenth of the count value is "+length);
				TextView countView = (TextView)view.findViewById(R.id.count);
				countView.setText(String.valueOf(currentMenuItem.itemCount));
				countView.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				int leftMargin = (getCurrentDeviceDisplayWidth() - MainScreenFragment.SLIDE_DETAIL_COLLAPSED_WIDTH - (length*20)) - 25;
				params.setMargins(leftMargin, 10, 0, 0);
				countView.setLayoutParams(params);
				// Only rows with a count record their index, and showPromotion and
				// updatePromotionCount rely on these indexes.
				if(currentMenuItem.rowType.equals("PROMOTIONS_ROW")){
					promotionRow = row;
				}else if(currentMenuItem.rowType.equals("WALLET_ROW")){
					walletRow =row;
				}
			}
			// Downloading starts once the last row of the last section is drawn, passing the whole
			// queue. Any running downloader is cancelled first.
			if(downloadableImages.size() > 0 && clubsTableView.getSectionCount() == section+1 && clubsTableView.getRowCountForSection(section)== row+1){
				System.out.println("Downloading images");
				if(listIconDownloader != null){
					listIconDownloader.cancel(true);
				}
				listIconDownloader = new ListItemIconDownloader(getActivity(),downloadableImages,this);
				listIconDownloader.execute();
			}
			
			// if the current row is the last row in the section and it is not the last section then set the visibility of the separator as 'invisible'
			if(sectionMenuItems.size() - 1 == row && section != menuItems.size()-1){
					view.findViewById(R.id.menuFragmentseparator).setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}
	
	/**
	 * When a member is logged in, the row shows the member's name and points balance, positioned
	 * with margins computed from the display width. When no one is logged in, it is drawn as a
	 * plain login row.
	 */
	private View updateLoginRow(boolean isCurrentlySelectedRow) {
		View view;
		if(Util.loggedInClubMember != null){
			view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.loggedin_user_name, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			TextView pointsHeader = (TextView)view.findViewById(R.id.loginUserPointsHeader);
			// The header is placed at width − SLIDE_DETAIL_COLLAPSED_WIDTH − 30 per character of
			// its text.
			int stringLength = pointsHeader.getText().length() * 30;
			int leftMargin = (getCurrentDeviceDisplayWidth() - MainScreenFragment.SLIDE_DETAIL_COLLAPSED_WIDTH - stringLength);
			params.setMargins(leftMargin, 0, 0, 0);
			pointsHeader.setLayoutParams(params);
			RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The name's right margin is width − the header's left margin + 40.
			int rightMargin = getCurrentDeviceDisplayWidth() - leftMargin + 40;
			titleViewParams.setMargins(30, 0, rightMargin, 0);
			view.findViewById(R.id.loginUserName).setLayoutParams(titleViewParams);
			((TextView)view.findViewById(R.id.loginUserName)).setText(Util.loggedInClubMember.getFirstName());
			TextView pointsTextView = (TextView)view.findViewById(R.id.loginUserPoints);
			if(Util.loggedInClubMember.getPointsBalance()!= null){
				pointsTextView.setText(Util.loggedInClubMember.getPointsBalance());				
			}else{
				// A missing balance is shown as "00000".
				pointsTextView.setText("00000");
			}
			RelativeLayout.LayoutParams pointsTextViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The points value is placed at width − SLIDE_DETAIL_COLLAPSED_WIDTH − 35 per
			// character.
			int pointsLength = pointsTextView.getText().length() * 35;
			int pointsViewLeftMargin = (getCurrentDeviceDisplayWidth() - MainScreenFragment.SLIDE_DETAIL_COLLAPSED_WIDTH - pointsLength);
			pointsTextViewParams.setMargins(pointsViewLeftMargin, 0, 0, 0);
			pointsTextView.setLayoutParams(pointsTextViewParams);
		}else{
			view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.menu_table_row,null);
			// When logged out, the row uses the first item of section 0, the login item built in
			// setupMenuItems.
			MenuItem currentMenuItem = menuItems.get(0).menuItemsList.get(0);
			((TextView)view.findViewById(R.id.menuFragmentRowTitle)).setText(currentMenuItem.title);
			int id = getResources().getIdentifier(currentMenuItem.imageUrl, "drawable", getActivity().getPackageName());
			Drawable drawable = getResources().getDrawable(id);
			((ImageView)view.findViewById(R.id.menuIcon1)).setImageDrawable(drawable);
		}
		if(isCurrentlySelectedRow ){
			view.setBackgroundColor(getResources().getColor(R.color.menu_fragment_selected_item_backgroundcolor));
		}
		return view;
	}

	/**
	 * rowType is a String for the fixed rows and a Long restaurant id for dining and facility
	 * rows. Tapping the row that is already selected only slides the detail view in, while a new
	 * row moves the highlight and replaces the detail fragment.
	 */
	@Override
	public void didSelectRowAtSection(int section, int row,View view) {
		MenuItem currentItem = menuItems.get(section).menuItemsList.get(row);
		if(row != -1){
			// The responsiplay row does not change the selected row
			if(currentItem.rowType.equals("RESPONSIPLAY_ROW")){
				
			}else{
				// Selecting the already selected row only shows the detail view
				if(lastSelectedSection != section || lastSelectedRow != row || isReloadFromWallet){
					setSelectedSectionRow(section, row);
					isReloadFromWallet = false;
				}else{
					mMainScreenFragment.showDetailAnimation();
					return;
				}
			}
			// The RESPONSIPLAY branch opens a web view on top of the screen and returns before the
			// detail animation, leaving the highlight where it was.
			if(currentItem.rowType instanceof String){
				if(currentItem.rowType.equals("LOGIN_ROW")){
					if(Util.loggedInClubMember == null){
						DetailsFragment.getInstance().replaceFragment(new LoginForgotPasswordFragment(), null);
					}else{
						DetailsFragment.getInstance().replaceFragment(new LoginFragment(), null);
					}
				}else if(currentItem.rowType.equals("CLUBINFO_ROW")){
					DetailsFragment.getInstance().replaceFragment(new ClubInfoFragment(), null);
				}else if(currentItem.rowType.equals("PROMOTIONS_ROW")){
					showPromotion(false,-1);
				}else if(currentItem.rowType.equals("EVENTS_ROW")){
					DetailsFragment.getInstance().replaceFragment(new EventsFragment(), null);
				}else if(currentItem.rowType.equals("SETTINGS_ROW")){	
					DetailsFragment.getInstance().replaceFragment(new SettingsFragment(), null);
				}else if(currentItem.rowType.equals("RESPONSIPLAY_ROW")){
					WebViewDetailFragment webViewDetailFragment = new WebViewDetailFragment();
					webViewDetailFragment.setClubUrl(Util.club.getResponsiplayUrl());
					RalveNiaActivity.addFragment(getFragmentManager(), webViewDetailFragment, null);
					return;
				}else if(currentItem.rowType.equals("WALLET_ROW")){
					showPromotion(true,-1);
				}
				System.out.println("Thisis is Aminity cls");
			}else if( currentItem.rowType instanceof Long ){
				Long objectId = (Long)currentItem.rowType;
				try {
					Restaurant selectedRestaurant = DatabaseHelper.getInstance(getActivity()).getRestaurantDAO().getById(objectId);
					if(selectedRestaurant != null){
						Fragment curFragment = DetailsFragment.getInstance().getCurFragment();
						if(curFragment instanceof RestaurantDetailsFragment){
							((RestaurantDetailsFragment)curFragment).reloadRestaurant(selectedRestaurant);
						}else{
							RestaurantDetailsFragment restaurantFragment = new RestaurantDetailsFragment();
							restaurantFragment.setRestarunt(selectedRestaurant);
							DetailsFragment.getInstance().replaceFragment(restaurantFragment, null);
						}
						
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				System.out.println("Thisis is restarunt cls pass the restarunt object to the detail view");
			}
			mMainScreenFragment.showDetailAnimation();
		}
	}

	/**
	 * Paints the old row with the normal background and the new row with the highlight, then
	 * records the new row. This runs only when the position changes or isReloadFromWallet is set.
	 */
	private void setSelectedSectionRow(int section, int row){
			if(lastSelectedSection != section || lastSelectedRow != row || isReloadFromWallet){
				clubsTableView.setItemBackgroundColor(lastSelectedSection,lastSelectedRow, getResources().getColor(R.color.menu_fragment_background_color));
				clubsTableView.setItemBackgroundColor(section, row, getResources().getColor(R.color.menu_fragment_selected_item_backgroundcolor));
				lastSelectedSection  = section;
				lastSelectedRow = row;
			}
	}
	
	/**
	 * Highlights the wallet row or the promotions row in section 0, using the indexes recorded
	 * when the rows were drawn. A PromotionFragment already on screen is reloaded instead of being
	 * replaced.
	 */
	public void showPromotion(boolean isConsumable, long selectedPromotionServerId){
		setSelectedSectionRow(0, (isConsumable)?walletRow :promotionRow );
		Fragment curFragment = DetailsFragment.getInstance().getCurFragment();
		if(curFragment instanceof PromotionFragment){
			((PromotionFragment) curFragment).reloadPromotions(isConsumable,selectedPromotionServerId);
		}else{
			PromotionFragment promotionFragment = new PromotionFragment();
			promotionFragment.setConsumable(isConsumable,selectedPromotionServerId);
			DetailsFragment.getInstance().replaceFragment(promotionFragment, null);
		}
	}
		
	/**
	 * It includes the static menu items and also the dynamically loadable menu items
	 */
	public void setupMenuItems(){
		MenuItem loginMenuItem = null;
			try {
				if(Util.club != null){
					Club club = Util.club;
					if(club.getSupportsLogin()){
						loginMenuItem  = new MenuItem(getResources().getString(R.string.menu_fragment_login_rowtitle),
									"loginmenuicon",
									null,
									"LOGIN_ROW",
									null, null);
						// On the first build with login, row 1 is selected rather than the login
						// row; on later builds, a selection on row 0 moves down by one.
						if(currentlySecectedIndex == -1 ){
							lastSelectedRow = 1;
							lastSelectedSection = 0;
							currentlySecectedIndex = 1;
						}else{
							if(lastSelectedRow == 0){
								lastSelectedRow = lastSelectedRow +1;
							}
						}
					}
					else{
						if(currentlySecectedIndex == -1){
							lastSelectedRow = 0;
							lastSelectedSection = 0;
							currentlySecectedIndex = 0;
						}else if(!club.getSupportsLogin() 
								&& lastSelectedSection == 0 ){
							// This reads the previous menu, which is still in menuItems at this
							// point, to see what the old first row was.
							MenuItem curMenuItem = this.menuItems.get(0).menuItemsList.get(0);
							// this is to handle the case if the new club did not support login and previous club was loggedin
							if(lastSelectedRow == 0 && curMenuItem.rowType.equals("LOGIN_ROW") ){
								DetailsFragment.getInstance().replaceFragment(new ClubInfoFragment(), null);
							}
							// otherwise the selected row moves up by one unless the first row is the club info row
							else if(!curMenuItem.rowType.equals("CLUBINFO_ROW")){
								lastSelectedRow = lastSelectedRow -1;
							}

						}
					}
					ArrayList<MenuItem> menuListItem  = new ArrayList<MenuItem>();
					// Built in new lists and handed over once complete, so the table and the icon
					// downloader never read a list while this thread fills it.
					downloadableImages = new ArrayList<JSONObject>();
					ArrayList<MenuItem> newMenuItems = new ArrayList<MenuItem>();
					if(loginMenuItem != null){
						menuListItem.add(loginMenuItem);
					}
					// The club info row appears only when the club's bundle id equals the app id
					// in portingValues.
					if(club.getAppBundleId().equals(RalveNiaActivity.portingValues.APP_ID)){
						menuListItem.add( new MenuItem(getResources().getString(R.string.menu_fragment_clubinfo_rowtitle),
								"clubinfo", null,"CLUBINFO_ROW", null, null));
					}
					List<Event> eventsList = DatabaseHelper.getInstance(getActivity()).getEventDAO().getUnExpiredEvents();
					if(eventsList.size()>0){
						menuListItem.add(new MenuItem(getResources().getString(R.string.menu_fragment_events_rowtitle),
									"events",
									null,
									"EVENTS_ROW",
									eventsList.size(), null));
					}
					ArrayList<BasicItem> promotions= new ArrayList<BasicItem>();
					// The cached promotions are cleared so they are rebuilt from the valid ones,
					// while no other thread reads them.
					synchronized (PromotionUtil.class) {
						PromotionUtil.mPromotions.clear();
						PromotionUtil.loadValidPromotions(false, promotions);
					}
					if(promotions.size() > 0 ){
						// when app is launched from the app notification then set the promotion row to selected
						if(isAppLaunchedFromNotification){
							// The promotions row follows the selected row, or the events row when
							// events exist. For example, with currentlySecectedIndex 1 and events
							// present, row 3 is selected.
							int selectedPromotionRowIndex = ( eventsList.size() >0 )?(currentlySecectedIndex+2): (currentlySecectedIndex+1);
							lastSelectedRow = selectedPromotionRowIndex;
							currentlySecectedIndex = selectedPromotionRowIndex;
							promotionRow = selectedPromotionRowIndex;
						}
						menuListItem.add(new MenuItem(getResources().getString(R.string.menu_fragment_promotions_rowtitle),
									"promotions",
									null,
									"PROMOTIONS_ROW",
									promotions.size(), null));
					}
					if(club.getResponsiplayUrl()!= null ){
						menuListItem.add( new MenuItem(getResources().getString(R.string.menu_fragment_responsiplay_rowtitle),
								"wallet", null,"RESPONSIPLAY_ROW", null, null));
					}
					// The wallet count is promotions.size() after this second call into the same
					// list, this time for consumable promotions.
					PromotionUtil.loadValidPromotions(true, promotions);
					if(promotions.size() > 0){
						menuListItem.add(new MenuItem(getResources().getString(R.string.menu_fragment_wallet_rowtitle),
								"wallet", null,"WALLET_ROW", promotions.size(), null));
					}
					// The title "First" is never shown, because section 0 has no header.
					newMenuItems.add(new MenuItem("First",null,menuListItem,false, null, null));
					
					// dynamically load the dining section
					ArrayList<MenuItem> diningMenuItems = new ArrayList<MenuItem>();
					List<Restaurant> diningList = DatabaseHelper.getInstance(getActivity()).getRestaurantDAO().getDinings();
					int row =0;
					for(Restaurant dining : diningList){
						
						// Dining keeps only records whose type equals "Restaurant", ignoring case;
						// the facilities loop below keeps every other type.
						if(dining.getType().equalsIgnoreCase(Restaurant.class.getSimpleName())){ 
							// A record with an icon URL but no local file gets a download
							// descriptor; otherwise its local path is used.
							if(dining.getLocalPath() == null && dining.getIconURL() != null){
								diningMenuItems.add(new MenuItem(dining.getName(), null, null, dining.getId(), null, null, getDownloadableJsonObject(dining)));
							}else{
								diningMenuItems.add(new MenuItem(dining.getName(), null, null, dining.getId(), null, null, dining.getLocalPath()));
							}
						}
						row++;
					}
					if(diningMenuItems.size() >0){
						newMenuItems.add(new MenuItem(getResources().getString(R.string.menu_fragment_dining_section_header),null,diningMenuItems,false, null, null));
					}
					
					// dynamically load the facilities section
					ArrayList<MenuItem> facilityMenuItems = new ArrayList<MenuItem>();
					List<Restaurant> facilityList = DatabaseHelper.getInstance(getActivity()).getRestaurantDAO().getFacilities();
					facilityMenuItems.clear();
					row =0;
					for(Restaurant facility : facilityList){
						
						if(!facility.getType().equalsIgnoreCase(Restaurant.class.getSimpleName())){
							if(facility.getLocalPath() == null && facility.getIconURL() != null){
								facilityMenuItems.add(new MenuItem(facility.getName(), null, null, facility.getId(), null, null, getDownloadableJsonObject(facility)));
							}else{
								facilityMenuItems.add(new MenuItem(facility.getName(), null, null, facility.getId(), null, null, facility.getLocalPath()));
							}
						}
						row++;
					}
					if(facilityMenuItems.size() > 0){
						newMenuItems.add(new MenuItem(getResources().getString(R.string.menu_fragment_facilities_section_header),null,facilityMenuItems,false, null, null));
					}
					
					// preferences section
					ArrayList<MenuItem> preferenceMenuItems = new ArrayList<MenuItem>();
					preferenceMenuItems.add(new MenuItem(getResources().getString(R.string.menu_fragment_settings_rowtitle),"settings", null,"SETTINGS_ROW", null, null));
					newMenuItems.add(new MenuItem(getResources().getString(R.string.menu_fragment_preferences_section_header),null,preferenceMenuItems,false, null, null));
					menuItems = newMenuItems;
			  }
			} catch (Exception e) {
					e.printStackTrace();
				}
			
		}
		
	/**
	 * Builds the descriptor that the downloader receives. viewAtSectionRow adds the section and
	 * row later.
	 */
	private JSONObject getDownloadableJsonObject(Restaurant restaurant) throws JSONException{
		JSONObject jsonImageToBeDownloaded = new JSONObject();
		jsonImageToBeDownloaded.put("entity", Restaurant.class.getSimpleName());
		jsonImageToBeDownloaded.put("serverId", restaurant.getServerId());
		jsonImageToBeDownloaded.put("url", restaurant.getIconURL());
		return jsonImageToBeDownloaded;
	}

	@Override
	public void onIconDownloaded(JSONObject jsonResponse) {
		try {
			if(jsonResponse.getString("status").equalsIgnoreCase("success")){
				ViewGroup viewGroup = (ViewGroup) clubsTableView.getListItemBySectionAndRow(jsonResponse.getInt("section"), jsonResponse.getInt("row"));
				menuItems.get(jsonResponse.getInt("section")).menuItemsList.get(jsonResponse.getInt("row")).downloadableImageDetails = null;
	 			Util.loadImageFromFile(new String[]{jsonResponse.getString("imageName")}, new View[]{viewGroup.findViewById(R.id.menuIcon1)});
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Unable to set downloaded image");
			e.printStackTrace();
		}
	}
	
	public int getCurrentDeviceDisplayWidth(){
	    // Width in pixels of the default display; it needs an attached activity.
	    Display display = this.getActivity().getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    return size.x;
	}
	
	/**
	 * A promotionRow of 0 means there is no promotions row. An existing row gets its count
	 * updated, or is removed when no promotions remain. Otherwise a new row is inserted just after
	 * the club info row, or at the end when there is none. For example, with [login, clubinfo,
	 * events] clubInfoPos is 1 and the row goes in at 2; with no club info, clubInfoPos equals the
	 * size and the row is appended.
	 */
	private void updatePromotionCount(){
		ArrayList<BasicItem> promotions = new ArrayList<BasicItem>();
		PromotionUtil.loadValidPromotions(false,promotions);
		if(promotionRow != 0){
			if(promotions.size() > 0){
				MenuItem menuItem = menuItems.get(0).menuItemsList.get(promotionRow);
				menuItem.itemCount = promotions.size();
			}else{
				menuItems.get(0).menuItemsList.remove(promotionRow);
				promotionRow = 0;
			}
		}else if(promotions.size() > 0){
				 int clubInfoPos = 0;
				 for(MenuItem item : menuItems.get(0).menuItemsList){
					if(item.rowType.equals("CLUBINFO_ROW")){
						break;
					}
					clubInfoPos++;
				}
				// Without a club info row it goes last.
				menuItems.get(0).menuItemsList.add(Math.min(clubInfoPos+1, menuItems.get(0).menuItemsList.size()), new MenuItem(getResources().getString(R.string.menu_fragment_promotions_rowtitle),
							"promotions", null,"PROMOTIONS_ROW", promotions.size(), null));
		}
		// Setting the data source again redraws the table with the edited rows.
		clubsTableView.setTableDataSource(this);
	}
	
	private void updateWalletCount(){
		// Wallet changes rebuild the whole menu instead of editing the row in place.
		reloadMenu();
	}
}
