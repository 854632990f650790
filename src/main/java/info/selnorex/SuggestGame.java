/*
 * Plain holder; each field holds an attribute string, or null when that attribute is absent.
 */
package info.selnorex;

/**
 * A suggested game of suggest.xml: one {@code <game>} element.
 */
public class SuggestGame {
	public String id;
	public String name;
	public String url;
	public String downloadText;
	public String gameType;
}
