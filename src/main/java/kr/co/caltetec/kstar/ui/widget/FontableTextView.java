/*
 * The constructor sets a Typeface taken from a static cache keyed by font name. The file is loaded
 * from assets only on the first request for that name.
 */
package kr.co.caltetec.kstar.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView in a font from the assets: "Roboto-Light" is assets/fonts/Roboto-Light.ttf.
 * Each font is loaded once.
 */
public class FontableTextView extends TextView {

    /**
     * Shared by all instances and never cleared, so each loaded font stays in memory for the life
     * of the process.
     */
    private static final Map<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    public FontableTextView(Context context, String fontName) {
        super(context);
        setTypeface(loadTypeface(context, fontName));
    }

    /**
     * Synchronized so two threads asking for the same uncached font do not both load and store it.
     */
    private static synchronized Typeface loadTypeface(Context context, String fontName) {
        Typeface tf = sTypefaces.get(fontName);
        if (tf == null) {
            tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
            sTypefaces.put(fontName, tf);
        }
        return tf;
    }
}
