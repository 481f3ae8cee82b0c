/*
 * Runs as the loading screen. It saves an icon resource id to the default preferences and fills
 * the static fields of MyGlobal with this app's name, flags, search terms, ad and key strings,
 * category icons, pack names and flashcard keywords. It then applies the fullscreen preference and
 * hands the loading layout to Starting.start. The globals are all set before Starting is called,
 * so whatever it starts can read them.
 */
package com.mellatro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mellatro.aslang.R;

import controlvariable.MyGlobal;

import others.Starting;

public class StartActivity extends AppCompatActivity {

	private Context context;
	private int chenhlech;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		context = this;

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
        // commit writes the preference synchronously, so the icon id is stored before the rest of
        // onCreate runs.
        preferences.edit().putInt("pref_icon", R.drawable.icon192).commit();

		// Information about app
		MyGlobal.google_play = true;
		MyGlobal.show_airpush = false;// Default
		MyGlobal.show_admob = true; // Default
		MyGlobal.hasPro = true; // Default
        MyGlobal.hasArticle = false; // Default

		MyGlobal.end_name = "aslang";

        MyGlobal.Search = "American Slang";
		MyGlobal.Search_news = "American Slang";
		MyGlobal.News_Name = "News";
		MyGlobal.News_language = "en";// Mã ngôn ngữ nội dung tin tức lọc
		MyGlobal.PHIENBAN = "PHIENBAN_100";

		MyGlobal.Ad_ID_B = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
		MyGlobal.Ad_ID_I = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
		MyGlobal.quizlet_key = "QUIZLET_KEY_PLACEHOLDER";
		MyGlobal.isShowNews = false;// Mặc định là không show news

		MyGlobal.metro_type = 0; // default metro

        // Only the first four slots get drawables; the other 27 keep Java's default of 0.
        MyGlobal.cate_icon = new int[31];
        MyGlobal.cate_icon[0] = R.drawable.feature1;
        MyGlobal.cate_icon[1] = R.drawable.feature2;
        MyGlobal.cate_icon[2] = R.drawable.feature3;
        MyGlobal.cate_icon[3] = R.drawable.feature4;

        MyGlobal.pack_list = new String[3];
        MyGlobal.pack_list[0] = "test-aslang-1";
        MyGlobal.pack_list[1] = "test-aslang-2";
        MyGlobal.pack_list[2] = "test-aslang-3";
        // flashcard_keyword and flashcard_keyword_show are parallel arrays, so index 0 of one
        // pairs with index 0 of the other.
        MyGlobal.flashcard_keyword = new String[1];
        MyGlobal.flashcard_keyword_show = new String[1];
        MyGlobal.flashcard_keyword[0] = "1677058";
        MyGlobal.flashcard_keyword_show[0] = "Flashcards";


		// Hiển thị full màn hình
		if (preferences.getBoolean("fullscreen", true)) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		Starting starting = new Starting();
		// chenhlech holds whatever value it has when onCreate runs; it is assigned only in
		// onWindowFocusChanged.
		starting.start(context, findViewById(R.id.llLoading), chenhlech);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		View view = getWindow().findViewById(Window.ID_ANDROID_CONTENT);
		int contentHeight = view.getHeight();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenHeight = display.getHeight();
		// chenhlech is the display height minus the content view's height, e.g. 1920 - 1776 = 144
		// pixels.
		chenhlech = screenHeight - contentHeight;
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop removes the loading screen, so Back never returns to it.
		this.finish();
	}
}
