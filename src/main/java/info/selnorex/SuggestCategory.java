/*
 * Plain holder filled by SuggestXmlHandler from one category element's attributes.
 */
package info.selnorex;

/**
 * A category of suggest.xml: one {@code <category>} element; a {@code suggest://NAME} url
 * names another suggest xml beside it.
 */
public class SuggestCategory {
	public String name;
	public String url;
}
