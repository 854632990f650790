/*
 * Builds the two lists as the parser reports start tags. Elements are matched by qualified name at
 * any depth, and all other elements and text are ignored.
 */
package info.selnorex;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of suggest.xml: collects each {@code <game id name url downloadText gameType>}
 * into {@link #games} and each {@code <category name url>} into {@link #categories}.
 */
public class SuggestXmlHandler extends DefaultHandler {
	public Vector<SuggestGame> games = new Vector<SuggestGame>();
	public Vector<SuggestCategory> categories = new Vector<SuggestCategory>();

	/**
	 * Absent attributes become null fields. Objects are appended in document order, so each list
	 * follows the order of the XML.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals("game")) {
			SuggestGame game = new SuggestGame();
			game.id = attributes.getValue("id");
			game.name = attributes.getValue("name");
			game.url = attributes.getValue("url");
			game.downloadText = attributes.getValue("downloadText");
			game.gameType = attributes.getValue("gameType");
			games.add(game);
		} else if (qName.equals("category")) {
			SuggestCategory category = new SuggestCategory();
			category.name = attributes.getValue("name");
			category.url = attributes.getValue("url");
			categories.add(category);
		}
	}
}
