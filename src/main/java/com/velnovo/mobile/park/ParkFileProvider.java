/*
 * Adds no behaviour to FileProvider; serves content URIs exactly as FileProvider does.
 */
package com.velnovo.mobile.park;

import androidx.core.content.FileProvider;

public class ParkFileProvider extends FileProvider {
}
