package app.billing;

/**
 * A screen that shows its own messages (Util.showToast hands them to the current activity).
 */
public interface Alertable {
    void showToast(String message);

    /** Dismisses the dialog that Util holds. */
    static void dismissAll() {
        Util.dismissDialog();
    }
}
