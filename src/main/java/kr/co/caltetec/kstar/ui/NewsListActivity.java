/*
 * Hosts a NewsListFragment filling the screen under a custom action bar title, with the home
 * button acting as Up.
 */
package kr.co.caltetec.kstar.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import kr.co.caltetec.kstar.CommonFragmentActivity;
import kr.co.caltetec.kstar.MainActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.Util;

public class NewsListActivity extends CommonFragmentActivity {

    public static Intent createIntent(Context ctx)
    {
        return new Intent(ctx, NewsListActivity.class);
    }

	@Override
    protected void onCreate(Bundle savedIntanceState) {
    	super.onCreate(savedIntanceState);

        setContentView(R.layout.activity_fill_fragment);
        
		// The title is drawn by a custom TextView in the Roboto-Light font rather than by the
		// default action bar title.
		TextView tv = Util.setCustomActionBarTextTitle(getSupportActionBar(), this, "Roboto-Light");
        tv.setText(getString(R.string.news_activity_title));

		setTitle(null);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second list.
        if(savedIntanceState==null)
        {
            NewsListFragment frag = new NewsListFragment();
            Bundle arg = NewsListFragment.createArgumentsBundle();
            frag.setArguments(arg);
            getSupportFragmentManager().beginTransaction().add(R.id.activity_fill_frag_root, frag).commit();
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // When this is the task root there is nothing beneath it to return to, so
                // MainActivity is started before finishing; otherwise finishing alone returns to
                // the previous screen.
                if(isTaskRoot()) {
                    Intent mainIntent = MainActivity.createIntent(this, null, false);
                    startActivity(mainIntent);
                }
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
	}

}
