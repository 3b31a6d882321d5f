package com.dortaria.diffusion.data.pb;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.dortaria.diffusion.api.APIException;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages interaction with Protocol Buffers.
 * Specifically, it provides a cache of the used protocol buffer
 * classes from which file descriptors can be obtained
 *
 */
public final class PBProtos {

    /**
     * Only one instance of this class is permitted
     */
    private static volatile PBProtos theInstance = null;

    /**
     * The cache of ProtoClasses we have encountered and their FileDescriptors.
     */
    private Map<String, FileDescriptor> theFileDescriptors =
        Collections.synchronizedMap(new HashMap<String, FileDescriptor>());

    /**
     * Prohibit external instantiation.
     */
    private PBProtos() {
        // Nothing to do
    }

    /**
     * @return The single instance of this class
     */
    private static PBProtos instance() {
        // The single instance is created lazily under the class lock.
        if (theInstance == null) {
            synchronized (PBProtos.class) {
                if (theInstance == null) {
                    theInstance = new PBProtos();
                }
            }
        }
        return theInstance;
    }

    /**
     * Identify the appropriate message descriptor from a protocol buffer class.
     *
     * @param protoClassName The protocol buffer class name
     * @param messageName The name of the message definition within the .proto file
     * @return The descriptor of the named message type within the protocol buffer class
     * @throws APIException if the protocol buffers classes cannot be found
     */
    public static Descriptor getMessageDescriptor(String protoClassName, String messageName) throws APIException {
        FileDescriptor fileDescriptor = instance().getFileDescriptorImpl(protoClassName);
        // Looked up by the short name of a message type declared at the top level of the .proto
        // file.
        Descriptor descriptor = fileDescriptor.findMessageTypeByName(messageName);
        if (descriptor == null) {
            throw new APIException(
                "Protocol Buffer proto class " + protoClassName + " (" + fileDescriptor.getName() + ")" +
                " does not define a message type of '" + messageName + "'");
        }
        return descriptor;
    }

    /**
     * Identify the appropriate file descriptor from a protocol buffer class,
     * using the cache where possible. The class will be queried to determine
     * if it provides a static method "getDescriptor". If this exists then it
     * will be invoked.
     *
     * @param protoClassName The name of the protocol buffers class that should
     * contain a file descriptor
     * @return The file descriptor
     */
    private FileDescriptor getFileDescriptorImpl(String protoClassName) throws APIException {
        FileDescriptor fileDescriptor = theFileDescriptors.get(protoClassName);
        // Checked again under the lock, so concurrent first requests for one class load it once.
        // Cache entries are never removed.
        if (fileDescriptor == null) {
            synchronized(this) {
                // Now we hold the lock, see check again
                fileDescriptor = theFileDescriptors.get(protoClassName);
                if (fileDescriptor == null) {
                    // Still no descriptor so we find one ...
                    fileDescriptor = loadFileDescriptor(protoClassName);
                    // Add the descriptor to the cache
                    theFileDescriptors.put(protoClassName, fileDescriptor);
                }
            }
        }
        return fileDescriptor;
    }

    /**
     * @param protoClassName The protocol buffer class name
     * @return A FileDescriptor for the given class
     * @throws APIException if the protocol buffers classes cannot be found
     */
    private FileDescriptor loadFileDescriptor(String protoClassName) throws APIException {
        Class<?> protoClass = null;
        try {
            // The class is loaded and initialised by name.
            protoClass = Class.forName(protoClassName);
        }
        catch (ClassNotFoundException exception) {
            // The missing class name in the text identifies this failure, so no cause is attached.
            throw new APIException("Unable to load Protocol Buffer proto class " + protoClassName);
        }
        catch (Throwable throwable) {
            throw new APIException("Unable to load Protocol Buffer proto class " + protoClassName, throwable);
        }

        Method getDescriptor = null;
        try {
            // Expects a public no-argument getDescriptor method; a null parameter array means no
            // parameters.
            getDescriptor = protoClass.getMethod("getDescriptor", (Class<?>[])null);
        }
        catch (NoSuchMethodException exception) {
            throw new APIException("Protocol Buffer proto class " + protoClassName + " has no 'getDescriptor' method");
        }
        catch (Throwable throwable) {
            throw new APIException("Protocol Buffer proto class " + protoClassName + "'getDescriptor' failure");
        }

        FileDescriptor fileDescriptor = null;
        try {
            // Invoked with a null target, so the method must be static.
            fileDescriptor = (FileDescriptor)getDescriptor.invoke(null, (Object[])null);
            if (fileDescriptor == null) {
                // This exception is caught below and wrapped with the class name, so a null
                // descriptor is never cached.
                throw new APIException("Null file descriptor");
            }
        }
        catch (Throwable throwable) {
            throw new APIException(
                "Failure to obtain file descriptor from Protocol Buffer proto class " + protoClassName,
                throwable);
        }

        return fileDescriptor;
    }

}
