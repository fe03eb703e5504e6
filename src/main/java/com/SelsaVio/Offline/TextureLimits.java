/*
 * Static limits written once by MaxTextureSizeLinearLayout's first accelerated draw and readable
 * from anywhere.
 */
package com.SelsaVio.Offline;

/**
 * The largest bitmap that the hardware canvas takes, recorded on the first accelerated draw; 0
 * until then.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {}
}
