/*
 * Hosts a WebViewFragment that opens the FAQ page. Both the back key and the action bar up button
 * step back through the page history before leaving. On first creation the fragment is built with
 * the FAQ URL and added to the container; after recreation, the restored fragment is found by its
 * container id instead. goBackOrFinish reads the fragment's WebView directly, and it finishes when
 * there is no view yet or no history left.
 */
package kr.co.caltetec.mpx.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.actionbarsherlock.view.MenuItem;

import kr.co.caltetec.kstar.CommonFragmentActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.network.FansomeUri;

public class WebViewActivity extends CommonFragmentActivity {
    WebViewFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fill_fragment);
        setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Adding the fragment only on a fresh start avoids stacking a second fragment over the one
        // the fragment manager restores.
        if( savedInstanceState == null ) {
            WebViewFragment frag = new WebViewFragment();

            Bundle args = WebViewFragment.createArgumentsBundle(FansomeUri.getFaqFullUrl());
            frag.setArguments(args);
            FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
            tran.add(R.id.activity_fill_frag_root, frag);
            tran.commit();
            mFragment = frag;
        } else {
            mFragment = (WebViewFragment)getSupportFragmentManager().findFragmentById(R.id.activity_fill_frag_root);
        }
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    protected void goBackOrFinish() {
        // mWebView is null until the fragment has built its view; in that case the activity simply
        // finishes.
        if( mFragment != null && mFragment.mWebView != null ) {
            if( mFragment.mWebView.canGoBack() ) {
                mFragment.mWebView.goBack();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( event.getAction() == KeyEvent.ACTION_DOWN ) {
            switch( keyCode ) {
                case KeyEvent.KEYCODE_BACK:
                    goBackOrFinish();
                    // Consuming the key stops the default back handling, which would close the
                    // activity while web history remains.
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch( item.getItemId() ) {
            case android.R.id.home:
                // Up steps through the history the same way as the back key.
                goBackOrFinish();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
