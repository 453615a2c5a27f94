/*
 * Both toasts go through the application instance, so they need no Activity. The resource-id form
 * resolves the string and delegates to the String form. The dialog helper builds a padded layout
 * holding one EditText, wires OK to the listener and returns the builder without showing it. This
 * lets the caller change it or call show.
 */
package kr.co.caltetec.kstar.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import kr.co.caltetec.kstar.KStarApplication;
import kr.co.caltetec.kstar.Util;

/**
 * Small UI helpers: toasts through the application context and a text input dialog.
 */
public class UiUtil {

    public interface TextInputListener {
        public void onTextInputConfirmed(String text);
    }

    public static void showSimpleToast(int messageResId, boolean longDuration) {
        showSimpleToast(KStarApplication.getInstance().getString(messageResId), longDuration);
    }

    public static void showSimpleToast(String message, boolean longDuration) {
        Toast.makeText(KStarApplication.getInstance(), message,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * A dialog with the title, one text field holding initialText (may be null), and OK/Cancel.
     * OK hands the typed text to the listener.
     */
    public static AlertDialog.Builder createDialogBuilderForTextInput(Context ctx, String title,
                                                                      String initialText,
                                                                      final TextInputListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);

        RelativeLayout rootView = new RelativeLayout(ctx);
        // 15 dp is converted to pixels so the padding has the same physical size on every screen
        // density.
        int padding = Util.convertDIPToPixel(ctx, 15);
        rootView.setPadding(padding, padding, padding, padding);

        final EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        if (initialText != null) {
            input.setText(initialText);
            // Puts the cursor after the initial text so typing appends to it.
            input.setSelection(initialText.length());
        }
        rootView.addView(input, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        builder.setView(rootView);

        // The listener gets the raw text, untrimmed and possibly empty; callers must check it, as
        // CelebPickFragment does with trim.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onTextInputConfirmed(input.getText().toString());
            }
        });
        // Cancel only closes the dialog; the listener is not called.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return builder;
    }
}
