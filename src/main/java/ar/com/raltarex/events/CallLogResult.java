/*
 * Event carrying either a call log entry or a list action, with the other left null. The
 * one-argument form sets requiresNotice to false, and both two-argument forms set it to true.
 */
package ar.com.raltarex.events;

import ar.com.raltarex.db.CallLogEntry;
import ar.com.raltarex.db.ListItem;

public class CallLogResult {
	public final CallLogEntry callLogEntry;
	public final ListItem action;
	public final boolean requiresNotice;

	public CallLogResult(CallLogEntry callLogEntry) {
		this.callLogEntry = callLogEntry;
		this.action = null;
		this.requiresNotice = false;
	}

	public CallLogResult(CallLogEntry callLogEntry, boolean requiresExplanation) {
		this.callLogEntry = callLogEntry;
		this.action = null;
		this.requiresNotice = true;
	}

	public CallLogResult(ListItem action, boolean requiresExplanation) {
		this.action = action;
		this.callLogEntry = null;
		this.requiresNotice = true;
	}
}
