// Stand-in for inmite android-styled-dialogs' ISimpleDialogListener (a small working replacement).
package eu.inmite.android.lib.dialogs;

public interface ISimpleDialogListener {
	void onPositiveButtonClicked(int requestCode);

	void onNegativeButtonClicked(int requestCode);
}
