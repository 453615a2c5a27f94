/*
 * Tests for picking celebs to follow. open signs up a fresh user, builds CelebPickActivity in the
 * given mode and waits for the request-a-star cell plus the first page of celebs. The tests tap
 * grid cells built by the adapter, then tap Next. save waits for the following-list change
 * broadcast and reads the followed ids back from the server, so the assertions check what was
 * actually saved.
 */
package kr.co.caltetec.kstar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.MainActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.TestSupport;
import kr.co.caltetec.kstar.model.LocalEventManager;
import kr.co.caltetec.kstar.model.celeb.CelebGridViewHolder;
import kr.co.caltetec.kstar.network.FansomeUri;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Picking the celebs to follow, after sign-up and from my profile, and asking for a new star. */
@RunWith(RobolectricTestRunner.class)
public class CelebPickTest {

	static CelebPickActivity.CelebPickFragment open(CelebPickActivity.Mode mode) throws Exception {
		// Prefixes 'n' to the first 12 hex characters of a random UUID so each call signs up a new
		// user. The flag is true only for ModifyCurrent, whose test expects celebs 1 and 2 to be
		// followed already.
		TestSupport.signIn("n" + UUID.randomUUID().toString().replace("-", "").substring(0, 12), mode == CelebPickActivity.Mode.ModifyCurrent);
		CelebPickActivity a = Robolectric.buildActivity(CelebPickActivity.class,
				CelebPickActivity.createIntent(KStarApplication.getInstance(), mode)).setup().get();
		CelebPickActivity.CelebPickFragment f = (CelebPickActivity.CelebPickFragment) a.getSupportFragmentManager().findFragmentById(R.id.activity_fill_frag_root);
		// The request-a-star cell and the first page of the seed's celebs (ten of them).
		TestSupport.until(() -> f.mListAdapter.getCount() == 11);
		return f;
	}

	/** The grid cell of the celeb with the id, as the list shows it. */
	static View cell(CelebPickActivity.CelebPickFragment f, String id) {
		// Linear search by celeb id. getView with a null convertView builds a fresh cell, whose
		// tag holds the CelebGridViewHolder that selected reads.
		for (int i = 0; i < f.mListAdapter.getCount(); i++) {
			if (f.mListAdapter.getItem(i).id.equals(id)) {
				return f.mListAdapter.getView(i, null, f.mMultiListView);
			}
		}
		// An id missing from the loaded page fails the test.
		throw new AssertionError("no celeb " + id);
	}

	/**
	 * Because each call builds a fresh cell, a selection still showing after a click means it is
	 * kept in the adapter's data, not in a reused view.
	 */
	static boolean selected(CelebPickActivity.CelebPickFragment f, String id) {
		return ((CelebGridViewHolder) cell(f, id).getTag()).getSelected();
	}

	/** Taps Next and returns the ids followed afterwards. */
	static Set<String> save(CelebPickActivity.CelebPickFragment f) throws Exception {
		// A one-element array so the anonymous receiver can set the flag.
		final boolean[] told = new boolean[1];
		LocalEventManager.registerReceiverForCelebFollowingListMayChanged(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				told[0] = true;
			}
		});
		// The Next button is found by its id anywhere in the window's decor view.
		f.getActivity().getWindow().getDecorView().findViewById(R.id.menu_red_button_root_layout).performClick();
		// The change broadcast marks the save as finished. Reading the server before it arrives
		// could return the old list.
		TestSupport.until(() -> told[0]);
		Set<String> ids = new HashSet<String>();
		JSONArray list = TestSupport.get(FansomeUri.getFollowingCelebList(null)).getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			ids.add(list.getJSONObject(i).getString("id"));
		}
		return ids;
	}

	@Test
	public void afterSignUpTheChosenCelebsAreFollowedAndMainOpens() throws Exception {
		CelebPickActivity.CelebPickFragment f = open(CelebPickActivity.Mode.PickOnSignup);
		// Position 0 is the request-a-star holder, not a celeb.
		assertTrue(f.mListAdapter.getItem(0).isHolder());
		assertFalse(selected(f, "3"));
		cell(f, "3").performClick();
		cell(f, "5").performClick();
		assertTrue(selected(f, "3"));

		// The fresh user tapped 3 and 5, so the server's following list is exactly {3, 5}.
		assertEquals(new HashSet<String>(java.util.Arrays.asList("3", "5")), save(f));
		Intent main = shadowOf(f.getActivity()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(f.getActivity().isFinishing());
	}

	@Test
	public void modifyingStartsFromTheFollowedCelebsAndJustCloses() throws Exception {
		CelebPickActivity.CelebPickFragment f = open(CelebPickActivity.Mode.ModifyCurrent);
		assertTrue(selected(f, "1"));
		assertTrue(selected(f, "2"));
		// Starting from {1, 2}, tapping 1 deselects it and tapping 4 selects it, giving {2, 4}.
		cell(f, "1").performClick();
		cell(f, "4").performClick();

		assertEquals(new HashSet<String>(java.util.Arrays.asList("2", "4")), save(f));
		// In modify mode saving starts no activity and only finishes this one.
		assertNull(shadowOf(f.getActivity()).getNextStartedActivity());
		assertTrue(f.getActivity().isFinishing());
	}

	@Test
	public void requestCellSendsTheStarsName() throws Exception {
		CelebPickActivity.CelebPickFragment f = open(CelebPickActivity.Mode.PickOnSignup);
		// The holder cell at position 0 opens a dialog whose view holds the name field as its
		// first child.
		f.mListAdapter.getView(0, null, f.mMultiListView).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(dlg).getView()).getChildAt(0)).setText("New Star");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String thanks = f.getString(R.string.celeb_pick_add_star_requested);
		// The thanks toast appears only after the request returns, so the test polls for it.
		TestSupport.until(() -> thanks.equals(ShadowToast.getTextOfLatestToast()));
	}
}
