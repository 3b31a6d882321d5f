/*
 * Checks each remote MBean server operation against the read-only flag that ManagementProperties
 * holds for each principal of the caller's subject. checkRead asks with true and checkWrite with
 * false, and a denial is a SecurityException.
 */
package com.dortaria.diffusion.management;

import com.dortaria.diffusion.properties.ManagementProperties;
import com.sun.jmx.remote.security.MBeanServerAccessController;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/**
 * Subclasses com.sun.jmx.remote.security.MBeanServerAccessController
 * <p>
 * Provides access control for an MBeanServer. Write access is denied when
 * every principal of the subject is marked read only in the Diffusion
 * Management properties.
 */
public class DiffusionMBeanServerAccessController extends MBeanServerAccessController {

    /**
     * {@inheritDoc}
     * 
     * @see com.sun.jmx.remote.security.MBeanServerAccessController#checkRead()
     */
    @Override
    protected void checkRead() {
        checkAccessLevel(true);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.sun.jmx.remote.security.MBeanServerAccessController#checkWrite()
     */
    @Override
    protected void checkWrite() {
        checkAccessLevel(false);
    }

    private void checkAccessLevel(boolean isReadOnly) {
        final AccessControlContext acc = AccessController.getContext();
        // Reads the Subject bound to the captured access context inside a privileged block.
        Subject s = (Subject) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                return Subject.getSubject(acc);
            }
        });

        // A call with no subject, such as one without authentication, is allowed.
        if (s == null) {
            return;
        }

        // Principals are checked in set order. The first principal that is not read-only grants
        // access. A write request throws at the first read-only principal that comes before one.
        // For example, with principals [admin (writable), guest (read-only)] a write is allowed,
        // but in the reverse order it is denied.
        for (Principal principal : s.getPrincipals()) {
            boolean readOnly = false;
            readOnly = ManagementProperties.getReadonly(principal.getName());
            if (readOnly) {
                // readOnly is always true here, so this holds only for writes, and reads always
                // pass.
                if (readOnly != isReadOnly) {
                    throw new SecurityException("Access denied! Invalid access level"
                            + " for requested MBeanServer operation.");
                }
            }
            else {
                return;
            }
        }
    }
}
