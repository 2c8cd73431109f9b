/*
 * Plain holder for request, success and error counts and last error.
 */
package emds.epi.impl.adapter.tcp.mllp;

public class StateInfoRecord { 
	int stateRequests;
	int stateSucess;
	int stateErrors;
	String stateLastError;
}
