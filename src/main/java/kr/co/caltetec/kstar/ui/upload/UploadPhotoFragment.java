/*
 * Builds a post form where the user attaches a photo, GIF or YouTube link, writes a comment and
 * picks a celebrity from a multi-column grid below the form. Content can come from the camera or
 * gallery through ImagePicker, from a typed or pasted link, or from a share URI in the arguments,
 * and each source ends in onBitmapReady. onBitmapReady starts a ContentInspector that is held on
 * the application singleton, so the inspection outlives recreation of this fragment.
 * onInspectionComplete checks the content type and the GIF limits, then fills the preview fields,
 * and updatePhotoImage renders them. The preview fields, the selected celebrity and the picker are
 * saved and restored across recreation, and the getters hand the comment, celebrity id, content
 * type and resource link to the hosting code.
 */
package kr.co.caltetec.kstar.ui.upload;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.common.base.Optional;
import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AdapterView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.ServerConfigurable;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.Media;
import kr.co.caltetec.kstar.model.celeb.Celeb;
import kr.co.caltetec.kstar.model.celeb.CelebGridViewHolder;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.tester.TestFeature;
import kr.co.caltetec.kstar.timeline.MPListableAdapter;
import kr.co.caltetec.kstar.ui.CommonMultiColumnListFragment;
import kr.co.caltetec.kstar.ui.KStarFullscreenErrorViewHolder;
import kr.co.caltetec.kstar.ui.MediaViewHolder;
import kr.co.caltetec.kstar.ui.UiUtil;
import kr.co.caltetec.mpx.MPXFullscreenErrorViewHolder;
import kr.co.caltetec.mpx.content.ContentInspector;
import kr.co.caltetec.mpx.content.ImagePicker;

public class UploadPhotoFragment extends CommonMultiColumnListFragment<Celeb> implements ImagePicker.Listener, ContentInspector.Listener {

    public static final String kBundleKeyUserId = "userId";
    public static final String kBundleKeyCelebId = "celebId";

    /**
     * Adds three values to the base list arguments, which load the celebrity list: the user id, a
     * celebrity id to preselect and an optional content URI to inspect on first creation. Any of
     * the last two may be null.
     */
    public static Bundle createArgumentsBundle(int userId, String preSelectedCeleb, Uri contentToShare) {
        Bundle b = CommonMultiColumnListFragment.createArgumentsBundle(
                Optional.of(3),
                Optional.of(FansomeUri.getCelebList()),
                Optional.absent(),
                Optional.of(R.layout.loading)
        );
        b.putInt(kBundleKeyUserId, userId);
        b.putString(kBundleKeyCelebId, preSelectedCeleb);
        b.putParcelable(kKeyContentUriToShare, contentToShare);
        return b;
    }

    /**
     * The same code goes to ImagePicker and to startActivityForResult, so the picker can match the
     * result it receives in onActivityResult.
     */
    static final int kActivityRequestCodePicture = 1;
    
	/**
	 * Converted to pixels in updatePhotoImage to cap the preview height.
	 */
	public static final int MAX_IMAGE_HEIGHT = 400; // DIP
	EditText mCommentEditText;

    MediaViewHolder mMediaViewHolder;
	/**
	 * Set by a tap on a grid cell, or by the list filter hook when an item's id matches
	 * mPreSelectedCelebId; null makes getCelebId return null.
	 */
	Celeb mSelectedCeleb = null;
	View mPhotoPlaceHolder;
    /**
     * A non-null preview path means content is loaded; updatePhotoImage branches on it.
     * resetLoadedImage clears it together with the next four fields.
     */
    Uri mPreviewFilePath = null;
    Uri mResourceLink = null;
    String mContentType = null;
	ImagePicker mImagePicker;
    /**
     * Dimensions of the inspector's bitmap, used for the preview aspect ratio; both are zero when
     * nothing is loaded.
     */
    int mPreviewFileWidth, mPreviewFileHeight;

	int mUserId;
	String mPreSelectedCelebId;

	public static final String kKeyPreviewFileUri = "previewUri";
	public static final String kKeyResourceFileUri = "resourceLinkUri";
    public static final String kKeyContentType = "contentType";
    public static final String kKeyPreviewWidth = "previewWidth";
    public static final String kKeyPreviewHeight = "previewHeight";
    public static final String kKeyContentUriToShare = "shareUri";
	
	/**
	 * Passes Celeb.class so the base list can build its items as celebrities.
	 */
	public UploadPhotoFragment() {
		super(Celeb.class);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mSelectedCeleb", mSelectedCeleb);
		outState.putParcelable("mImagePicker", mImagePicker);
		outState.putParcelable(kKeyPreviewFileUri, mPreviewFilePath);
        outState.putParcelable(kKeyResourceFileUri, mResourceLink);
        outState.putString(kKeyContentType, mContentType);
        outState.putInt(kKeyPreviewWidth, mPreviewFileWidth);
        outState.putInt(kKeyPreviewHeight, mPreviewFileHeight);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// State is restored only on recreation; updatePhotoImage then repaints the preview,
		// deferring itself if the view has no width yet.
		if (savedInstanceState != null) {
			mSelectedCeleb = savedInstanceState.getParcelable("mSelectedCeleb");
			mImagePicker = savedInstanceState.getParcelable("mImagePicker");
			// The restored picker is given the new activity and this fragment as listener again,
			// so a camera or gallery result that arrives after recreation still reaches
			// onBitmapReady or onError.
			if (mImagePicker != null) {
				mImagePicker.setContext(getActivity());
				mImagePicker.setListener(this);
			}
            mPreviewFilePath = savedInstanceState.getParcelable(kKeyPreviewFileUri);
            mResourceLink = savedInstanceState.getParcelable(kKeyResourceFileUri);
            mContentType = savedInstanceState.getString(kKeyContentType);
            mPreviewFileWidth = savedInstanceState.getInt(kKeyPreviewWidth);
            mPreviewFileHeight = savedInstanceState.getInt(kKeyPreviewHeight);
            updatePhotoImage();
		}
	}

    @Override
	public void onViewStateRestored (Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
	}
	
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		mUserId = getArguments().getInt(kBundleKeyUserId);
		mPreSelectedCelebId = getArguments().getString(kBundleKeyCelebId);

        if (TestFeature.Feature.NO_LOAD_UPLOAD_CELEBS.isOn()) {
            // A test switch marks the adapter as having no more items, so the grid loads nothing.
            mListAdapter._setNoMore(true);
        }

		// The filter is used for its side effect. As each item passes through, the one whose id
		// matches the preselected id becomes the selection.
		mListAdapter.setListableListener(new MPListableAdapter.MPListableListenerHelper<Celeb>() {
            @Override
			public boolean filterItem(Celeb item) {
				// With no preselected id, equals(null) is false for every item and nothing is
				// selected.
				if (item.id.equals(mPreSelectedCelebId))
					mSelectedCeleb = item;
				return false;
			}
		});

        // An inspection started by an earlier instance of this fragment may still be held by the
        // application. Re-listening and asking it to fire a finished result lets that result land
        // here instead of in the destroyed instance.
        ContentInspector ins = KStarApplication.getInstance().getCurrentRunningInspectorForUpload();
        if (ins != null) {
            ins.setListener(this);
            ins.fireInspectionResultIfDone();
        }

        // Shows the loading state if that inspection is still running, otherwise the placeholder
        // or the restored preview.
        updatePhotoImage();

        // A test switch feeds a fixed URI into the normal inspection path.
        if (TestFeature.Feature.LOAD_UPLOAD_ON_MAIN.isOn() && ins != null) {
            String uri = TestFeature.Feature.LOAD_UPLOAD_ON_MAIN.getData();
            if (uri != null) {
                onBitmapReady(Uri.parse(uri));
            }
        }

        // The share URI from the arguments starts an inspection on the first onCreateView only;
        // after recreation the saved state holds the content, shared or picked since.
        Uri uri = getArguments().getParcelable(kKeyContentUriToShare);
        if (uri != null && savedInstanceState == null) {
            onBitmapReady(uri);
        }

		return v;
	}

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	protected void configureListView(MultiColumnListView view) {
		super.configureListView(view);

		// Add a header
		final View header = mInflater.inflate(R.layout.activity_post, view, false);
        // The header takes list position 0, which the item click handler below depends on.
        view.addHeaderView(header);

        mCommentEditText = (EditText)header.findViewById(R.id.post_edit_text);

        final View mediaView = header.findViewById(R.id.media_view);
        // The media view shows the preview; a tap on it opens the source dialog whether it is
        // empty or filled.
        mMediaViewHolder = new MediaViewHolder(mediaView, mRequestContext);
        mMediaViewHolder.setUploadTheme();
        mMediaViewHolder.setPlayOverlayMark(R.drawable.ic_youtube_play);
        mediaView.setTag(mMediaViewHolder);
        mMediaViewHolder.setOnItemClickListener(new ModelViewHolder.OnItemClickListener<Media>() {
            @Override
            public void onItemClick(Media item) {
                openContentPicker();
            }
        });

        // The placeholder is shown when nothing is loaded; updatePhotoImage and the inspection
        // callbacks switch it between visible, invisible and gone.
        mPhotoPlaceHolder = header.findViewById(R.id.post_photo_placeholder);
		
		view.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
				// The list has one header view (the post form added in configureListView), so
				// adapter item indexes are one less than list positions; the header itself is
				// position 0 and selects nothing.
				if (position == 0)
					return;
				// Example: a tap at list position 3 selects adapter item 2.
				Celeb celeb = mListAdapter.getItem(position - 1);
				mSelectedCeleb = celeb;
				
				// 다시 그리기
				int count = parent.getChildCount();
				// Only attached cells are cleared here. Off-screen cells get their state from
				// setItemToListableView when they are bound again.
				for (int i=0; i<count; i++) {
					View v = parent.getChildAt(i);
					CelebGridViewHolder holder = (CelebGridViewHolder)v.getTag();
					if (holder != null)
						holder.setSelected(false);
				}
				((CelebGridViewHolder)view.getTag()).setSelected(true);
			}
		});
	}
	
	@Override
	protected View createListableView(ViewGroup parent) {
		View view = mInflater.inflate(R.layout.cell_celeb_square, parent, false);
		CelebGridViewHolder holder = new CelebGridViewHolder(view, mRequestContext);
		// With the cell root not clickable, taps reach the list's item click listener.
		holder.getRootView().setClickable(false);
		view.setTag(holder);
		return view;
	}
	
	@Override
	protected void setItemToListableView(Celeb item, View view) {
		CelebGridViewHolder holder = (CelebGridViewHolder)view.getTag();
		holder.setItem(item);
		// Recycled cells must be set explicitly either way, or a reused view would keep an old
		// highlight.
		if (mSelectedCeleb != null) {
			holder.setSelected(item.equals(mSelectedCeleb));
		}
		else {
			holder.setSelected(false);
		}
	}
	
	public String getComment() {
		// Trimmed, so a comment of only spaces comes back as an empty string.
		return mCommentEditText.getText().toString().trim();
	}
	
	public String getCelebId() {
		return (mSelectedCeleb != null) ? mSelectedCeleb.id : null;
	}

    public String getContentType() {
        return mContentType;
    }

    public Uri getResourceLink() {
        return mResourceLink;
    }


    /**
     * Chooses between three states: render the loaded preview, show loading while an inspection
     * runs, or show the empty placeholder.
     */
    protected void updatePhotoImage() {
        if (mPreviewFilePath != null) {
            // Before layout the width is 0 and no height can be derived. The one-shot layout
            // listener removes itself and retries once the view has been measured.
            if (mMediaViewHolder.getRootView().getWidth() == 0) {
                mMediaViewHolder.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Util.removeOnGlobalLayoutListener(mMediaViewHolder.getRootView(), this);
                        updatePhotoImage();
                    }
                });
            }
            else {
                mPhotoPlaceHolder.setVisibility(View.GONE);
                mMediaViewHolder.resetView();

                int width = mPreviewFileWidth;
                int height = mPreviewFileHeight;
                View v = mMediaViewHolder.getRootView();
                int viewWidth = v.getWidth();
                // Keeps the preview's aspect ratio at the view's width. For example, an 800 by 600
                // preview in a 400 px wide view gives 300 px, and the result is then capped at the
                // pixel value of MAX_IMAGE_HEIGHT.
                int viewHeight = (int)((float)height * viewWidth / width);
                int maxHeight = Util.convertDIPToPixel(KStarApplication.getInstance(), MAX_IMAGE_HEIGHT);
                int finalHeight = Math.min(viewHeight, maxHeight);
                v.getLayoutParams().height = finalHeight;
                v.requestLayout();

                Log.i("Fansome", "Viewing image with link:" +mResourceLink.toString());
                mMediaViewHolder.showImage(mPreviewFilePath.toString(), mContentType, mPreviewFileWidth, mPreviewFileHeight);

                // Links built from a YouTube video id carry the youtube scheme and get the play
                // mark over their thumbnail.
                if (mResourceLink != null && mResourceLink.getScheme().equalsIgnoreCase("youtube")) {
                    mMediaViewHolder.showPlayOverlayMark(true);
                }
            }
        }
        else {
            // Check if app is on inspection
            ContentInspector ins = KStarApplication.getInstance().getCurrentRunningInspectorForUpload();
            // While an inspection runs, the placeholder is made invisible rather than gone, so it
            // keeps its space, and a spinner is shown. If an inspection exists but is not in
            // progress, nothing changes.
            if (ins != null) {
                if (mMediaViewHolder != null) {
                    if (ins.isInspectionInProgress()) {
                        mPhotoPlaceHolder.setVisibility(View.INVISIBLE);
                        mMediaViewHolder.setLoading(true);
                        mMediaViewHolder.showPlayOverlayMark(false);
                    }
                }
            }
            else {
                // With no inspection and no preview, the form returns to its empty state.
                if (mMediaViewHolder != null)
                    mMediaViewHolder.resetView();
                mPhotoPlaceHolder.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The dialog's item order fixes the indexes the click handler switches on: 0 camera, 1
     * gallery, 2 link.
     */
    protected void openContentPicker() {
        Resources r = KStarApplication.getInstance().getResources();
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        final String title = r.getString(R.string.photo_frame_source_title);
        b.setTitle(title);
        String[] items = new String[] {
                r.getString(R.string.camera),
                r.getString(R.string.gallery),
                r.getString(R.string.upload_from_youtube_link),
        };
        b.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                    case 1:
                        // Each choice makes a new picker and replaces the old one. It is kept in
                        // saved state so it survives the fragment being recreated while the camera
                        // or gallery activity is open.
                        mImagePicker = new ImagePicker(getActivity(), kActivityRequestCodePicture, UploadPhotoFragment.this);
                        Intent i;
                        if (which == 0)
                            i = mImagePicker.createIntentForCamera(title);
                        else
                            i = mImagePicker.createIntentForGallery(title);
                        startActivityForResult(i, kActivityRequestCodePicture);
                        break;

                    case 2:
                        showLinkInput();
                        break;
                }
            }
        });
        b.setCancelable(true);
        b.show();
    }

    protected void showLinkInput() {
        // Returns quietly if the fragment is no longer attached, since the clipboard and dialog
        // both need the activity.
        if (getActivity() == null)
            return;

        final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboard.getPrimaryClip();

        String clipboardText = null;
        if (clipData != null) {
            // The first clipboard item prefills the input only if it parses as a URL; otherwise
            // the input starts with no prefill text.
            clipboardText = clipData.getItemAt(0).coerceToText(getActivity()).toString();
            try {
                URL url = new URL(clipboardText);
            }
            catch (MalformedURLException e) {
                clipboardText = null;
            }
        }

        Resources r = KStarApplication.getInstance().getResources();
        AlertDialog.Builder builder = UiUtil.createDialogBuilderForTextInput(getActivity(), r.getString(R.string.enter_link_to_upload), clipboardText, new UiUtil.TextInputListener() {
            @Override
            public void onTextInputConfirmed(String text) {

                try {
                    // Only text that parses as a URL moves on; anything else shows a toast and
                    // stops there.
                    URL u = new URL(text.trim());
                    extractContentFromLink(text.trim());
                }
                catch (MalformedURLException e) {
                    UiUtil.showSimpleToast(R.string.cannot_understand_link_you_typed, true);
                    return;
                }

            }
        });
        AlertDialog dlg = builder.create();
        // Opens the keyboard as soon as the dialog appears.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dlg.show();
    }

    /**
     * A link is treated like any other content URI. The inspector works out its type, and
     * onInspectionComplete recognises YouTube content when there is no local file.
     */
    protected void extractContentFromLink(String uri) {
        Uri u = Uri.parse(uri);
        onBitmapReady(u);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker turns the camera or gallery result into a listener callback on this fragment.
		mImagePicker.handleActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onError() {
        ErrorUtil.showSimpleErrorMessage(
                getActivity(),
                KStarApplication.getInstance().getString(R.string.error_title),
                KStarApplication.getInstance().getString(R.string.error_unknown_error, "ImagePicker failed"));
    }

    @Override
    protected MPXFullscreenErrorViewHolder getErrorScreenHolder() {
        // This error screen is for a failure to load the celebrity list, not for upload content.
        return new KStarFullscreenErrorViewHolder(KStarApplication.getInstance().getString(R.string.error_failed_to_load_list));
    }

    @Override
    public void onBitmapReady(Uri uri) {
        Log.i("Fansome", "Uri : " + uri.toString());

        resetLoadedImage();
        mPhotoPlaceHolder.setVisibility(View.GONE);
        mMediaViewHolder.setLoading(true);

        ContentInspector ins = new ContentInspector(KStarApplication.getInstance(), uri, this);
        KStarApplication.getInstance().setCurrentRunningInspectorForUpload(ins);
        ins.setDesiredBitmapMinWidth(mMediaViewHolder.getRootView().getWidth()).inspect();
    }

    @Override
    public void onInspectionError(Exception ex) {
        // Logs the failure, clears the content and unregisters the inspector, so later updates
        // show the empty placeholder.
        ErrorUtil.handleUnexpectedException(ex, false);
        ErrorUtil.showSimpleErrorMessage(
                getActivity(),
                KStarApplication.getInstance().getString(R.string.error_title),
                KStarApplication.getInstance().getString(R.string.upload_failed_to_detect_image));
        resetLoadedImage();
        mPhotoPlaceHolder.setVisibility(View.VISIBLE);
        mMediaViewHolder.setLoading(false);
        KStarApplication.getInstance().setCurrentRunningInspectorForUpload(null);
    }

    @Override
    public void onInspectionComplete(ContentInspector inspector) {
        Log.i("Fansome", "Width : " + inspector.getWidth());
        Log.i("Fansome", "Height : " + inspector.getHeight());
        Log.i("Fansome", "ContentType : " + inspector.getContentType());

        String contentType = inspector.getContentType();
        Uri localResourceLink = inspector.getAbsolutePathForActualFile();
        // Content is accepted as a GIF within the server limits, any other image type, or a
        // YouTube video; everything else is rejected.
        if (contentType.equalsIgnoreCase("image/gif")) {

            final ServerConfigurable.GifUploadConstraint c = ServerConfigurable.getInstance().getGifUploadConstraints();
            // The GIF is rejected if any one of width, height or file size exceeds the server
            // constraint.
            long fileSize = new File(localResourceLink.getPath()).length();
            if (inspector.getWidth() > c.width || inspector.getHeight() > c.height || fileSize > c.filesize) {
                ErrorUtil.showSimpleErrorMessage(
                        getActivity(),
                        KStarApplication.getInstance().getString(R.string.error_title),
                        KStarApplication.getInstance().getString(R.string.upload_gif_too_large));
                mMediaViewHolder.setLoading(false);
                // The inspector is cleared before resetLoadedImage, so the update it triggers
                // finds no inspection and shows the placeholder.
                KStarApplication.getInstance().setCurrentRunningInspectorForUpload(null);
                resetLoadedImage();
                return;
            }
        }
        else if (contentType.startsWith("image") || contentType.equalsIgnoreCase("video/youtube")) {
            // Do nothing
        }
        else {
            ErrorUtil.showSimpleErrorMessage(
                    getActivity(),
                    KStarApplication.getInstance().getString(R.string.error_title),
                    KStarApplication.getInstance().getString(R.string.upload_failed_to_detect_image));
            // Here the reset runs while the inspector is still registered and no longer in
            // progress, so updatePhotoImage changes nothing. That is why the placeholder is shown
            // and the inspector cleared explicitly afterwards.
            resetLoadedImage();
            mPhotoPlaceHolder.setVisibility(View.VISIBLE);
            mMediaViewHolder.setLoading(false);
            KStarApplication.getInstance().setCurrentRunningInspectorForUpload(null);
            return;
        }

        mContentType = contentType;
        mResourceLink = inspector.getAbsolutePathForActualFile();
        if (mResourceLink == null) {
            // Youtube
            mResourceLink = Uri.parse("youtube://video/" + inspector.getYoutubeVideoId());
        }
        mPreviewFilePath = inspector.getFilePathForPreviewFile();
        // For a GIF the preview is the original file rather than the generated preview file.
        if (contentType.equalsIgnoreCase("image/gif")) {
            mPreviewFilePath = inspector.getAbsolutePathForActualFile();
        }
        Bitmap bm = inspector.getBitmap();
        // Preview dimensions come from the decoded bitmap, not from the inspector's reported width
        // and height, which were used for the GIF limits.
        mPreviewFileWidth = bm.getWidth();
        mPreviewFileHeight = bm.getHeight();

        // Rendering uses only the fields set above. The inspector is cleared afterwards so a
        // recreated fragment does not reattach to a finished inspection.
        updatePhotoImage();

        KStarApplication.getInstance().setCurrentRunningInspectorForUpload(null);
    }


    /**
     * Clears every preview field. The update then shows the spinner if an inspection is running
     * and the placeholder if none is registered.
     */
    protected void resetLoadedImage() {
        mPreviewFileWidth = 0;
        mPreviewFileHeight = 0;
        mPreviewFilePath = null;
        mResourceLink = null;
        mContentType = null;
        updatePhotoImage();
    }

}
