package kr.co.caltetec.kstar.utility;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens a web translator for a text.
 */
public class Translate {
    /**
     * The source language is detected; targetLocale is a language code such as "ko".
     */
    public static Intent createTranslatorIntent(String targetLocale, String text) {
        Uri uri = new Uri.Builder()
                .scheme("https")
                .authority("translate.google.com")
                .appendQueryParameter("sl", "auto")
                .appendQueryParameter("tl", targetLocale)
                .appendQueryParameter("text", text)
                .build();
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
