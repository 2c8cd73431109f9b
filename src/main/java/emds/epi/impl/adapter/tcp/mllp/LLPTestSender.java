/*
 * Sends ten HL7 files, out00001.hl7 to out00010.hl7, from the directory given as the second
 * argument to a localhost port given as the first. Each file goes out in an MLLP frame, and the
 * tool waits for an acknowledgement after each one. With fewer than two arguments it returns
 * without doing anything.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class LLPTestSender {

	public static void main(String[] args) throws UnknownHostException, IOException {
		if (args.length < 2) { 
			return;
		}
		
		String strport = args[0];
		int port = Integer.parseInt(strport);		
		String dirpath = args[1];
		File directory = new File(dirpath);
		System.out.println(directory);
		
		Socket sender = new Socket("localhost", port);
		MLLPWriter writer = new MLLPWriter(new MLLPFrameCharacters(), sender.getOutputStream());
		MLLPReader reader = new MLLPReader(new MLLPFrameCharacters(), sender.getInputStream(), 0, "- LLPTestSender");
		
		for (int i=0; i<10; i++ ) {
			String filename = String.format("out%05d.hl7", i+1);
			File infile = new File(directory, filename);
			System.out.println(infile);
			byte[] bytes = FileHelper.readContent(infile);
			writer.writeStart();
			// The message bytes go through the writer, so they follow the start byte it buffers
			// and precede its end frame marks.
			writer.write(bytes);
			writer.writeEnd();
			// Blocks for the reply before the next file is sent.
			reader.readAknowledge();
		}
		
		sender.close();
		
	}

}
