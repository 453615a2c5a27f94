package kr.co.caltetec.kstar;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Common base of the app's fragments.
 */
public class CommonFragment extends SherlockFragment {
}
