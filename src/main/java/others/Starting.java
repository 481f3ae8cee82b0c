package others;

import activity.NewsActivity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Hands off from the splash screen to the news screen.
 */
public class Starting {
    public void start(Context context, View view, int chenhlech) {
        // The intent has no extras or flags, so NewsActivity opens in the caller's task.
        context.startActivity(new Intent(context, NewsActivity.class));
    }
}
