package com.oracle.truffle.object.enterprise;

/**
 * Holds the layout strategy used by default.
 */
final class StrategyProvider {

    private static final AllocatorStrategy DEFAULT_STRATEGY = new AllocatorStrategy();

    private StrategyProvider() {
    }

    static AllocatorStrategy getDefaultStrategy() {
        return DEFAULT_STRATEGY;
    }
}
