/*
 * Outcomes that checkFSMModel reads; only PROPERTYVIOLATED makes it throw.
 */
package org.zenvodor.cse.cap.cic.model.verification;

enum SpinResult {
	SAFE, DEADLOCK, PROPERTYVIOLATED
}
