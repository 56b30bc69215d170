package flipboard.service.external;

import android.content.Context;
import android.content.Intent;

import flipboard.toolbox.AndroidUtil;

public class SamsungHelper {
    final int requestCode;
    final int fallbackCode;
    final ExternalServiceLoginResultListener loginListener;

    public SamsungHelper(int requestCode, int fallbackCode, ExternalServiceLoginResultListener loginResultListener) {
        this.requestCode = requestCode;
        this.fallbackCode = fallbackCode;
        this.loginListener = loginResultListener;
    }

    public static boolean isSamsungAccountInstalled(Context context) {
        return AndroidUtil.isPackageInstalled(context, "com.osp.app.signin");
    }

    static String getServerUrl(Intent mSignInIntent) {
        if (mSignInIntent == null) {
            return null;
        } else {
            String host = mSignInIntent.getStringExtra("api_server_url");
            if (host != null && !host.startsWith("http")) {
                return "https://" + host;
            }
            return host;
        }
    }

}
