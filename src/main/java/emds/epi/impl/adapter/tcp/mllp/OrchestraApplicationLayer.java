package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This interface is implemented by our orchestra server in order to receive
 * input and send output to our orchestra engine.
 *

 */
public interface OrchestraApplicationLayer {


	/**
	 * Receives one inbound packet as a stream. Failures surface as EpiBaseException, not
	 * IOException.
	 */
	boolean handleRequest(InputStream paket) throws EpiBaseException;

	/**
	 * Deletes all counters.
	 */
	void resetState();

	/**
	 * Gets the error count.
	 * 
	 * @return the error count
	 */
	long getErrors();

	/**
	 * Gets the number of incoming requests.
	 * 
	 * @return the number of incoming requests
	 */
	long getRequests();

	/**
	 * Gets the last error.
	 * 
	 * @return the last error text
	 */
	String getLastError();

	/**
	 * Gets the number of successful requests.
	 * 
	 * @return the number of successful requests
	 */
	long getSuccess();

	/**
	 * Writes outbound data to the given stream. Failures surface as EpiBaseException, as in
	 * handleRequest.
	 */
	boolean handleResponse(OutputStream packet) throws EpiBaseException;

}
