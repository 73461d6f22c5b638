package com.oracle.truffle.polyglot.enterprise;

/**
 * The source cache of a polyglot isolate, handed to the host as a handle.
 */
interface IsolateSourceCache {
}
