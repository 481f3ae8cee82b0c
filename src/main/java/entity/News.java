package entity;

/**
 * One feed item; Time is its pubDate in milliseconds.
 */
public class News {
    public String ItemName, ItemDescription, ItemLink;
    /**
     * This is 0 when the item had no pubDate, so it sorts as oldest.
     */
    public long Time;
}
