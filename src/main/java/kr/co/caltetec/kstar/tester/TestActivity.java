package kr.co.caltetec.kstar.tester;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kr.co.caltetec.kstar.CommonFragmentActivity;
import kr.co.caltetec.kstar.R;

/**
 * Tester screen, opened by LoadActivity instead of the sign-in when
 * TestFeature.Feature.LOAD_TEST_ACTIVITY_ON_LOAD is on. It hosts TestFragment, which runs the
 * experiment whose flag is on.
 */
public class TestActivity extends CommonFragmentActivity {

	public static Intent createIntent(Context ctx) {
		return new Intent(ctx, TestActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fill_fragment);

		// After recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.activity_fill_frag_root, new TestFragment()).commit();
		}
	}
}
