package com.welnoza.qrhunter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest { 
    /**
     * Permission names declared by this app, exposed as string constants.
     */
    public static final class permission {
        public static final String MAPS_RECEIVE="com.welnoza.qrhunter.permission.MAPS_RECEIVE";
    }
}
