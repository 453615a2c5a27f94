// Stand-in for inmite android-styled-dialogs' SimpleDialogFragment and its builder (a small working replacement).
package eu.inmite.android.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * An alert with a title, a message and up to two buttons. A button reports its request code to
 * the target fragment when that listens, else to the activity.
 */
public class SimpleDialogFragment extends DialogFragment {

	public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new SimpleDialogBuilder(context, fragmentManager);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final int requestCode = args.getInt("requestCode");
		// This stub shows a plain platform AlertDialog in the default theme, whereas the library
		// draws its own styled dialog layout.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(args.getCharSequence("title"));
		builder.setMessage(args.getCharSequence("message"));
		if (args.containsKey("positive")) {
			builder.setPositiveButton(args.getCharSequence("positive"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ISimpleDialogListener listener = getListener();
					if (listener != null) {
						listener.onPositiveButtonClicked(requestCode);
					}
				}
			});
		}
		if (args.containsKey("negative")) {
			builder.setNegativeButton(args.getCharSequence("negative"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ISimpleDialogListener listener = getListener();
					if (listener != null) {
						listener.onNegativeButtonClicked(requestCode);
					}
				}
			});
		}
		return builder.create();
	}

	private ISimpleDialogListener getListener() {
		if (getTargetFragment() instanceof ISimpleDialogListener) {
			return (ISimpleDialogListener) getTargetFragment();
		}
		if (getActivity() instanceof ISimpleDialogListener) {
			return (ISimpleDialogListener) getActivity();
		}
		return null;
	}

	public static class SimpleDialogBuilder {

		private final Context mContext;
		private final FragmentManager mFragmentManager;
		private final Bundle mArgs = new Bundle();
		private Fragment mTargetFragment;
		/**
		 * This stub starts the request code at 0 when none is set, while the library's builder
		 * defaults it to -42.
		 */
		private int mRequestCode;
		private boolean mCancelable = true;

		SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
			mContext = context;
			mFragmentManager = fragmentManager;
		}

		public SimpleDialogBuilder setTitle(int titleResourceId) {
			mArgs.putCharSequence("title", mContext.getText(titleResourceId));
			return this;
		}

		public SimpleDialogBuilder setMessage(int messageResourceId) {
			mArgs.putCharSequence("message", mContext.getText(messageResourceId));
			return this;
		}

		public SimpleDialogBuilder setPositiveButtonText(int textResourceId) {
			mArgs.putCharSequence("positive", mContext.getText(textResourceId));
			return this;
		}

		public SimpleDialogBuilder setNegativeButtonText(int textResourceId) {
			mArgs.putCharSequence("negative", mContext.getText(textResourceId));
			return this;
		}

		public SimpleDialogBuilder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		public SimpleDialogBuilder setRequestCode(int requestCode) {
			mRequestCode = requestCode;
			return this;
		}

		public SimpleDialogBuilder setTargetFragment(Fragment fragment, int requestCode) {
			mTargetFragment = fragment;
			mRequestCode = requestCode;
			return this;
		}

		public DialogFragment show() {
			SimpleDialogFragment dialog = new SimpleDialogFragment();
			mArgs.putInt("requestCode", mRequestCode);
			dialog.setArguments(mArgs);
			dialog.setCancelable(mCancelable);
			if (mTargetFragment != null) {
				dialog.setTargetFragment(mTargetFragment, mRequestCode);
			}
			dialog.show(mFragmentManager, "simple_dialog");
			return dialog;
		}
	}
}
