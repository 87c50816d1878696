/*
 * Holds one widget colour, chosen at random when the object is constructed. pickTheme resolves a
 * theme index to an actual colour value through the app resources. get returns the instance held
 * by the application object.
 */
package daltevel;

import android.content.Context;

import java.util.Random;

import net.valsaro.miandroigo.MiAndroigoApplication;
import net.valsaro.miandroigo.R;

public class WidgetColorTheme {

    public static class ColorTheme {
        public int color;
    }

    private ColorTheme theme = new ColorTheme();
    private Context context;

    public WidgetColorTheme(Context ctx) {
        context = ctx;

        // Gives an index from 0 to 3, seeded with the current time; pickTheme maps each index to
        // one colour resource.
        int oneThemeId = new Random(System.currentTimeMillis()).nextInt(4);
        theme = pickTheme(ctx, oneThemeId);
    }

    public static WidgetColorTheme get(Context ctx) {
        return MiAndroigoApplication.from(ctx).getWidgetColorTheme();
    }

    public Integer getColor() {
        return this.theme.color;
    }

    public static ColorTheme pickTheme(Context context, int themeId) {
        ColorTheme theme = new ColorTheme();
        switch (themeId) {
            case 0:
                theme.color = R.color.color_yoigo_modern_3;
                break;
            case 1:
                theme.color = R.color.color_yoigo_modern_4;
                break;
            case 2:
                theme.color = R.color.color_yoigo_modern_2;
                break;
            case 3:
                theme.color = R.color.color_yoigo_modern_1;
                break;
            default:
                theme.color = R.color.color_yoigo_modern_3;
                break;
        }
        // The field first holds a resource id and is then replaced by the resolved colour, so
        // getColor returns a colour, not an id. Indexes outside 0 to 3 get the same colour as 0.
        theme.color = context.getResources().getColor(theme.color);
        return theme;
    }
}
