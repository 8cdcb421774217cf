/*
 * Application class with no members of its own; its behaviour comes from LogApp.
 */
package com.alnerio.music;

import com.alnerio.music.common.LogApp;

public class MobileMusicApp extends LogApp {

}
