/*
 * Holds one custom permission name as a compile-time string constant for code that needs to refer
 * to it.
 */
package com.normemex;

public final class Manifest {
    public final static class permission {
        public static final String JPUSH_MESSAGE = "com.normemex.permission.JPUSH_MESSAGE";
    }
}
