package com.dortaria.diffusion.data.pb;

import com.google.protobuf.Descriptors;
import com.dortaria.diffusion.api.APIException;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation class for {@link PBProtos}.
 */
public final class PBProtosImpl {

    /**
     * Map of class -> FileDescriptor
     * 
     */
    private Map<String, Descriptors.FileDescriptor> theFileDescriptors =
        Collections.synchronizedMap(new HashMap<String, Descriptors.FileDescriptor>());

    /**
     * Constructor.
     * 
     */
    PBProtosImpl() {
    }

    /**
     * Get the underlying google buffer {@link Descriptors.FileDescriptor} for a given proto class name.
     * 
     * @param protoClassName the name of the class
     * @return the matching {@link Descriptors.FileDescriptor}
     * @throws APIException if the file descriptor can not be obtained
     */
    Descriptors.FileDescriptor getFileDescriptor(String protoClassName) throws APIException {

        // The first lookup is made without this object's lock, so only a cache miss waits for a
        // load. A null name is looked up as any other and fails in loadFileDescriptor.
        Descriptors.FileDescriptor fileDescriptor = theFileDescriptors.get(protoClassName);

        if (fileDescriptor == null) {

            synchronized (this) {

                // Looked up again under the lock because another thread may have stored the
                // descriptor between the first lookup and taking the lock; without this second
                // lookup the class would be loaded twice.
                fileDescriptor = theFileDescriptors.get(protoClassName);

                if (fileDescriptor == null) {

                    // loadFileDescriptor never returns null, so no null is ever cached. A failed
                    // load throws before the put, which leaves nothing cached, and the next call
                    // tries again.
                    fileDescriptor = loadFileDescriptor(protoClassName);
                    theFileDescriptors.put(protoClassName, fileDescriptor);
                }
            }
        }

        return fileDescriptor;

    }

    /**
     * Load a google file descriptor from a given class name.
     * 
     * @param protoClassName the name of the class
     * @return the matching FileDescriptor
     * @throws APIException if it can not be loaded
     */
    private Descriptors.FileDescriptor loadFileDescriptor(String protoClassName) throws APIException {

        // Attempt to load the class
        Class<?> protoClass;

        try {
            protoClass = Class.forName(protoClassName);
        }
        catch (ClassNotFoundException ex) {
            throw new APIException("Unable to load Protocol Buffer proto class " + protoClassName);
        }
        catch (Throwable ex) {
            // Other failures, such as linkage or static initialiser errors, keep their cause.
            throw new APIException("Unable to load Protocol Buffer proto class " + protoClassName, ex);
        }

        // Locate the required 'getDescriptor' method

        Method getDescriptor;

        try {
            // Null parameter types select the no-argument getDescriptor; getMethod finds only
            // public methods.
            getDescriptor = protoClass.getMethod("getDescriptor", (Class<?>[]) null);
        }
        catch (NoSuchMethodException ex) {
            throw new APIException("Protocol Buffer proto class " + protoClassName + " has no 'getDescriptor' method");
        }
        catch (Throwable ex) {
            throw new APIException("Protocol Buffer proto class " + protoClassName + "'getDescriptor' failure");
        }

        // Invoke the 'getDescriptor' method

        try {
            // The null target is used because getDescriptor is expected to be static. An instance
            // method or a return value of the wrong type fails here and is wrapped by the catch
            // below.
            Descriptors.FileDescriptor fileDescriptor = (Descriptors.FileDescriptor) getDescriptor.invoke(null, (Object[]) null);
            if (fileDescriptor == null) {
                // This exception is itself caught by the catch below and rethrown with the class
                // name.
                throw new APIException("Null file descriptor");
            }
            return fileDescriptor;
        }
        catch (Throwable ex) {
            throw new APIException("Failure to obtain file descriptor from Protocol Buffer proto class "
                                           + protoClassName,
                                   ex);
        }

    }
}
