package com.alnerio.music.client;

/**
 * Empty class that has no members and doesn't implement IMusicControlClient.
 */
public class SpotifyClientImpl {
}
