/*
 * Puts a new NewsFragment into the activity's content frame and turns one options menu item into a
 * start and stop switch for the fragment's read-aloud. Every menu callback dereferences the
 * fragment field, so each relies on onCreate having run first. The item's visibility and title are
 * recomputed from the fragment's flags on every prepare.
 */
package activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.mellatro.corequiz.R;

import controlvariable.MyGlobal;

import fragment.NewsFragment;

/**
 * Shows NewsFragment; its menu item starts and stops reading the news aloud.
 */
public class NewsActivity extends AppCompatActivity {
    private NewsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(MyGlobal.News_Name);
        fragment = new NewsFragment();
        // replace removes whatever fragment already sits in that frame, so the field names the
        // fragment actually shown.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_speak);
        // Both flags must hold; if either is false the item stays inflated but hidden.
        item.setVisible(fragment.readyforNewsCaster && fragment.tts_supported);
        item.setTitle(fragment.isSpeaking ? R.string.stop : R.string.read_aloud);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_speak) {
            if (fragment.isSpeaking) {
                fragment.forceStopSpeak();
            } else {
                fragment.startSpeak();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
