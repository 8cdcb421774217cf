/*
 * Key names for the two MOB sync versions, used in preferences and JSON.
 */
package com.alnerio.music.common;

public class MusicCommon {
	public static final String SS_SYNC_VERSION_MOB = "SS_SYNC_VERSION_MOB";
	public static final String SYNC_VERSION_MOB = "SYNC_VERSION_MOB";
}
