/*
 * Base for a PolyglotHostServices backed by a JNI peer object; env and peer go to
 * HSPolyglotObject, and both queries stay abstract.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.jniutils.JNI;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.ProcessHandler;

abstract class HSPolyglotHostServices extends HSPolyglotObject implements PolyglotHostServices {

    HSPolyglotHostServices(JNI.JNIEnv env, JNI.JObject peer) {
        super(env, peer);
    }

    @Override
    public abstract boolean isDefaultProcessHandler(ProcessHandler handler);

    @Override
    public abstract boolean isInternalFileSystem(FileSystem fileSystem);
}
