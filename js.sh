#!/bin/sh
# Starts the JavaScript launcher with this module loaded, under the optimized runtime.
# Build first (mvn -B verify, or mvn -B -DskipTests package): it lays out target/modules and target/upgrade.
here=$(cd "$(dirname "$0")" && pwd)
exec java -XX:+UnlockExperimentalVMOptions -XX:+EnableJVMCI \
    --upgrade-module-path "$here/target/upgrade/compiler-23.1.2.jar" \
    -p "$here/target/truffle-enterprise-23.1.2.jar:$here/target/modules" \
    -m org.graalvm.js.launcher/com.oracle.truffle.js.shell.JSLauncher "$@"
