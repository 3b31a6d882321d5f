/*
 * Wraps an MBeanServer in a dynamic proxy that decides, for every call, whether the caller needs
 * VIEW_SERVER or CONTROL_SERVER global permission, checks it through Authorisation, and only then
 * forwards the call to the wrapped server. The caller is read from the Subject attached to the
 * current access control context, whose public credentials are taken as role names. That Subject
 * is the one DiffusionJMXAuthenticator builds from the "$Roles" result. Plain query methods need
 * only the read permission. invoke() is classified by the target operation's declared impact, and
 * every other method needs the write permission.
 */
package com.dortaria.diffusion.management;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.JMException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.security.auth.Subject;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates MBeanServer proxies that check the caller's global permissions
 * before delegating each call.
 */
@Immutable
final class AccessControlledMBeanServerFactory {

    private static final Logger LOG =
        LoggerFactory.getLogger(AccessControlledMBeanServerFactory.class);

    /**
     * Needed for Object methods, methods listed in READ_ONLY_METHODS and operations whose declared
     * impact is INFO.
     */
    private static final ImmutableEnumSet<GlobalPermission> READ_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    /**
     * Needed for every MBeanServer method not listed below and for invoke() on operations that are
     * not INFO or cannot be found.
     */
    private static final ImmutableEnumSet<GlobalPermission> WRITE_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    /**
     * Matched by method name only, so every overload of a listed name shares the decision, e.g.
     * both addNotificationListener variants need only VIEW_SERVER. invoke is absent because it is
     * classified separately.
     */
    private static final Set<String> READ_ONLY_METHODS =
        new HashSet<>(Arrays.asList(
            "addNotificationListener",
            "removeNotificationListener",
            "getObjectInstance",
            "queryMBeans",
            "queryNames",
            "isInstanceOf",
            "isRegistered",
            "getMBeanCount",
            "getMBeanInfo",
            "getAttribute",
            "getAttributes",
            "getDefaultDomain",
            "getDomains",
            "deserialize",
            "getClassLoader",
            "getClassLoaderFor",
            "getClassLoaderRepository"
        ));

    private final ObjectName threadingObjectName;
    private final Authorisation authorisation;
    private final Method invokeMethod;

    /**
     * Looks up invoke() and builds the Threading name once, so each proxied call only compares
     * values. MalformedObjectNameException is a JMException, which is why the constructor declares
     * it.
     */
    AccessControlledMBeanServerFactory(Authorisation authorisation) throws SecurityException, JMException {
        this.authorisation = authorisation;
        try {
            invokeMethod =
                MBeanServer.class.getMethod(
                    "invoke",
                    ObjectName.class,
                    String.class,
                    Object[].class,
                    String[].class);
        }
        catch (NoSuchMethodException e) {
            // Should never happen.
            throw new AssertionError(e);
        }
        threadingObjectName = new ObjectName("java.lang:type=Threading");
    }

    /**
     * Each proxy gets its own Handler over the given delegate but shares this factory's
     * authorisation, invoke lookup and Threading name.
     */
    MBeanServer create(MBeanServer delegate) {
        return (MBeanServer) Proxy.newProxyInstance(
            getClass().getClassLoader(),
            new Class<?>[] { MBeanServer.class },
            new Handler(delegate));
    }

    private final class Handler implements InvocationHandler {

        private final MBeanServer delegate;

        Handler(MBeanServer delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Resolved before the try so the same principal is both installed as current and
            // checked for permissions.
            final AuthenticatedPrincipal caller =
                subjectToAuthenticatedPrincipal();

            // Makes the caller the current principal for the permission check and the delegated
            // call; closing the resource at the end restores the previous authentication.
            try (
                final CurrentPrincipal.RestoreAuthentication ra =
                    CurrentPrincipal.withAuthenticatedPrincipal(caller)
            ) {
                final ImmutableEnumSet<GlobalPermission> requiredPermissions;

                if (method.getDeclaringClass().equals(Object.class)) {
                    requiredPermissions = READ_PERMISSIONS;
                }
                else if (invokeMethod.equals(method)) {
                    // Positions follow invoke(ObjectName, String, Object[], String[]); the
                    // parameter values in args[2] do not affect the decision.
                    ObjectName name = (ObjectName) args[0];
                    String operationName = (String) args[1];
                    String[] signature = (String[]) args[3];
                    if (impactIsInfo(name, operationName, signature)) {
                        requiredPermissions = READ_PERMISSIONS;
                    }
                    else {
                        requiredPermissions = WRITE_PERMISSIONS;
                    }
                }
                else {
                    requiredPermissions = READ_ONLY_METHODS.contains(method.getName())
                        ? READ_PERMISSIONS
                        : WRITE_PERMISSIONS;
                }
                LOG.trace("{} requires {}", method, requiredPermissions);
                if (!authorisation.hasGlobalAccess(caller, requiredPermissions)) {
                    throw new SecurityException("Access denied.");
                }
                // Reflection wraps any exception from the delegate in InvocationTargetException,
                // handled below.
                return method.invoke(delegate, args);
            }
            catch (IllegalAccessException | IllegalArgumentException e) {
                throw new AssertionError(e);
            }
            catch (InvocationTargetException e) {
                // Return the original exception.
                throw e.getCause();
            }
        }

        /**
         * Exceptions from looking up the MBean info, such as an unknown name, propagate to the
         * caller instead of deciding the permission. The lookup goes straight to the delegate, so
         * it triggers no extra permission check.
         */
        private boolean impactIsInfo(
            ObjectName name,
            String operationName,
            String[] signature)
                throws InstanceNotFoundException, IntrospectionException, ReflectionException {
            // Operations on java.lang:type=Threading are treated as INFO without reading their
            // metadata.
            if (threadingObjectName.equals(name)) {
                return true;
            }
            MBeanOperationInfo[] operations = delegate.getMBeanInfo(name).getOperations();
            // The first operation with a matching name and parameter types decides; overloads with
            // other signatures are skipped.
            for (MBeanOperationInfo o : operations) {
                if (o.getName().equals(operationName)
                    && signaturesEqual(signature, o.getSignature())) {
                    return o.getImpact() == MBeanOperationInfo.INFO;
                }
            }
            LOG.trace("{} {} not found", name, operationName);
            // Just assume not info for unknown operations.
            return false;
        }
    }

    /**
     * A null call signature matches only operations with no parameters. Otherwise the type names
     * must agree in order, e.g. {"int"} matches one parameter of type "int", while {"int","long"}
     * fails the length check against it.
     */
    private static boolean signaturesEqual(String[] callSignature, MBeanParameterInfo[] operationSignature) {
        if (callSignature == null) {
            return operationSignature.length == 0;
        }
        if (callSignature.length != operationSignature.length) {
            return false;
        }
        for (int i = 0; i < callSignature.length; ++i) {
            if (!callSignature[i].equals(operationSignature[i].getType())) {
                return false;
            }
        }
        return true;
    }

    private AuthenticatedPrincipal subjectToAuthenticatedPrincipal() {
        final AccessControlContext context = AccessController.getContext();
        // Reading the Subject runs as a privileged action so it uses this class's own permissions
        // rather than those of every frame on the caller's stack.
        final Subject subject = AccessController.doPrivileged(
               new PrivilegedAction<Subject>() {
                @Override
                public Subject run() {
                    return Subject.getSubject(context);
                }
            });

        if (subject == null) {
            return AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL;
        }

        final Set<Principal> principals = subject.getPrincipals();
        // Only one principal's name is used; a Subject with no principals gets an empty name.
        final String principal = principals.isEmpty() ? "" : principals.iterator().next().getName();

        // The public credentials are assumed to hold only role name strings.
        @SuppressWarnings("unchecked")
        final Set<String> assignedRoles = (Set<String>) (Set<?>) subject.getPublicCredentials();

        return new AuthenticatedPrincipalImpl(principal, assignedRoles);
    }
}
