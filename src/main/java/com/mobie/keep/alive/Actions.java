package com.mobie.keep.alive;

/**
 * Intent actions of AliveService, sent as name().
 */
public enum Actions {
    START
}
