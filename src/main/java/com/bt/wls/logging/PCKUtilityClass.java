package com.bt.wls.logging;

import com.bt.util.logging.PCK;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class PCKUtilityClass
{
    /**
     * Creates a <code>PCK</code> from a HTTPServletRequest.
     *
     * @param req the servlet request to be mapped to a <code>PCK</code>
     * @return the <code>PCK</code> based on the servlet request
     */
    public static PCK getPCKFromServletRequest(HttpServletRequest req)
    {
        String remoteUser = req.getRemoteUser();
        String remoteHost = req.getRemoteHost();
        String remoteLocation = req.getRemoteAddr();
        // Milliseconds times 1000 plus a random 0–999. At 5 ms this gives 5000 to 5999, so two
        // requests in the same millisecond can share a value.
        long sequence = (new Date()).getTime() * 1000 + (long) (1000 * Math.random());

        // if null, then log anonymous
        if (remoteUser == null)
        {
            // A request with no authenticated user is recorded as "anonymous" rather than null.
            remoteUser = "anonymous";
        }

        // if the remoteHost contains the string, "unknown", the host name of the remote client could not be
        // obtained, so the server name is used instead.
        if (remoteHost.indexOf("unknown") != -1)
        {
            remoteHost = req.getServerName();
        }
        PCK p = new PCK(remoteUser, remoteHost, remoteLocation, sequence);
        return p;
    }
}
