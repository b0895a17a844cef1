// Stand-in for Crosswalk (not served by any registry): answers a client certificate request of an XWalkView.
package org.xwalk.core;

/** Answer to a server's request for a client certificate. */
public interface ClientCertRequest {

    /** Continues without a certificate. */
    void ignore();
}
