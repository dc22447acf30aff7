package unnamed;

/**
 * Password masking for a MultiTapTextField: a second after the last typed character, that
 * character is hidden behind '*' (forceEdited) and the field repainted. Each key wakes the thread
 * through restartBlink (notify with flagB cleared), which starts the delay again. flagA marks the
 * thread as running; the thread ends once the field is no longer being edited.
 */
public class CursorBlinkThread extends Thread {
    private static final long DELAY = 1000L;
    private final MultiTapTextField field;

    public CursorBlinkThread(MultiTapTextField field) {
        this.field = field;
    }

    public void run() {
        // Marks the thread as running before the first wait.
        MultiTapTextField.setFlagA(field, true);
        try {
            while (MultiTapTextField.getFlagA(field) && field.isEditing()) {
                synchronized (this) {
                    // A key during the wait clears flagB (restartBlink) and so restarts the delay.
                    MultiTapTextField.setFlagB(field, true);
                    // wait gives up the lock; the notify from restartBlink ends it early.
                    wait(DELAY);
                }
                // flagB still set: a whole second passed with no key.
                if (MultiTapTextField.getFlagB(field)) {
                    MultiTapTextField.forceEdited(field, true);
                    MultiTapTextField.getKeyListener(field).requestRepaint();
                    // Idle until the next key, checking now and then whether editing has ended.
                    synchronized (this) {
                        while (MultiTapTextField.getFlagB(field) && field.isEditing()) {
                            // Wakes each second so the loop notices that editing ended even
                            // without a notify.
                            wait(DELAY);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
