/*
 * Names the round phases in declared order; byOrdinal returns the phase at an ordinal, or IDLE
 * when out of range.
 */
package me.dranevex.camocraft.game;

public enum GamePhase {
    IDLE,
    SELECTING,
    COUNTDOWN,
    HIDING,
    SEEKING,
    ENDED;

    public static GamePhase byOrdinal(int ordinal) {
        GamePhase[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : IDLE;
    }
}
