/*
 * The activity reads its Mode from the intent and adds one CelebPickFragment on a first start. On
 * Next it takes the fragment's id set straight from the fragment manager and posts it as a
 * comma-joined list. The fragment seeds that set from followed celebs as list items arrive and
 * updates it on taps. It saves the set in its instance state as an ArrayList. Asking for a new
 * star goes from the fragment's placeholder cell, through UiUtil's text dialog, to the activity's
 * requestNewStar.
 */
package kr.co.caltetec.kstar.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import kr.co.caltetec.kstar.CommonFragmentActivity;
import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.MainActivity;
import kr.co.caltetec.kstar.R;
import kr.co.caltetec.kstar.RequestContextManager;
import kr.co.caltetec.kstar.model.LocalEventManager;
import kr.co.caltetec.kstar.model.celeb.Celeb;
import kr.co.caltetec.kstar.model.celeb.CelebGridViewHolder;
import kr.co.caltetec.kstar.model.photo.ModelViewHolder;
import kr.co.caltetec.kstar.network.CustomPostRequest;
import kr.co.caltetec.kstar.network.ErrorUtil;
import kr.co.caltetec.kstar.network.FansomeUri;
import kr.co.caltetec.kstar.timeline.MPListableAdapter;
import kr.co.caltetec.mpx.MPXFullscreenErrorViewHolder;

import org.json.JSONObject;

/**
 * Lets the user choose the celebs to follow from the list of all celebs; the ones already followed
 * start selected. Next saves the choice as the whole following list. After signup the main
 * screen follows; when modifying, the screen just closes. The first cell asks for a star that is
 * not in the list.
 */
public class CelebPickActivity extends CommonFragmentActivity {

	/**
	 * The intent carries a Mode by its ordinal, so the order of these constants is part of the
	 * intent's format.
	 */
	public enum Mode {
		PickOnSignup, ModifyCurrent
	}

	public static final String kIntentKeyMode = "mode";

	/**
	 * Set in onCreate, then read by the home-up setting and by the success path of saveSelection.
	 */
	Mode mMode;

	public static Intent createIntent(Context ctx, Mode mode) {
		Intent intent = new Intent(ctx, CelebPickActivity.class);
		intent.putExtra(kIntentKeyMode, mode.ordinal());
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fill_fragment);

		// A missing extra falls back to PickOnSignup, so a plain intent without createIntent
		// behaves as the signup flow.
		mMode = Mode.values()[getIntent().getIntExtra(kIntentKeyMode, Mode.PickOnSignup.ordinal())];
		setTitle(R.string.celeb_pick_title);
		// After signup there is no screen to go back to.
		getSupportActionBar().setDisplayHomeAsUpEnabled(mMode == Mode.ModifyCurrent);

		// The fragment is built only on a first start; after recreation the manager restores it
		// with these arguments and its saved ids.
		if (savedInstanceState == null) {
			CelebPickFragment frag = new CelebPickFragment();
			frag.setArguments(CelebPickFragment.createArgumentsBundle(Optional.of(3),
					Optional.of(FansomeUri.getCelebList()), Optional.<Integer>absent(), Optional.of(R.layout.loading)));
			getSupportFragmentManager().beginTransaction().add(R.id.activity_fill_frag_root, frag).commit();
		}
	}

	/**
	 * Needs the fragment added in onCreate under this container id. The ids are joined in
	 * insertion order, so a selection of "3" then "7" posts "3,7". An empty selection posts an
	 * empty string.
	 */
	protected void saveSelection() {
		CelebPickFragment frag = (CelebPickFragment) getSupportFragmentManager().findFragmentById(R.id.activity_fill_frag_root);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("celebs", TextUtils.join(",", frag.mSelectedIds));

		// Blocks the screen until the response or the error listener dismisses it.
		final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.loading));
		CustomPostRequest req = new CustomPostRequest(FansomeUri.getPostMultiCelebFollow(), params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				progress.dismiss();
				// Raised before the screen closes, so listeners of this event can learn that the
				// following list changed.
				LocalEventManager.notifyCelebFollowingListMayChanged();
				// Both modes finish on success; only the signup flow opens the main screen. On an
				// error the screen stays open with the selection intact, so Next can be pressed
				// again.
				if (mMode == Mode.PickOnSignup) {
					startActivity(MainActivity.createIntent(CelebPickActivity.this, null, false));
				}
				finish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progress.dismiss();
				ErrorUtil.handleVolleyError(error);
			}
		});
		RequestContextManager.getRequestContext().getRequestQueue().add(req);
	}

	/**
	 * Fire-and-forget: there is no progress dialog, and the screen stays open. The fragment calls
	 * this only with trimmed, non-blank text.
	 */
	protected void requestNewStar(String name) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", name);
		CustomPostRequest req = new CustomPostRequest(FansomeUri.getPostAddStar(), params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				UiUtil.showSimpleToast(R.string.celeb_pick_add_star_requested, false);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ErrorUtil.handleVolleyError(error);
			}
		});
		RequestContextManager.getRequestContext().getRequestQueue().add(req);
	}

	/**
	 * Home-up is enabled only in ModifyCurrent mode, so this branch is reached from that mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_next, menu);
		return true;
	}

	/**
	 * The Next item is an action view, so its click goes to the inner button rather than to
	 * onOptionsItemSelected. The listener is attached again each time the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_next);
		item.getActionView().findViewById(R.id.menu_red_button_root_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSelection();
			}
		});
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The celeb grid. Selection is kept as celeb ids, so it survives paging and recreation.
	 */
	public static class CelebPickFragment extends CommonMultiColumnListFragment<Celeb> {
		/**
		 * Being a set, an id is stored once however often it is added by the filter or by taps.
		 * The linked order fixes the order of the posted list.
		 */
		LinkedHashSet<String> mSelectedIds = new LinkedHashSet<String>();

		public CelebPickFragment() {
			super(Celeb.class);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Reads back the list written by onSaveInstanceState under the same key.
			if (savedInstanceState != null) {
				mSelectedIds.addAll(savedInstanceState.getStringArrayList("mSelectedIds"));
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putStringArrayList("mSelectedIds", new ArrayList<String>(mSelectedIds));
		}

		@Override
		public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = super.onCreateView(inflater, container, savedInstanceState);
			// filterItem returns false for every celeb and is used here only to add followed
			// celebs to the selection as items pass through.
			mListAdapter.setListableListener(new MPListableAdapter.MPListableListenerHelper<Celeb>() {
				@Override
				public boolean filterItem(Celeb item) {
					// Celebs already followed start selected.
					if (item.isFollowing) {
						mSelectedIds.add(item.id);
					}
					return false;
				}

				@Override
				public void onListCleared() {
					// After each clear, a placeholder celeb is added first, so the first cell is
					// the request-a-star cell; isHolder sends a tap on it to askForNewStar.
					mListAdapter.add(Celeb.createHolder(KStarApplication.getInstance().getString(R.string.celeb_pick_add_star)));
				}
			});
			return v;
		}

		@Override
		protected MPXFullscreenErrorViewHolder getErrorScreenHolder() {
			return new KStarFullscreenErrorViewHolder(KStarApplication.getInstance().getString(R.string.error_failed_to_load_list));
		}

		@Override
		protected View createListableView(ViewGroup parent) {
			View view = mInflater.inflate(R.layout.cell_celeb_square, parent, false);
			final CelebGridViewHolder holder = new CelebGridViewHolder(view, mRequestContext);
			// Toggles by id. If remove returns false, the id was not selected, so it is added and
			// highlighted. For example, tapping "5" twice selects it and then unselects it.
			holder.setOnItemClickListener(new ModelViewHolder.OnItemClickListener<Celeb>() {
				@Override
				public void onItemClick(Celeb item) {
					if (item.isHolder()) {
						askForNewStar();
					} else if (!mSelectedIds.remove(item.id)) {
						mSelectedIds.add(item.id);
						holder.setSelected(true);
					} else {
						holder.setSelected(false);
					}
				}
			});
			// Stored on the view so setItemToListableView can reuse the holder when the view is
			// bound again.
			view.setTag(holder);
			return view;
		}

		@Override
		protected void setItemToListableView(Celeb item, View view) {
			CelebGridViewHolder holder = (CelebGridViewHolder) view.getTag();
			holder.setItem(item);
			// The highlight is taken from the id set on every bind, so a reused cell never keeps
			// another celeb's state.
			holder.setSelected(mSelectedIds.contains(item.id));
		}

		/**
		 * Casts the host to CelebPickActivity, so this fragment works only inside that activity.
		 * Input made only of spaces is dropped.
		 */
		void askForNewStar() {
			UiUtil.createDialogBuilderForTextInput(getActivity(), getString(R.string.celeb_pick_add_star), null,
					new UiUtil.TextInputListener() {
						@Override
						public void onTextInputConfirmed(String text) {
							if (text.trim().length() > 0) {
								((CelebPickActivity) getActivity()).requestNewStar(text.trim());
							}
						}
					}).show();
		}
	}
}
