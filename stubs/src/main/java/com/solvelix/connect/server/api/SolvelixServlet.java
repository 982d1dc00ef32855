// Stand-in for the host's base of its REST servlets: made per request with the request and its
// security context, it offers the controller factory, the caller's server event context, the
// caller's user id, and whether a channel is hidden from the caller.
//
// The signed-in user comes from the stand-in engine's sign-in: the request attribute
// "standin.userId" (Integer) when set, else the security context's principal name looked up
// among the users.
package com.solvelix.connect.server.api;

import com.solvelix.connect.model.ServerEventContext;
import com.solvelix.connect.model.User;
import com.solvelix.connect.server.controllers.ControllerFactory;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.SecurityContext;

public abstract class SolvelixServlet {

    /** The request attribute the stand-in engine's sign-in sets to the user's id. */
    public static final String USER_ID_ATTRIBUTE = "standin.userId";

    protected final HttpServletRequest request;
    protected final SecurityContext sc;
    protected final ControllerFactory controllerFactory;
    protected final ServerEventContext context;

    public SolvelixServlet(HttpServletRequest request, SecurityContext sc) {
        this.request = request;
        this.sc = sc;
        this.controllerFactory = ControllerFactory.getFactory();
        this.context = new ServerEventContext(getCurrentUserId());
    }

    /** The signed-in user's id, or null when nobody is signed in. */
    protected Integer getCurrentUserId() {
        Object attribute = request == null ? null : request.getAttribute(USER_ID_ATTRIBUTE);
        if (attribute instanceof Integer) {
            return (Integer) attribute;
        }
        if (sc != null && sc.getUserPrincipal() != null) {
            User user = controllerFactory.createUserController().getUser(null, sc.getUserPrincipal().getName());
            return user == null ? null : user.getId();
        }
        return null;
    }

    /** A signed-in user sees every channel; without one every channel is hidden. */
    protected boolean isChannelRedacted(String channelId) {
        return getCurrentUserId() == null;
    }
}
