/*
 * Shows the profile of a KStarUser passed as a Parcelable Intent extra, with the user's nickname
 * as the custom action bar title. The profile content is provided by UserProfileFragment. The
 * fragment is added only on first creation, because after recreation the fragment manager restores
 * the existing one. Up navigation just finishes the activity.
 */
package kr.co.caltetec.kstar.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import kr.co.caltetec.kstar.CommonFragmentActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;
import kr.co.caltetec.kstar.model.KStarUser;

public class UserProfileActivity extends CommonFragmentActivity {

	public static final String kIntentExtraKeyUser = "user";

	public static Intent createIntent(Context ctx, KStarUser user) {
		Intent intent = new Intent(ctx, UserProfileActivity.class);
		intent.putExtra(kIntentExtraKeyUser, user);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fill_fragment);

		Bundle extras = getIntent().getExtras();
		KStarUser user = extras.getParcelable(kIntentExtraKeyUser);

		TextView tvTitle = Util.setCustomActionBarTextTitle(getSupportActionBar(), this, "Roboto-Light");
		setTitle(null);
		// Assumes the Intent was built by createIntent; without the "user" extra, user is null and
		// this line throws.
		tvTitle.setText(user.nickname);

		// Skipping this step when state is restored prevents a second fragment from being stacked
		// on top of the restored one.
		if (savedInstanceState == null) {
			UserProfileFragment frag = new UserProfileFragment();
			Bundle arg = UserProfileFragment.createArgumentsBundle(user);
			frag.setArguments(arg);

			getSupportFragmentManager().beginTransaction()
					.add(R.id.activity_fill_frag_root, frag).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean doDefault = true;
		switch (item.getItemId()) {
		// Home consumes the event and closes this screen; all other items go to the superclass
		// handler.
		case android.R.id.home:
			doDefault = false;
			finish();
			break;
		default:
			break;
		}

		if (doDefault)
			return super.onOptionsItemSelected(item);
		else
			return true;
	}
}
