// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves:
// the app uses nothing of AppCompat's own, so it is a plain android.app.Activity.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {
}
