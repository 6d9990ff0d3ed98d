// Stand-in for androidx.core's ActivityCompat, which no registry here serves:
// the support library's ActivityCompat (support-compat 28.0.0) does the work.
package androidx.core.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {
}
