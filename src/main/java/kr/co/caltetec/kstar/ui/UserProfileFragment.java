/*
 * Shows a user's profile as a header (photo, nickname, message, posting and like counts, news
 * badge) above a multi-column grid of the celebs that user follows. A user in the arguments means
 * someone else's profile; no user means the signed-in user's own profile, which adds a management
 * cell to the grid, edit controls and three local broadcast receivers. onCreateView picks the list
 * URL before the parent builds the list, configureListView builds the header, and reloadProfile or
 * updateUserInfo fill it. Message and photo edits post to the update-profile endpoint and replace
 * mUser with the user object the server returns.
 */
package kr.co.caltetec.kstar.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Optional;
import com.huewu.pla.lib.MultiColumnListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import kr.co.caltetec.kstar.AppConfig;
import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.kstar.UserContext;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.KStarUser;
import kr.co.caltetec.kstar.model.LocalEventManager;
import kr.co.caltetec.kstar.model.celeb.Celeb;
import kr.co.caltetec.kstar.model.celeb.CelebGridViewHolder;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.network.CustomPostRequest;
import kr.co.caltetec.kstar.network.CustomRequest;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.timeline.MPListableAdapter;
import kr.co.caltetec.kstar.utility.Logger;
import kr.co.caltetec.kstar.utility.Translate;
import kr.co.caltetec.mpx.GetImageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own GetImageUtil.Listener: onIntentReady, onBitmapReady and onError carry the
 * profile-photo change from picking an image to uploading it.
 */
public class UserProfileFragment extends CommonMultiColumnListFragment<Celeb> implements GetImageUtil.Listener
{
    /**
     * Arguments key for the profile's user; when it is absent or null the fragment treats the
     * profile as the signed-in user's own.
     */
    public static final String kArgumentBundleKeyUser = "user";

    /**
     * Set in onCreateView from whether a user argument exists, and read afterwards to decide on
     * the management cell, the receivers, the edit handlers, the news area and the photo-list
     * modes.
     */
    private boolean mIsMyProfile;

    Button mPostingButton;
    Button mLikeButton;
    Button mNewsButton;
    
    /**
     * Stays null until configureListView runs, which is why updateNewsBadge checks it before use.
     */
    TextView mAlarmBadgeTextView;
    
    ImageButton mModifyMessageButton;
    TextView mMyUsernameTextView;
    TextView mMyMessageTextView;
    TextView mFollowingCelebHeaderTextView;

    ImageView mMyProfileImageView;
    /**
     * Created on a profile-photo tap and saved as a Parcelable with the instance state;
     * onActivityCreated restores it and re-attaches the context and listener.
     */
    GetImageUtil mImageGetter;
    
    /**
     * Null for the own profile until a profile response arrives; every server response replaces
     * the whole object rather than patching fields.
     */
    private KStarUser mUser;
    /**
     * The three receivers exist only on the own profile; onCreateView releases any earlier ones
     * before registering new ones, and onDestroy releases the last.
     */
    BroadcastReceiver mReceiver;
    BroadcastReceiver mReceiverForNewsFetched;
    BroadcastReceiver mReceiverForNewsUnreadCountChange;
    
    public UserProfileFragment()
    {
        super(Celeb.class);
    }
    
    /**
     * Builds the parent's list options with the loading layout and adds the user under
     * kArgumentBundleKeyUser; passing null yields a bundle that opens the own profile.
     */
    public static Bundle createArgumentsBundle(KStarUser user)
    {
        Bundle b = CommonMultiColumnListFragment.createArgumentsBundle(Optional.of(3)
                , Optional.<String>absent()
                , Optional.<Integer>absent()
                , Optional.of(R.layout.loading)
                );
        b.putParcelable(kArgumentBundleKeyUser, user);
        return b;
    }
    
    /**
     * Set by the follow-change receiver and kept across state saves; onResume consumes it,
     * reloading the celeb list instead of only the profile.
     */
    boolean mShouldReloadOnResume = false;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onActivityCreated reads back.
        outState.putBoolean("mShouldReloadOnResume", mShouldReloadOnResume);
        outState.putParcelable("mImageGetter", mImageGetter);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        if (savedInstanceState != null)
        {
            mShouldReloadOnResume = savedInstanceState.getBoolean("mShouldReloadOnResume");

            // The restored getter comes back without a context or listener, so both are attached
            // here before any pending image result reaches it.
            mImageGetter = savedInstanceState.getParcelable("mImageGetter");
            if (mImageGetter != null)
            {
                mImageGetter.setContext(getActivity());
                mImageGetter.setListener(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        // Null here selects the own-profile path below.
        KStarUser u = args.getParcelable(kArgumentBundleKeyUser);
        
        {
            Optional<KStarUser> user = Optional.fromNullable(u);
            if (user.isPresent())
            {
                mIsMyProfile = false;
                mUser = user.get();
                // The list URL is written into the arguments as "listAPIUrl" ahead of the
                // super.onCreateView call; a null id asks the server for the signed-in user's
                // list.
                args.putSerializable("listAPIUrl", Optional.of(FansomeUri.getFollowingCelebList(mUser.id)));
            }
            else
            {
                mIsMyProfile = true;
                mUser = null;
                args.putSerializable("listAPIUrl", Optional.of(FansomeUri.getFollowingCelebList(null)));
            }
        }
        
        // mListAdapter is used only after this call.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        
        if (mIsMyProfile)
        {
            // Adding the management cell only to an empty adapter stops a recreated view from
            // adding a second one when the adapter already holds items.
            if (mListAdapter.getCount() == 0)
            {
                mListAdapter.add(Celeb.createHolder(KStarApplication.getInstance().getString(R.string.user_profile_manage_celeb)));
            }
            // Receivers an earlier view of this fragment registered are released first; the
            // last ones are released in onDestroy.
            if (mReceiver != null)
            {
                LocalEventManager.unregisterReceiver(mReceiver);
                LocalEventManager.unregisterReceiver(mReceiverForNewsFetched);
                LocalEventManager.unregisterReceiver(mReceiverForNewsUnreadCountChange);
            }
            // 팔로잉 관련 이벤트 등록
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    mShouldReloadOnResume = true;
                }
            };
            
            // 알람 fetch 관련 이벤트 등록
            mReceiverForNewsFetched = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Before the first profile response mUser can be null, and the news count is
                    // then not touched.
                    if (mUser != null)
                    {
                        // A news-list fetch is taken to mean everything was read, so the count
                        // drops to zero.
                        mUser.updateNewsCount(0);
                        updateNewsBadge();
                    }
                }
            };
            
            // 알람 읽음 관련 이벤트 등록
            mReceiverForNewsUnreadCountChange = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // getInt returns 0 when the "unreadCount" extra is missing, which hides the
                    // badge.
                    int unreadCount = intent.getExtras().getInt("unreadCount");
                    if (mUser != null)
                    {
                        mUser.updateNewsCount(unreadCount);
                        updateNewsBadge();
                    }
                }
            };
            
            LocalEventManager.registerReceiverForCelebFollowingListMayChanged(mReceiver);
            LocalEventManager.registerReceiverForNewsListFetch(mReceiverForNewsFetched);
            LocalEventManager.registerReceiverForNewsUnreadCountChange(mReceiverForNewsUnreadCountChange);
        }
        
        // Hooks the adapter's load cycle so the header count follows every response and the
        // management cell survives list clears.
        mListAdapter.setListableListener(new MPListableAdapter.MPListableListenerHelper<Celeb>() {
            @Override
            public JSONObject transformResponse(MPListableAdapter.RequestType reqType, JSONObject result)
            {
                // The count shown is the length of this response's "list" array, and no count
                // without one. The response itself is passed on unchanged.
                JSONArray list = result.optJSONArray("list");
                updateFollowingCelebCount(list != null ? Optional.of(list.length()) : Optional.<Integer>absent());
                
                return result;
            }
            
            @Override
            public void onListCleared()
            {
                // Re-adding the cell after each clear keeps the own profile's management entry in
                // the grid through refreshes.
                super.onListCleared();
                
                if (mIsMyProfile)
                {
                    mListAdapter.add(Celeb.createHolder(KStarApplication.getInstance().getString(R.string.user_profile_manage_celeb)));
                }
            }
        });

        return v;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // The flag is reset before refreshing so a single follow change triggers a single reload.
        if (mShouldReloadOnResume)
        {
            mShouldReloadOnResume = false;
            
            // The header shows the loading text until transformResponse writes the new count.
            mFollowingCelebHeaderTextView.setText(R.string.loading);
            mListAdapter.refresh();

            if (mIsMyProfile)
            {
                mListAdapter.add(Celeb.createHolder(KStarApplication.getInstance().getString(R.string.user_profile_manage_celeb)));
            }
        }
        else
        {
            // Listable 상태에 상관없이, 그냥 무조건 호출함.
            reloadProfile();
        }
        
        // 이미 로드된 목록이 있으면 팔로잉 수를 갱신한다.
        if (mListAdapter.hasBeenLoaded())
        {
            // On the own profile the adapter also holds the management cell; for example 5
            // followed celebs plus the cell give a count of 6, shown as 5.
            int celebsFollowing = mListAdapter.getCount();
            if (mIsMyProfile)
            {
                // 마지막 Celeb.Holder를 빼야 한다.
                celebsFollowing--;
            }
            updateFollowingCelebCount(Optional.of(celebsFollowing));
        }
    }
    
    /**
     * Fetches the profile with GET, using a null id for the own profile, and on success replaces
     * mUser and redraws the header; failures go to the general error listener and leave the header
     * as it was.
     */
    private void reloadProfile()
    {
        // 프로파일 정보를 다시 읽는다.
        final String userId = mIsMyProfile ? null : mUser.id;
        CustomRequest req = new CustomRequest(Request.Method.GET
                , FansomeUri.getUserProfile(userId)
                , new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result)
                    {
                        mUser = Util.readJSONObject(result, KStarUser.class);
                        updateUserInfo();
                    }
                }
                , ErrorUtil.createGeneralErrorListener()
                );
        RequestContextManager.getRequestContext().getRequestQueue().add(req);
    }
    
    /**
     * Releases whichever of the three receivers were registered and nulls each field.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        if (mReceiver != null)
        {
            LocalBroadcastManager.getInstance(KStarApplication.getInstance())
                    .unregisterReceiver(mReceiver);
            // Clearing the field keeps the mReceiver null check in onCreateView from releasing
            // this receiver a second time.
            mReceiver = null;
        }
        
        if (mReceiverForNewsFetched != null)
        {
            LocalBroadcastManager.getInstance(KStarApplication.getInstance())
                    .unregisterReceiver(mReceiverForNewsFetched);
            mReceiverForNewsFetched = null;
        }

        if (mReceiverForNewsUnreadCountChange != null)
        {
            LocalBroadcastManager.getInstance(KStarApplication.getInstance())
                    .unregisterReceiver(mReceiverForNewsUnreadCountChange);
            mReceiverForNewsUnreadCountChange = null;
        }
    }
    
    /**
     * Updates the message optimistically: the view shows the new text at once, the post runs, and
     * on failure the text captured before the change is put back.
     */
    protected void updatePersonalMessage(final String message)
    {
        // Captured before the view is changed at the end of this method; for example, with "hi"
        // shown and "hello" entered, a failed post puts "hi" back.
        final String originalMessage = mMyMessageTextView.getText().toString();

        Map<String, Object> params = new HashMap<String, Object>();
        // The message is sent exactly as typed, including an empty string.
        params.put("message", message);
        CustomPostRequest req = new CustomPostRequest(FansomeUri.getUpdateProfile()
                , params
                , new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            UiUtil.showSimpleToast(R.string.user_profile_message_updated, false);
                            // A response without a "data" object throws JSONException, which is
                            // only printed; the success toast has already shown and mUser stays
                            // unchanged.
                            mUser = Util.readJSONObject(response.getJSONObject("data"), KStarUser.class);
                            updateUserInfo();
                            
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                , new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        ErrorUtil.handleVolleyError(error);
                        
                        // 실패했을 경우 원래 텍스트로 다시 되돌린다.
                        mMyMessageTextView.setText(originalMessage);
                    }
                }
                );
        RequestContextManager.getRequestContext().getRequestQueue().add(req);
        
        // 일단 화면에 보이는 것부터 업데이트 한다.
        mMyMessageTextView.setText(message);
    }
    
    /**
     * Builds the profile header and wires its controls; the header views assigned here are what
     * updateUserInfo, updateFollowingCelebCount and onResume write to.
     */
    protected void configureListView(MultiColumnListView view)
    {
        super.configureListView(view);

        // Inflated without attaching to the list; it is added as a header view only after all its
        // views are set up.
        View profileHeaderView = mInflater.inflate(R.layout.user_profile_header, view, false );
        mMyProfileImageView = (ImageView)profileHeaderView.findViewById(R.id.my_profile_header_profile_imageview);
        mMyUsernameTextView = (TextView)profileHeaderView.findViewById(R.id.my_profile_header_username_textview);
        mMyMessageTextView = (TextView)profileHeaderView.findViewById(R.id.my_profile_header_message_textview);
        mFollowingCelebHeaderTextView = (TextView)profileHeaderView.findViewById(R.id.my_profile_header_following_celebs);
        mModifyMessageButton = (ImageButton)profileHeaderView.findViewById(R.id.my_profile_header_message_button);

        // Tapping the photo and editing the message are enabled only on the own profile.
        if (mIsMyProfile)
        {
            mMyProfileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Each tap replaces any earlier getter, and this fragment receives its
                    // callbacks; the request code passed here is the one onIntentReady and
                    // onActivityResult use.
                    mImageGetter = new GetImageUtil(getActivity()
                            , R.string.photo_frame_source_title
                            , R.string.camera
                            , R.string.gallery
                            , UserProfileFragment.kActivityRequestCodeGetImage
                            , 400
                            , UserProfileFragment.this
                            );
                    mImageGetter.show();
                }
            });
            // Opens a dialog with one text field; OK sends the text to updatePersonalMessage and
            // Cancel closes the dialog without a request.
            mModifyMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(KStarApplication.getInstance().getString(R.string.user_profile_enter_message));
                    
                    RelativeLayout rootView = new RelativeLayout(getActivity());
                    int padding = Util.convertDIPToPixel(getActivity(), 15);
                    rootView.setPadding(padding, padding, padding, padding);
                    
                    // Set up the input
                    final EditText input = new EditText(getActivity());
                    
                    // Plain text input for a short message
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rootView.addView(input, params);

                    builder.setView(rootView);
                    
                    // Set up the buttons
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Read only when OK is pressed, so the text typed at that moment is
                            // what gets posted.
                            String msg = input.getText().toString();
                            updatePersonalMessage(msg);
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });

                    AlertDialog dlg = builder.create();
                    // Set on the created dialog's window before show, so the soft keyboard is up
                    // when the dialog opens.
                    dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dlg.show();
                }
            });
        }
        else
        {
            // For another user the hint appears when the message is empty, and the edit button is
            // removed from the layout.
            mMyMessageTextView.setHint(KStarApplication.getInstance().getString(R.string.user_profile_empty_user_message_seen_by_others));
            mModifyMessageButton.setVisibility(View.GONE);
        }
        
        mPostingButton = (Button)profileHeaderView.findViewById(R.id.cell_button_1);
        mPostingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openUploadPictures();
            }
        });

        mLikeButton = (Button)profileHeaderView.findViewById(R.id.cell_button_2);
        mLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openLikePictures();
            }
        });

        mAlarmBadgeTextView = (TextView)profileHeaderView.findViewById(R.id.news_number);
        
        View lastSeperator = profileHeaderView.findViewById(R.id.seperator2);
        mNewsButton = (Button)profileHeaderView.findViewById(R.id.cell_button_3);
        View newsLayout = profileHeaderView.findViewById(R.id.news_layout);
        // The news button, its badge and the separator before them are shown only on the own
        // profile.
        lastSeperator.setVisibility(mIsMyProfile ? View.VISIBLE : View.GONE);
        newsLayout.setVisibility(mIsMyProfile ? View.VISIBLE : View.GONE);
        
        if (mIsMyProfile)
        {
            updateNewsBadge();

            mNewsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Intent intent = NewsListActivity.createIntent(getActivity());
                    startActivity(intent);
                }
            });
        }
        
        // A user from the arguments is drawn at once; the own profile has no data yet and is
        // fetched.
        if (mUser != null)
        {
            updateUserInfo();
        }
        else
        {
            reloadProfile();
        }
        
        // The translator long-press handlers are set only when the user has the translator
        // permission.
        if (UserContext.hasPermission(UserContext.Permission.CAN_USE_TRANSLATOR))
        {
            mMyUsernameTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v)
                {
                    Intent i = Translate.createTranslatorIntent(getString(R.string.locale), mMyUsernameTextView.getText().toString());
                    // The values 3 and 4 distinguish a long-press on the username from one on the
                    // message.
                    Logger.logSimpleValueWithMessage("translateLongClick", 3);
                    startActivity(i);
                    // Returning false leaves the long-click unconsumed.
                    return false;
                }
            });
            mMyMessageTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v)
                {
                    Intent i = Translate.createTranslatorIntent(getString(R.string.locale), mMyMessageTextView.getText().toString());
                    Logger.logSimpleValueWithMessage("translateLongClick", 4);
                    startActivity(i);
                    return false;
                }
            });
        }
        
        // Added last, after every view in the header has been bound.
        view.addHeaderView(profileHeaderView);
    }
    
    /**
     * Shows mUser's news count, or 0 when mUser is null: 0 hides the badge with INVISIBLE so its
     * space stays, more than 99 shows "99+", and any other value is shown as is, so 150 shows
     * "99+" and 7 shows "7".
     */
    protected void updateNewsBadge()
    {
        int count = 0;
        if (mUser != null)
        {
            count = mUser.newsCount;
        }

        if (mAlarmBadgeTextView != null)
        {
            if (count == 0)
            {
                mAlarmBadgeTextView.setVisibility(View.INVISIBLE);
            }
            else if (count > 99)
            {
                mAlarmBadgeTextView.setVisibility(View.VISIBLE);
                mAlarmBadgeTextView.setText("99+");
            }
            else
            {
                mAlarmBadgeTextView.setVisibility(View.VISIBLE);
                mAlarmBadgeTextView.setText("" + count);
            }
        }
    }
    
    /**
     * Redraws the header from mUser and does nothing while mUser is null; the photo is loaded only
     * when profileImage is set, otherwise the image already shown stays.
     */
    protected void updateUserInfo()
    {
        if (mUser != null)
        {
            mMyUsernameTextView.setText(mUser.nickname);
            mMyMessageTextView.setText(mUser.message);
            
            if (mUser.profileImage != null)
            {
                ImageLoader.getInstance().displayImage(mUser.getProfileImageLink(AppConfig.IMAGE_SERVER_HOST), mMyProfileImageView);
            }
            
            if (mIsMyProfile)
            {
                updateNewsBadge();
            }
            
            Resources r = KStarApplication.getInstance().getResources();

            String prefix, fullText;
            SpannableStringBuilder ssb;
            
            // "사진 올린 갯수" 텍스트를 특별 형식으로 만든다.
            prefix = r.getString(R.string.user_profile_upload_photos);
            // The count is wrapped in braces so Util.buildColoredTextReplacing can color it; for
            // example a posting count of 12 gives the prefix followed by " {12}".
            fullText = prefix + " {" + mUser.postingCount + "}";
            ssb = Util.buildColoredTextReplacing(fullText, '{', '}', KStarApplication.getInstance().getResources().getColor(R.color.style_red_color5));
            // Bolding from 0 to prefix.length relies on the returned builder keeping the prefix
            // characters unchanged at its start.
            ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, prefix.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mPostingButton.setText(ssb);

            // "사진 좋아요 갯수" 텍스트를 특별 형식으로 만든다.
            prefix = r.getString(R.string.user_profile_like_photos);
            // Same construction as the posting button, using the like count.
            fullText = prefix + " {" + mUser.likeCount + "}";
            ssb = Util.buildColoredTextReplacing(fullText, '{', '}', KStarApplication.getInstance().getResources().getColor(R.color.style_red_color5));
            ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, prefix.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mLikeButton.setText(ssb);
        }
        
    }

    /**
     * Inflates one grid cell and keeps its CelebGridViewHolder in the view tag, where
     * setItemToListableView reads it back for each bind.
     */
    @Override
    protected View createListableView(ViewGroup parent)
    {
        View view = mInflater.inflate(R.layout.cell_celeb_square, parent, false);
        
        CelebGridViewHolder holder = new CelebGridViewHolder(view, mRequestContext);
        holder.setOnItemClickListener(new ModelViewHolder.OnItemClickListener<Celeb>() {
            @Override
            public void onItemClick(Celeb item)
            {
                // The management cell opens celeb selection in ModifyCurrent mode; a real celeb
                // opens its profile page.
                if (item.isHolder())
                {
                    Intent intent = CelebPickActivity.createIntent(getActivity(), CelebPickActivity.Mode.ModifyCurrent);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = CelebProfileActivity.createIntent(getActivity(), item);
                    startActivity(intent);
                }
            }
        });
        
        view.setTag(holder);
        return view;
    }

    @Override
    protected void setItemToListableView(Celeb item, View view)
    {
        CelebGridViewHolder holder = (CelebGridViewHolder)view.getTag();
        holder.setItem(item);
    }
    
    /**
     * The photo-list mode follows the own or other profile; mUser is passed as it is, so on the
     * own profile it is null until the profile has loaded.
     */
    protected void openUploadPictures()
    {
        PhotoListActivity.Mode mode = mIsMyProfile ? PhotoListActivity.Mode.UploadedByMe : PhotoListActivity.Mode.UploadedByOther;
        Intent intent = PhotoListActivity.createIntent(getActivity(), mUser, mode);
        startActivity(intent);
    }

    protected void openLikePictures()
    {
        PhotoListActivity.Mode mode = mIsMyProfile ? PhotoListActivity.Mode.LikedByMe : PhotoListActivity.Mode.LikedByOther;
        Intent intent = PhotoListActivity.createIntent(getActivity(), mUser, mode);
        startActivity(intent);
    }

    /**
     * Shared by the GetImageUtil construction and onIntentReady, which makes the getter's activity
     * results come back under this code.
     */
    public final static int kActivityRequestCodeGetImage = 1;
    /**
     * Every activity result goes to the current getter with its request code when one exists;
     * without a getter, results are dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mImageGetter != null)
        {
            mImageGetter.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the following-celebs header; for example, a title "Stars" (length 5) with a count of
     * 12 gives "Stars 12", colored gray over 0 to 5 and red over 6 to 8, with lengthTitle+1
     * skipping the space. With no count only the gray title is shown.
     */
    protected void updateFollowingCelebCount(Optional<Integer> totalCount)
    {
        String title = KStarApplication.getInstance().getString(R.string.user_profile_following_stars_header);
        
        final int lengthTitle = title.length();
        int lengthCount = 0;
        
        // With an absent count lengthCount stays 0, so no red span is added.
        if (totalCount.isPresent())
        {
            String countString = " " + String.valueOf(totalCount.get());
            title += countString;
            lengthCount = countString.length();
        }
        
        SpannableStringBuilder sb = new SpannableStringBuilder(title);
        ForegroundColorSpan grayColorSpan = new ForegroundColorSpan(KStarApplication.getInstance().getResources().getColor(R.color.style_red_color6));
        ForegroundColorSpan redColorSpan = new ForegroundColorSpan(KStarApplication.getInstance().getResources().getColor(R.color.style_red_pressed));
        sb.setSpan(grayColorSpan, 0, lengthTitle, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if (lengthCount > 0)
        {
            sb.setSpan(redColorSpan, lengthTitle+1, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        
        mFollowingCelebHeaderTextView.setText(sb);
    }

    @Override
    public void onIntentReady(Intent intent) {
        startActivityForResult(intent, kActivityRequestCodeGetImage);
    }

    @Override
    public void onBitmapReady(Bitmap bitmap, Uri filePath) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("profileImages", CustomPostRequest.FileAttachment.ImageFromMedia(filePath));
        CustomPostRequest req = new CustomPostRequest(FansomeUri.getUpdateProfile()
                , params
                , new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            UiUtil.showSimpleToast(R.string.user_profile_photo_updated, false);
                            mUser = Util.readJSONObject(response.getJSONObject("data"), KStarUser.class);
                            updateUserInfo();
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                , new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        ErrorUtil.handleVolleyError(error);
                    }
                }
                );
        RequestContextManager.getRequestContext().getRequestQueue().add(req);
    }

    @Override
    public void onError() {
        ErrorUtil.showSimpleErrorMessage(getActivity(), "Sorry", "Unknown error during image processing");
    }
}
