package info.selnorex.appcenter;

/**
 * A catalog category, as a row of the category table.
 */
public class Category {

    public int type;
    public String typeName;
    public long lastUpdate;
    public String fullName;
    public int count;
    public int sortOrder;
}
