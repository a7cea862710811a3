/*
 * Interface for session objects that can be started, checked for idleness, ended, and queried.
 */
package com.brirevio.toolkit.net.io;

public interface Sessionable {
	public void startSession() throws Exception;
	public boolean checkIdle(long timeout);
	public void endSession();
	public boolean isEnded();
}
