/*
 * Callback through which an implementer is handed the int id of a member to remove.
 */
package com.selvono.im.manager;

public interface RemoveMemberLisner {
	public void removeId(int id);
}
