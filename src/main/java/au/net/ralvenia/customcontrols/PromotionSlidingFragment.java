/*
 * Shows a list of promotions as pages of a ViewPager, each page carrying the promotion's stored
 * image, a download spinner or a fallback background, plus its title. setPromotions needs
 * onCreateView to have run first, since it uses the pager. It sorts promotions into two lists.
 * Images still to fetch go to ListItemIconDownloader, whose onIconDownloaded callback fills the
 * page in later. Images already stored are kept in page order and handed to ImagePreviewFragment
 * when an image is tapped. Pages reuse three row views inflated in onCreateView, and onDestroyView
 * recycles bitmaps and cancels a running download.
 */
package au.net.ralvenia.customcontrols;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.dao.BasicDAO;
import au.net.ralvenia.db.table.BasicItem;
import au.net.ralvenia.db.table.Promotion;
import au.net.ralvenia.fragments.DetailsFragment;
import au.net.ralvenia.fragments.FacebookPostFragment;
import au.net.ralvenia.fragments.ImagePreviewFragment;
import au.net.ralvenia.fragments.util.ListItemIconDownloader;
import au.net.ralvenia.util.Util;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionSlidingFragment extends Fragment implements ListItemIconDownloader.onIconDownloadedCallback,View.OnClickListener{
	private ArrayList<BasicItem> mPromotions;
	private ListItemIconDownloader mIconDownloader;
	/**
	 * Set in onCreateView to the screen width minus 20 percent and read by
	 * PromotionsCustomScrollView for snapping; for example 1080 px gives 1080 - 216 = 864.
	 */
	public static int IMAGE_WIDTH;
	private static int IMAGE_HEIGHT;
	/**
	 * One entry per promotion with an image URL but no local path; pageNum is echoed back in the
	 * download callback so the right page can be updated.
	 */
	private ArrayList<JSONObject> mDownlodableImages = new ArrayList<JSONObject>();
	/**
	 * One entry per promotion with a stored image, in page order, holding filePath, url and
	 * promotionId; the tap handler maps pager positions onto this list by skipping pages without a
	 * stored image.
	 */
	private ArrayList<JSONObject> previewImageDrawables = new ArrayList<JSONObject>();
	private BitmapDrawable mDefaultPromotionBackground;
	private ViewPager mViewPager;
	private PromotionPagerAdapter mPagerAdapter;
	private int mSelectedPage=0;
	/**
	 * Raised just before setCurrentItem so that the onPageSelected it triggers is ignored once and
	 * mSelectedPage is not overwritten.
	 */
	private boolean mIsSetProgramatically=false;
	private static final int MAX_CACHED_PAGES = 3;
	/**
	 * Row views shared by all pages: page n uses view n % 3, so page 4 uses view 1. Any three
	 * neighbouring pages land on three different views.
	 */
	private ArrayList<View> mCachedPagesList = new ArrayList<View>(MAX_CACHED_PAGES);
	
	/**
	 * Refilled in setPromotions with one null slot per promotion; releaseBitmaps recycles only
	 * non-null entries.
	 */
	private ArrayList<Bitmap> mImages = new ArrayList<Bitmap>();

	private PromotionsCustomScrollView mHorizontalScrollview;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_promotion_sliding_image, container, false);

		mViewPager = (ViewPager) mainView.findViewById(R.id.fragmentSlidingMenuViewPager);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		IMAGE_WIDTH = metrics.widthPixels - (int)(metrics.widthPixels * 0.20f);
		IMAGE_HEIGHT = metrics.heightPixels - (int)(metrics.heightPixels * 0.20f);

		// A negative page margin of 40 dp makes neighbouring pages overlap the current one; at
		// density 2 this gives -80 px. setClipChildren(false) below lets them draw outside their
		// bounds.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getActivity().getResources().getDisplayMetrics());
		mViewPager.setPageMargin(-pageMargin);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				
				// Only user swipes update mSelectedPage; the change made by setPromotions clears
				// the flag instead.
				if(mIsSetProgramatically){
					
					mIsSetProgramatically = false;
				}else{
					mSelectedPage = position;
					System.out.println("Page Selected Position : "+position);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
				
			}
		});
		mViewPager.setClipChildren(false);
		// The adapter is attached only in setPromotions, once the promotion list exists, because
		// getCount reads mPromotions.
		mPagerAdapter = new PromotionPagerAdapter();
		
		// Inflated with no parent, so the adapter can add each view to the pager itself.
		for(int i=0;i<MAX_CACHED_PAGES;i++){
			mCachedPagesList.add(i,getActivity().getLayoutInflater().inflate(R.layout.promotion_sliding_menu_row, null));
		}
		
		return mainView;
	}
	/**
	 * Hides the progress spinner and shows the content. It decodes filePath relative to
	 * Util.clubImagesPath at IMAGE_HEIGHT, or hides the image when the path is null. The title is
	 * shown only when it is non-empty.
	 */
	private void setPromotionImage(int position,String filePath,View imageRow,String promotionTitle,String url){
		Log.i(getClass().getName(),"Promotion Title : "+promotionTitle+"file path "+filePath);
		imageRow.findViewById(R.id.promotionSlidingMenuProgressContainer).setVisibility(View.GONE);
		imageRow.findViewById(R.id.promotionSlidingMenuRowScrollView).setVisibility(View.VISIBLE);
		ImageView clubImage = (ImageView) imageRow.findViewById(R.id.promotionSlidingMenuRowImageView);
		if(filePath != null ){
			clubImage.setVisibility(View.VISIBLE);
			clubImage.setOnClickListener(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, IMAGE_HEIGHT);
			params.topMargin =  (int) getResources().getDimension(R.dimen.promotion_slide_image_row_image_view_top_margin);
			clubImage.setLayoutParams(params);
			Bitmap bitmap = BitmapFactory.decodeFile(Util.clubImagesPath+"/"+filePath);
			clubImage.setImageBitmap(bitmap);
			imageRow.findViewById(R.id.promotionSlidingMenuRowScrollView).setScrollY(-100);
		}else{
			clubImage.setVisibility(View.GONE);
		}
		imageRow.setBackgroundColor(Color.TRANSPARENT);
		if(promotionTitle != null && !promotionTitle.equals("")&& promotionTitle.length() > 0){
			TextView tvPromotionTitle = (TextView) imageRow.findViewById(R.id.promotionSlidingMenuRowtvPromotionName);
			tvPromotionTitle.setVisibility(View.VISIBLE);
			tvPromotionTitle.setText(promotionTitle);
			Drawable textBackground = getResources().getDrawable(R.drawable.round_shape);
			// MULTIPLY tints the rounded shape with the menu background colour behind the title
			// text.
			textBackground.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.menu_fragment_background_color), PorterDuff.Mode.MULTIPLY));
			tvPromotionTitle.setBackgroundDrawable(textBackground);
		} 
	}
	
	private void releaseBitmaps(){
		
		for(Bitmap bitmap : mImages){
			if(bitmap != null){
				bitmap.recycle();
			}
		}
		
		mImages.clear();
		
	
	}

	@Override
	public void onDestroyView() {

		// Bitmaps are recycled before super.onDestroyView, and the downloader is cancelled so it
		// stops feeding a fragment whose views are going away.
		releaseBitmaps();
		if (mDefaultPromotionBackground != null && mDefaultPromotionBackground.getBitmap() != null) {
			mDefaultPromotionBackground.getBitmap().recycle();
		}
		mDefaultPromotionBackground = null;
		
		if(mIconDownloader != null && mIconDownloader.isAlive()){
			mIconDownloader.cancel(true);
			mIconDownloader = null;
			
		}
		
		// Only entries holding an "image" key are recycled; any failure is logged so that
		// super.onDestroyView still runs.
		try {
			BitmapDrawable bitmapDrawable;
			for (int i = 0; i < previewImageDrawables.size(); i++) {
				JSONObject jsonPromotion = previewImageDrawables.get(i);
				if(jsonPromotion.has("image")){
					bitmapDrawable = (BitmapDrawable) jsonPromotion.get("image");
					bitmapDrawable.getBitmap().recycle();
				}
			}
			System.gc();
		} catch (Exception e) {
			Log.e(getClass().getName(), "Unable to release promotion bitmap");
			e.printStackTrace();
		}

		super.onDestroyView();
	}

	/**
	 * Every element must be a Promotion, because of the cast. promoToSelect -1 keeps the pager's
	 * current page. Any other value starts from page 0 and moves to the promotion with that
	 * serverId; for example, serverId 42 on the third item selects page 2.
	 */
	public void setPromotions(ArrayList<BasicItem> promotions,long promoToSelect) {
		mDownlodableImages.clear();
		mPromotions = new ArrayList<BasicItem>(promotions);
		previewImageDrawables.clear();
		releaseBitmaps();
		// One null slot per promotion keeps mImages indexed by page.
		mImages = new ArrayList<Bitmap>(promotions.size());
		for(int i=0;i<promotions.size();i++){
			mImages.add(null);
		}
		
		mSelectedPage = promoToSelect == -1 ? mViewPager.getCurrentItem():0;
		
		// A download still running for the old list is cancelled before the new list is built.
		if(mIconDownloader != null && mIconDownloader.isAlive()){
			mIconDownloader.cancel(true);
		}
		try {
			 for(int i=0;i<mPromotions.size();i++){
			 Promotion promotion = (Promotion) mPromotions.get(i);
			 // Three cases: a URL without a stored file is queued for download, a URL with a
			 // stored file goes to the preview list, and no URL goes to neither.
			 if (promotion.getPromoImageURL() != null && promotion.getPromoImageLocalPath() == null) {
				 System.out.println("Promotion Image not Present, Downloading Image : "+promotion.getPromoImageURL());
					// If the image is not downloaded yet
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("serverId", promotion.getServerId());
					jsonObj.put("url", promotion.getPromoImageURL());
					jsonObj.put("entity", promotion.getClass().getSimpleName());
					jsonObj.put("title", promotion.getText() != null ? promotion.getText() : "");
					jsonObj.put("pageNum", i);
					mDownlodableImages.add(jsonObj);
				} else if (promotion.getPromoImageURL() != null) {
					JSONObject jsonPreviewImage = new JSONObject();
					try{
						
						jsonPreviewImage.put("filePath", promotion.getPromoImageLocalPath());
						jsonPreviewImage.put("url", promotion.getPromoImageURL());
						jsonPreviewImage.put("promotionId", promotion.getId());

					}catch(JSONException e){
						e.printStackTrace();
					}catch(OutOfMemoryError ome){
						ome.printStackTrace();
						System.gc();
					}
					previewImageDrawables.add(jsonPreviewImage);
				
			 }
			 if(promotion.getServerId() == promoToSelect){
				 mSelectedPage = i;
			 }
			}

			if(mDownlodableImages.size() > 0 ){
				mIconDownloader = new ListItemIconDownloader(getActivity(), mDownlodableImages, PromotionSlidingFragment.this);
				mIconDownloader.execute();
			}
			
			// Setting the adapter again rebuilds every page, since getItemPosition returns
			// POSITION_NONE.
			mViewPager.setAdapter(mPagerAdapter);
			mIsSetProgramatically = true;
			mViewPager.setCurrentItem(mSelectedPage);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Unable to form downloadable image list");
			e.printStackTrace();
		}

	}

	@Override
	public void onIconDownloaded(JSONObject jsonResponse) {
		try {
						
			int position = jsonResponse.getInt("pageNum");
			mPagerAdapter.getPageView(position);
				if (jsonResponse.has("imageName")) {
					Promotion promotion = (Promotion) mPromotions.get(position);
					refresh(promotion);
					if (Math.abs(mViewPager.getCurrentItem() - position) <= 1) {
						setPromotionImage(position, promotion.getPromoImageLocalPath(),mCachedPagesList.get(position % MAX_CACHED_PAGES), promotion.getText(),promotion.getPromoImageURL());
					}
					JSONObject jsonPreviewImage = new JSONObject();
					try{
						
						jsonPreviewImage.put("filePath", promotion.getPromoImageLocalPath());
						jsonPreviewImage.put("url", promotion.getPromoImageURL());
						jsonPreviewImage.put("promotionId", promotion.getId());
					}catch(JSONException e){
						e.printStackTrace();
					}
					// At its place in page order: after the earlier pages' images that are stored.
					int previewIndex = 0;
					// For example, with pages [stored, downloading, stored] and page 1 finishing,
					// previewIndex is 1, so the new entry sits between the other two.
					for(int i = 0; i < position; i++){
						if(((Promotion)mPromotions.get(i)).getPromoImageURL() != null && ((Promotion)mPromotions.get(i)).getPromoImageLocalPath() != null){
							previewIndex++;
						}
					}
					previewImageDrawables.add(previewIndex, jsonPreviewImage);
					Fragment curFragment = DetailsFragment.getInstance().getCurFragment();
					// An open preview is refreshed so that it picks up the newly inserted image.
					if(curFragment instanceof ImagePreviewFragment || curFragment instanceof FacebookPostFragment){
						((ImagePreviewFragment)curFragment).refersh();
					}
					
				}
			
		} catch (Exception e) {
			Log.e(getClass().getName(), "Unable to set downloaded image");
			e.printStackTrace();

		}
	}
	@Override
	public void onClick(View v) {
		// Opens ImagePreviewFragment on the stored images, starting at the one for the page
		// currently shown.
		ImagePreviewFragment frag = new ImagePreviewFragment();
		System.out.println("Parent : "+v.getParent());
		System.out.println("Parent Tag : "+((View)v.getParent()).getTag());
		int clickedIndex = mViewPager.getCurrentItem();
		// Turns the pager index into an index into previewImageDrawables by skipping pages with no
		// stored image at or before it. For example, with pages [image, none, image, image] and
		// current page 3, the result is 2.
		for(int i=clickedIndex;i >= 0;i--){
			if(((Promotion)mPromotions.get(i)).getPromoImageURL() == null || ((Promotion)mPromotions.get(i)).getPromoImageLocalPath() == null){
				clickedIndex--;
			}
		}
		frag.setSelectedImageDrawables(previewImageDrawables, clickedIndex,getClass().getSimpleName());
		RalveNiaActivity.addFragment(getFragmentManager(), frag, "ImagePreviewFragment");
	}
	
	/**
	 * Re-reads promotion through the DAO of its own class, so a newly stored local path is seen.
	 * The row's hidden flag would undo a shown birthday or new-member promotion's, so the one in
	 * memory is kept.
	 */
	private static void refresh(Promotion promotion) throws Exception {
		boolean isHidden = promotion.isHidden();
		((BasicDAO) DatabaseHelper.getInstance(null).getDAOByTableName(promotion.getClass().getSimpleName())).refresh(promotion);
		promotion.setHidden(isHidden);
	}

	/**
	 * Fills the row view for position and returns it. A stored image is shown directly, a URL
	 * without a file shows a spinner until the download callback, and no URL shows the club's
	 * default background if one is set, otherwise no image. Errors, including out of memory, are
	 * caught so the view is still returned.
	 */
	private View loadPromotionToPosition(int position){
		
		Promotion promotion = (Promotion) mPromotions.get(position);
		View viewPage = mCachedPagesList.get(position % MAX_CACHED_PAGES);
			// The title is hidden first so that a reused view does not keep the previous
			// promotion's title; setPromotionImage shows it again only when the title is
			// non-empty.
			viewPage.findViewById(R.id.promotionSlidingMenuRowtvPromotionName).setVisibility(View.INVISIBLE);
		try{
			refresh(promotion);
			System.out.println("Image Present, Setting Image : "+promotion.getPromoImageLocalPath());
			if(promotion.getPromoImageLocalPath() != null){
				
				setPromotionImage(position, promotion.getPromoImageLocalPath(), viewPage, promotion.getText() ,promotion.getPromoImageURL());
			}else if(promotion.getPromoImageURL() != null){
				viewPage.findViewById(R.id.promotionSlidingMenuRowScrollView).setVisibility(View.INVISIBLE);
				viewPage.findViewById(R.id.promotionSlidingMenuProgressContainer).setVisibility(View.VISIBLE);
				
				
			}else{
				setPromotionImage(position, null,viewPage ,promotion.getText() ,null);
	  		viewPage.findViewById(R.id.promotionSlidingMenuProgressContainer).setVisibility(View.GONE);
	  		if (Util.club.getDefaultPromotionBackground() != null) {
		  		viewPage.findViewById(R.id.promotionSlidingMenuRowScrollView).setVisibility(View.VISIBLE);
					//Set default promotion background 
					ImageView clubImage = (ImageView) viewPage.findViewById(R.id.promotionSlidingMenuRowImageView);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, IMAGE_HEIGHT);
					params.topMargin =  (int) getResources().getDimension(R.dimen.promotion_slide_image_row_image_view_top_margin);
					clubImage.setLayoutParams(params);
					clubImage.setVisibility(View.VISIBLE);

					clubImage.setImageBitmap(Util.loadBitmapFromFile(getClass().getSimpleName(), Util.clubImagesPath, Util.club.getDefaultPromotionBackground(), clubImage));
				
				} else {
					viewPage.findViewById(R.id.promotionSlidingMenuRowImageView).setVisibility(View.GONE);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}catch (OutOfMemoryError er) {
			System.gc();
			er.printStackTrace();
		}
		return viewPage;
	}
	/**
	 * Serves the shared row views. destroyItem leaves views in the container, so a view coming
	 * back for another page may still be attached.
	 */
	private class PromotionPagerAdapter extends PagerAdapter {
		private ArrayList<View> pageViews = new ArrayList<View>();

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			try{
				view = loadPromotionToPosition(position);
			 // Detaching first avoids adding a view that already has a parent, which addView
			 // refuses.
			 container.removeView(view);
			container.addView(view);
			}catch(Exception e) {
				e.printStackTrace();
				view = null;
			}
			
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public int getCount() {
			System.out.println("Promotion Size : "+mPromotions.size());
			return mPromotions.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its view, as instantiateItem returns the view itself.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		/**
		 * Returns null for an index past the end of pageViews.
		 */
		public View getPageView(int index){
			return index < pageViews.size() ? pageViews.get(index):null;
		}
	}
	/**
	 * Reads the pager directly, so it reflects swipes as well as pages selected by setPromotions.
	 */
	public int getCurrentlyShowingImageIndex(){
		
		return mViewPager.getCurrentItem();
	}
}
