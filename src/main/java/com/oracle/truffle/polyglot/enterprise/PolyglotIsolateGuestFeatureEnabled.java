package com.oracle.truffle.polyglot.enterprise;

import java.util.function.BooleanSupplier;

import org.graalvm.nativeimage.ImageInfo;

/**
 * Includes the guest end points of the polyglot isolate when this module is built into the isolate
 * library (a shared library image).
 */
public final class PolyglotIsolateGuestFeatureEnabled implements BooleanSupplier {

    @Override
    public boolean getAsBoolean() {
        return ImageInfo.inImageBuildtimeCode() && ImageInfo.isSharedLibrary();
    }
}
