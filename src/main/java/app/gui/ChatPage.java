package app.gui;

import java.util.Vector;

import unnamed.ActionCommand;
import unnamed.CaptionField;
import unnamed.Color;
import unnamed.ContainerForm;
import unnamed.ItemListener;
import unnamed.ResourceLoader;
import unnamed.WrappedTextItem;

/**
 * The page of one conversation (a tab of MainScreen.contactList): the messages as wrapped text
 * items, each under its sender's name, and the input field below them. Emoticon codes in a
 * message are drawn as their icons.
 */
final class ChatPage {
	/**
	 * The emoticons' text codes, one per frame of ResourceLoader.ITEM_ICONS (Settings.count(0)
	 * of them): what the emoticon picker inserts into the input.
	 */
	static final String[] EMOTICONS = {":)", ":D", ";)", ":O", ":P", "(H)", ":@", ":$", ":S", ":(",
			":'(", ":|", "(A)", "8o|", "8-|", "+o(", "<:o)", "|-)", "*-)", ":-#", ":-*", "^o)", "8-)",
			"(L)"};

	private static final Color TEXT = new Color(0x000000);
	private static final Color BACK = new Color(0xFFFFFF);
	private static final Color HEADER_BACK = new Color(0xDBE8F7);
	private static final Color SYSTEM_BACK = new Color(0xF2F2F2);

	/**
	 * The input is added first and then stays the last item, so addLine can insert every message
	 * just above it.
	 */
	final ContainerForm page;
	final CaptionField input;

	ChatPage(ItemListener listener, int width) {
		page = new ContainerForm(null, false, true, (byte) 1, true);
		page.autoScroll = true;
		input = new CaptionField(null, 0, width, ItemListScreen.getInstance());
		input.setListener(listener);
		page.add(input, true, true, 0, 0);
		page.layout();
	}

	/** Adds a message above the input: under the sender's name, or as a plain line when sender is null. */
	void addLine(String sender, String text) {
		Vector header = null;
		if (sender != null) {
			header = new Vector();
			header.addElement(sender);
		}
		// A null text is taken as "", which yields no items. A line with no sender gets the grey
		// system background.
		WrappedTextItem item = new WrappedTextItem(header, toItems(text == null ? "" : text), TEXT,
				sender == null ? SYSTEM_BACK : BACK, HEADER_BACK, TEXT);
		// getItemCount() - 1 is the input's index, so the message lands above the input and the
		// input stays last.
		page.insert(page.getItemCount() - 1, item, true, false, 0, 0, 0);
		page.layout();
		page.scrollToLast();
	}

	/** The text cut at the emoticon codes, each code replaced by its icon. */
	static Vector toItems(String text) {
		Vector items = new Vector();
		int start = 0;
		int i = 0;
		while (i < text.length()) {
			int code = codeAt(text, i);
			if (code < 0) {
				// No code starts here, so this character stays in the current text run.
				i++;
				continue;
			}
			if (i > start) {
				items.addElement(text.substring(start, i));
			}
			items.addElement(new ActionCommand(ResourceLoader.ITEM_ICONS, code));
			// Skips the whole code. For example, "hi :)!" gives "hi ", the icon of frame 0, and
			// then "!".
			i += EMOTICONS[code].length();
			start = i;
		}
		if (start < text.length()) {
			items.addElement(text.substring(start));
		}
		return items;
	}

	/** The index of the longest emoticon code at position i of text, or -1. */
	private static int codeAt(String text, int i) {
		int found = -1;
		for (int k = 0; k < EMOTICONS.length; k++) {
			// The longest match wins, so a code that begins with a shorter code is taken whole.
			if (text.startsWith(EMOTICONS[k], i) && (found < 0 || EMOTICONS[k].length() > EMOTICONS[found].length())) {
				found = k;
			}
		}
		return found;
	}
}
