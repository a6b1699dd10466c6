// Stand-in for the support library's ActionBar, reached only by its ProGuard letters; each letter
// forwards to the framework ActionBar that the support Toolbar set up.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows the action bar. */
    public void a() {
        actionBar.show();
    }

    /** Shows the title. */
    public void b() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /** Shows or hides the custom view. */
    public void c(boolean enabled) {
        actionBar.setDisplayShowCustomEnabled(enabled);
    }

    /** Shows or hides Up on the home button. */
    public void a(boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** Enables or disables the home button. */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** Sets the title. */
    public void a(String title) {
        actionBar.setTitle(title);
    }
}
