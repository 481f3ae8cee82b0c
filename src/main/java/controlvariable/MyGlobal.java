package controlvariable;

/**
 * Settings shared by the whole app; StartActivity fills them at launch.
 */
public class MyGlobal {
    /**
     * These are static, so a value set before a screen is built is what that screen reads; the
     * tests rely on this.
     */
    public static boolean google_play, show_airpush, show_admob, hasPro, hasArticle, isShowNews;
    public static String end_name, Search, Search_news, News_Name, News_language, PHIENBAN;
    public static String Ad_ID_B, Ad_ID_I, quizlet_key;
    public static int metro_type;
    public static int[] cate_icon;
    public static String[] pack_list, flashcard_keyword, flashcard_keyword_show;
    // Feed addresses that NewsFragment loads.
    public static String[] rss_links = new String[0];
}
