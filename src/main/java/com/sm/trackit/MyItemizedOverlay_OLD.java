/*
 * Declares an empty public class with no fields or methods.
 */
package com.sm.trackit;

public class MyItemizedOverlay_OLD {}
