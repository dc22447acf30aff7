/*
 * Builds a form for adding a contact by e-mail address. It has a drop-down of domain suffixes, a
 * username caption field, and Add and Cancel soft keys. Picking a domain rewrites the username
 * after its '@'. Editing the username re-derives the text and moves the drop-down to the matching
 * domain, or to its last entry. On Add, text that passes Validator and is not empty goes to the
 * server listener before the previous screen returns; text that fails queues a warning alert. Two
 * static helpers split and join char arrays around a separator sequence.
 */
package app.gui;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

import unnamed.CaptionField;
import unnamed.CommandItem;
import unnamed.CommandListener;
import unnamed.ContainerForm;
import unnamed.DropDownList;
import unnamed.FontCatalog;
import unnamed.GameScreen;
import unnamed.ItemListener;
import unnamed.LabelItem;
import unnamed.MenuList;
import unnamed.RepaintRegion;
import unnamed.ResourceLoader;
import unnamed.SpacerItem;
import unnamed.StringTable;
import unnamed.Theme;
import unnamed.UiWidget;
import unnamed.UploadService;
import unnamed.Validator;

public class AddContactScreen implements CommandListener, ItemListener,
		ScreenListener, BackNavigable {
	
	/**
	 * Titled wrapper with an icon around the form; the constructor and show() both install it as
	 * the canvas parent.
	 */
	private Theme addContactScreen;
	
	/**
	 * Command indices that onCommand matches: Add sits on the right soft key, Cancel on the left.
	 */
	private static final byte BUTTON_ADD = 2;
	private static final byte BUTTON_CANCEL = 1;
	
	private GameScreen canvas;
	
	private MainScreen session;
	
	private MenuList menu;
	
	private CommandItem cancelButton;
	private CommandItem addButton;
	
	private ContainerForm contentForm;

	/**
	 * Shown again after a successful Add or after Cancel.
	 */
	private BackNavigable returnTo;
	
	private DropDownList domainList;
	private CaptionField usernameField;
	
	/**
	 * Canvas side width, used as the width of both input widgets; show() refreshes it when the
	 * canvas width changes.
	 */
	private int size;

	public AddContactScreen(BackNavigable returnTo)
	{
		super();
		
		StringTable.get("MSN");
		StringTable.get("ICQ/AOL");
		StringTable.get("YAHOO");
		StringTable.get("Instan-t");
		StringTable.get("GTALK");
		
		session = ItMobile.getInstance().session;
		
		this.returnTo = returnTo;

		canvas = ItMobile.getCanvas();
		
		size = canvas.getSideWidth();
		// The widget build runs between enterBusy and exitBusy, the bracketing every screen here
		// uses around canvas changes.
		canvas.enterBusy();
		
		contentForm = new ContainerForm(null, false, true, (byte) 1, true);

		domainList = new DropDownList(0, size, false, FontCatalog.defaultFont);
		usernameField = new CaptionField(null, 0, size, ItemListScreen.getInstance());

		// Each entry pairs a label with the suffix appended to the username. The last entry,
		// Other, carries an empty suffix, which onItemSelected treats as no change and
		// onCaptionChanged selects for unknown domains.
		domainList.addItem("hotmail.com", "@hotmail.com");
		domainList.addItem("msn.com", "@msn.com");
		domainList.addItem("live.com", "@live.com");
		domainList.addItem(StringTable.get("Other"), "");
		domainList.setListener(this);
		
		// Seeds the username with the selected entry's suffix, so the field starts as just a
		// domain.
		usernameField.setText((String) domainList.getSelectedItem());
		usernameField.setListener(this);

		contentForm.add(new SpacerItem(), true, false, 0, 0);

		LabelItem fieldTypeLabel = new LabelItem(StringTable.get("Domain"), 0, -1, FontCatalog.defaultFont, false);
		contentForm.add(fieldTypeLabel, true, false, 0, 0, 1);
		contentForm.add(domainList, true, true, 0, 0);
		contentForm.add(new SpacerItem(), true, false, 0, 0);

		LabelItem emailLabel = new LabelItem(StringTable.get("Username"), 0, -1, FontCatalog.defaultFont, false);
		contentForm.add(emailLabel, true, false, 0, 0, 1);

		contentForm.add(usernameField, true, true, 0, 0);
		
		// Laid out only after every item is added, so the form measures the complete content.
		contentForm.layout();

		menu = new MenuList(this);
		addButton = new CommandItem
				(null, StringTable.get("Add"), null, null, (byte) -1, BUTTON_ADD);
		menu.rightCommand = addButton;
		cancelButton = new CommandItem
				(null, StringTable.get("Cancel"), null, null, (byte) -1, BUTTON_CANCEL);
		menu.leftCommand = cancelButton;
		canvas.softMenu = menu;

		addContactScreen = new Theme(StringTable.get("AddContact"), null, contentForm);
		addContactScreen.icon = ResourceLoader.loadImage("/agregarContacto.png");
		
		canvas.exitBusy();
		// The screen becomes the canvas parent only after the busy section ends, once menu and
		// form are complete.
		canvas.setParent(addContactScreen);
	}
	
	public final void onCommand(MenuList ml, byte commandIndex)
	{
		if (commandIndex == BUTTON_ADD) {
			String email = usernameField.getText();
			// A passing address is sent only when non-empty, but returnTo is shown either way; a
			// failing one queues a warning alert with this screen as listener and stays on the
			// form.
			if(Validator.isValidEmail((byte) 0, email)==true){
				if(email.length() > 0)
					UploadService.getInstance().getServerListener().addContact
					(
							(byte) 0,
							email,
							null,
							null,
							null,
							null,
							null,
							null,
							null
					);
				returnTo.show();
			}
			else{
				canvas.enterBusy();
				AlertQueue.getInstance().enqueueAlert(StringTable.get("InputError"), StringTable.get("CONTACTS_BAD_EMAIL_ARGUMENT"), AlertType.WARNING, 
						StringTable.get("Ok"), null, null, (byte) 2, null, this, (byte) 18);
				canvas.exitBusy();
			}

		} else if (commandIndex ==  BUTTON_CANCEL) {
			returnTo.show();
		} else if (commandIndex == 54) {
			CaptionField.showSymbols();
		} else if (commandIndex == 55) {
			// Commits the in-place edit, then puts this screen's own menu back before repainting.
			CaptionField.commit();
			canvas.enterBusy();
			canvas.softMenu = menu;
			canvas.exitBusy();
			canvas.release();
		}
	}

	public final void onItemSelected(UiWidget item)
	{
		GameScreen canvas = ItMobile.getCanvas();
		if (item == usernameField)
		{
			TextInputScreen inputScreen = new TextInputScreen
			 (
					 StringTable.get("Username"),
					 (CaptionField) item,
					 0,
					 113,
					 canvas,
					 this,
					 new Object[]{domainList}
			 );
			if(CaptionField.nativeInputDisabled==false){
				ItMobile.getInstance().showScreen(inputScreen.getDisplayable());
			}
			return;
		} else if (item == domainList)
		{
			String mail = usernameField.getText();
			String emailSelected = (String)domainList.getSelectedItem();
			if(!emailSelected.equals("")){
				if(mail.indexOf("@")>-1){
					mail = mail.substring(0, mail.indexOf("@"));
					String emailPlusMail = mail+emailSelected;
					usernameField.setText(emailPlusMail);
				}else{
					String emailPlusMail = mail + emailSelected;
					usernameField.setText(emailPlusMail);			
				}
			}
			return;
		}
	}
	
	//== Pattern
	
	public final void redraw() {
		canvas.release();
	}

	public final void onCaptionChanged(CaptionField field, boolean changed) {
		String domain;
		String prev = "";
		String mail = usernameField.getText();
		String[] userDomain = RepaintRegion.split(mail, '@');

		if (userDomain[0].length() > 64) {
			prev = userDomain[0].substring(0,63).trim();
		} else {
			prev = userDomain[0].trim();
		}

		// With no '@', the selected entry's suffix is appended.
		if (userDomain.length == 1 && !mail.equals(""))
		{
			domain = (String)domainList.getSelectedItem();
			prev = prev + domain;
		}

		else if (!mail.equals("")) {

			prev = prev + '@';

			// A domain longer than 48 characters is cut to its first 47.
			if (userDomain[1].length() > 48) {
				prev = prev + userDomain[1].substring(0,47);
			} else {
				prev = prev + userDomain[1];
			}

			//Ahora, qué pexis pusimos?
			int domSel = domainList.indexOf(userDomain[1]);
			// A domain not found in the list selects the last entry, the Other option.
			if (domSel > -1) {
				domainList.selectOption(domSel);
			} else {
				domainList.selectOption(domainList.size()-1);
			}
		}
		// Written back once the edit is over (while editing in place, setText inserts at the caret).
		if (!usernameField.isEditing()) {
			usernameField.setText(prev);
		}
	}

	/**
	 * Every switch into or out of in-place editing first re-normalizes the text, then swaps the
	 * soft menu and repaints.
	 */
	public final void onStateChanged(CaptionField field, boolean editing) {
		onCaptionChanged(field, editing);
		// While the field is edited in place, the edit menu (Ok 55, Symbols 54) stands in.
		canvas.softMenu = editing ? CaptionField.createEditMenu(this) : menu;
		canvas.release();
	}

	public final void onEvent(byte state) { }
	
	/**
	 * Restores the edit menu if an in-place edit is still running, else this screen's menu. A
	 * changed canvas width updates size and invalidates the form.
	 */
	public final void show() {
		canvas.softMenu = CaptionField.editingInPlace() ? CaptionField.createEditMenu(this) : menu;
		canvas.setParent(addContactScreen);
		if(usernameField.width != GameScreen.instance.getSideWidth()){
			size = GameScreen.instance.getSideWidth();
			contentForm.invalidate();
		}
	}

	public void onItemToggled(UiWidget item, boolean isOn) {
	}

	/**
	 * Builds no widgets or menu; every field stays unset.
	 */
	public AddContactScreen() {
	}

	// Returns {start, length} pairs for the segments separated by nlSearch or a newline
	public static Vector splitText(char[] text, char[] nlSearch) {
		int start = 0, i, j;
		Vector lines = new Vector();

		if (text == null) {
			return lines;
		}

		// The separator's first char starts a match attempt. When the whole sequence follows, the
		// segment before it is recorded and scanning resumes after it. E.g. 'a;;b\nc' with ';;'
		// gives {0,1}, {3,1}, {5,1}. nlSearch must hold at least one char for non-null text.
		for (i = 0; i < text.length; i++) {
			j = 1;
			if (text[i] == nlSearch[0]) {
				while (j < nlSearch.length && i+j < text.length && text[i+j] == nlSearch[j]) {
					j++;
				}
				if (j == nlSearch.length) {
					lines.addElement(new int[]{start, i-start});
					start = i + j;
					// Set one short because the loop's i++ then lands on the first char after the
					// separator.
					i = start - 1;
				}
			} else if (text[i] == '\n') {
				lines.addElement(new int[]{start, i-start});
				start = i + 1;
			}
		}
		// The trailing segment is always added, so empty text yields one {0,0} pair.
		lines.addElement(new int[]{start, i-start});

		return lines;
	}

	// Joins the char arrays, putting nlReplace between them
	public static char[] joinText(Vector buffer, char[] nlReplace) {
		int start = 0, i, j,
		st = buffer.size();
		char[] line;

		// First pass sums the lengths: each element plus one nlReplace per gap, none when
		// nlReplace is null. E.g. {'ab','c'} with ', ' gives 2+2+1 = 5. The buffer must hold at
		// least one element, since the last one is read outside the loops.
		for (j = 0; j < st-1; j++) {
			start = start
			+ ((char[])buffer.elementAt(j)).length
			+ ((nlReplace == null)? 0 : nlReplace.length);
		}
		start = start + ((char[])buffer.elementAt(j)).length;

		i = 0;
		char[] text = new char[start];
		for (j=0; j<st-1; j++) {
			line = (char[])buffer.elementAt(j);
			System.arraycopy(line, 0, text, i, line.length);
			i += line.length;
			if (nlReplace != null) {
				System.arraycopy(nlReplace, 0, text, i, nlReplace.length);
				i += nlReplace.length;
			}
		}
		// The last element is copied with no separator after it.
		line = (char[])buffer.elementAt(j);
		System.arraycopy(line, 0, text, i, line.length);

		return text;
	}

}
