/*
 * Two helpers: a connectivity check through the Context given at construction, and a static lookup
 * of the speech language from the shared settings.
 */
package others;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import controlvariable.MyGlobal;

public class MyFunc {
    private Context context;

    public MyFunc(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null info, hence false.
        return info != null && info.isConnected();
    }

    /**
     * The language code that the news is read in.
     */
    public static String getLangTTS() {
        return MyGlobal.News_language;
    }
}
