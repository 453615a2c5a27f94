/*
 * Shows one article with its media, writer, celeb name, like button and comment box in a list
 * header, and the article's comments as the rows below it. createArgumentsBundle hands the base
 * list fragment the article's comments URI and stores the article under "photo". onCreateView
 * reads it back into mPhoto, and onActivityCreated restores it after recreation. configureListView
 * wires the header, and the rest of the header is filled in by updateWithItem once the list has
 * been laid out. Liking, deleting comments through a confirmation dialog, and saving the original
 * photo each go through network or download tasks. While the fragment is resumed, a
 * self-rescheduling Runnable refreshes all timestamps every five seconds.
 */
package kr.co.caltetec.kstar.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Optional;
import com.nostra13.universalimageloader.core.ImageLoader;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.File;
import java.util.List;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.kstar.UserContext;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.Media;
import kr.co.caltetec.kstar.model.MediaSource;
import kr.co.caltetec.kstar.model.YoutubeMetadata;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.model.photo.Comment;
import kr.co.caltetec.kstar.model.photo.CommentViewHolder;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.network.CustomRequest;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.utility.Logger;
import kr.co.caltetec.kstar.utility.Translate;
import kr.co.caltetec.mpx.externalservice.Youtube;
import kr.co.caltetec.mpx.task.FileDownloadTask;

import org.json.JSONObject;

/**
 * Implements the dialog listener so the delete-confirmation dialog can call back by request code,
 * and the comment row listener so each row's delete action reaches onDeleteComment.
 */
public class PhotoDetailFragment extends CommonMultiColumnListFragment<Comment> implements ISimpleDialogListener, CommentViewHolder.CommentViewHolderListener {
    // Views
    ImageView mHeartView;
    /**
     * Created in configureListView; the height of its root view is set by adjustMediaViewSize for
     * images and by onVideoViewSizeChanged.
     */
    MediaViewHolder mMediaViewHolder;
    /**
     * Its tag holds the current like state as a Boolean, written at the end of updateLikeButton;
     * toggleLike reads that tag, so updateLikeButton must have run before the first tap.
     */
    Button mLikeButton;
    EditText mCommentEditText;
    View mWriterRootView;
    ImageView mWriterProfileImageView;
    TextView mWriterUsername;
    TextView mWriterComment;
    TextView mTimeStampTextView;
    TextView mCommentHeaderTextView;
    ImageView mProfileOverlayMark;
    TextView mLinkToAppTextView;
    View mCelebNameRootView;
    TextView mCelebNameTextView;
    View mReferenceSection;
    TextView mReferenceTextView;

    // Intermediate variables
    Comment mCommentToDelete;
    /**
     * Non-null only while a save is running; savePhoto refuses to start another until completion
     * or cancelPhotoSaving clears it.
     */
    FileDownloadTask mCurrentSavingTask;

    // Model
    Article mPhoto;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    Handler mUpdateTimerHandler = new Handler();
    /**
     * Re-posts itself 5000 ms after each run, so once started the refresh repeats until onPause
     * removes it; onResume starts it again.
     */
    Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateCommentsTimeStamp();
            updateTimeStamp();
            mUpdateTimerHandler.postDelayed(this, 5000);
        }
    };

    public PhotoDetailFragment() {
        // Passes the row model type to the base list fragment.
        super(Comment.class);
    }

    /**
     * Builds the base list arguments around the comments URI for photo.id, then adds the article
     * under the "photo" key that onCreateView and the saved state also use.
     */
    public static Bundle createArgumentsBundle(Article photo) {
        Bundle b = CommonMultiColumnListFragment.createArgumentsBundle(Optional.of(1), Optional.of(FansomeUri.getCommentsListOfPhoto(photo.id)), Optional.absent(), Optional.absent());
        b.putParcelable("photo", photo);
        return b;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the five-second refresh loop so it does not run while the fragment is not visible.
        mUpdateTimerHandler.removeCallbacks(mUpdateRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        mUpdateTimerHandler.post(mUpdateRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels and forgets any photo download still running when the fragment goes away.
        cancelPhotoSaving();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo", mPhoto);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // onActivityCreated runs after onCreateView, so the saved copy replaces the argument
            // copy, and later reads of mPhoto see the saved state.
            mPhoto = savedInstanceState.getParcelable("photo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before the view is created by the base class, so mPhoto is already set when the
        // list and header setup read it.
        mPhoto = getArguments().getParcelable("photo");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void configureListView(ListView view) {
        super.configureListView(view);

        // 헤더 구성
        View headerView = mInflater.inflate(R.layout.photo_detail_header, view, false);

        View mediaView = headerView.findViewById(R.id.media_view);
        mMediaViewHolder = new MediaViewHolder(mediaView, mRequestContext);

        mCelebNameRootView = headerView.findViewById(R.id.celeb_name_layout);
        mCelebNameTextView = (TextView)headerView.findViewById(R.id.celeb_name_textview);

        mLikeButton = (Button)headerView.findViewById(R.id.photo_detail_like_button);
        mCommentEditText = (EditText)headerView.findViewById(R.id.comment_edittext);

        mWriterRootView = headerView.findViewById(R.id.writer_comment);
        mWriterProfileImageView = (ImageView)headerView.findViewById(R.id.user_imageview);
        mWriterUsername = (TextView)headerView.findViewById(R.id.username_textview);
        mWriterComment = (TextView)headerView.findViewById(R.id.comment_num_textview);
        mTimeStampTextView = (TextView)headerView.findViewById(R.id.timestamp_textview);
        mCommentHeaderTextView = (TextView)headerView.findViewById(R.id.comment_header_textview);
        mProfileOverlayMark = (ImageView)headerView.findViewById(R.id.profile_overlay_mark);
        mLinkToAppTextView = (TextView)headerView.findViewById(R.id.link_to_app_textview);

        mReferenceSection = headerView.findViewById(R.id.reference_section);
        mReferenceTextView = (TextView)headerView.findViewById(R.id.referenced_text);

        // Making the box unfocusable keeps taps from raising the keyboard; the click opens the
        // host activity's comment dialog instead, and the cast requires the host to be
        // PhotoDetailActivity.
        mCommentEditText.setFocusable(false);
        mCommentEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoDetailActivity activity = (PhotoDetailActivity)getActivity();
                activity.showCommentDialog();
            }
        });

        // Turning off long click also suppresses the text selection menu on this read-only box.
        mCommentEditText.setLongClickable(false);
        mCommentHeaderTextView.setText(KStarApplication.getInstance().getString(R.string.photo_detail_comment_count, mPhoto.commentsCount));
        mMediaViewHolder.setOnItemClickListener(new ModelViewHolder.OnItemClickListener<Media>() {
            @Override
            public void onItemClick(Media item) {
                // A GIF ignores taps; any other media opens the full-screen viewer, and CLEAR_TOP
                // with SINGLE_TOP reuses a viewer already on the back stack instead of stacking
                // another one.
                if (!item.contentType.equalsIgnoreCase("image/gif")) {
                    Intent intent = PhotoViewerActivity.createIntent(mPhoto);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        });

        // A long press asks for confirmation before calling savePhoto; returning true consumes the
        // press so it does not also count as a click.
        mMediaViewHolder.getRootView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setTitle(R.string.photo_detail_save_photo_title);
                b.setMessage(R.string.photo_detail_save_photo_message);
                b.setCancelable(true);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePhoto();
                    }
                });
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                b.show();
                return true;
            }
        });

        // Default setting (Features that do not appear by default.)
        mLinkToAppTextView.setVisibility(View.GONE);
        // The reference link appears only for YouTube videos posted from a non-YouTube account.
        // For example, a video/youtube article from another source shows the video title, and a
        // tap opens the YouTube app with meta.videoId. If meta is not YoutubeMetadata, the cast
        // throws and the section is hidden.
        if (mPhoto.media.contentType.equalsIgnoreCase("video/youtube") && mPhoto.accountType != MediaSource.AccountType.Youtube.getTypeInt()) {
            try {
                final YoutubeMetadata meta = (YoutubeMetadata)mPhoto.media.meta;
                String title = meta.title;
                mReferenceSection.setVisibility(View.VISIBLE);
                mReferenceTextView.setText(title);
                mReferenceSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 유튜브 영상 열기
                        String youtubeId = meta.videoId;
                        Youtube.openYoutubeApp(getActivity(), youtubeId);
                    }
                });

            } catch (Exception e) {
                // 에러 처리
                ErrorUtil.handleUnexpectedException(e, false);
                mReferenceSection.setVisibility(View.GONE);
            }
        }
        else {
            mReferenceSection.setVisibility(View.GONE);
        }

        mLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logSimpleValueWithMessage("likeButton", 1);
                toggleLike();
            }
        });


        mWriterRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An article without a main media source links to the author's user profile; one
                // with a source links to the celeb's profile.
                if (mPhoto.getMainMediaSource() == null) {
                    Intent intent = UserProfileActivity.createIntent(KStarApplication.getInstance(), mPhoto.author);
                    startActivity(intent);
                }
                else {
                    Intent intent = CelebProfileActivity.createIntent(KStarApplication.getInstance(), mPhoto.celeb.id);
                    startActivity(intent);
                }
            }
        });

        // 사진/글의 출처 설정하기
        MediaSource media = mPhoto.getMainMediaSource();
        // A source gets its account-type mark and a link to its app; a mark id of 0 or less means
        // the type has no mark, so the overlay is hidden.
        if (media != null) {
            MediaSource.AccountType type = media.getAccountType();
            int markResId = type.getDetailMarkResId();
            if (markResId > 0) {
                mProfileOverlayMark.setImageResource(markResId);
                mProfileOverlayMark.setVisibility(View.VISIBLE);
            }
            else {
                mProfileOverlayMark.setVisibility(View.GONE);
            }

            mLinkToAppTextView.setText(media.getLinkToSourceText());
            mLinkToAppTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    media.launchApp(getActivity());
                }
            });
            mLinkToAppTextView.setVisibility(View.VISIBLE);
        }
        else {
            mProfileOverlayMark.setVisibility(View.GONE);
        }

        // Sets the posted time right away instead of waiting for the first run of the refresh
        // loop.
        updateTimeStamp();

        // Media View 높이가 결정된 후에 나머지 초기화를 해야 한다.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateWithItem(mPhoto);
                Util.removeOnGlobalLayoutListener(view, this);
            }
        });

        // Adds the header as the first list position, above the comment rows.
        view.addHeaderView(headerView);
    }

    protected void toggleLike() {
        final int method;
        // A liked article (tag true) sends DELETE to unlike, otherwise POST to like. The new state
        // comes from the server's doesLike value, not from flipping the local flag.
        if ((Boolean)mLikeButton.getTag()) {
            method = Request.Method.DELETE;
        }
        else {
            method = Request.Method.POST;
        }


        CustomRequest req = new CustomRequest(method, FansomeUri.getLikePhoto(mPhoto.id), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {

                boolean doesLike = result.optBoolean("doesLike");
                mPhoto.updateDoesLike(doesLike);
                updateLikeButton(mPhoto);
            }
        }, ErrorUtil.createGeneralErrorListener());
        RequestContextManager.getRequestContext().getRequestQueue().add(req);
    }

    private void updateTimeStamp() {
        // With no creation time, the text is left as it was and the missing value is reported
        // through the assertion helper.
        if (mPhoto.createdAt != null) {
            Util.setServerTimestamp(mTimeStampTextView, mPhoto.createdAt);
        }
        else {
            ErrorUtil.assertTrue(false, "mPhoto.createdAt == null?");
        }
    }

    private void adjustMediaViewSize(Media media) {
        // Media View 높이를 미리보기 이미지 비율에 맞춘다
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mMediaViewHolder.getRootView().getLayoutParams();
        int viewWidth = mMediaViewHolder.getRootView().getWidth();
        // Keeps the preview's aspect ratio at the current width; the float product avoids integer
        // truncation before the division. For example, a width of 1080 with an 800x600 preview
        // gives 1080 * 600 / 800 = 810.
        int viewHeight = (int)((float)viewWidth * media.preview.imageHeight / media.preview.imageWidth);

        params.height = viewHeight;
        // Changing params.height alone does not resize the view; requestLayout applies it.
        mMediaViewHolder.getRootView().requestLayout();
    }

    public void updateWithItem(final Article item) {
        // YouTube articles skip image sizing and binding, so their media height changes here only
        // through onVideoViewSizeChanged.
        if (!item.containsYoutubeVideo()) {
            adjustMediaViewSize(item.media);
            mMediaViewHolder.setItem(item.media);
        }
        final MediaSource media = item.getMainMediaSource();

        // Without a source, the writer is the author: their profile image if they have one, and
        // their nickname. With a source, the source's profile image is used, falling back to the
        // celeb's main photo, and the name is the source's screen name.
        if (media == null) {
            if (item.author.hasProfileImage()) {
                ImageLoader.getInstance().displayImage(item.author.getProfileImageLink(AppConfig.IMAGE_SERVER_HOST), mWriterProfileImageView);
            }

            mWriterUsername.setText(item.author.nickname);
        }
        else {
            if (media.profileImage != null && !media.profileImage.isEmpty()) {
                ImageLoader.getInstance().displayImage(media.profileImage, mWriterProfileImageView);
            } else {
                String celebPhotoLink = item.celeb.getMainPhotoLink(AppConfig.IMAGE_SERVER_HOST);
                if (celebPhotoLink != null && !celebPhotoLink.isEmpty()) {
                    ImageLoader.getInstance().displayImage(celebPhotoLink, mWriterProfileImageView);
                }
            }

            mWriterUsername.setText(media.screenName);
        }

        mCelebNameTextView.setText(item.celeb.name);
        // Checks getActivity first because the click can arrive after the fragment has been
        // detached.
        mCelebNameRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Intent intent = CelebProfileActivity.createIntent(getActivity(), item.celeb.id);
                    startActivity(intent);
                }
            }
        });

        updateLikeButton(item);
        mWriterComment.setText(item.content);

        // The translator long press is wired only for users with the permission; returning false
        // does not mark the long press as consumed.
        if (UserContext.hasPermission(UserContext.Permission.CAN_USE_TRANSLATOR)) {
            mWriterComment.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent i = Translate.createTranslatorIntent(getString(R.string.locale), mWriterComment.getText().toString());
                    Logger.logSimpleValueWithMessage("translateLongClick", 2);
                    startActivity(i);
                    return false;
                }
            });
        }

        // Runs after setText because setting new text replaces any links added earlier.
        Linkify.addLinks(mWriterComment, Linkify.WEB_URLS);
    }

    public void updateLikeButton(Article item) {
        // Captures padding before the background swap, since setting a background drawable can
        // replace the view's padding; the padding is put back at the end.
        Util.ViewPadding padding = new Util.ViewPadding(mLikeButton);
        mLikeButton.setText("" + item.likesCount);
        if (item.doesLike) {
            Util.setBackground(mLikeButton, KStarApplication.getInstance().getResources().getDrawable(R.drawable.selectable_white_on_gray));
            mLikeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pd_ic_like_red_s,0,0,0);
            mLikeButton.setTextColor(KStarApplication.getInstance().getResources().getColor(R.color.style_red_pressed));
            showHeartAnimation();
        }
        else {
            Util.setBackground(mLikeButton, KStarApplication.getInstance().getResources().getDrawable(R.drawable.selectable_white_on_gray));
            mLikeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pd_like_gray_s,0,0,0);
            mLikeButton.setTextColor(KStarApplication.getInstance().getResources().getColor(R.color.style_red_color4));
        }

        // The menu is updated only while attached; the cast requires a PhotoDetailActivity host.
        PhotoDetailActivity activity = (PhotoDetailActivity)getActivity();
        if (activity != null) {
            activity.updateLikeMenu(item.doesLike);
        }

        padding.set(mLikeButton);
        // Written last, so the tag matches what was just drawn and the next toggleLike sends the
        // opposite request.
        mLikeButton.setTag(item.doesLike);
    }

    // TODO: 하트 애니메이션 구현
    private void showHeartAnimation() {
    }

    @Override
    protected View createListableView(ViewGroup parent) {
        // Called for each new row view; every holder gets this fragment as its listener and the
        // article author's id.
        CommentViewHolder holder = CommentViewHolder.createInstance(mInflater, parent, mRequestContext, this);
        holder.setCurrentWriterId(mPhoto.author.id);

        holder.setOnItemClickListener(new ModelViewHolder.OnItemClickListener<Comment>() {
            @Override
            public void onItemClick(Comment item) {
                Intent intent = UserProfileActivity.createIntent(KStarApplication.getInstance(), item.writer);
                startActivity(intent);
            }
        });

        if (UserContext.hasPermission(UserContext.Permission.CAN_USE_TRANSLATOR)) {
            holder.setOnItemLongClickListener(new ModelViewHolder.OnItemLongClickListener<Comment>() {
                @Override
                public void onItemLongClick(Comment item) {
                    Intent i = Translate.createTranslatorIntent(getString(R.string.locale), item.comment);
                    Logger.logSimpleValueWithMessage("translateLongClick", 1);
                    startActivity(i);
                }
            });
        }

        return holder.getRootView();
    }

    @Override
    protected void setItemToListableView(Comment item, View view) {
        // Expects the row view's tag to be the CommentViewHolder built in createListableView.
        CommentViewHolder holder = (CommentViewHolder)view.getTag();
        holder.setItem(item);
    }

    protected void updateCommentCount() {
        // Reads the current mPhoto.commentsCount, so it must follow any change to that count.
        mCommentHeaderTextView.setText(KStarApplication.getInstance().getString(R.string.photo_detail_comment_count, mPhoto.commentsCount));
    }

    public void savePhoto() {
        // A save requested while another is running is ignored.
        if (mCurrentSavingTask == null) {
            final Resources r = KStarApplication.getInstance().getResources();
            // The target folder is the named album under the public Pictures directory; mkdir
            // creates only that last level and its result is not checked.
            final File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), r.getString(R.string.photo_album_name));
            // 파일 이름과 확장자
            String fileLink = mPhoto.getOriginalPhotoLink();
            final String ext = MimeTypeMap.getFileExtensionFromUrl(fileLink);
            // Names the file by the current time plus the URL's extension, for example
            // 123456789.jpg. MimeTypeMap returns an empty extension when the URL has none, which
            // yields a name ending in a dot.
            String fileName = System.currentTimeMillis() + "." + ext;
            storageDir.mkdir();
            final File outFile = new File(storageDir, fileName);

            // The dialog is indeterminate and cancelable; cancelling it stops the download and
            // shows a toast.
            final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, r.getString(R.string.photo_detail_saving_photo_now), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelPhotoSaving();
                    UiUtil.showSimpleToast(R.string.photo_detail_save_photo_cancelled, false);
                }
            });

            Handler h = new Handler();
            mCurrentSavingTask = new FileDownloadTask(h, new FileDownloadTask.PostExecutionCallback() {
                @Override
                public void onFileSaved(int successfulCount) {
                    UiUtil.showSimpleToast(R.string.photo_detail_save_photo_saved, false);

                    // Tell the media scanner about the new file so that it is immediately available to the user.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(outFile));
                    KStarApplication.getInstance().sendBroadcast(intent);

                    // Clearing the task lets the next long press start a new save.
                    mCurrentSavingTask = null;
                    dialog.dismiss();
                }
            });
            // The task receives one pair: the source URI and the output file.
            Uri uri = Uri.parse(fileLink);
            @SuppressWarnings("unchecked")
            Pair<Uri, File> param = new Pair<Uri, File>(uri, outFile);
            mCurrentSavingTask.execute(param);

        }
    }

    protected void cancelPhotoSaving() {
        if (mCurrentSavingTask != null) {
            // Cancels with interruption allowed, then drops the reference so savePhoto can start
            // again.
            mCurrentSavingTask.cancel(true);
            mCurrentSavingTask = null;
        }
    }

    /**
     * Request code for the delete confirmation, passed to setTargetFragment and matched again in
     * onPositiveButtonClicked.
     */
    private static final int kSimpleDialogRequestCodeDeleteComment = 2;

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        switch (requestCode) {
            case kSimpleDialogRequestCodeDeleteComment: {	// 댓글 삭제 확인창
                // Clears the pending comment after use; deleteComment ignores a null item, so a
                // repeated callback does nothing.
                deleteComment(mCommentToDelete);
                mCommentToDelete = null;
                break;
            }
        }
    }

    private void askCommentDeletion(Comment item) {
        // Kept in a field because the dialog callback only reports the request code, not the
        // comment.
        mCommentToDelete = item;

        SimpleDialogFragment.SimpleDialogBuilder b = SimpleDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager());
        b.setTitle(R.string.photo_detail_comment_delete_confirm_title);
        b.setMessage(R.string.photo_detail_comment_delete_confirm_message);
        b.setCancelable(true);
        b.setPositiveButtonText(android.R.string.ok);
        b.setNegativeButtonText(android.R.string.cancel);
        b.setTargetFragment(this, kSimpleDialogRequestCodeDeleteComment);
        b.show();
    }

    private void deleteComment(final Comment item) {
        if (item != null) {
            CustomRequest req = new CustomRequest(Request.Method.DELETE, FansomeUri.getDeleteComment(item.id), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject result) {
                    try {
                        // getInt throws when "ok" is missing or not numeric, and so does a value
                        // other than 1; the catch below reports it.
                        int isOk = result.getInt("ok");
                        if (1 != isOk) {
                            throw new Exception("returned value is not 1, but " + isOk);
                        }

                        UiUtil.showSimpleToast(R.string.photo_detail_comment_deleted, false);
                        // On a confirmed delete, the cached count is decremented, the header text
                        // is redrawn, and the row is removed from the adapter.
                        mPhoto.increaseCommentCount(-1);
                        updateCommentCount();
                        mListAdapter.remove(item);
                        mListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        ErrorUtil.handleUnexpectedException(e);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ErrorUtil.handleVolleyError(error);
                }
            });
            RequestContextManager.getRequestContext().getRequestQueue().add(req);
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onDeleteComment(Comment comment) {
        // Rows call this through the listener given to CommentViewHolder.createInstance; deletion
        // always goes through the confirmation first.
        askCommentDeletion(comment);
    }

    protected void updateCommentsTimeStamp() {
        // Only the holders currently on screen are refreshed, each cast to CommentViewHolder.
        List<ModelViewHolder<Comment>> holders = getAllVisibleViewHolders();

        for (ModelViewHolder<Comment> holder : holders) {
            CommentViewHolder h = (CommentViewHolder)holder;
            h.updateTimeStamp();
        }
    }

    public void onVideoViewSizeChanged(int w, int h) {
        // Only the reported height is applied; the width stays as the layout sets it.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mMediaViewHolder.getRootView().getLayoutParams();
        params.height = h;
        mMediaViewHolder.getRootView().requestLayout();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

        PhotoDetailActivity activity = (PhotoDetailActivity) getActivity();
        // Reports the top offset of the first visible child, or 0 when the list has no children;
        // the cast requires a PhotoDetailActivity host.
        if (view.getChildCount() > 0) {
            activity.onDetailScroll(view.getChildAt(0).getTop());
        } else {
            activity.onDetailScroll(0);
        }
    }
}
