/*
 * Downloads a feed with the DOM parser and turns each item element into a News from its title,
 * description, link and pubDate. Any failure in fetching, parsing or date conversion drops the
 * whole feed and returns null, never a partial list.
 */
package others;

import entity.News;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads an RSS 2.0 feed.
 */
public class RSSHandler {

    /**
     * Returns the feed's items, or null when it can't be fetched or isn't RSS.
     */
    public ArrayList<News> getLatestArticles(String url) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new URL(url).openStream());
            // Only a root named rss passes, so an HTML page or an Atom feed gives null.
            if (!doc.getDocumentElement().getNodeName().equals("rss")) {
                return null;
            }
            // Locale.US keeps English day and month names parsable on devices set to another
            // language; "Mon, 02 Jan 2017 00:01:00 +0000" gives a Time 60000 ms after the same
            // date at 00:00:00.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            NodeList items = doc.getElementsByTagName("item");
            ArrayList<News> list = new ArrayList<News>();
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                News news = new News();
                news.ItemName = text(item, "title");
                news.ItemDescription = text(item, "description");
                news.ItemLink = text(item, "link");
                String date = text(item, "pubDate");
                // A missing pubDate gives Time 0, which sorts last under "Time desc".
                news.Time = date.isEmpty() ? 0 : format.parse(date).getTime();
                list.add(news);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Element item, String tag) {
        NodeList nodes = item.getElementsByTagName(tag);
        // The search covers all descendants and the first match wins; an absent tag gives an empty
        // string, never null.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }
}
