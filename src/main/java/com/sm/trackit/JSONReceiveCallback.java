/*
 * Callback that is handed a single JSON object.
 */
package com.sm.trackit;

import org.json.JSONObject;

interface JSONReceiveCallback
{
    void callbackCall(JSONObject itemreturn);
}
