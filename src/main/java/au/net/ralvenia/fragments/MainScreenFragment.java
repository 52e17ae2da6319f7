/*
 * Hosts three stacked containers (menu, filter and detail) and slides the detail container
 * sideways to reveal the menu on the left or the filter on the right. While the detail page is
 * slid aside, a full-size overlay view sits on top of it, and a tap or drag on that overlay slides
 * the page back. The static instance, the display metrics and the collapsed width are set in
 * onCreateView, so the slide methods and getInstance work only after a view has been created.
 * onActivityCreated then fills the detail and menu containers with their fragments.
 */
package au.net.ralvenia.fragments;

import android.animation.Animator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

import au.net.ralvenia.R;
import au.net.ralvenia.fragments.util.PromotionUtil;
import au.net.ralvenia.preloadedimages.ImageNames;
import au.net.ralvenia.util.Util;

/**
 * Main fragment that holds the entire setup for displaying the menu, detail page and filter page.
 */
public class MainScreenFragment extends Fragment {
	/**
	 * Assigned in onCreateView, so getInstance returns null before any view exists and returns the
	 * most recently created instance afterwards.
	 */
	private static MainScreenFragment me;
	private FrameLayout menuContainer;
	private FrameLayout filterContainer;
	private FrameLayout detailContainer;
	private View overlayView;

	private enum SlideDirection {
		SLIDE_LEFT, SLIDE_RIGHT;
	}
	/**
	 * Width in pixels of the strip of detail page left on screen when it is slid aside, and zero
	 * until onCreateView computes it.
	 */
	public static int SLIDE_DETAIL_COLLAPSED_WIDTH = 0;
	private static final int ANIMATION_DURATION = 250;
	private static Handler mHandler = new Handler();
	/**
	 * Shared by all instances: filled in onCreateView and read by the slide targets.
	 */
	private static DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Written by showMenuAnimation and showFilterAnimation, and read by dragListener to decide
	 * which drag direction may move the page; it stays null until one of them runs, and then a
	 * drag moves nothing.
	 */
	private SlideDirection eSlideDirection;
	private static float DETAIL_COLLAPSE_WIDTH_PERCENTAGE = 0.15f;
	private static final String OVERLAY_VIEW_TAG = "overlayView";

	public static MainScreenFragment getInstance() {
		return me;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("MainScreenFragment", "oncreate");
		me = this;
		View view = inflater.inflate(R.layout.fragment_main_screen, container, false);

		menuContainer = (FrameLayout) view.findViewById(R.id.mainScreenMenuContainer);
		filterContainer = (FrameLayout) view.findViewById(R.id.mainScreenFilterContainer);
		detailContainer = (FrameLayout) view.findViewById(R.id.mainScreenDetailContainer);
		// Both the detail container and the overlay share one drag listener, so dragging either
		// one moves the container.
		detailContainer.setOnTouchListener(dragListener);
		
		Util.loadImageWithDefault(new String[]{Util.club != null ? Util.club.getBackgroundImage() : null, ImageNames.BACKGROUND_IMAGE.getImageName()}, new View[]{detailContainer});
		
		// Created once per view but not added anywhere yet; it is only attached to the detail
		// container when the page slides aside.
		overlayView = new View(getActivity());
		overlayView.setTag(OVERLAY_VIEW_TAG);
		overlayView.setOnTouchListener(dragListener);
		overlayView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDetailAnimation();
			}
		});
		
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// For example, a 1080 px wide screen gives 1080 * 0.15 = 162 px.
		SLIDE_DETAIL_COLLAPSED_WIDTH = (int) (displayMetrics.widthPixels * DETAIL_COLLAPSE_WIDTH_PERCENTAGE);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		DetailsFragment detailFragment = new DetailsFragment();
		detailFragment.setMainScreenFragment(this);
		trans.add(R.id.mainScreenDetailContainer, detailFragment);
		trans.commit();
		// Queued behind the transaction above, so it runs once the details fragment is in place.
		detailFragment.replaceFragment(new ClubInfoFragment(),null);
		
		MenuFragment menuFragment = new MenuFragment();
		menuFragment.setMainScreenFragment(this);
		// Its own transaction, after Club Info's: the menu's first load reloads Club Info.
		getFragmentManager().beginTransaction().add(R.id.mainScreenMenuContainer, menuFragment).commit();
		PromotionUtil.startLocationMonitor();
		Util.showNewUserPromotion(getActivity());
		Util.showBirthdayPromotion(getActivity());
	}

	public void showMenuAnimation() {
		// Checks by tag so the overlay is added only once; adding a view that already has a parent
		// throws IllegalStateException. showDetailAnimation only hides it, so it stays attached
		// for later slides.
		if (detailContainer.findViewWithTag(OVERLAY_VIEW_TAG) == null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.LEFT | Gravity.TOP;
			detailContainer.addView(overlayView, params);
		}
		menuContainer.setVisibility(View.VISIBLE);
		filterContainer.setVisibility(View.GONE);
		eSlideDirection = SlideDirection.SLIDE_RIGHT;
		ViewPropertyAnimator propAnimator = detailContainer.animate();
		propAnimator.setDuration(ANIMATION_DURATION);
		// Example: 1080 - 162 = 918, so 162 px of the detail page stay visible at the right edge.
		propAnimator.x(displayMetrics.widthPixels - SLIDE_DETAIL_COLLAPSED_WIDTH);
		// detailContainer.animate() returns the same animator each time, so this replaces whatever
		// listener the last slide set.
		propAnimator.setListener(hideDetailAnimator);
		propAnimator.start();
	}

	public void showFilterAnimation() {
		if (detailContainer.findViewWithTag(OVERLAY_VIEW_TAG) == null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.LEFT | Gravity.TOP;
			detailContainer.addView(overlayView, params);
		}
		filterContainer.setVisibility(View.VISIBLE);
		menuContainer.setVisibility(View.GONE);
		eSlideDirection = SlideDirection.SLIDE_LEFT;
		ViewPropertyAnimator propAnimator = detailContainer.animate();
		propAnimator.setDuration(ANIMATION_DURATION);
		// Negative mirror of the menu slide: with 1080 px the target is -918, which leaves 162 px
		// at the left edge.
		propAnimator.x(-(displayMetrics.widthPixels - SLIDE_DETAIL_COLLAPSED_WIDTH));
		propAnimator.setListener(hideDetailAnimator);
		propAnimator.start();
	}

	/**
	 * Used by the overlay click and by every finger lift in dragListener. It returns the page to x
	 * = 0 and hides the overlay when the animation ends.
	 */
	public void showDetailAnimation() {
		ViewPropertyAnimator propAnimator = detailContainer.animate();
		propAnimator.setDuration(ANIMATION_DURATION);
		propAnimator.x(0);
		propAnimator.setListener(showDetailAnimator);
		propAnimator.start();
	}

	private final Animator.AnimatorListener hideDetailAnimator = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
			// Posted rather than set directly, so the overlay becomes visible on a later pass of
			// the message loop.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					overlayView.setVisibility(View.VISIBLE);
				}
			});
		}

		// Not used for now
		@Override
		public void onAnimationRepeat(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

	};
	private final Animator.AnimatorListener showDetailAnimator = new Animator.AnimatorListener() {
		
		@Override
		public void onAnimationStart(Animator animation) {
		}
		
		// Not used for now
		@Override
		public void onAnimationRepeat(Animator animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			// Hides the overlay only once the slide back has finished, so it keeps catching
			// touches while the page is moving.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					overlayView.setVisibility(View.GONE);
				}
			});
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {
		}
		
	};

	/**
	 * The fields keep the finger's last raw screen x between events of a gesture.
	 */
	private View.OnTouchListener dragListener = new View.OnTouchListener() {
		private int lastTouchX;
		private View draggedView;
		private int curX;

		public boolean onTouch(View view, MotionEvent event) {
			System.out.println("Touch Listener called");
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The overlay is a plain View whose parent is the detail container, so either way
				// draggedView is the container being dragged.
				draggedView = view instanceof FrameLayout ? view : (View)view.getParent();
				lastTouchX = (int) event.getRawX();
				break;
			// Any lift slides the page fully back, however far it was dragged.
			case MotionEvent.ACTION_UP:
				showDetailAnimation();
				break;
			case MotionEvent.ACTION_MOVE:
				// Screen positions: the view under the finger is the one being moved.
				curX = (int) event.getRawX();
				// Movement further in the slide direction is consumed and ignored, and lastTouchX
				// is not updated, so the next delta is measured from the older position.
				if (eSlideDirection == SlideDirection.SLIDE_RIGHT && (curX - lastTouchX) > 0 || eSlideDirection == SlideDirection.SLIDE_LEFT && (curX - lastTouchX < 0)) {
					return true;
				}
				draggedView = view instanceof FrameLayout ? view : (View)view.getParent();
				if (eSlideDirection == SlideDirection.SLIDE_RIGHT) {
					// Example: lastTouchX 500 and curX 470 give x - 30, so the page moves 30 px
					// left, back towards 0.
					draggedView.setX(draggedView.getX() - (lastTouchX - curX));
				}
				else if (eSlideDirection == SlideDirection.SLIDE_LEFT) {
					draggedView.setX(draggedView.getX() + (curX - lastTouchX));
				}
				draggedView.invalidate();
				lastTouchX = (int) event.getRawX();
				break;
			}
			// Returning false leaves the event unconsumed, so the overlay's click listener still
			// receives taps.
			return false;
		}
	};
}
