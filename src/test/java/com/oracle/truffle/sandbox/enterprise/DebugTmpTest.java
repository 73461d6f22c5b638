package com.oracle.truffle.sandbox.enterprise;

import org.graalvm.polyglot.Context;
import org.junit.Test;

public class DebugTmpTest {
    @Test
    public void test() throws Exception {
        for (int k = 0; k < 4; k++) {
        Context context = Context.newBuilder("js").option("sandbox.MaxHeapMemory", "35MB").option("sandbox.UseLowMemoryTrigger", "false").option("log.sandbox.level", "FINE").build();
        try {
            context.eval("js", "const a = []; for (let i = 0; i < 10000; i++) { a.push(new Array(1000).fill(1)); } let n = 0; for (let i = 0; i < 200000; i++) { n += new Array(100).length; }");
            System.out.println("eval done");
            Thread.sleep(1000); System.out.println("slept"); context.eval("js", "1"); System.out.println("done");
        } catch (Exception e) { System.out.println(e); }
        try { context.close(); } catch (Exception e) { System.out.println("close " + e); }
        }
    }
}
