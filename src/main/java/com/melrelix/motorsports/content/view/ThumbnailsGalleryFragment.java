/*
 * Shows a gallery's media as a grid of thumbnails sized to fill the window width. When gallery
 * content arrives, onGalleryReady works out one thumbnail width and height from the window width,
 * column count, spacing and aspect ratio, then hands the content to the superclass. addImageView
 * reads that size when it builds each thumbnail view, so the size is computed first. ImageAdapter
 * then serves the views already built. Tapping a thumbnail asks the update listener to scroll to
 * that position and pops the back stack. onCreateView must run before onGalleryReady, because it
 * sets the grid view that onGalleryReady uses.
 */
package com.melrelix.motorsports.content.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.melrelix.motorsports.R;
import com.melrelix.motorsports.content.SubaruGalleryContent;
import com.melrelix.motorsports.content.subaru.SubaruGalleryImage;
import com.melrelix.motorsports.content.subaru.SubaruGalleryMedia;

import fi.solnotec.log.Logger;

public class ThumbnailsGalleryFragment extends GalleryFragment {
	private static final String TAG = "ThumbnailsGalleryFragment";
	private GridView mGridView;
	private int mThumbHeight, mThumbWidth;
	
	public ThumbnailsGalleryFragment() {
		mGridView = null;
	}
	
	/**
	 * Packs the fragment's arguments into a Bundle under fixed string keys. Any code that reads
	 * them must use the same keys.
	 */
	public static ThumbnailsGalleryFragment newInstance(String itemUid, String galleryUri, boolean includeImages, boolean includeVideos, boolean includeYoutube, boolean include360) {
		ThumbnailsGalleryFragment fragment = new ThumbnailsGalleryFragment();
		Bundle args = new Bundle();
		args.putString("itemUID", itemUid);
		args.putString("galleryURI", galleryUri);
		args.putBoolean("includeImages", includeImages);
		args.putBoolean("includeVideos", includeVideos);
		args.putBoolean("includeYoutubeVideos", includeYoutube);
		args.putBoolean("include360Videos", include360);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with a null parent, so the root's layout params are not taken from the
		// container.
		mRootLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_thumbnail_gallery, null);
		mGridView = (GridView)mRootLayout.findViewById(R.id.gallery_thumbnails_gridview);
		setHasOptionsMenu(false);
		return mRootLayout;
	}	

	@Override
	public void onPause() {
		super.onPause();
		Logger.logF();
	}
	
	@Override
	public void onGalleryDownloadProgress(SubaruGalleryContent content, int progress, int max) {
	}
	
	@Override
    public void onGalleryDownloadRedirected(SubaruGalleryContent content, String uri) {
    }
	
	@SuppressLint("NewApi")
	@Override
	public void onGalleryReady(SubaruGalleryContent content) {
		// The content is compared by reference, so handing over the same object again does nothing
		// and the adapter is not rebuilt.
		if(mGalleryContent != content) {
			mGallery = content.getGallery();
			// The item's cover aspect ratio is the default, and the gallery type's thumbnail
			// format replaces it when both are present.
			float aspectRatio = mItem.getCoverImageAspectRatio();
			if(mGallery.galleryType != null && mGallery.galleryType.thumbFormat != null) {
				aspectRatio = mGallery.galleryType.thumbFormat.getAspectRatio();
			}
			int numColumns;
			float horizontalSpacing;
			// The grid's own column count and spacing are used only when a fixed count is set and
			// the Jelly Bean API is available, which is why NewApi is suppressed. Otherwise the
			// values come from resources.
			if(mGridView.getNumColumns() != GridView.AUTO_FIT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				numColumns = mGridView.getNumColumns();
				horizontalSpacing = mGridView.getHorizontalSpacing();
			}
			else {
				numColumns = getActivity().getResources().getInteger(R.integer.gallery_thumbnail_num_columns);
				horizontalSpacing = getActivity().getResources().getDimension(R.dimen.gallery_thumbnail_spacing);
			}
			// The spacing between columns is taken off before dividing the width. For example, a
			// width of 1080 with spacing 10 and 3 columns gives (1080 - 20) / 3 = 353, and an
			// aspect ratio of 1.5 then gives a height of 353 / 1.5 = 235 after truncation.
			mThumbWidth = (int)((mWindowWidth - horizontalSpacing * (numColumns - 1))/numColumns);
			mThumbHeight = (int)(mThumbWidth/aspectRatio);
			super.onGalleryReady(content);
			mGalleryContent = content;
			mGridView.setAdapter(new ImageAdapter(getActivity()));
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position is passed on as the media index, and the listener is optional.
					if(mGalleryUpdateListener != null) mGalleryUpdateListener.onGalleryScrollRequested(position);
					getActivity().getFragmentManager().popBackStack();
				}
			});
		}
	}
	
	@Override
	protected void addImageView(SubaruGalleryMedia media) {
		SubaruGalleryImage thumbImage = media.getCoverImage();
		if(thumbImage != null) {
			String uri = "";
			String path = thumbImage.getThumbnailPath();
			String urlbase = getActivity().getString(R.string.content_url_base_media);
			// The URI stays empty unless both the thumbnail path and the base URL are non-empty,
			// and then no view is added for this media.
			if(path.length() > 0 && urlbase.length() > 0) uri = urlbase + path;
			if(uri.length() > 0) {
				ImageContentView imageView = (ImageContentView)mInflater.inflate(R.layout.image_content_view, mGridView, false);
				imageView.setImageContentURI(uri);
				imageView.setLayoutWidthRequest(mThumbWidth, mThumbHeight);
				imageView.setLayoutParams(mThumbWidth, mThumbHeight);
				imageView.setTag(media);
				// Records the media count at the moment this view is built as its list index.
				imageView.setTag(R.id.tag_gallery_list_index, getMediaCount());
				mImageViews.add(imageView);
			}
		}
	}
	
	/**
	 * Serves the views already built in mImageViews by position, with no recycling, so convertView
	 * is ignored.
	 */
	public class ImageAdapter extends BaseAdapter {
		    public ImageAdapter(Context ctx) {
		    }

		    @Override
		    public int getCount() {
		        return getMediaCount();
		    }

		    @Override
		    public Object getItem(int position) {
		        return getImageContentView(position);
		    }

		    @Override
		    public long getItemId(int position) {
		        return position;
		    }

		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        ImageContentView imageView = getImageContentView(position);
		        // Raises the loading priority each time the grid asks for the view.
		        imageView.setImageContentPriority(5);
		        return imageView;
		    }

	}
			
}
