/*
 * Names the two round variants, classic and block.
 */
package me.dranevex.camocraft.game;

public enum RoundMode {
    CLASSIC,
    BLOCK
}
