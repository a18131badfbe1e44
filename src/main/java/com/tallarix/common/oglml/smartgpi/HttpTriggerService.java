package com.tallarix.common.oglml.smartgpi;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;

/**
 * Provides a small HTTP server that will send GPI events when the generated links are visited and buttons are pushed in
 * a web browser.
 */
public class HttpTriggerService implements IMustBeClosed, HttpHandler {
	private HttpServer httpServer;
	private String name;
	private GPIService internalService;

	/**
	 * Constructs an instance that will deliver GPI notifications to gpiservice and will listen on HTTP port listenport.
	 * 
	 * @param name - the title shown on the generated page.
	 * @param listenport - the HTTP listening port.
	 * @param gpiservice - the destination for GPI notifications.
	 * @throws IOException - if a server socket can't be bound.
	 */
	public HttpTriggerService(String name,int listenport, GPIService gpiservice) throws IOException {
		this.name = name;
		internalService = gpiservice;
		// A backlog of 0 lets the system pick the default queue length. The socket is bound here,
		// so a port already in use fails the constructor rather than start().
		httpServer = HttpServer.create(new InetSocketAddress(listenport), 0);
		// This single root context receives every path, and handle() chooses what to do from the
		// path prefix.
		httpServer.createContext("/", this);
	}

	/**
	 * Starts the server.
	 */
	public void start() {
		httpServer.start();
	}

	/**
	 * Stops the server.
	 */
	public void stop() {
		// A delay of 0 closes the listener without waiting for exchanges still in progress.
		httpServer.stop(0);
	}

	/**
	 * Calls stop().
	 */
	@Override
	public void close() {
		stop();
	}
	/**
	 * Generates the HTML body to be sent to a browser.
	 * 
	 * @return the generated HTML.
	 */
	public String generateBody() {
		StringBuilder sb = new StringBuilder("<html><head><title>" + name + " Triggers</title>");
		sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"/style/styles.css\" />");
		sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"/style/styles-2.css\" />");
		sb
				.append("<script language=\"Javascript\">function send(req){var xhttp = new XMLHttpRequest(); xhttp.open(\"GET\", req, true); xhttp.send();}</script>");
		sb.append("<script language=\"Javascript\">function mOver(num){document.getElementById('button-' + num).setAttribute('class','ui-button ui-widget ui-state-default ui-state-hover ui-corner-all ui-button-text-only');}</script>");
		sb.append("<script language=\"Javascript\">function mOut(num){document.getElementById('button-' + num).setAttribute('class','ui-button ui-widget ui-state-default ui-corner-all ui-button-text-only');}</script>");
		sb.append("<script language=\"Javascript\">function mDown(num){document.getElementById('button-' + num).setAttribute('class','ui-button ui-widget ui-state-default ui-corner-all ui-state-active ui-button-text-only');}</script>");
		sb.append("<script language=\"Javascript\">function mUp(num){document.getElementById('button-' + num).setAttribute('class','ui-button ui-widget ui-state-default ui-corner-all ui-button-text-only');}</script>");
		
		sb.append("</head><body><h1>" + name + "</h1>");
		
		// A key with no display name is labelled with the key itself, so every trigger gets a
		// button label.
		final String[] triggers = internalService.getNotificationKeys();
		NamedChoice[] choices = new NamedChoice[triggers.length];
		int i=0;
		for(String key: triggers){
			String n = internalService.getNameForTrigger(key);
			if(n == null){
				n = key;
			}
			choices[i++] = new NamedChoice(key, n);
		}
		
		// The loop index is the button number shared by the id attribute and by mOver, mOut, mDown
		// and mUp, so "button-" + i must match in both places.
		for(i=0; i < choices.length; i++){
			// A click sends an asynchronous GET to /ajax/<key>, which fires the trigger without
			// leaving the page.
			sb.append("<button style=\"width: 32%; height: 110px;margin-bottom:5px;magin-left:4px;margin-right:4px;\" onmouseover=\"mOver("+i+");\" onmouseout=\"mOut("+i+");\" onmousedown=\"mDown("+i+");\" onmouseup=\"mUp("+i+");\" id=\"button-"+i+"\" class=\"ui-button ui-widget ui-state-default ui-corner-all ui-button-text-only\" onclick=\"javascript: send('/ajax/" + choices[i].getValueString() + "');\">" + choices[i].getName() + "</button>");
		}
		

		sb.append("</body></html>");
		return sb.toString();
	}

	/**
	 * Handles requests to visit the link for the parameter value, presses on the HTML buttons, and retrieval of the
	 * CSS, style, and widget images.
	 * 
	 * @param exch - the request to be handled.
	 * @throws IOException - if there is a low-level IO error.
	 */
	@Override
	public void handle(HttpExchange exch) throws IOException {
		try {
			Headers responseHeaders = exch.getResponseHeaders();
			String state = null;
			String path = exch.getRequestURI().getPath();
			// Paths take the form /ajax/<trigger>[/<state>]. For example, /ajax/cam1/on gives
			// trigger cam1 and state on, while /ajax/cam1 and /ajax/cam1/ both give a null state.
			if (path.startsWith("/ajax/")) {
				path = path.substring("/ajax/".length());
				{
					int nextSlash = path.indexOf("/");
					// Only a slash after at least one character splits the path. A slash at index
					// 0 leaves the whole remainder as the trigger name.
					if (nextSlash > 0) {
						state = path.substring(nextSlash + 1);
						if (state.length() == 0) {
							state = null;
						}
						path = path.substring(0, nextSlash);
					}
				}
				internalService.gpiNotify(new GPIEvent(path, state));

				responseHeaders.set("Cache-Control", "no-cache");
				responseHeaders.set("Content-Type", "text/plain");
				byte[] response = ("Sent " + path + " : " + state).getBytes();

				exch.sendResponseHeaders(200, response.length);
				OutputStream os = exch.getResponseBody();
				try {
					os.write(response);
				} finally {
					os.close();
				}
			} else if (path.startsWith("/triggers/")) {
				path = path.substring("/triggers/".length());
				{
					int nextSlash = path.indexOf("/");
					if (nextSlash > 0) {
						state = path.substring(nextSlash + 1);
						if (state.length() == 0) {
							state = null;
						}
						path = path.substring(0, nextSlash);
					}
				}
				internalService.gpiNotify(new GPIEvent(path, state));
				responseHeaders.set("Location", "/");
				// A length of -1 declares that no response body follows.
				exch.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
				OutputStream os = exch.getResponseBody();
				os.close();
			} else if (path.startsWith("/images/widgets/")) {
				responseHeaders.set("Content-Type", "image/png");
				path = path.substring("/images/widgets/".length());
				// A length of 0 means the body length is unknown and the body is streamed. A
				// missing resource still yields 200 with an empty body.
				exch.sendResponseHeaders(200, 0L);
				// The name is resolved relative to this class's package, so the widget images must
				// sit beside it on the classpath.
				InputStream is = HttpTriggerService.class.getResourceAsStream("images/widgets/" + path);
				OutputStream os = exch.getResponseBody();

				try {
					for (int b = (is == null) ? -1 : is.read(); b >= 0; b = is.read()) {
						os.write(b);
					}
				} finally {
					if (is != null) {
						is.close();
					}
					os.close();
				}
			} else if (path.startsWith("/style/")) {
				responseHeaders.set("Content-Type", "text/plain");
				// Dropping the leading slash makes the resource name relative to this class's
				// package as well.
				path = path.substring(1);
				exch.sendResponseHeaders(200, 0L);
				InputStream is = HttpTriggerService.class.getResourceAsStream(path);
				OutputStream os = exch.getResponseBody();
				try {
					for (int b = (is == null) ? -1 : is.read(); b >= 0; b = is.read()) {
						os.write(b);
					}
				} finally {
					if (is != null) {
						is.close();
					}
					os.close();
				}
			} else {
				responseHeaders.set("Cache-Control", "no-cache");
				responseHeaders.set("Content-Type", "text/html");
				// The page is encoded before the length is sent, so the declared length counts
				// bytes, not characters.
				byte[] body = generateBody().getBytes("UTF-8");
				exch.sendResponseHeaders(200, body.length);
				OutputStream os = exch.getResponseBody();
				try {
					os.write(body);
				} finally {
					os.close();
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// Only IOExceptions propagate to the server. Any other exception is printed and
			// swallowed here.
			if (ex instanceof IOException) {
				throw (IOException) ex;
			}
		}
	}
}
