/*
 * Empty FileProvider subclass that ShareMgr uses to build content URIs.
 */
package yeer.share;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
