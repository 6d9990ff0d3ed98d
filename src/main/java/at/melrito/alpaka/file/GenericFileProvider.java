/*
 * FileProvider subclass behind the authority that content URIs are built with.
 */
package at.melrito.alpaka.file;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
