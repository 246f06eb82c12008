package com.lanvelor.fnsdk.core;

import androidx.core.content.FileProvider;

/**
 * The SDK's own provider entry (authority "<package>.fn.fileprovider"), through which the
 * installer reads the downloaded APK.
 */
public class FNFileProvider extends FileProvider {
}
