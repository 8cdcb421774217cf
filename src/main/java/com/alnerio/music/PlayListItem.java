/*
 * One playlist entry as parsed by getItems: id, name and optional icon file.
 */
package com.alnerio.music;

import java.io.File;

public class PlayListItem {

    public int id = -1;
    public String name = "";
    public File icon = null;
}
