/*
 * Shows a full-screen, swipeable and zoomable gallery of images. The caller must supply the image
 * list and start index through setSelectedImageDrawables before the view is created, because
 * onCreateView reads them right away. Each list entry is a JSONObject holding either a "filePath",
 * loaded from Util.clubImagesPath, or an "image" Drawable; "filePath" wins when both are present.
 * Swipes and the arrow buttons keep mCurrentImageIndex, the pager position and the "n / total"
 * text in step. The share buttons pass the current entry on to a Facebook post screen or a tweet.
 */
package au.net.ralvenia.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.customviews.HackyViewPager;
import au.net.ralvenia.fragments.util.TwitterUtil;
import au.net.ralvenia.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePreviewFragment extends Fragment implements View.OnClickListener {

	private ArrayList<JSONObject> mPreviewImagesList;
	private int mCurrentImageIndex;
	private String initiatedClassName;
	private TextView mInfoTextView;
	private View mPreviewControlsContainer;
	private DisplayMetrics mDisplayMetrics;

	private HackyViewPager mViewPager;
	private ImageSlidePagerAdapter mViewPagerAdpter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image_preview, container, false);

		mInfoTextView = (TextView) view.findViewById(R.id.fragmentImagePreviewTvImageCountDetails);

		int controlsContainerHeight = (int) getResources().getDimension(R.dimen.image_preview_controls_container_height);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		RelativeLayout.LayoutParams controlContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, controlsContainerHeight);
		// Pins the controls bar to the bottom of the screen. For example, a 1920 px tall display
		// and a 120 px bar give a top margin of 1800.
		controlContainerParams.topMargin = metrics.heightPixels - controlsContainerHeight;

		mPreviewControlsContainer = view.findViewById(R.id.fragmentImagePreviewControlsContainer);
		mPreviewControlsContainer.setLayoutParams(controlContainerParams);
		mPreviewControlsContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes every touch on the controls bar so it does not reach the pager beneath.
				return true;
			}
		});

		mDisplayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		updateImageStatusText();
		int buttonIds[] = new int[] { R.id.fragmentImagePreviewDoneButton, R.id.fragmentImagePreviewFacebookButton, R.id.fragmentImagePreviewTwitterButton, R.id.fragmentImagePreviewLeftArrowButton, R.id.fragmentImagePreviewTvImageCountDetails, R.id.fragmentImagePreviewRightArrowButton };
		for (int buttonId : buttonIds) {
			view.findViewById(buttonId).setOnClickListener(this);
		}

		mViewPager = (HackyViewPager) view.findViewById(R.id.fragmentImagePreviewViewPager);
		// The adapter keeps the same list object as this fragment, so later changes to that list
		// show up after refersh.
		mViewPagerAdpter = new ImageSlidePagerAdapter(getActivity(), mPreviewImagesList);
		mViewPager.setAdapter(mViewPagerAdpter);
		mViewPagerAdpter.notifyDataSetChanged();

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The reset comes before the index update because resetCurrentImageToOriginalSize
				// reads mCurrentImageIndex; this way it reloads the page being left.
				resetCurrentImageToOriginalSize();
				mCurrentImageIndex = position;
				updateImageStatusText();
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

	@Override
	public void onResume() {
		super.onResume();
		// Moves the pager to the index set by the caller or by earlier navigation. The adapter
		// saves no state of its own, so this is what restores the position.
		mViewPager.setCurrentItem(mCurrentImageIndex);

	}

	/**
	 * Reloads the current page's image from its entry, replacing what the view shows. It does
	 * nothing when that page's view is not in the adapter's map. Errors, including running out of
	 * memory, are printed, and after an OutOfMemoryError a garbage collection is requested.
	 */
	private void resetCurrentImageToOriginalSize() {

		PhotoView imageView = mViewPagerAdpter.getViewAtIndex(mCurrentImageIndex);
		if (imageView != null) {
			try {
				if (mPreviewImagesList.get(mCurrentImageIndex).has("filePath")) {
					imageView.setImageBitmap(Util.loadBitmapFromFile(initiatedClassName, Util.clubImagesPath, mPreviewImagesList.get(mCurrentImageIndex).getString("filePath"), imageView));
				} else if (mPreviewImagesList.get(mCurrentImageIndex).has("image")) {
					imageView.setImageDrawable((Drawable) mPreviewImagesList.get(mCurrentImageIndex).get("image"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError memErr) {
				System.gc();
				memErr.printStackTrace();

			}
		}
	}

	/**
	 * Must be called before the fragment's view is created. The list is kept by reference, not
	 * copied.
	 */
	public void setSelectedImageDrawables(ArrayList<JSONObject> previewImages, int position, String initiatedClassName) {
		mPreviewImagesList = previewImages;
		mCurrentImageIndex = position;
		this.initiatedClassName = initiatedClassName;
	}

	private void updateImageStatusText() {
		// Shows a one-based position: index 0 in a list of 5 reads "1 / 5".
		mInfoTextView.setText((mCurrentImageIndex + 1) + " / " + mPreviewImagesList.size());
	}

	/**
	 * Call after the shared list has changed, so the count text and the pager pick up the new
	 * size.
	 */
	public void refersh() {
		updateImageStatusText();
		mViewPagerAdpter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fragmentImagePreviewDoneButton) {
			RalveNiaActivity.popCurrentFragment();
		} else if (v.getId() == R.id.fragmentImagePreviewRightArrowButton) {
			// Bounds checks make the arrows stop at the last and first images instead of wrapping
			// around.
			if (mCurrentImageIndex < mPreviewImagesList.size() - 1) {
				resetCurrentImageToOriginalSize();
				mCurrentImageIndex++;

				mViewPager.setCurrentItem(mCurrentImageIndex);
				updateImageStatusText();
			}
		} else if (v.getId() == R.id.fragmentImagePreviewLeftArrowButton) {
			if (mCurrentImageIndex > 0) {
				resetCurrentImageToOriginalSize();
				mCurrentImageIndex--;

				mViewPager.setCurrentItem(mCurrentImageIndex);
				updateImageStatusText();
			}
		} else if (v.getId() == R.id.fragmentImagePreviewFacebookButton) {
			try {
				FacebookPostFragment frag = new FacebookPostFragment();
				JSONObject jsonObj = new JSONObject();
				// The message text comes from a string resource whose id is set in the app's
				// porting values.
				jsonObj.put("message", getResources().getString(RalveNiaActivity.portingValues.FACEBOOK_POST_DEFAULT_MSG_RES_ID));
				if (mPreviewImagesList.get(mCurrentImageIndex).has("image")) {
					jsonObj.put("image", mPreviewImagesList.get(mCurrentImageIndex).get("image"));
				}
				// An in-memory image has no "url" or "filePath"; the post then goes without them.
				jsonObj.put("url", mPreviewImagesList.get(mCurrentImageIndex).opt("url"));
				jsonObj.put("filePath", mPreviewImagesList.get(mCurrentImageIndex).opt("filePath"));

				frag.init(jsonObj, initiatedClassName);
				RalveNiaActivity.addFragment(getFragmentManager(), frag, "FacebookPostFragment");
			} catch (Exception excp) {
				Log.e(getClass().getName(), "Unable to launch facebook fragment");
				excp.printStackTrace();
			}
		} else if (v.getId() == R.id.fragmentImagePreviewTwitterButton) {
			try {
				// An entry that holds only an in-memory image has no "filePath". getString then
				// throws, the error is logged, and no tweet is made.
				TwitterUtil.tweet(getActivity(), mPreviewImagesList.get(mCurrentImageIndex).getString("filePath"), null, null);
			} catch (Exception excp) {
				Log.e(getClass().getName(), "Unable to tweet");
				excp.printStackTrace();
			}
		}
	}

	private class ImageSlidePagerAdapter extends PagerAdapter {

		private ArrayList<JSONObject> mDrawables;
		/**
		 * Maps each page position to its view while the page exists.
		 */
		private HashMap<Integer, PhotoView> mImageViews;

		public ImageSlidePagerAdapter(Context context, ArrayList<JSONObject> drawables) {
			mDrawables = drawables;
			mImageViews = new HashMap<Integer, PhotoView>();
		}

		@Override
		public int getCount() {
			return mDrawables.size();
		}

		public PhotoView getViewAtIndex(int pos) {
			return mImageViews.get(pos);
		}

		/**
		 * Loads the page's image the same way as resetCurrentImageToOriginalSize and attaches
		 * PhotoViewAttacher so the image can be zoomed. If loading fails, the empty view is still
		 * added and recorded, so the page count stays right.
		 */
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			// A new view is always created for each page
			PhotoView imgView = new PhotoView(getActivity());

			try {
				if (mDrawables.get(position).has("filePath")) {
					imgView.setImageBitmap(Util.loadBitmapFromFile(initiatedClassName, Util.clubImagesPath, mDrawables.get(position).getString("filePath"), imgView));
				} else if (mDrawables.get(position).has("image")) {
					imgView.setImageDrawable((Drawable) mDrawables.get(position).get("image"));
				}

				PhotoViewAttacher attacher = new PhotoViewAttacher(imgView);
				attacher.update();
			} catch (Exception excp) {
				excp.printStackTrace();
			}
			mImageViews.put(position, imgView);
			collection.addView(imgView);
			return imgView;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
			// Dropping the entry makes getViewAtIndex return null for pages the pager has
			// released.
			mImageViews.remove(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its PhotoView itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved; the fragment restores the position itself from
			// mCurrentImageIndex.
			return null;
		}
	}
}
