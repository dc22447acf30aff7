package app.gui;

import java.lang.reflect.Field;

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
        if (row >= 0) {
            AppStart.focus((Widget) app.session.contactsPage.getItemAt(row));
        }
        AppStart.chooseMenu(unnamed.StringTable.get(ENTRIES[entry]));
    }

    /** The screen whose soft keys are on the canvas now. */
    static Object screen() {
        return AppStart.menuOf(GameScreen.instance.softMenu);
    }

    /** A private field of the screen. */
    static Object field(Object screen, String name) {
        try {
            Field f = (screen instanceof unnamed.MenuList ? unnamed.MenuList.class : screen.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The values of the profile screen's rows, each followed by ';'. */
    static String profileValues(ContactScreen screen) {
        ContainerForm form = (ContainerForm) field(screen, "form");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < form.getItemCount(); i++) {
            if (form.getItemAt(i) instanceof LabeledTextItem) {
                b.append((char[]) field(form.getItemAt(i), "value")).append(';');
            }
        }
        return b.toString();
    }

    /** Another client of the protocol, signed in as the account; send() writes one element. */
    static final class Other {
        final java.net.Socket socket;
        final java.io.BufferedReader in;

        Other(stub.StandInServer server, String user, String password) throws java.io.IOException {
            socket = new java.net.Socket("127.0.0.1", server.port());
            socket.setSoTimeout(10000);
            in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), "UTF-8"));
            send("<hello version='1.0.0' header='false'/>");
            send("<login user='" + user + "' password='" + password + "' service='0'/>");
        }

        void send(String line) throws java.io.IOException {
            socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
            socket.getOutputStream().flush();
        }

        /** Reads lines until one starts with prefix; returns it. */
        String readUntil(String prefix) throws java.io.IOException {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            throw new AssertionError("no " + prefix);
        }
    }

    /** Waits until the contact list shows a row with the name. */
    static void awaitRow(final ItMobile app, final String name) throws InterruptedException {
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                for (int i = 0; i < app.session.contactsPage.getItemCount(); i++) {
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
                return screen() instanceof ContactScreen && Boolean.TRUE.equals(field(screen(), "loaded"));
            }
        }, 10000);
        MidletRunner.flush();
        return (ContactScreen) screen();
    }
}
