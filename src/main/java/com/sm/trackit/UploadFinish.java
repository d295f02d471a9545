/*
 * The database handler is passed along so that the receiver can record the result.
 */
package com.sm.trackit;

/**
 * Receives the result of one post: the item's UUID on success, "" on failure, and the server's
 * reply.
 */
interface UploadFinish {
	void callbackCall(DatabaseHandler dh, String UUID, String message);
}
