/*
 * Declares an empty final class with no fields or methods.
 */
package com.velnovo.mobile.park;

public final class NativeMediaBridge$$ExternalSyntheticBackport0 {
}
