/*
 * Progress callback taking an error count, a count, a message and a total.
 */
package com.sm.trackit;

interface LoadingComplete
{
    void callbackCall(int errorcount, int count, String message, int total);
}
