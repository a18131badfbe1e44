/*
 * Parses newline-ended text commands from a socket into GPI events and passes them to a
 * GPIService. createGPIServer binds a receiver to a server on a port.
 */
package com.tallarix.common.oglml.smartgpi;

import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.connection.util.GenericServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class GPIReceiver implements GenericConnection.ICommandProcessor {

	public static GenericServer createGPIServer(int port, GPIService service) {
		return new GenericServer(port, new GPIReceiver(service));
	}
	
	private GPIService service;

	public GPIReceiver(GPIService service) {
		super();
		this.service = service;
	}

	@Override
	public void connected(Socket socket, DataInputStream dis, DataOutputStream dos) {
		
	}

	@Override
	public boolean readAndProcessCommand(Socket socket, DataInputStream dis, DataOutputStream dos) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte b =  dis.readByte();
		while(b=='\n' || b=='\r') {
			b = dis.readByte();
		}
		
		bos.write(b);
		
		while(b!='\n' && b!='\r') {
			b = dis.readByte();
			
			bos.write(b);
		}
		
		String command = new String(bos.toByteArray(), "UTF-8").trim();
		if(command.toUpperCase().startsWith("GPI ")) {
			String state = null;
			command = command.substring(4).trim();
			int splitPosition = command.indexOf(':');
			if(splitPosition>0) {
				state = command.substring(splitPosition +1);
				command = command.substring(0, splitPosition );
			}
			
			service.notifyGPIListeners(new GPIEvent(command, state));
		}
		
		return true;
	}

	@Override
	public void disconnected(Socket socket) {
		
	}
	
}
