/*
 * Supplies an Html.ImageGetter that returns null for every image source, so no drawable is loaded.
 */
package player.wikitroop.wikiseda.components.customized;

import android.graphics.drawable.Drawable;
import android.text.Html;

public class HtmlImgGetter implements Html.ImageGetter {

    @Override
    public Drawable getDrawable(String source) {
        return null;
    }
}
