/*
 * Shows a gallery as a horizontal strip of pages, each one window wide, with fading controls laid
 * over it. onCreateView inflates the strip and the controls. Once content arrives, onGalleryReady
 * jumps to the target page and marks it active. Each scroll report becomes a page index in
 * onScrollChanged, and updateActiveImages then ranks every page's loading priority by its distance
 * from that index and fires the visible callback that updates arrows, title and description. Taps
 * on a page toggle the controls with alpha fades, and mAnimating stops a new toggle while a fade
 * runs.
 */
package com.melrelix.motorsports.content.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelix.motorsports.R;
import com.melrelix.motorsports.SubaruApplication;
import com.melrelix.motorsports.TopBarFragment;
import com.melrelix.motorsports.content.SubaruGalleryContent;
import com.melrelix.motorsports.content.subaru.SubaruGallery;
import com.melrelix.motorsports.content.subaru.SubaruGallery360Video;
import com.melrelix.motorsports.content.subaru.SubaruGalleryImage;
import com.melrelix.motorsports.content.subaru.SubaruGalleryMedia;
import com.melrelix.motorsports.content.subaru.SubaruGalleryVideo;
import com.melrelix.motorsports.content.subaru.SubaruGalleryYoutubeVideo;

import fi.solnotec.log.Logger;

public class EnlargedGalleryFragment extends GalleryFragment implements GalleryScrollView.ScrollListener {

	private static final String TAG = "EnlargedGalleryFragment";

	/**
	 * Distance thresholds, in pages from the active one, used by updateActiveImages to lower each
	 * page's content priority step by step.
	 */
	private static final int	CONTENT_RANGE_PREDOWNLOAD = 3;
	private static final int	CONTENT_RANGE_PRELOAD = 2;
	private static final int	CONTENT_RANGE_INACTIVE = 5;
	private static final int	CONTENT_RANGE_RELEASE = 7;

	private RelativeLayout mGradientBG;
	private TypeFaceTextView 				mTitle;
	private TypeFaceTextView 				mDescription;
	private GalleryScrollView		mScrollView;
	private Button							mThumbnailsButton;
	private LinearLayout					mScrollViewContainer;

	private TopBarFragment					mTopBarFragment;

	private boolean							mControlsVisible = false;
	/**
	 * Index and size last reported through onGalleryItemVisible; both stay -1 until a page first
	 * becomes active, so setControlsVisibility treats neither end as reached.
	 */
	private int								mListIndex = -1;
	private int								mListSize = -1;
	/**
	 * Set while any fade built by createAlphaAnimation is running; page taps are ignored meanwhile
	 * so the controls can't be toggled mid-fade.
	 */
	private boolean							mAnimating = false;

	private ImageView mScrollPrev;
	private ImageView mScrollNext;

	/**
	 * Packs the gallery source and the media-type filters into the fragment arguments so they can
	 * be restored with the fragment.
	 */
	public static EnlargedGalleryFragment newInstance(String itemUID, String galleryURI, boolean includeImages, boolean includeVideos, boolean includeYoutubeVideos, boolean include360Videos) {
		EnlargedGalleryFragment f = new EnlargedGalleryFragment();

		// Supply values as an arguments.
		Bundle args = new Bundle();
		args.putString("itemUID", itemUID);
		args.putString("galleryURI", galleryURI);
		args.putBoolean("includeImages", includeImages);
		args.putBoolean("includeVideos", includeVideos);
		args.putBoolean("includeYoutubeVideos", includeYoutubeVideos);
		args.putBoolean("include360Videos", include360Videos);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The superclass runs first, and its result is replaced by this fragment's own layout
		// stored in mRootLayout.
		super.onCreateView(inflater, container, savedInstanceState);

		mRootLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_enlarged_gallery, null);

		mScrollView = mRootLayout.findViewById(R.id.gallery_scroll_view);
		mScrollViewContainer = mScrollView.findViewById(R.id.gallery_scroll_view_container);
		mScrollView.setListener(this);
		// One scroll increment equals the window width, so each section lines up with one
		// full-screen page.
		mScrollView.setIncrementSize(mWindowWidth);

		mScrollPrev = mRootLayout.findViewById(R.id.gallery_item_scroll_icon_prev);
		mScrollPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollToPrev();
			}
			});
		mScrollNext = mRootLayout.findViewById(R.id.gallery_item_scroll_icon_next);
		mScrollNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollToNext();
			}
			});
		mTitle = mRootLayout.findViewById(R.id.gallery_item_title);
		mDescription = mRootLayout.findViewById(R.id.gallery_item_description);
		mThumbnailsButton = mRootLayout.findViewById(R.id.gallery_thumbnails_button);
		mThumbnailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mGalleryUpdateListener != null) {
					// Controls are hidden before the listener is told, so they are already fading
					// out when the thumbnail view takes over.
					setControlsVisibility(false);
					mGalleryUpdateListener.onThumbnailsButtonClicked();
				}
			}
		});
		mGradientBG = mRootLayout.findViewById(R.id.gallery_item_background_gradient);

		setHasOptionsMenu(true);

		// The shared top bar may be absent; every later use checks it for null.
		mTopBarFragment = SubaruApplication.getInstance().getTopBarFragment();

		if (mTopBarFragment != null) {
			mTopBarFragment.clearTopBarMenuTitle();
		}

		return mRootLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logF();
	}

	/**
	 * Chooses the lookup by the image and video flags: both on uses the mixed list, one on uses
	 * that type's list, and both off returns null. The 360 and YouTube flags play no part here.
	 */
	public SubaruGalleryMedia getMedia(int listIndex) {
		if (mIncludeImages && mIncludeVideos) {
			return mGallery.getMedia(listIndex);
		}
		else if (mIncludeImages && !mIncludeVideos) {
			return mGallery.getImage(listIndex);
		}
		else if (!mIncludeImages && mIncludeVideos) {
			return mGallery.getVideo(listIndex);
		}
		else {
			return null;
		}
	}

	public void setIncludeImages(boolean enable) {
		mIncludeImages = enable;
	}

	public void setIncludeVideos(boolean enable) {
		mIncludeVideos = enable;
	}

	public void setInclude360Videos(boolean enable) {
		mInclude360Videos = enable;
	}

	public void setIncludeYoutubeVideos(boolean enable) {
		mIncludeYoutubeVideos = enable;
	}

	/**
	 * Clamps the position into 0..count-1; with zero media this yields -1. Before a gallery is
	 * loaded the position is kept as the default, which onGalleryReady applies later.
	 */
	public void smoothScrollToSection(int position) {
		if (position < 0) {
			position = 0;
		}
		else if (position >= getMediaCount()) {
			position = getMediaCount() - 1;
		}
		if (mGallery != null) {
			mTargetItemIndex = position;
			mScrollView.smoothScrollToSection(mTargetItemIndex);
		}
		else {
			mDefaultItemIndex = position;
		}
	}

	/**
	 * Does nothing until a target exists; at the last page the index stays put and the scroll is
	 * simply repeated.
	 */
	public void scrollToNext() {
		if (mTargetItemIndex != -1) {
			if (mTargetItemIndex < mImageViews.size()-1) {
				mTargetItemIndex++;
			}
			smoothScrollToSection(mTargetItemIndex);
		}
	}

	public void scrollToPrev() {
		if (mTargetItemIndex != -1) {
			if (mTargetItemIndex > 0) {
				mTargetItemIndex--;
			}
			smoothScrollToSection(mTargetItemIndex);
		}
	}

	/**
	 * Converts the scroll offset to the nearest page by adding half a window before dividing. With
	 * a width of 1080, an offset of 1700 gives (540+1700)/1080 = 2, while 1600 gives 2140/1080 =
	 * 1. Priorities are only recomputed when the page actually changes.
	 */
	@Override
	public void onScrollChanged(int scrollViewScrollX) {
		int newActualItemIndex;
		if (scrollViewScrollX < 0) {
			newActualItemIndex = 0;
		}
		else {
			newActualItemIndex = (mWindowWidth/2 + scrollViewScrollX) / mWindowWidth;
			if (newActualItemIndex >= getMediaCount()) {
				newActualItemIndex = getMediaCount() - 1;
			}
		}
		if (newActualItemIndex != mActualItemIndex) {
			mActualItemIndex = newActualItemIndex;
			updateActiveImages();
		}
	}

	/**
	 * Gives each page a priority from its distance to the active page: 0 gives 5, 1 gives 4, 2
	 * gives 3, 3–4 gives 2, 5–6 gives 1 and 7 or more gives 0. With page 10 active, page 4 is 6
	 * away and gets priority 1.
	 */
	private void updateActiveImages() {
		Logger.logD(TAG, "updateActiveImages()");

		if (mImageViews != null) {
			if (mActualItemIndex == -1) {
				mActualItemIndex = 0;
			}
			for (int n=0; n<mImageViews.size(); n++) {
				int distance = Math.abs(mActualItemIndex - n);
				ImageContentView v = mImageViews.get(n);
				// Priority grows from 0 (farthest) to 5 (the active item)
				int newpriority;
				if (distance >= CONTENT_RANGE_RELEASE) {
					newpriority = 0;
				}
				else if (distance >= CONTENT_RANGE_INACTIVE) {
					newpriority = 1;
				}
				else if (distance >= CONTENT_RANGE_PREDOWNLOAD) {
					newpriority = 2;
				}
				else if (distance >= CONTENT_RANGE_PRELOAD) {
					newpriority = 3;
				}
				else if (distance > 0) {
					newpriority = 4;
				}
				else {
					newpriority = 5;
				}
				// Priority is written only when it differs, so pages that keep their rank are not
				// touched again.
				if (v.getImageContentPriority() != newpriority) {
					v.setImageContentPriority(newpriority);
				}
				// Neighbouring pages get the invisible callback and the active page the visible
				// one; farther pages get neither.
				if (v.getImageContentPriority() == 4) {
					onGalleryItemInvisible((SubaruGalleryMedia)v.getTag(), n, getMediaCount());
				}
				else if (v.getImageContentPriority() == 5) {
					onGalleryItemVisible((SubaruGalleryMedia)v.getTag(), n, getMediaCount());
				}
			}
			if (mGalleryUpdateListener != null && !mImageViews.isEmpty()) {
				Logger.logD(TAG, "notifying changed image");
				// mActualItemIndex is used directly as a list position here, so it must be within
				// mImageViews.
				ImageContentView v = mImageViews.get(mActualItemIndex);
				mGalleryUpdateListener.onActiveImageChanged(v);
			}
		}
	}

	@Override
	public void onScrollSectionClicked(int sectionIndex) {
		// Taps outside the media range are ignored before the list is indexed.
		if (getMediaCount() == 0 || sectionIndex < 0 || sectionIndex >= getMediaCount()) {
			return;
		}

		ImageContentView imageView = mImageViews.get(sectionIndex);
		SubaruGalleryMedia media = (SubaruGalleryMedia)imageView.getTag();
		// 360 and YouTube types are tested before the general video type, so if either extends it,
		// its own handler is still the one chosen.
		if (media instanceof SubaruGalleryImage) {
			onGalleryImageClick(mGallery, sectionIndex, imageView, (SubaruGalleryImage)media);
		}
		else if (media instanceof SubaruGallery360Video) {
			onGallery360VideoClick(mGallery, sectionIndex, imageView, (SubaruGallery360Video)media);
		}
		else if (media instanceof SubaruGalleryYoutubeVideo) {
			onGalleryYoutubeVideoClick(mGallery, sectionIndex, imageView, (SubaruGalleryYoutubeVideo)media);
		}
		else if (media instanceof SubaruGalleryVideo) {
			onGalleryVideoClick(mGallery, sectionIndex, imageView, (SubaruGalleryVideo)media);
		}
	}

	public void onGalleryReady(SubaruGalleryContent galleryContent) {
		// Runs only for new content, so delivering the same content again does not reset the
		// scroll position.
		if (mGalleryContent != galleryContent) {
			super.onGalleryReady(galleryContent);
			mGalleryContent = galleryContent;
			mScrollView.setScrollEnabled(true);
			// The target falls back first to a default set before loading, then to the first page.
			if (mTargetItemIndex == -1) {
				mTargetItemIndex = mDefaultItemIndex;
			}
			if (mTargetItemIndex == -1) {
				mTargetItemIndex = 0;
			}
			// Jumps without animation and sets the active index itself, then calls
			// updateActiveImages directly rather than waiting for a scroll report.
			mScrollView.scrollToSection(mTargetItemIndex);
			mActualItemIndex = mTargetItemIndex;
			updateActiveImages();
			setControlsVisibility(true);
		}
	}

    public void onGalleryDownloadProgress(SubaruGalleryContent galleryContent, int currentLength, int fullLength) {
    }

    public void onGalleryDownloadRedirected(SubaruGalleryContent galleryContent, String newDestinationUri) {
    }

	/**
	 * The cover image's explicit URI wins; otherwise the URI is built from the media base string
	 * plus the enlarged path, and only when both are non-empty. Media with no usable URI gets no
	 * page at all.
	 */
	protected void addImageView(SubaruGalleryMedia media) {
		SubaruGalleryImage image = media.getCoverImage();
		if (image != null) {
			String uri = image.explicitUri;
			if (uri.length() == 0) {
				String path = image.getEnlargedPath();
				String urlbase = getActivity().getString(R.string.content_url_base_media);
				if (path.length() > 0 && urlbase.length() > 0) {
					uri = urlbase + path;
				}
			}
			if (uri.length() > 0) {
		    	RelativeLayout galleryItemLayout = (RelativeLayout)mInflater.inflate(R.layout.gallery_item, mScrollViewContainer, false);
		    	ImageContentView imageView = galleryItemLayout.findViewById(R.id.gallery_item_image_view);
				imageView.setImageContentURI(uri);
				imageView.setLayoutWidthRequest(mWindowWidth, mWindowHeight);
				imageView.setTag(media);
				// The keyed tag stores the list size before adding, which is this view's position
				// in mImageViews, not necessarily its position in the gallery.
				imageView.setTag(R.id.tag_gallery_list_index, mImageViews.size());
				FrameLayout mediaIconLayout = galleryItemLayout.findViewById(R.id.gallery_item_lc_icon_frame);
				mediaIconLayout.setTag(media);
				mediaIconLayout.setOnClickListener(mOnMediaIconClickListener);
				ImageView mediaIcon = galleryItemLayout.findViewById(R.id.gallery_item_lc_icon);

				if (media instanceof SubaruGalleryImage) {
					onGalleryImageAdded((SubaruGalleryImage)media, imageView, mediaIconLayout, mediaIcon);
				}
				else if (media instanceof SubaruGallery360Video) {
					onGallery360VideoAdded((SubaruGallery360Video)media, imageView, mediaIconLayout, mediaIcon);
				}
				else if (media instanceof SubaruGalleryYoutubeVideo) {
					onGalleryYoutubeVideoAdded((SubaruGalleryYoutubeVideo)media, imageView, mediaIconLayout, mediaIcon);
				}
				else if (media instanceof SubaruGalleryVideo) {
					onGalleryVideoAdded((SubaruGalleryVideo)media, imageView, mediaIconLayout, mediaIcon);
				}

		    	// Each page is added at exactly window size, matching the scroll increment set in
		    	// onCreateView.
		    	mScrollViewContainer.addView(galleryItemLayout, mWindowWidth, mWindowHeight);

		    	mImageViews.add(imageView);
			}
		}
	}

	public void onGalleryImageAdded(SubaruGalleryImage image, ImageContentView imageContentView, FrameLayout mediaIconLayout, ImageView mediaIcon) {
		// Images have no play action, so the icon frame loses its foreground.
		mediaIconLayout.setForeground(null);
	}

	public void onGalleryVideoAdded(SubaruGalleryVideo video, ImageContentView imageContentView, FrameLayout mediaIconLayout, ImageView mediaIcon) {
		// Each video type shows its own icon at partial opacity and makes the frame clickable so
		// the icon listener can start playback.
		mediaIcon.setImageResource(video.getLCIcon());
		mediaIcon.setAlpha(0.75f);
		mediaIconLayout.setClickable(true);
	}

	public void onGallery360VideoAdded(SubaruGallery360Video video, ImageContentView imageContentView, FrameLayout mediaIconLayout, ImageView mediaIcon) {
		mediaIcon.setImageResource(video.getLCIcon());
		mediaIcon.setAlpha(0.75f);
		mediaIconLayout.setClickable(true);
	}

	public void onGalleryYoutubeVideoAdded(SubaruGalleryYoutubeVideo video, ImageContentView imageContentView, FrameLayout mediaIconLayout, ImageView mediaIcon) {
		mediaIcon.setImageResource(video.getLCIcon());
		mediaIcon.setAlpha(0.75f);
		mediaIconLayout.setClickable(true);
	}

	/**
	 * The icon frame carries the media as its tag; the listener reads it back and dispatches by
	 * type in the same order as the page tap handler.
	 */
	private View.OnClickListener mOnMediaIconClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			SubaruGalleryMedia media = (SubaruGalleryMedia)view.getTag();
			ImageView mediaIcon = view.findViewById(R.id.gallery_item_lc_icon);
			if (media instanceof SubaruGalleryImage) {
				onGalleryImageMediaIconClick((SubaruGalleryImage)media, mediaIcon);
			}
			else if (media instanceof SubaruGallery360Video) {
				onGallery360VideoMediaIconClick((SubaruGallery360Video)media, mediaIcon);
			}
			else if (media instanceof SubaruGalleryYoutubeVideo) {
				onGalleryYoutubeVideoMediaIconClick((SubaruGalleryYoutubeVideo)media, mediaIcon);
			}
			else if (media instanceof SubaruGalleryVideo) {
				onGalleryVideoMediaIconClick((SubaruGalleryVideo)media, mediaIcon);
			}
		}
	};

	/**
	 * Every page type handles a tap the same way, by flipping the controls, but only when no fade
	 * is running.
	 */
	public void onGalleryImageClick(SubaruGallery gallery, int listIndex, ImageContentView imageContentView, SubaruGalleryImage image) {
		if (!mAnimating) {
			setControlsVisibility(!mControlsVisible);
		}
	}

	public void onGalleryVideoClick(SubaruGallery gallery, int listIndex, ImageContentView imageContentView, SubaruGalleryVideo video) {
		if (!mAnimating) {
			setControlsVisibility(!mControlsVisible);
		}
	}

	public void onGallery360VideoClick(SubaruGallery gallery, int listIndex, ImageContentView imageContentView, SubaruGallery360Video video) {
		if (!mAnimating) {
			setControlsVisibility(!mControlsVisible);
		}
	}

	public void onGalleryYoutubeVideoClick(SubaruGallery gallery, int listIndex, ImageContentView imageContentView, SubaruGalleryYoutubeVideo video) {
		if (!mAnimating) {
			setControlsVisibility(!mControlsVisible);
		}
	}

	public void onGalleryImageMediaIconClick(SubaruGalleryImage image, ImageView mediaIcon) {
	}

	public void onGalleryVideoMediaIconClick(SubaruGalleryVideo video, ImageView mediaIcon) {
		// Playback is handed to the application object together with the current item.
		SubaruApplication.getInstance().startVideo(getActivity(), video, mItem);
	}

	public void onGallery360VideoMediaIconClick(SubaruGallery360Video video, ImageView mediaIcon) {
		SubaruApplication.getInstance().start360Video(getActivity(), video.explicitUri, true, mItem);
	}

	public void onGalleryYoutubeVideoMediaIconClick(SubaruGalleryYoutubeVideo video, ImageView mediaIcon) {
		SubaruApplication.getInstance().startYoutubeVideo(getActivity(), video, mItem);
	}

	/**
	 * Records the position for setControlsVisibility and, if the controls are showing, fades the
	 * arrows at the ends. For 5 pages, page 0 hides Prev, page 1 shows it, page 4 hides Next and
	 * page 3 shows it. With 2 pages, page 0 hides Prev and shows Next.
	 */
	public void onGalleryItemVisible(SubaruGalleryMedia media, int listIndex, int listSize) {
		Logger.logD(TAG, "onGalleryItemVisible()  mListIndex " + listIndex + " mListSize " + listSize);
		mListIndex = listIndex;
		mListSize = listSize;

		if (mControlsVisible) {
			if (listIndex <= 1 || listIndex >= listSize-2) {
				 if (listIndex == 0) {
					 startFadeAnimation(mScrollPrev, 0.0f);
				 }
				 else if (listIndex == 1) {
					 startFadeAnimation(mScrollPrev, 1.0f);
				 }
				 if (listIndex == listSize-1) {
					 startFadeAnimation(mScrollNext, 0.0f);
				 }
				 else if (listIndex == listSize-2) {
					 startFadeAnimation(mScrollNext, 1.0f);
				 }
			}
		}

		// Title and description change only on views whose feature is enabled.
		if (mTitle.isFeatureEnabled()) {
			startTextChangeAnimation(mTitle, media.title);
		}
		if (mDescription.isFeatureEnabled()) {
			startTextChangeAnimation(mDescription, media.description);
		}
	}

	public void onGalleryItemInvisible(SubaruGalleryMedia media, int listIndex, int listSize) {
	}

	/**
	 * Fades every control toward the requested state, skipping the Prev arrow on the first page
	 * and Next on the last. The thumbnails button and gradient are used only with more than one
	 * page; otherwise they are set to GONE.
	 */
	public void setControlsVisibility(boolean visible) {
		Logger.logD(TAG, "setControlsVisibility() " + visible + " mListIndex " + mListIndex + " mListSize " + mListSize);

		if (visible) {
			if (mTopBarFragment != null) {
				mTopBarFragment.showTopBar(true);
			}
			if (mListIndex != 0) {
				startFadeAnimation(mScrollPrev, 1.0f);
			}
			if (mListIndex != mListSize-1) {
				startFadeAnimation(mScrollNext, 1.0f);
			}
			if (mTitle.isFeatureEnabled()) {
				startFadeAnimation(mTitle, 1.0f);
			}
			if (mDescription.isFeatureEnabled()) {
				startFadeAnimation(mDescription, 1.0f);
			}
			if (mListSize > 1) {
				mThumbnailsButton.setVisibility(View.VISIBLE);
				startFadeAnimation(mThumbnailsButton, 1.0f);
				startFadeAnimation(mGradientBG, 1.0f);
			}
			else {
				mGradientBG.setVisibility(View.GONE);
				mThumbnailsButton.setVisibility(View.GONE);
			}
		}
		else {
			if (mTopBarFragment != null) {
				mTopBarFragment.hideTopBar(true);
			}
			if (mListIndex != 0) {
				startFadeAnimation(mScrollPrev, 0.0f);
			}
			if (mListIndex != mListSize-1) {
				startFadeAnimation(mScrollNext, 0.0f);
			}
			if (mTitle.isFeatureEnabled()) {
				startFadeAnimation(mTitle, 0.0f);
			}
			if (mDescription.isFeatureEnabled()) {
				startFadeAnimation(mDescription, 0.0f);
			}
			if (mListSize > 1) {
				mThumbnailsButton.setVisibility(View.VISIBLE);
				startFadeAnimation(mThumbnailsButton, 0.0f);
				mGradientBG.setVisibility(View.VISIBLE);
				startFadeAnimation(mGradientBG, 0.0f);

			}
		else {
				mGradientBG.setVisibility(View.GONE);
				mThumbnailsButton.setVisibility(View.GONE);
			}
		}

		// The flag is updated last, after all fades have started.
		mControlsVisible = visible;
	}

	/**
	 * Nothing happens when the view already has the target alpha; any running animation is
	 * cancelled first so two fades don't compete.
	 */
	private void startFadeAnimation(View v, float targetAlpha) {
		float currentAlpha = v.getAlpha();
		if (currentAlpha != targetAlpha) {
			AlphaAnimation anim = (AlphaAnimation)v.getAnimation();
			if (anim != null) {
				anim.cancel();
			}
			anim = createAlphaAnimation(v, currentAlpha, targetAlpha, null);
			v.startAnimation(anim);
		}
	}

	private AlphaAnimation createAlphaAnimation(View v, float fromAlpha, float toAlpha, AnimationEndListener listener) {
		final View view = v;
		final float toAlphaCopy = toAlpha;
		final AnimationEndListener endListener = listener;
		AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
		// The duration scales with the distance in alpha. With a maximum of 300 ms, fading from
		// 0.4 to 1.0 takes 180 ms, and a full fade takes the whole maximum.
		int duration = (int)(getResources().getInteger(R.integer.gallery_controls_fade_duration_ms_max) * Math.abs(fromAlpha - toAlpha));
		anim.setDuration(duration);
		// Fill-after holds the last frame until onAnimationEnd writes the real alpha.
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
				view.setAlpha(1.0f);
				mAnimating = true;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setAlpha(toAlphaCopy);
				// Only views that end up visible keep taking clicks, so faded-out controls no
				// longer react to taps.
				if (toAlphaCopy > 0.0) {
					view.setClickable(true);
				}
				else {
					view.setClickable(false);
				}
				mAnimating = false;
				if (endListener != null) {
					endListener.onAnimationEnd(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		return anim;
	}

	/**
	 * Does nothing when the text already matches. A visible view fades out, takes the new text,
	 * and fades back in only if the controls are still showing when the fade ends. A view already
	 * at zero alpha just takes the new text.
	 */
	private void startTextChangeAnimation (TextView v, final String targetText) {
		if (!v.getText().equals(targetText)) {
			float currentAlpha = v.getAlpha();
			final TextView view = v;
			if (view.getAnimation() != null) {
				view.getAnimation().cancel();
			}
			if (currentAlpha > 0.0f) {
				view.startAnimation(createAlphaAnimation(view, 1.0f, 0.0f, new AnimationEndListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						view.setText(targetText);
						if (mControlsVisible) {
							view.startAnimation(createAlphaAnimation(view, 0.0f, 1.0f, null));
						}
					}
				}));
			}
			else {
				view.setText(targetText);
			}
		}
	}

	/**
	 * Callback run by createAlphaAnimation after its own end handling, used to chain the fade back
	 * in after a text change.
	 */
	private interface AnimationEndListener {
		public void onAnimationEnd(Animation animation);
	}
}
