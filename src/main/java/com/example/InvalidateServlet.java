/*
 * Ends the caller's HTTP session on GET /invalidate if one exists, logging its id first; the
 * response carries no body.
 */
package com.example;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jboss.logging.Logger;

@WebServlet("/invalidate")
public class InvalidateServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(InvalidateServlet.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.debug("### InvalidateServlet");
        // With false, getSession returns null instead of creating a session, so a caller without
        // one gets nothing invalidated and no new session is made.
        HttpSession session = req.getSession(false);
        if (session != null) {
            log.infof("### InvalidateServlet: invalidating %s", session.getId());
            session.invalidate();
        }

    }

}
