/*
 * Handles the result of a URL-lengthening request. isValidResponse accepts only a successful
 * response that carries a result URL. openLengthenedUrl passes flipboard-scheme URLs to the in-app
 * URL handler and opens any other scheme with a generic view intent.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flipboard.model.LengthenURLResponse;
import flipboard.service.FlipboardUrlHandler;

public class FlipItUtil {
    public static boolean isValidResponse(LengthenURLResponse lengthenURLResponse) {
        return lengthenURLResponse != null && lengthenURLResponse.success && lengthenURLResponse.result != null
                && lengthenURLResponse.result.url != null;
    }

    public static void openLengthenedUrl(final Context context, final LengthenURLResponse.Result result, String from,
                                         Intent previousIntent) {
        Uri fullUri = Uri.parse(result.url);
        String scheme = fullUri.getScheme();
        if (scheme.equals("flipboard")) {
            FlipboardUrlHandler.handleUrl(context, fullUri, from, previousIntent);
        } else {
            final Intent viewIntent = new Intent(Intent.ACTION_VIEW).setData(fullUri);
            context.startActivity(viewIntent);
        }
    }
}
