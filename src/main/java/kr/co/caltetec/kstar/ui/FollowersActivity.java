/*
 * Screen that hosts a FollowersFragment for the celeb passed through createIntent, under a custom
 * action-bar title. onCreate creates the fragment on first launch or finds the restored one, and
 * registers itself as its completion listener. onComplete then hooks the fragment's adapter, so
 * each reported total count re-renders the title, and it also applies any count already known. Up
 * navigation first opens the main activity when this is the task root.
 */
package kr.co.caltetec.kstar.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Optional;

import kr.co.caltetec.kstar.CommonFragmentActivity;
import kr.co.caltetec.kstar.MainActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.KStarUser;
import kr.co.caltetec.kstar.model.celeb.Celeb;
import kr.co.caltetec.kstar.timeline.MPListableAdapter;

public class FollowersActivity extends CommonFragmentActivity implements CommonMultiColumnListFragment.OnCompleteListener {
	Celeb mCeleb;
	
	FollowersFragment mFragment;
	
	TextView mTitleTextView;
	
	private static final String kIntentKeyCeleb = "celeb";

	public static Intent createIntent(Context ctx, Celeb celeb) {
		Intent intent = new Intent(ctx, FollowersActivity.class);
		intent.putExtra(kIntentKeyCeleb, celeb);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedIntanceState) {
		super.onCreate(savedIntanceState);
		// must not be null
		mCeleb = getIntent().getExtras().getParcelable(kIntentKeyCeleb);
		
		setContentView(R.layout.activity_fill_fragment);
		mTitleTextView = Util.setCustomActionBarTextTitle(getSupportActionBar(), this, "Roboto-Light");
		// Shows the title without a count until the fragment reports one.
		setActionbarTitle(Optional.<Integer>absent());
		setTitle(null);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// After recreation the fragment manager has already restored the fragment, so adding
		// another would duplicate it.
		if (savedIntanceState == null) {
			FollowersFragment frag = new FollowersFragment();
			Bundle arg = FollowersFragment.createArgumentsBundle(mCeleb.id);
			frag.setArguments(arg);
			getSupportFragmentManager().beginTransaction().add(R.id.activity_fill_frag_root, frag).commit();
			mFragment = frag;
		} else {
			mFragment = (FollowersFragment) getSupportFragmentManager().findFragmentById(R.id.activity_fill_frag_root);
		}
		// mFragment is set in both branches, so the listener always reaches the live fragment.
		mFragment.setOnCompleteListener(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	// As task root, finishing alone would leave no screen behind, so the main activity is
        	// started first.
        	if (isTaskRoot()) {
        		Intent mainIntent = MainActivity.createIntent(this, null, false);
        		startActivity(mainIntent);
        	}
        	finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	
	@Override
	public void onComplete() {
		// Replaces the adapter's listener so that later count updates refresh the title.
		mFragment.mListAdapter.setListableListener(new MPListableAdapter.MPListableListenerHelper<KStarUser>() {
			@Override
			public void onFoundTotalCount(int count) {
				super.onFoundTotalCount(count);
				setActionbarTitle(Optional.of(count));
			}
		});
		// The count may already be known if loading finished before this listener was set.
		Optional<Integer> totalCount = mFragment.mListAdapter.getTotalCount();
		setActionbarTitle(totalCount);
	}
	
	protected void setActionbarTitle(Optional<Integer> totalCount)
	{
		// For a title of length 9 and a count of 128, the text becomes the title plus " 128".
		// lengthTitle is 9 and lengthCount is 4, so the first span covers 0–9 and the second
		// covers 10–13, leaving the space uncoloured.
		String title = getString(R.string.followers_title);
		int lengthTitle = title.length();
		int lengthCount = 0;
		if (totalCount.isPresent()) {
			String countString = " " + String.valueOf(totalCount.get());
			title = title + countString;
			lengthCount = countString.length();
		}
		
		SpannableStringBuilder sb = new SpannableStringBuilder(title);

		final ForegroundColorSpan grayColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.style_red_color6));
		final ForegroundColorSpan redColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.style_red_pressed));
		
		sb.setSpan(grayColorSpan, 0, lengthTitle, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		// Without a count only the title span is applied.
		if (lengthCount > 0) {
			sb.setSpan(redColorSpan, lengthTitle + 1, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		mTitleTextView.setText(sb);
	}
}
