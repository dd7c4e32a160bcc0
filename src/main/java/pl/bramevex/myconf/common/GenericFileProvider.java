/*
 * Empty FileProvider subclass; all its behaviour comes from FileProvider.
 */
package pl.bramevex.myconf.common;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
