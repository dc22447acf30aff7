/*
 * Shows chat contacts on the shared canvas, either as a read-only view of given participants or as
 * a checkbox picker for inviting contacts to a chat. Each constructor builds rows through
 * createItem, places them in a sectioned list inside a form wrapped by a themed section, installs
 * a soft-key menu and attaches the section to the canvas between enterBusy and exitBusy. In picker
 * mode two tables link rows to contacts and user names to rows. Contact updates use them to
 * rebuild or drop a row, and menu actions use them to turn checked rows back into contacts. Back
 * and invite both hand control to the owner through show().
 */
package app.gui;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.ActionCommand;
import unnamed.AccountStore;
import unnamed.CheckBoxItem;
import unnamed.ChatService;
import unnamed.Color;
import unnamed.CommandItem;
import unnamed.CommandListener;
import unnamed.Contact;
import unnamed.ContactFilter;
import unnamed.ContactItem;
import unnamed.ContactListener;
import unnamed.ContactRow;
import unnamed.ContainerForm;
import unnamed.FocusListener;
import unnamed.FontCatalog;
import unnamed.GameScreen;
import unnamed.ListListener;
import unnamed.MenuList;
import unnamed.ResourceLoader;
import unnamed.SectionedList;
import unnamed.SelectionListener;
import unnamed.SpacerItem;
import unnamed.StringTable;
import unnamed.Theme;
import unnamed.UploadService;
import unnamed.WrappedTextItem;

public final class ParticipantsForm
implements ContactListener, ListListener, BackNavigable, FocusListener, SelectionListener, CommandListener
{
	/**
	 * Themed section holding the form; refresh() repaints it and show() reattaches it to the
	 * canvas.
	 */
	private Theme section;
	private GameScreen display;
	private SectionedList selectionList;
	private MenuList commands;
	/**
	 * Picker mode only: contacts it matches are left out of the list and ignored by updates, and
	 * it is passed along with each invitation.
	 */
	private ContactFilter filter;
	/**
	 * Picker mode only: maps each list row to its contact; its size decides whether the empty
	 * message and Back-only menu are shown.
	 */
	private Hashtable participantMap;
	/**
	 * Picker mode only: maps user name to row so an update for a contact can find the row it
	 * already has.
	 */
	private Hashtable itemsByUser;
	private BackNavigable owner;
	/**
	 * Cleared while the contact info screen is open, so contact updates do not put this menu back
	 * on the canvas.
	 */
	private boolean active = true;
	/**
	 * Decides whether new rows get a checked checkbox and are recorded in itemsByUser.
	 */
	private boolean selectable = true;
	
	/**
	 * Read-only mode: lists the given contacts without checkboxes and offers only Back, as the
	 * right command; participantMap, itemsByUser and filter stay null here.
	 */
	public ParticipantsForm(BackNavigable owner, Contact[] participants)
	{
		// Must be cleared before createItem runs, so rows are built without checkboxes and
		// itemsByUser, null in this mode, is not touched.
		selectable = false;
		this.owner = owner;
		display = ItMobile.getCanvas();
		selectionList = new SectionedList(null, null, true);
		selectionList.appendSection("", "", false);
		for (int i = 0; i < participants.length; ++i)
		{
			ContactItem item = createItem(participants[i], true);
			selectionList.addItem("", item);
		}
		selectionList.showCurrent();

		display.enterBusy();
		
		ContainerForm form = new ContainerForm(null, false, false, (byte)1, false);
		commands = new MenuList(this);
		commands.leftCommand = null;
		CommandItem backCommand = new CommandItem(null, StringTable.get("Back"), new ActionCommand(ResourceLoader.iconSetMain, 2), null, (byte)-1, (byte)1);
		commands.rightCommand = backCommand;
		display.softMenu = commands;
		
		form.add(new SpacerItem(2), true, false, 0, 0);
		// An empty participant array shows a single NoParticipants message instead of the list.
		if (selectionList.getAllItems().size() != 0)
		{
			form.add(selectionList, true, true, 0, 0);
			form.layout();
		}
		else
		{
			Color text = new Color(255, 255, 255);
			Vector options = new Vector();
			options.addElement(StringTable.get("NoParticipants"));
			WrappedTextItem tb = new WrappedTextItem(null, options, new Color(0, 0, 0), text, text, text);
			form.add(tb, true, true, 0, 0);
		}
		
		String title = StringTable.get("ViewParticipants");
		section = new Theme(title, null, form);
		section.icon = ResourceLoader.loadImage("/ICinvitar.png");
		display.setParent(section);
			
		display.exitBusy();
	}
	
	
	/**
	 * Picker mode: offers each contact of account 0 except those the filter matches, the account's
	 * own user name and hidden contacts, each as a pre-checked row.
	 */
	public ParticipantsForm(BackNavigable owner, ContactFilter filter)
	{
		this.owner = owner;
		this.filter = filter;
		display = ItMobile.getCanvas();
		selectionList = new SectionedList(null, null, true);
		selectionList.appendSection("", "", false);
		Vector contacts = AccountStore.getInstance().getAccount((byte)0).getContacts();
		
		participantMap = new Hashtable();
		itemsByUser = new Hashtable();
		int count = contacts.size();
		for (int i = 0; i < count; ++i)
		{
			Contact c = (Contact)contacts.elementAt(i);
			if (filter.matches(c) || 
				c.getUserName().equals(AccountStore.getInstance().getAccount((byte)0).getUserName())||
				c.isHidden()) continue;
			
			ContactItem item = createItem(c, true);
			// The row object is the key, so later lookups need the exact row object the list
			// returns.
			participantMap.put(item, c);
			selectionList.addItem("", item);
		}

		selectionList.showCurrent();

		display.enterBusy();
		
		ContainerForm form = new ContainerForm(null, false, false, (byte)1, false);
		commands = new MenuList(this);
			
		CommandItem sendCommand = new CommandItem(null, StringTable.get("AddToChat"), new ActionCommand(ResourceLoader.iconSetAlt, 6), null, (byte)-1, (byte)2);
		commands.leftCommand = sendCommand;
		commands.addItem(null, StringTable.get("Select"), new ActionCommand(ResourceLoader.iconSetMain, 17), null, (byte)-1, (byte)3);
		commands.addItem(null, StringTable.get("ViewInfo"), new ActionCommand(ResourceLoader.iconSetMain, 9), null, (byte)-1, (byte)4);
		commands.addItem(null, StringTable.get("Back"), new ActionCommand(ResourceLoader.iconSetMain, 2), null, (byte)-1, (byte)1);
		
		display.softMenu = commands;
		
		form.add(new SpacerItem(2), true, false, 0, 0);
		// With nothing to offer, AddToChat is dropped and Back moves to the right soft key.
		if (participantMap.size() != 0)
		{
			form.add(selectionList, true, true, 0, 0);
			form.layout();
		}
		else
		{
			Color text = new Color(255, 255, 255);
			Vector options = new Vector();
			options.addElement(StringTable.get("NoParticipants"));
			WrappedTextItem tb = new WrappedTextItem(null, options, new Color(0, 0, 0), text, text, text);
			form.add(tb, true, true, 0, 0);
			
			CommandItem ci = new CommandItem(null, StringTable.get("Back"), null, null, (byte)-1, (byte)1);
			commands.leftCommand = null;
			commands.rightCommand = ci;
		}
		selectionList.setListener(this);
		String title = StringTable.get("IniviteContacts");
		section = new Theme(title, null, form);
		section.icon = ResourceLoader.loadImage("/ICinvitar.png");
		display.setParent(section);
			
		display.exitBusy();
	}

	
	private ContactItem findItem(String userName)
	{
		return (ContactItem)itemsByUser.get(userName);
	}
	
	
	// Reuses the existing row of the contact unless a new one is requested
	private ContactItem createItem(Contact c, boolean create)
	{
		ContactItem item = null;
		// With create false the row is looked up by user name; a reused row keeps its checkbox and
		// checked state, and only its icons, text, status and image are rebuilt.
		if (!create) item = findItem(c.getUserName());
		
		Vector objects;
		if (item != null)
		{
			objects = item.getIcons();
			// Icons are cleared in place because the same vector is handed to wrapLines again
			// below.
			objects.removeAllElements();
		}
		else
		{
			item = new ContactRow(false, 2);
			CheckBoxItem cbi;
			objects = new Vector();
			if (selectable)
			{
				cbi = new CheckBoxItem(null, 1, 20, FontCatalog.SMALL);
				cbi.color = 0xFFFFFF;
				cbi.setChecked(true);
				item.setCheckBox(cbi);
			}
		}
		
		// The contact icon is placed in the vector that wrapLines receives together with the
		// display name.
		objects.addElement(ResourceLoader.contactIcon(c));
		Vector text = MainScreen.wrapLines(c.getDisplayName(), objects);
		if (c.statusText != null)
		{
			Vector status = MainScreen.wrapLines(c.statusText, null);
			item.setStatusLines(status);
		}
		
		item.setImage(c.getImage());
		
		// Only newly built picker rows are registered, so a reused row keeps its existing entry.
		if (selectable && item != null && create)
		{
			itemsByUser.put(c.getUserName(), item);
		}
		item.setTextLines(text);
		return item;
	}
	
	
	/**
	 * Most callbacks end here: the section is repainted and the canvas released.
	 */
	private void refresh()
	{
		section.refresh();
		display.release();
	}	
	
	
	public final void onErrorCode(int code, String title, String text) 
	{
		refresh();
	}
	

	public final void onContactRenamed(String contactId, String name) 
	{
		refresh();
	}		
	

	public final void onTransferProgress(Contact contact, String fileName, int done, int total) 
	{
		refresh();
	}
	
	
	/**
	 * Rebuilds or drops the row of a contact the filter does not match. Example: a listed contact
	 * reporting status 6 is removed from list and map, and if that empties the map the
	 * NoParticipants text appears and AddToChat goes away; any other status re-adds the reused row
	 * and restores AddToChat if it had been cleared.
	 */
	public final void onContactUpdated(Contact contact, String oldUserName, boolean remove, int status, int capabilities, 
									   int numRooms, int loginTime, byte groupId, boolean isOwner, boolean mentioned) 
	{
		display.enterBusy();

		// Skipped while the info screen is open so its own menu stays on the canvas.
		if (active)
		{
			display.softMenu = commands;
		}
		if (this.filter.matches(contact))
		{
		}
		else
		{
			ContactItem item = findItem(contact.getUserName());
			if (item != null)
			{
				// The row is removed first, so the rebuilt row is added once rather than appearing
				// twice.
				selectionList.removeItem("", item);
				participantMap.remove(item);
				byte newStatus = contact.getStatus();
				if (newStatus != 6)
				{
					item = createItem(contact, false);
					selectionList.addItem("", item);
					participantMap.put(item, contact);
					if (commands.leftCommand == null)
					{
						CommandItem sendCommand = new CommandItem(null, StringTable.get("AddToChat"), new ActionCommand(ResourceLoader.iconSetAlt, 6), null, (byte)-1, (byte)2);
						commands.leftCommand = sendCommand;
					}
					commands.refreshCommands(0);
				}
				else
				{
					if (participantMap.size() == 0)
					{
						((ContainerForm)section.content).add(new SpacerItem(), true, false, 0, 0);
						Color text = new Color(255, 255, 255);
						Vector options = new Vector();
						options.addElement(StringTable.get("NoParticipants"));
						WrappedTextItem tb = new WrappedTextItem(null, options, new Color(0, 0, 0), text, text, text);
						((ContainerForm)section.content).add(tb, true, true, 0, 0);
						commands.leftCommand = null;
						commands.refreshCommandsEmpty(0);
					}
				}
			}
		}
		display.exitBusy();
		refresh();
	}

	public final void onTransferStatus(Contact contact, int transferId, int state, String text) 
	{
		refresh();
	}		
	
	public final void onGroupRenamed(String groupId, String name) {refresh();}
		
	/**
	 * Actions come from the last byte of each command item: 1 Back, 2 AddToChat, 3 Select, 4
	 * ViewInfo.
	 */
	public final void onCommand(MenuList list, byte action)
	{
		switch (action)
		{
		case 4:
			{
				// Past the end of the list (an emptied list) the selection is an Integer, not a row.
				Object selected = selectionList.getSelectedItem();
				ContactItem item = selected instanceof ContactItem ? (ContactItem)selected : null;
				if (item != null)
				{
					Contact c = (Contact)participantMap.get(item);
					// Marks this form inactive before opening the info screen, which receives this
					// form as its back target.
					active = false;
					UploadService.getInstance().getServerListener().requestProfile(c.getId());
					new ContactScreen(this, c);
				}
				else
				{
					section.refresh();
				}
				return;
			}
		case 3:
			{
				// Lets the list act on the focused row, then updates the menu label to match the
				// row's state.
				selectionList.activate();
				updateSelectCommand();
				this.refresh();
				return;
			}
		case 1:
			{
				// Both references are dropped before control returns to the owner.
				participantMap = null;
				selectionList = null;
				this.owner.show();
				return;
			}
		case 2:
			{
				// When the list reports no selected set, only the focused row is invited.
				Vector selected = selectionList.getSelectedSection();
				if (selected == null)
				{
					selected = new Vector(1);
					selected.addElement((ContactItem)selectionList.getSelectedItem());
				}
				int count = selected.size();
				for (int i = 0; i < count; ++i)
				{
					Contact c = (Contact)participantMap.get(selected.elementAt(i));
					// Each contact is invited with the same filter given at construction.
					ChatService.instance.inviteContact(this.filter, c);
				}
				participantMap = null;
				selectionList = null;
				this.owner.show();
				break;
			}
		}
	}
	
	
	/**
	 * Keeps the Select label in step with the checkbox after the list changes an item.
	 */
	public final void onItemChanged(Object item)
	{
		updateSelectCommand();
		refresh();
	}
			
	
	public final void onEvent(byte status)
	{
		refresh();
	}


	public final void onPresenceChanged(Contact participant)
	{
	}
	
	
	public final void onRosterReceived(ContactFilter roster) 
	{
	}
	
	
	// BackNavigable
	public final void show()
	{
		display.enterBusy();
		active = true;
		if (display != ItMobile.getInstance().getLastScreen())
			ItMobile.getInstance().showScreen(display);
		display.setParent(section);
		display.softMenu = commands;
		if (participantMap.size() == 0)
		{
			CommandItem ci = new CommandItem(null, StringTable.get("Back"), null, null, (byte)-1, (byte)1);
			commands.leftCommand = null;
			commands.rightCommand = ci;
		}
		refresh();
		display.exitBusy();
		display.release();
	}	
	
	
	private void updateSelectCommand()
	{
		// Skips the work when participantMap is null, as in read-only mode or after Back or
		// invite, and when the picker is empty.
		if (participantMap != null && participantMap.size() > 0)
		{
			ContactItem item = (ContactItem)selectionList.getSelectedItem();
			if (item != null)
			{
				// Menu entry 0, added as Select in the picker constructor, reads Unselect while
				// the focused row is checked.
				String label = item.isChecked() ? StringTable.get("Unselect") : StringTable.get("Select");
				commands.setCommandLabel(0, label);
				 display.release();
			}
		}
	}


	/**
	 * Called on list changes; only the label is updated, without a full refresh.
	 */
	public final void onChanged()
	{
		updateSelectCommand();
	}
}
