/*
 * Shows a list of promotions in a sliding image fragment, either as a redeemable wallet or as
 * plain promotions, with the action bar borrowed from DetailsFragment. Callers set the list and
 * the mode before the view is created, because onCreateView hands the list and the selected server
 * id to the slider. Redeeming marks the shown promotion redeemed, saves it through its DAO,
 * records its server id, drops it from the list, refreshes the menu counts and reloads the slider.
 */
package au.net.ralvenia.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import au.net.ralvenia.R;
import au.net.ralvenia.customcontrols.PromotionSlidingFragment;
import au.net.ralvenia.customviews.ActionBar;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.dao.BasicDAO;
import au.net.ralvenia.db.table.BasicItem;
import au.net.ralvenia.db.table.Promotion;
import au.net.ralvenia.fragments.util.PromotionUtil;
import au.net.ralvenia.util.Util;

import java.util.ArrayList;

/**
 * Fragment for displaying promotion details
 */
public class PromotionFragment extends Fragment implements ActionBar.ActionBarListener,
		View.OnClickListener {
	ImageView image;
	LinearLayout imageLayout, textLayout;
	PromotionSlidingFragment mPromotionSlidingFragment;
	/**
	 * One list object is passed to PromotionUtil.loadValidPromotions and to the slider, and
	 * setPromotions replaces that reference.
	 */
	ArrayList<BasicItem> mPromotions = new ArrayList<BasicItem>();
	private ActionBar mActionbar;
	boolean mIsConsumable;
	long mSelectedPromotionServerId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_promotions, container,
				false);

		// The slider is a separate fragment found by id, so it has to be removed explicitly in
		// onDestroyView.
		mPromotionSlidingFragment = (PromotionSlidingFragment) getFragmentManager()
				.findFragmentById(R.id.fragmentPromotionSlidingImage);
		mPromotionSlidingFragment.setPromotions(mPromotions,
				mSelectedPromotionServerId);
		return view;
	}

	@Override
	public void onDestroyView() {
		PromotionUtil.hideBirthdayPromotion();
		PromotionUtil.hideNewUserPromotion();
		Fragment fragment = getFragmentManager().findFragmentById(
				R.id.fragmentPromotionSlidingImage);
		// The slider is removed only while it is resumed and the manager is alive, because
		// committing on a destroyed manager fails.
		if (fragment != null && fragment.isResumed() && !getFragmentManager().isDestroyed()) {
			getFragmentManager().beginTransaction().remove(fragment).commit();
		}

		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		mActionbar = DetailsFragment.getInstance().getActionBar();
		mActionbar.setItemsVisibility(true, false, false);
		// The title is "Wallet" or "Promotions"; "Redeem" appears only in wallet mode with at
		// least one promotion, otherwise the right text is null.
		mActionbar.setItemsText(null, (mIsConsumable ? "Wallet" : "Promotions"),
				mIsConsumable && mPromotions.size() > 0 ? "Redeem" : null);
		mActionbar.setActionBarListener(this);
	}

	public void setPromotions(ArrayList<BasicItem> promotions) {
		this.mPromotions = promotions;
	}

	public void setConsumable(boolean isConsumable,
			long selectedPromotionServerId) {
		this.mIsConsumable = isConsumable;
		PromotionUtil.loadValidPromotions(isConsumable, mPromotions);
		this.mSelectedPromotionServerId = selectedPromotionServerId;
		// Calls onResume directly so the action bar text matches the new mode.
		this.onResume();
	}

	public void reloadPromotions(boolean isConsumable,
			long selectedPromotionServerId) {
		this.mIsConsumable = isConsumable;
		PromotionUtil.loadValidPromotions(isConsumable, mPromotions);
		// Needs onCreateView to have run, since mPromotionSlidingFragment is assigned there.
		mPromotionSlidingFragment.setPromotions(mPromotions,
				selectedPromotionServerId);
		mSelectedPromotionServerId = selectedPromotionServerId;
		this.onResume();
	}

	@Override
	public void onLeftNavigationItemClicked() {
		// The left item slides the detail page to reveal the menu.
		MainScreenFragment.getInstance().showMenuAnimation();
	}

	@Override
	public void onRightNavigationItemClicked() {
		// With an empty list the button does nothing.
		if (mPromotions.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setMessage(R.string.promotion_redeem_alert).setTitle("Redeem Promotion?").setCancelable(false)
					.setNegativeButton("Cancel", null)
					.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Takes the entry at the slider's visible index and casts it, so the
							// list must hold Promotion objects.
							Promotion promotion = (Promotion) mPromotions
									.get(mPromotionSlidingFragment
											.getCurrentlyShowingImageIndex());
							promotion.setRedeemed(true);
							try {
								((BasicDAO) DatabaseHelper
										.getInstance(getActivity())
										.getDAOByTableName(promotion.getClass().getSimpleName()))
										.update(promotion);
								Util.storeRedeemedPromotion(promotion.getServerId());
								// The in-memory map is updated only when it has already been
								// created.
								if (Util.redeemedPromotionServerID != null) {
									Util.redeemedPromotionServerID.put(
											promotion.getServerId(), promotion.getServerId());
								}
								// Removed only after the database update succeeds; if the update
								// throws, the flag set above stays on the object but the list is
								// left unchanged.
								mPromotions.remove(promotion);
								MenuFragment.reloadFromWallet(true,
										mPromotions.size());
								MenuFragment.reloadMenu();

								if (mPromotions.size() == 0) {
									onResume();
								}

								// Reloads the slider with the redeemed promotion's server id as
								// the selection, which also calls onResume and so refreshes the
								// Redeem label.
								reloadPromotions(mIsConsumable, promotion.getServerId());

							} catch (Exception e) {
								// Any failure is only printed, since the dialog has already been
								// dismissed.
								e.printStackTrace();
							}

						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onClick(View v) {
	}
}
