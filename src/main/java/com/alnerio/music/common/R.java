package com.alnerio.music.common;

public final class R
{
}
