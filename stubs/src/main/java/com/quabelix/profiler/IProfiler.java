/*
 * Stand-in for the framework's profiler interface. The members that ProfilerManager's profiler does not
 * record are defaults that throw.
 */
package com.quabelix.profiler;

import com.quabelix.util.PendingImplementationException;

public interface IProfiler {
    /** Opens a block described by param at the given time and returns its code. */
    int start(Object param, long time);

    void stop(int block, long time);

    void step(int block, String step, long time);

    default boolean enabled() {
        throw new PendingImplementationException();
    }

    default int getCode() {
        throw new PendingImplementationException();
    }

    default int getParamCode(Object param) {
        throw new PendingImplementationException();
    }

    default int getWorkUnitCode(Object param) {
        throw new PendingImplementationException();
    }

    default int getStepCode(String step) {
        throw new PendingImplementationException();
    }

    default int start(Object... args) {
        throw new PendingImplementationException();
    }

    default int start(Object param, String step) {
        throw new PendingImplementationException();
    }

    default int start(int block) {
        throw new PendingImplementationException();
    }

    default int start(int param, int step) {
        throw new PendingImplementationException();
    }

    default int start(Object param, int step) {
        throw new PendingImplementationException();
    }

    default int start(int param, String step) {
        throw new PendingImplementationException();
    }

    default void stop(int block) {
        throw new PendingImplementationException();
    }

    default void step(int block, Object... args) {
        throw new PendingImplementationException();
    }

    default void step(int block, int step) {
        throw new PendingImplementationException();
    }

    default void message(Object message, boolean cache) {
        throw new PendingImplementationException();
    }

    default void message(int param, Object message, boolean cache) {
        throw new PendingImplementationException();
    }

    default void message(int param, int message) {
        throw new PendingImplementationException();
    }

    default void flag(int param, int flag) {
        throw new PendingImplementationException();
    }

    default boolean isActive() {
        throw new PendingImplementationException();
    }

    default void message(Object message, boolean cache, long time) {
        throw new PendingImplementationException();
    }
}
