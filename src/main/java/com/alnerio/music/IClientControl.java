/*
 * Declares handleControl, taking a key code and target package name.
 */
package com.alnerio.music;

public interface IClientControl {
    public boolean handleControl(int keyCode, String targetPackage);
}
