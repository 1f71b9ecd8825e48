/*
 * Holds the app's custom permission names as string constants in the nested permission class.
 */
package com.lanrenix;

public final class Manifest {
    public static final class permission {
        public static final String READWRITE="com.lanrenix.permission.READWRITE";
        public static final String SIGNIN="com.lanrenix.permission.SIGNIN";
        public static final String SIGNOUT="com.lanrenix.permission.SIGNOUT";
    }
}
