/*
 * Holds one static, mutable debug flag, off unless some code sets it to true.
 */
package com.tencent.trro.gateway;

public class TXDebugConfig {
    /**
     * Not final, so any class may reassign it.
     */
    public static boolean printEncodePerformance = false;
}
