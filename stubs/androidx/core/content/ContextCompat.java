// Stand-in for androidx.core's ContextCompat, which no registry here serves:
// the support library's ContextCompat (support-compat 28.0.0) does the work.
package androidx.core.content;

public class ContextCompat extends android.support.v4.content.ContextCompat {
}
