/*
 * Shows a set of account item images as a horizontally paged strip in a ViewPager, with
 * neighbouring pages peeking in at the sides. setAttributeImages needs onCreateView to have built
 * the pager first. It splits the images into those still lacking a local file, which are queued on
 * a ListItemIconDownloader, and those already on disk, which are listed for the full-screen
 * preview. The adapter fills each page from a fixed pool of pre-inflated rows. onIconDownloaded
 * fills a finished page if it is near the current one, and tapping an image opens the preview.
 */
package au.net.ralvenia.customcontrols;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.AccountItemImage;
import au.net.ralvenia.fragments.DetailsFragment;
import au.net.ralvenia.fragments.FacebookPostFragment;
import au.net.ralvenia.fragments.ImagePreviewFragment;
import au.net.ralvenia.fragments.util.ListItemIconDownloader;
import au.net.ralvenia.util.Util;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives download results as the downloader's callback and image taps as the click listener;
 * both rely on the row pool and lists built by onCreateView and setAttributeImages.
 */
public class SlidingImageFragment extends Fragment implements ListItemIconDownloader.onIconDownloadedCallback, View.OnClickListener
{

    /**
     * Size of the page pool. Page position p reuses row p % 3, so the current page and its two
     * neighbours always land in different rows.
     */
    private static final int MAX_CACHED_PAGES = 3;
    /**
     * Bitmaps recycled by releaseBitmaps; setAttributeImages refills it with one null slot per
     * image.
     */
    ArrayList<Bitmap> images = new ArrayList<Bitmap>();
    /**
     * Keeps each pending Picasso target reachable, since Picasso holds targets only weakly; a
     * target removes itself once it has drawn its bitmap.
     */
    ArrayList<DownloadPicassoImage> targets = new ArrayList<DownloadPicassoImage>();
    private boolean isFirstTime;
    private ViewPager mViewPager;
    private SlidingImageAdapter mSlidingPagerAdapter;
    private int viewHeight;
    /**
     * Download requests, one JSON object per image without a local path, carrying its page index
     * under "position" so the callback can find the page.
     */
    private ArrayList<JSONObject> mDownlodableImages = new ArrayList<JSONObject>();
    private ListItemIconDownloader mIconDownloader;
    private ArrayList<AccountItemImage> mAccountItemImages = new ArrayList<AccountItemImage>();
    /**
     * Pool of rows inflated once in onCreateView and shared by all pages.
     */
    private ArrayList<View> mCachedPagesList = new ArrayList<View>(MAX_CACHED_PAGES);
    private int mMargin;
    private int slidingImageRequiredWidth = 0;
    private int slidingImageRequiredHeight = 0;
    /**
     * Images with a local file, in page order, handed to ImagePreviewFragment; each entry holds
     * serverId, url and filePath.
     */
    private ArrayList<JSONObject> previewImageDrawables;
    private String initiatedFromScreen;
    private int mSelectedPage = 0;
    private DisplayMetrics metrics;

    /**
     * Builds the pager and the row pool. Each row is as wide as the screen less a 60dp margin: on
     * a 1080px screen at density 3 the margin is 180px, so the row is 900px wide.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_sliding_image, container, false);
        metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        slidingImageRequiredWidth = ViewPager.LayoutParams.FILL_PARENT;
        slidingImageRequiredHeight = ViewPager.LayoutParams.FILL_PARENT;
        mViewPager = (ViewPager) rootView.findViewById(R.id.fragmentSlidingImageViewPager);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getActivity()
                .getResources().getDisplayMetrics());
        // Negative margin lets neighbouring pages peek in at the sides
        mViewPager.setPageMargin(-margin);
        mSlidingPagerAdapter = new SlidingImageAdapter();

        // The pool is filled before the adapter is set, because instantiateItem reads rows from
        // it. Rows are inflated with no parent so the adapter can attach them later.
        for (int i = 0; i < MAX_CACHED_PAGES; i++)
        {
            View imgViewRow = getActivity().getLayoutInflater().inflate(R.layout.sliding_menu_row, null);
            int width = metrics.widthPixels - margin;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            imgViewRow.findViewById(R.id.slidingMenuRowContainer).setLayoutParams(layoutParams);
            layoutParams = new LinearLayout.LayoutParams(width - (int) Util.convertDPToPixel(10, getActivity()),
                    LinearLayout.LayoutParams.MATCH_PARENT);
            imgViewRow.findViewById(R.id.slidingMenuRowContentsContainer).setLayoutParams(layoutParams);
            mCachedPagesList.add(i, imgViewRow);
        }
        mViewPager.setAdapter(mSlidingPagerAdapter);
        // Clipping is turned off so the peeking neighbours, drawn outside the page bounds, stay
        // visible.
        mViewPager.setClipChildren(false);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }

        });

        return rootView;
    }

    /**
     * Serves pages straight from the row pool. The page count follows mAccountItemImages, so
     * replacing that list and setting the adapter again changes the pages.
     */
    private class SlidingImageAdapter extends PagerAdapter
    {
        private ArrayList<View> pageViews;

        public SlidingImageAdapter()
        {
            pageViews = new ArrayList<View>();
        }

        @Override
        public int getCount()
        {
            return mAccountItemImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o)
        {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View view = null;
            try
            {
                //'position' is the absolute position of view to return.
                view = loadSlideImageToPosition(position);
                // A pooled row may still be attached to the container from an earlier position.
                // Removing it first keeps addView from failing on a view that already has a
                // parent.
                container.removeView(view);
                container.addView(view);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                view = null;
            }
            return view;
        }

        /**
         * Nothing is removed here; rows belong to the pool and are detached only when
         * instantiateItem reuses them.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {

        }

        /**
         * Returning POSITION_NONE makes the pager treat every page as changed on
         * notifyDataSetChanged and instantiate it again.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return PagerAdapter.POSITION_NONE;
        }

        /**
         * Returns null for any position past the end of pageViews.
         */
        public View getPageView(int position)
        {
            return position < pageViews.size() ? pageViews.get(position) : null;
        }
    }

    /**
     * Picks the pool row for a page and fills it from the database record; position 4, for
     * example, reuses row 1. The record is refreshed first so that a path written by a finished
     * download is seen. A failed refresh is logged and the record is used as it stands.
     */
    private View loadSlideImageToPosition(int position)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels - (int) (metrics.widthPixels * 0.20f);
        int height = metrics.heightPixels - (int) (metrics.heightPixels * 0.68f);

        // Page views are recycled from a fixed pool
        View imgViewRow = mCachedPagesList.get(position % MAX_CACHED_PAGES);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);

        // Every reused row gets this fragment as its click listener, so taps on any page go to
        // onClick.
        imgViewRow.findViewById(R.id.sliderImageImageview).setOnClickListener(this);
        AccountItemImage accountItemImage = mAccountItemImages.get(position);

        try
        {
            DatabaseHelper.getInstance(getActivity()).getAccountItemImageDAO().refresh(accountItemImage);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        // Without a local path the row shows the progress bar on a white background, and
        // onIconDownloaded or a later rebuild fills it in.
        if (accountItemImage.getLocalPath() == null)
        {
            (imgViewRow.findViewById(R.id.sliderImageRowProgressbar)).setVisibility(View.VISIBLE);
            (imgViewRow.findViewById(R.id.sliderImageImageview)).setVisibility(View.GONE);
            (imgViewRow.findViewById(R.id.slidingMenuRowContainer)).setBackgroundColor(Color.WHITE);
        }
        else
        {
            setClubImage(position, accountItemImage.getLocalPath(), imgViewRow, null);
            System.out.println("Loading already downloaded image");
        }

        return imgViewRow;
    }

    /**
     * Decodes the file under Util.clubImagesPath and shows it in the row, hiding the progress bar.
     * If decoding yields null, the image view is shown but its content is not replaced, and the
     * background keeps its colour.
     */
    private void setClubImage(int position, String filePath, View imgViewRow, JSONObject jsonObject)
    {
        imgViewRow.findViewById(R.id.sliderImageRowProgressbar).setVisibility(View.GONE);
        ImageView slideImageView = (ImageView) imgViewRow.findViewById(R.id.sliderImageImageview);
        slideImageView.setVisibility(View.VISIBLE);
        String path = Util.clubImagesPath + "/" + filePath;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null)
        {
            float imageRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (viewHeight * imageRatio), LinearLayout.LayoutParams.MATCH_PARENT);
            slideImageView.setImageBitmap(bitmap);
            imgViewRow.findViewById(R.id.slidingMenuRowContainer).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Releases the bitmaps and the cache entry named after this class, and cancels and drops a
     * running downloader, all before the views are torn down.
     */
    @Override
    public void onDestroyView()
    {
        releaseBitmaps();
        Util.clearBitmapCache(getClass().getSimpleName());
        if (mIconDownloader != null && mIconDownloader.isAlive())
        {
            mIconDownloader.cancel(true);
            mIconDownloader = null;
        }
        super.onDestroyView();
    }

    /**
     * Image views are cleared before the bitmaps are recycled, so no row is left drawing a
     * recycled bitmap.
     */
    private void releaseBitmaps()
    {
        for (View imgView : mCachedPagesList)
        {
            ((ImageView) imgView.findViewById(R.id.sliderImageImageview)).setImageBitmap(null);
        }
        for (Bitmap bm : images)
        {
            if (bm != null)
            {
                bm.recycle();
            }
        }
        images.clear();
        System.gc();
    }

    /**
     * Replaces the shown images. The adapter is detached first and set again at the end, so the
     * pager rebuilds its pages for the new list.
     */
    public void setAttributeImages(int pageMargin, Collection<AccountItemImage> accountItemImages, String initiatedFromScreen)
    {
        mViewPager.setAdapter(null);
        this.initiatedFromScreen = initiatedFromScreen;
        mAccountItemImages = new ArrayList<AccountItemImage>(accountItemImages);
        releaseBitmaps();
        this.images = new ArrayList<Bitmap>(accountItemImages.size());
        for (int i = 0; i < accountItemImages.size(); i++)
        {
            this.images.add(null);
        }
        mDownlodableImages.clear();
        if (previewImageDrawables != null)
        {
            previewImageDrawables.clear();
            previewImageDrawables = null;
        }
        previewImageDrawables = new ArrayList<JSONObject>(accountItemImages.size());
        // A running download for the previous list is cancelled before a new one is queued, since
        // its positions index the old list.
        if (mIconDownloader != null && mIconDownloader.isAlive())
        {
            mIconDownloader.cancel(true);
        }
        try
        {
            int i = 0;
            for (AccountItemImage img : mAccountItemImages)
            {
                if (img.getLocalPath() == null)
                {
                    JSONObject downloadableImage = new JSONObject();
                    downloadableImage.put("serverId", img.getServerId());
                    downloadableImage.put("url", img.getUrl());
                    downloadableImage.put("entity", AccountItemImage.class.getSimpleName());
                    // The index in mAccountItemImages, read back by onIconDownloaded to find the
                    // record and its row.
                    downloadableImage.put("position", i);
                    mDownlodableImages.add(downloadableImage);
                }
                else
                {
                    JSONObject previewImage = new JSONObject();
                    previewImage.put("serverId", img.getServerId());
                    previewImage.put("url", img.getUrl());
                    previewImage.put("filePath", img.getLocalPath());
                    previewImageDrawables.add(previewImage);
                    System.out.println("Loading already downloaded image");
                }
                i++;
            }

            // When every image is already local, no downloader is started.
            if (mDownlodableImages.size() > 0)
            {
                mIconDownloader = new ListItemIconDownloader(getActivity(), mDownlodableImages, SlidingImageFragment.this);
                mIconDownloader.execute();
            }
            mViewPager.setCurrentItem(0);
            mViewPager.setAdapter(mSlidingPagerAdapter);
        }
        catch (Exception e)
        {
            Log.e(getClass().getName(), "Unable to form downloadable image list");
            e.printStackTrace();
        }
        catch (OutOfMemoryError e)
        {
            System.gc();
            e.printStackTrace();
        }

    }

    /**
     * Handles one finished download, whose response carries the page position and a status. The
     * record is refreshed so its new local path is read.
     */
    @Override
    public void onIconDownloaded(JSONObject downloadResponse)
    {
        try
        {
            int position = downloadResponse.getInt("position");
            AccountItemImage image = mAccountItemImages.get(position);
            DatabaseHelper.getInstance(getActivity()).getAccountItemImageDAO().refresh(image);
            int diff = Math.abs(mViewPager.getCurrentItem() - position);

            // Only pages adjacent to the current one are attached
            if (diff <= 1)
            {
                View imgViewRow = mCachedPagesList.get(position % MAX_CACHED_PAGES);

                // An error only hides the progress bar; the image view stays hidden.
                if (downloadResponse.getString("status").equalsIgnoreCase("error"))
                {
                    imgViewRow.findViewById(R.id.sliderImageRowProgressbar).setVisibility(View.GONE);
                }
                else
                {
                    setClubImage(position, image.getLocalPath(), mCachedPagesList.get(position % MAX_CACHED_PAGES), null);
                }
            }
            // Every downloaded image joins the preview list, at its place in page order.
            if (!downloadResponse.getString("status").equalsIgnoreCase("error"))
            {
                try
                {
                    JSONObject previewImage = new JSONObject();
                    previewImage.put("serverId", image.getServerId());
                    previewImage.put("url", image.getUrl());
                    previewImage.put("filePath", image.getLocalPath());
                    previewImageDrawables.add(previewIndexOf(position), previewImage);
                    // An open preview is told to refresh so that it shows the new entry.
                    Fragment fragment = DetailsFragment.getInstance().getCurFragment();
                    if (fragment instanceof ImagePreviewFragment || fragment instanceof FacebookPostFragment)
                    {
                        ((ImagePreviewFragment) fragment).refersh();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

        }
        catch (Exception e)
        {
            Log.e(getClass().getName(), "Unable to set downloaded image");
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view)
    {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        // The preview opens at the image of the page currently shown in the pager.
        fragment.setSelectedImageDrawables(previewImageDrawables, previewIndexOf(mViewPager.getCurrentItem()), getClass().getSimpleName());
        RalveNiaActivity.addFragment(getFragmentManager(), fragment, "ImagePreviewFragment");
    }

    /**
     * The preview list holds the images that have a local file, in page order, so the image of
     * page position stands after those of the earlier pages that have one.
     */
    private int previewIndexOf(int position)
    {
        int index = 0;
        // Example: with local files on pages 0 and 2, position 3 gives index 2 and position 1
        // gives 1. Position 0 always gives 0.
        for (int i = 0; i < position; i++)
        {
            if (mAccountItemImages.get(i).getLocalPath() != null)
            {
                index++;
            }
        }
        return index;
    }

    /**
     * Picasso target that draws a loaded bitmap into the row of its page; it is held in targets
     * until then.
     */
    private class DownloadPicassoImage implements Target
    {
        private int position;

        public DownloadPicassoImage(int position)
        {
            this.position = position;
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable)
        {
            System.out.println("onBitmapFailed");
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {
            if (bitmap != null)
            {
                // Only rows near the current page are drawn. A result for a farther page is
                // dropped, and its target stays in targets.
                int diff = Math.abs(mViewPager.getCurrentItem() - position);

                if (diff <= 1)
                {
                    System.out.println("Bitmap Loaded");
                    View imgViewRow = mCachedPagesList.get(position % MAX_CACHED_PAGES);
                    imgViewRow.findViewById(R.id.sliderImageRowProgressbar).setVisibility(View.GONE);
                    imgViewRow.findViewById(R.id.sliderImageImageview).setVisibility(View.VISIBLE);
                    ImageView slideImage = (ImageView) imgViewRow.findViewById(R.id.sliderImageImageview);
                    float imageRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                    // The image gets the full row height and a width of viewHeight times its
                    // aspect ratio. With viewHeight 400, an 800x600 bitmap is 533px wide.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (viewHeight * imageRatio), LinearLayout.LayoutParams.MATCH_PARENT);
                    slideImage.setLayoutParams(layoutParams);
                    slideImage.setImageBitmap(bitmap);
                    targets.remove(this);
                    // Resource 0 removes the row's background.
                    imgViewRow.setBackgroundResource(0);
                }
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable)
        {
            System.out.println("onPrepareLoad");
        }
    }
}
