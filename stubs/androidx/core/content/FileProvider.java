// Stand-in for androidx.core's FileProvider, which no registry here serves:
// the support library's FileProvider (support-compat 28.0.0) does the work.
package androidx.core.content;

public class FileProvider extends android.support.v4.content.FileProvider {
}
