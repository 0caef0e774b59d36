/*
 * Static helpers for density conversion, paths in the app's files dir, drawable copies, the
 * preferences file name, printing bundles, opening links and looking up resources. Each one works
 * through the Context it is passed.
 */
package com.zenvira.library.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;

import java.io.File;

public class Utils {
    public static Bitmap getAppIcon(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
    }

    public static float getPixelsForDensity(Context context, float dp) {
        // The result is dp times density, not rounded: 50 dp at density 2.75 gives 137.5.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float getPixelFontSizeForDensitySize(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static String getDataDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getDataDirWithFile(Context context, String fileName) {
        return new File(getDataDir(context), fileName).getAbsolutePath();
    }

    public static boolean fileExists(String path) {
        // A null path counts as missing and never reaches File.
        return path != null && new File(path).exists();
    }

    public static boolean fileRemove(String path) {
        // Returns false when the file is missing or cannot be deleted.
        return new File(path).delete();
    }

    public static Drawable mutableCopy(Drawable drawable) {
        Drawable.ConstantState state = drawable.getConstantState();
        // A copy made from the constant state can be mutated without changing other drawables that
        // share that state. With no constant state, the given drawable itself is mutated.
        return (state != null ? state.newDrawable() : drawable).mutate();
    }

    /**
     * The name of the app's default preferences, so every "service_*" key is read from one store.
     */
    public static String getPrefsName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
    }

    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // A length of 1 means only the brace is written, so no separator goes before the first
            // entry, giving {a=1, b=x}.
            if (out.length() > 1) {
                out.append(", ");
            }
            out.append(key).append("=").append(bundle.get(key));
        }
        return out.append("}").toString();
    }

    public static void openURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the link open from an application context, not only from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static int getResourceIdentifier(Context context, String name, String type) {
        // Returns 0 when the package has no resource of that name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
