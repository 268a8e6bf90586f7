/*
 * Stand-in for the hybrid runtime's module base class (the runtime is a host program that no
 * registry serves). The runtime sets mUniSDKInstance before it calls a module method.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
