package net.almevan.frp.config.web;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.almevan.frp.config.exceptions.ConfigException;
import net.almevan.frp.config.web.handlers.ActionHandler;
import net.almevan.log.Log;

/**
 *  The controller servlet for the FRP configuration application. If the request
 *  is get/post, determines the action, runs the handler, and forwards the request
 *  to the appropriate jsp. If the request is a HTTP PUT, reads a serialized object
 *  from the request body and stores the object in a Map under the key "data".
 */
public class Controller extends HttpServlet {

	private static final long serialVersionUID = 5834559640276259648L;

	private Log log = Log.getLogFor(getClass());

	private static String SERVLET_PREFIX = ".do";

	private static String ACTION_HANDLER_PREFIX = "ActionHandler";

	private static String HANDLER_PACKAGE = "net.almevan.frp.config.web.handlers.";

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException,
			IOException {
		serveGetPostRequest(request, response);
	}

	private String getAction(String servletPath) {
		int lastSlash = servletPath.lastIndexOf("/");
		int prefixIndex = servletPath.lastIndexOf(SERVLET_PREFIX);
		return servletPath.substring(lastSlash + 1, prefixIndex);
	}

	/**
	 *  Constructs the action handler class name for a given action.
	 */
	private String constructHandlerClassName(String action) {
		StringBuffer actionHandler = new StringBuffer();
		actionHandler.append(action);

		char firstChar = actionHandler.charAt(0);
		firstChar = Character.toUpperCase(firstChar);
		actionHandler.setCharAt(0, firstChar);
		actionHandler.append(ACTION_HANDLER_PREFIX);
		return actionHandler.toString();
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException,
			IOException {
		serveGetPostRequest(request, response);
	}

	protected void doPut(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse)
			throws ServletException,
			IOException {
		Map map = new HashMap();
		try {
			ObjectInputStream objectInputStream = 
				new ObjectInputStream(httpServletRequest.getInputStream()) {
					protected Class resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!isAcceptedClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(),
									"Class not accepted in request body");
						}
						return super.resolveClass(desc);
					}
				};
			Object object = objectInputStream.readObject();
			map.put("data", object);
			serveRequest(map, httpServletRequest, httpServletResponse);
		} catch (ClassNotFoundException e) {
			log.error(e.getMessage());
		}
	}

	private static boolean isAcceptedClass(String className) {
		String name = className;
		boolean isArray = false;
		while (name.startsWith("[")) {
			name = name.substring(1);
			isArray = true;
		}
		if (isArray) {
			if (name.length() == 1) return true;
			if (name.startsWith("L") && name.endsWith(";")) {
				name = name.substring(1, name.length() - 1);
			}
		}
		return name.startsWith("java.") || name.startsWith("net.almevan.")
				|| name.startsWith("org.apache.log4j.");
	}

	private void serveGetPostRequest(HttpServletRequest request, HttpServletResponse response) {
		log.pushContext(request.getSession().getId());
		Map parameters = new HashMap();

		Enumeration parameterNames = request.getParameterNames();
		while (parameterNames.hasMoreElements()) {
			String parameterName = (String)parameterNames.nextElement();
			String[] parameterValues = request.getParameterValues(parameterName);
			String parameterValue = request.getParameter(parameterName);
			if (parameterValues.length < 2) {
				parameters.put(parameterName, parameterValue);
			} else {
				parameters.put(parameterName, parameterValues);
			}
		}
		serveRequest(parameters, request, response);
	}

	private void serveRequest(Map parameters, HttpServletRequest request,
			HttpServletResponse response) {
		try {

		/* get the action to process and the servlet path */
		String servletPath = request.getServletPath();
		String action = getAction(servletPath);

		String handlerClass = constructHandlerClassName(action);

		/* now instantiate the handler, set its parameter, and verify input */
		log.debug("Invoking " + handlerClass);
		ActionHandler actionHandler = null;
		try {
			Class c = Class.forName(
					new StringBuffer().append(HANDLER_PACKAGE).append(handlerClass)
					.toString());
			actionHandler = (ActionHandler)c.newInstance();
		} catch (Exception exception) {
			log.error("Cannot instantiate handler for action " + action);
			log.debug("", exception);
		}
		if (actionHandler == null) {
			try {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} catch (IOException e) {
				log.debug("", e);
			}
			return;
		}

		/*
		 * set the error message if any and the form parameters in the session
		 */
		try {

			HttpSession httpSession = request.getSession();
			String remote_ip_address = request.getRemoteAddr();
			if (parameters != null) {
				parameters.put("REMOTE_IP_ADDRESS", remote_ip_address);
			}
			Object err = actionHandler.verify(parameters, request.getSession());

			if (err != null) {
				/*
				 * this could be returned as a string message or as an ErrorDetails
				 * object.
				 */
				httpSession.setAttribute("errorMsg", err);
				Map original_results = (Map)httpSession.getAttribute("param");
				// no results, set params for the HttpForm
				if (original_results == null) {
					httpSession.setAttribute("param", parameters);
				} else {
					original_results.putAll(parameters);
				}
				log.warn(handlerClass + " completed with validation error: " + err);
			} else {
				// success
				Map map = actionHandler.action(parameters, request.getSession());
				// set the results of the action in the session.
				httpSession.setAttribute("param", map);
				log.debug(handlerClass + " successfully completed.");
			}
		} catch (ConfigException exception) {
			log.debug("", exception);
		}

		/*
		 * finally forward the user to the appropriate display page
		 */
		char[] buff = action.toCharArray();
		buff[0] = Character.toUpperCase(buff[0]);
		String redirURL = 
			response.encodeRedirectURL(new StringBuffer().append(String.valueOf(buff)).append(".jsp")
				.toString());

		try {
			RequestDispatcher dispatcher = 
				getServletContext().getRequestDispatcher(
						new StringBuffer().append("/").append(redirURL).toString());
			dispatcher.forward(request, response);
		} catch (ServletException se) {
			/*
			 * report the root cause of the forwarding failure
			 */
			Throwable rootCause = se.getRootCause();
			if (rootCause == null) rootCause = se;
			log.debug("", rootCause);
			log.warn("Web Servlet error for " + redirURL + " " + rootCause.getMessage());
		} catch (Exception e) {
			log.debug("", e);
		}
		} finally {
			log.removeContext();
		}
	}
}
