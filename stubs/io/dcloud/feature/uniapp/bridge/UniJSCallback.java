/*
 * Stand-in for the hybrid runtime's JavaScript callback handed to module methods (the runtime is
 * a host program that no registry serves).
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
