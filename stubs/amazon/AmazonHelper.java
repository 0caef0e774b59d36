// Stands in for the Amazon APS wrapper: available when the config names an Amazon app id.
package amazon;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

public class AmazonHelper {
    public static boolean isAvailable(Context context, Bundle config) {
        return !TextUtils.isEmpty(config.getString("amazon_app_id"));
    }
}
