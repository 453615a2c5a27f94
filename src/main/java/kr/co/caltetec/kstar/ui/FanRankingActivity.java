/*
 * Hosts a FanRankingFragment for the celebrity passed in the launching intent under the key
 * "celeb", and shows a colored title in a custom action-bar text view. The fragment is added only
 * on first creation; after recreation the fragment manager restores it. mCeleb is read from the
 * intent in onCreate and again from saved state in onRestoreInstanceState.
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

import com.actionbarsherlock.view.MenuItem;

import kr.co.caltetec.kstar.CommonFragmentActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.celeb.Celeb;

public class FanRankingActivity extends CommonFragmentActivity {
  TextView mTitleTextView;
  Celeb mCeleb;

  public static final String kIntentKeyCelebId = "celebId";

  public static Intent createIntent(Context ctx, Celeb celeb) {
    Intent intent = new Intent(ctx, FanRankingActivity.class);
    intent.putExtra("celeb", celeb);

    return intent;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putParcelable("celeb", mCeleb);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    if (savedInstanceState != null) {
      mCeleb = savedInstanceState.getParcelable("celeb");
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fill_fragment);
    
    mTitleTextView = Util.setCustomActionBarTextTitle(getSupportActionBar(), this, "Roboto-Light");
    setTitle(null);

    // Expects the extras set by createIntent; the celebrity is also passed to the fragment's
    // arguments below.
    mCeleb = getIntent().getExtras().getParcelable("celeb");

    // Skips adding on recreation, so a restored fragment is not duplicated.
    if (savedInstanceState == null) {
      FragmentTransaction tran = getSupportFragmentManager()
          .beginTransaction();

      FanRankingFragment frag = new FanRankingFragment();
      Bundle args = FanRankingFragment.createArgumentsBundle(mCeleb);
      frag.setArguments(args);
      tran.add(R.id.activity_fill_frag_root, frag);

      tran.commit();
    }

    setActionbarTitle();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    // The home/up button closes the screen; other items go to the superclass.
    case android.R.id.home:
      finish();
      break;
    default:
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }
  
  //actionbar custom title
  protected void setActionbarTitle() {
    String title = getString(R.string.fan_ranking_title);
    int lengthTitle = title.length();
    int lengthRedCount = 0;

    SpannableStringBuilder sb = new SpannableStringBuilder(title);

    ForegroundColorSpan grayColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.style_red_color6));
    ForegroundColorSpan redColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.style_red_pressed));

    // Colors the whole title with style_red_color6 before it is set on the custom title view.
    sb.setSpan(grayColorSpan, 0, lengthTitle, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    if (lengthRedCount > 0) {
      sb.setSpan(redColorSpan, lengthTitle+1, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }

    mTitleTextView.setText(sb);
  }
}
