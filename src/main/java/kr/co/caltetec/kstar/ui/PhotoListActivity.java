/*
 * Shows a two-column photo timeline in one of five modes read from the launching intent: photos a
 * user uploaded, photos a user liked, or photos of a celeb. onCreate picks the empty-list layout
 * and the feed URI for the mode, builds a PhotoPLATimeline fragment with them and registers the
 * activity as its completion listener; after recreation it only reattaches the listener to the
 * restored fragment. When the fragment reports completion, onComplete shows any known total count
 * in the action-bar title and installs a listener so a count found later redraws it.
 * setActionbarTitle needs mTitleTextView, so the custom title view is created before the first
 * call.
 */
package kr.co.caltetec.kstar.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Optional;

import kr.co.caltetec.kstar.CommonFragmentActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.KStarUser;
import kr.co.caltetec.kstar.model.celeb.Celeb;
import kr.co.caltetec.kstar.model.photo.Article;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.timeline.MPListableAdapter;
import kr.co.caltetec.kstar.timeline.PhotoPLATimeline;
import kr.co.caltetec.kstar.ui.upload.UploadPhotoActivity;

// 팬섬 > 사진 탭.
//  3가지 상태가 있다.
//  1. 특정 셀럽의 (제보된) 사진들
//  2. 유저가 업로드한 사진들
//  3. 유저가 따봉한 사진들
//
public class PhotoListActivity extends CommonFragmentActivity implements CommonMultiColumnListFragment.OnCompleteListener {

	public static final String kIntentKeyMode = "mode";
	public static final String kIntentKeyCeleb = "celeb";
	public static final String kIntentKeyOwner = "owner";
	
	public static enum Mode {
		UploadedByMe, LikedByMe, UploadedByOther, LikedByOther, PhotosOfCeleb
	}
	
	PhotoPLATimeline mFragment;
	Mode mMode;
	Celeb mCeleb;
	KStarUser mOwner;
	
	TextView mTitleTextView;
	
	/**
	 * Fills only the owner extra, so mCeleb is null in the new activity; PhotosOfCeleb needs the
	 * celeb overload because onCreate and setActionbarTitle read mCeleb for that mode.
	 */
	public static Intent createIntent(Context ctx, KStarUser owner, Mode mode) {
		Intent intent = new Intent(ctx, PhotoListActivity.class);
		intent.putExtra(kIntentKeyOwner, owner);
		intent.putExtra(kIntentKeyMode, mode);
		return intent;
	}

	/**
	 * Fills only the celeb extra, so mOwner is null and a user mode launched this way would fail
	 * at mOwner.id in onCreate.
	 */
	public static Intent createIntent(Context ctx, Celeb celeb, Mode mode) {
		Intent intent = new Intent(ctx, PhotoListActivity.class);
		intent.putExtra(kIntentKeyCeleb, celeb);
		intent.putExtra(kIntentKeyMode, mode);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mMode = (Mode)getIntent().getExtras().getSerializable(kIntentKeyMode);
		// Bundle.getParcelable returns null for an absent key, so exactly one of mOwner and mCeleb
		// is normally set, depending on which createIntent built the intent.
		mOwner = getIntent().getExtras().getParcelable(kIntentKeyOwner);
		mCeleb = getIntent().getExtras().getParcelable(kIntentKeyCeleb);
		
		setContentView(R.layout.activity_fill_fragment);
		
		// 커스텀 액션 바 타이틀을 사용한다.
		mTitleTextView = Util.setCustomActionBarTextTitle(getSupportActionBar(), this, "Roboto-Light");
		// Draws the bare title first; the count is appended once onComplete or the count listener
		// supplies it.
		setActionbarTitle(Optional.<Integer>absent());
		setTitle(null);
		
		// 빈 리스트일때 사용할 뷰가 모드 마다 다르다.
		int layoutIdEmptyList = 0;
		// Every Mode value has a case, so layoutIdEmptyList never stays 0; liked and uploaded
		// lists get "other" variants for another user's profile, and celeb photos reuse the
		// uploaded layout.
		switch (mMode) {
		case LikedByMe: 		layoutIdEmptyList = R.layout.liked_empty_list; break;
		case LikedByOther:		layoutIdEmptyList = R.layout.liked_other_empty_list; break;
		case UploadedByMe:		layoutIdEmptyList = R.layout.uploaded_empty_list; break;
		case UploadedByOther:	layoutIdEmptyList = R.layout.uploaded_other_empty_list; break;
		case PhotosOfCeleb:		layoutIdEmptyList = R.layout.uploaded_empty_list; break;
		}
		
		
		// The fragment manager recreates the fragment with its arguments after a restart, so only
		// the first creation builds and adds it; the listener is a plain setter value and is set
		// again in both branches.
		if (savedInstanceState == null) {
			mFragment = new PhotoPLATimeline();
			String uri = null;
			
			switch (mMode) {
			case UploadedByMe:
			case UploadedByOther:
				uri = FansomeUri.getUserUploadedPhotos(mOwner.id);
				break;
			case LikedByMe:
			case LikedByOther:
				uri = FansomeUri.getUserLikedPhotos(mOwner.id);
				break;
			case PhotosOfCeleb:
				uri = FansomeUri.getPhotosOfCeleb(mCeleb.id);
				break;
			}

			// 프래그먼트 설정
			Bundle args = PhotoPLATimeline.createArgumentsBundle(
					true,	// 여러 개의 컬럼의 데이터를 함께 조회 하기
					Optional.of(Integer.valueOf(2)), // 컬럼 수
					Optional.of(uri), 
					Optional.of(Integer.valueOf(layoutIdEmptyList)), 
					Optional.of(Integer.valueOf(R.layout.loading)),
					true	// 총 개수도 같이 조사 하기. 
					);
			    
			mFragment.setArguments(args);
			mFragment.setOnCompleteListener(this);

			// 프래그먼트를 붙인다.
			FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
			tran.add(R.id.activity_fill_frag_root, mFragment);
			tran.commit();
			
		} else {
			mFragment = (PhotoPLATimeline)getSupportFragmentManager().findFragmentById(R.id.activity_fill_frag_root);
			mFragment.setOnCompleteListener(this);
		}
	}
	
	/**
	 * Builds "title" or "title count" and colours the two parts differently. Example: a
	 * 10-character title and totalCount 12 give countString " 12", so lengthTitle is 10 and
	 * lengthCount 3; the gray span covers 0..10 and the red span 11..13, skipping the separating
	 * space.
	 */
	protected void setActionbarTitle(Optional<Integer> totalCount) {
		// 기본 타이틀 문자열을 결정 한다. 
		String title = null;
		
		// 조인되어 있던 팬 또는 유저의 이름이 빈칸일 수 있으니까 그것도 처리 한다.
		String nickname = mOwner == null ? "Unknown" : mOwner.nickname;
		// The owner can exist with a null nickname, which also falls back to "Unknown".
		if (nickname == null) nickname = "Unknown";
				
		switch (mMode) {
		case UploadedByMe:
		case UploadedByOther:
			title = getString(R.string.user_profile_uploaded_title, nickname);
			break;
		case LikedByMe:
		case LikedByOther:
			title = getString(R.string.user_profile_liked_title, nickname);
			break;
		case PhotosOfCeleb:
			title = mCeleb.name;
			break;
		}

		// 타이틀대로 스타일링도 해주자 
		int lengthTitle = title.length();
		int lengthCount = 0;
		
		// 사진들의 개수를 표시한다.
		// 로딩 이 끝나면 알 수 있다.
		if (totalCount.isPresent()) {
			String countString = " " + String.valueOf(totalCount.get());
			title = title + countString;
			lengthCount = countString.length();
		}
		
		// 타이틀과 개수를 다른 색으로 칠한다.
		SpannableStringBuilder sb = new SpannableStringBuilder(title);
		ForegroundColorSpan grayColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.style_red_color6));
		ForegroundColorSpan redColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.style_red_pressed));
		sb.setSpan(grayColorSpan, 0, lengthTitle, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		// With no count, lengthCount stays 0 and only the title span is set.
		if (lengthCount > 0) sb.setSpan(redColorSpan, lengthTitle+1, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		mTitleTextView.setText(sb);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean show;
		
		// Only celeb mode gets the celeb_detail menu; every other mode uses whatever the base
		// class provides.
		if (mMode == Mode.PhotosOfCeleb)
		{
			getSupportMenuInflater().inflate(R.menu.celeb_detail, menu);
			show = true;
		} else {
			show = super.onCreateOptionsMenu(menu);
		}
		
		return show;
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean okay = false;
		switch (item.getItemId()) {
		case R.id.action_add_photo:
			{
				// Uses mCeleb.id, so this item works only where mCeleb is set, that is in celeb
				// mode.
				Intent intentUpload = UploadPhotoActivity.createIntent(this, mCeleb.id);
				startActivity(intentUpload);							
			} break;
			
		case android.R.id.home:
			finish();
			break;
		
		default:
			okay = super.onOptionsItemSelected(item);
		}

		return okay;
	}

	/**
	 * The count may not be known when loading finishes: the listener redraws the title when the
	 * adapter finds it later, and the call below shows it right away if getTotalCount already has
	 * it.
	 */
	@Override
	public void onComplete() {

		// 총 개수가 명시되지 않았으면 
		// 백그라운드에서 구한다. 
		
		mFragment.mListAdapter.setListableListener(new MPListableAdapter.MPListableListenerHelper<Article>(){
			@Override
			public void onFoundTotalCount(int totalCount) {
				// Keeps the helper's own handling before the title update.
				super.onFoundTotalCount(totalCount);

				// 총 개수도 파악이 되었으면 UI관련 정보들을 업데이트 한다.
				setActionbarTitle(Optional.of(totalCount));
			}
		});
		
		Optional<Integer> totalCount = mFragment.mListAdapter.getTotalCount();
		setActionbarTitle(totalCount);
	}
}
