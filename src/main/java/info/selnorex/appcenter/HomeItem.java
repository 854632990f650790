package info.selnorex.appcenter;

/**
 * An item of the app center's home page, as a row of the home table.
 */
public class HomeItem {

    public long date;
    public int left;
    public int top;
    public int width;
    public int height;
    public String iconUrl;
    public String iconLocalPath;
    public String onClick;
    public String hAlign;
    public String vAlign;
    public int size;
    public String color;
    public int margin;
    public String textValue;
}
