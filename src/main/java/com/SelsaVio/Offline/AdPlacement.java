/*
 * Names the positions an ad can take on a screen; CONTENT is the only value.
 */
package com.SelsaVio.Offline;

/**
 * Where on a screen an ad is placed.
 */
public class AdPlacement {
    public enum Type {
        CONTENT
    }
}
