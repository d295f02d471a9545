/*
 * Callback handed the activity, database, remote handler and completion callback.
 */
package com.sm.trackit;

interface GetNotComplete
{
    void callbackCall(MainActivity act, DatabaseHandler dh, mysql_Handler mh, LoadingComplete loadcall);
}
