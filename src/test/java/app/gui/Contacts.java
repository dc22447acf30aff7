package app.gui;

import unnamed.ContainerForm;
import unnamed.GameScreen;
import unnamed.LabeledTextItem;
import unnamed.MidletRunner;
import unnamed.Widget;

/** Steps of the contact tests: the contact list's menu, and what the contact screens show. */
final class Contacts {
    private Contacts() {
    }

    /** The string keys of the contact menu's entries: 0 View info, 1 Edit, 2 Add contact. */
    private static final String[] ENTRIES = {"ViewInfo", "ModifyContact", "AddContact"};

    /** Focuses the contact list's row and chooses the menu entry (see ENTRIES). */
    static void choose(ItMobile app, int row, int entry) throws Exception {
        // A negative row skips focusing and uses the menu on whatever is already focused.
        if (row >= 0) {
            AppStart.focus((Widget) app.session.contactsPage.getItemAt(row));
        }
        // Entries are found by their localized text, so the index must match the order of ENTRIES.
        AppStart.chooseMenu(unnamed.StringTable.get(ENTRIES[entry]));
    }

    /** The screen whose soft keys are on the canvas now. */
    static Object screen() {
        return AppStart.menuOf(GameScreen.instance.softMenu);
    }

    /** The values of the profile screen's rows, each followed by ';'. */
    static String profileValues(ContactScreen screen) {
        ContainerForm form = (ContainerForm) AppStart.field(screen, "form");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < form.getItemCount(); i++) {
            if (form.getItemAt(i) instanceof LabeledTextItem) {
                // The value is a char[]; StringBuilder.append(char[]) adds its characters, not the
                // array's identity.
                b.append((char[]) AppStart.field(form.getItemAt(i), "value")).append(';');
            }
        }
        return b.toString();
    }

    /** Waits until the contact list shows a row with the name. */
    static void awaitRow(final ItMobile app, final String name) throws InterruptedException {
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                for (int i = 0; i < app.session.contactsPage.getItemCount(); i++) {
                    // A row's name is the last of its entries.
                    if (name.equals(((unnamed.ContactItem) app.session.contactsPage.getItemAt(i)).entries.lastElement())) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000);
    }

    /** Opens the profile of the row and waits until the server's profile has filled it. */
    static ContactScreen openProfile(ItMobile app, int row) throws Exception {
        choose(app, row, 0);
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                // The screen is current before the profile has arrived; loaded must also be true,
                // or the values would be read empty.
                return screen() instanceof ContactScreen && Boolean.TRUE.equals(AppStart.field(screen(), "loaded"));
            }
        }, 10000);
        MidletRunner.flush();
        return (ContactScreen) screen();
    }
}
