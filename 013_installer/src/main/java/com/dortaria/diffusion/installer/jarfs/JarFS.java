package com.dortaria.diffusion.installer.jarfs;

import com.dortaria.diffusion.installer.InstallException;
import com.dortaria.diffusion.installer.util.InstallUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * This class is used to represent and manipulate a jar file.
 * 
 */
public final class JarFS {

    /**
     * Key and name of the root directory. Top-level entries are filed under it.
     */
    private static final String ROOT = "/";

    /**
     * The file constructor wraps a path in these, e.g. /tmp/d.jar becomes jar:file:/tmp/d.jar!/.
     */
    private static final String BUILD_JAR_URL_PREFIX = "jar:file:";
    private static final String BUILD_JAR_URL_POSTFIX = "!/";

    /**
     * Maps a full directory path with no trailing slash (e.g. "conf/sub") to its node; the root is
     * stored under "/".
     */
    private final Map<String, JarTreeNode> theDirectories = new HashMap<String, JarTreeNode>();

    private final JarFile theJarFile;

    /**
     * Constructor Creates a file system based on a JarFile object. Useful where
     * you only want to wrap a JarFs around a JarFile
     * 
     * @param jarFile
     *                a JarFile to use as the jar
     */
    private JarFS(final JarFile jarFile) {
        // Create ROOT directory
        final JarTreeNode root = new JarDirectory(ROOT, null);
        // The root is registered before any entry, so top-level entries always find their parent.
        this.theDirectories.put(root.getName(), root);

        theJarFile = jarFile;
        // Entries are added in the jar's own order. A parent not yet seen gets a directory node
        // created on demand in addEntry.
        Enumeration<JarEntry> em = jarFile.entries();
        while (em.hasMoreElements()) {
            JarEntry jarEntry = em.nextElement();
            addEntry(jarEntry);
        }
    }

    /**
     * Constructor Creates a file system based on a string URL for the jar.
     * 
     * @param URLContext
     *                string - String URL context
     * @throws InstallException
     *                 - Thrown if there's a problem obtaining a valid
     *                 JarFile from the given URL
     */
    public JarFS(final String URLContext) throws InstallException {
        this(JarFS.getJarFileFromContext(URLContext));
    }

    /**
     * Constructor Creates a file system based on a jar represented by a
     * file JarURLConnection URL.
     * 
     * @param url
     *                URL connection to the source jar.
     * @throws InstallException
     *                 - Thrown if there's a problem obtaining a valid
     *                 JarFile from the given URL
     */
    public JarFS(final URL url) throws InstallException {
        this(JarFS.getJarFileFromURL(url));
    }

    /**
     * The URL must be a jar: URL, because its connection is cast to JarURLConnection.
     */
    private static JarFile getJarFileFromURL(final URL url) throws InstallException {

        JarURLConnection jarConnection = null;
        try {
            jarConnection = (JarURLConnection) url.openConnection();
            return jarConnection.getJarFile();
        } catch (IOException ex) {
            throw new InstallException("Can't open jar file " + url, ex);
        }

    }

    /**
     * Constructor Creates a file system based on a jar represented by a file
     * 
     * @param file
     *                the jar for this file system
     * @throws InstallException
     *                 - Thrown if there's a problem obtaining a valid
     *                 JarFile from the file given.
     */
    public JarFS(final File file) throws InstallException {
        this(BUILD_JAR_URL_PREFIX + file.getPath() + BUILD_JAR_URL_POSTFIX);
    }

    /**
     * Obtains and returns a jar file according to the context received.
     * 
     * @param URLContext
     *                String Url context where to find a jar file
     * @return JarFile jar file obtained from the context provided
     * @throws InstallException
     *                 Thrown if there's any issue manipulating the source
     *                 for the jar file
     */
    private static JarFile getJarFileFromContext(final String URLContext) throws InstallException {
        // URL parsing, opening the connection and fetching the jar each fail with their own
        // message.
        URL url = null;
        JarURLConnection jarConnection = null;

        try {
            url = new URL(URLContext);
        } catch (MalformedURLException ex) {
            throw new InstallException("Can't find jar file " + URLContext, ex);
        }

        try {
            jarConnection = (JarURLConnection) url.openConnection();
        } catch (IOException ex2) {
            throw new InstallException("Can't open jar file " + URLContext, ex2);
        }

        try {
            return jarConnection.getJarFile();
        } catch (IOException ex3) {
            throw new InstallException("Can't return a JarFile URL " + url, ex3);
        }
    }

    /**
     * Adds an entry into the jar file tree structure
     * 
     * @param jarEntry
     *                entry to be added
     */
    public void addEntry(final JarEntry jarEntry) {
        // Files each hang off their parent directory node, and directories are also registered in
        // theDirectories under their full path.
        String name = jarEntry.getName();
        String parentName = null;
        String nodeName = null;
        JarTreeNode node = null;
        JarTreeNode parent = null;

        if (jarEntry.isDirectory()) {
            // Directory entry names end in '/', e.g. "conf/sub/" gives dirName "conf/sub".
            String dirName = name.substring(0, name.lastIndexOf('/'));
            // A folder already added for files listed before its own entry keeps them.
            if (theDirectories.containsKey(dirName)) {
                return;
            }
            if (dirName.lastIndexOf('/') == -1) {
                parentName = ROOT;
                nodeName = dirName;
            } else {
                // For "conf/sub", the parent is "conf" and the node name is "sub". A single-level
                // directory such as "conf" goes under ROOT.
                parentName = dirName.substring(0, dirName.lastIndexOf('/'));
                nodeName = dirName.substring(parentName.length() + 1);
            }

            node = new JarDirectory(nodeName, jarEntry);
            theDirectories.put(dirName, node);
        } else {

            // For a file, "conf/a.xml" gives parent "conf" and name "a.xml", while "README" goes
            // under ROOT.
            if (name.indexOf('/') == -1) {
                // root
                parentName = ROOT;
                nodeName = name;
            } else {
                parentName = name.substring(0, name.lastIndexOf('/'));
                nodeName = name.substring(parentName.length() + 1);
            }

            node = new JarItem(nodeName, jarEntry);
        }

        parent = theDirectories.get(parentName);

        // A parent that has not been registered yet (a jar written without folder entries) is
        // added as a folder entry of its own, linked under its parents in turn.
        if (parent == null) {
            addEntry(new JarEntry(parentName + "/"));
            parent = theDirectories.get(parentName);
        }

        // addNode links the node only if the parent allows children.
        parent.addNode(node);
    }

    /**
     * Returns the item present at a particular entry/location within the jar
     * file tree structure.
     * 
     * @param name
     *                jar entry name/location to look for
     * @return Map JarTreeNode directory present in the location/entry given
     */
    public Map<String, JarTreeNode> getDirectory(final String name) {
        // name must be a registered directory path ("/" or one with no trailing slash); an unknown
        // name throws NullPointerException. The returned map is the live child map.
        return theDirectories.get(name).children();
    }

    /**
     * Returns the entry present in a particular location.
     * 
     * @param location
     *                entry location to search for
     * @return JarEntry jar entry found for the location given
     */
    public JarEntry getEntry(final String location) {
        // The location is split at the last '/', e.g. "conf/a.xml" gives parent "conf" and item
        // "a.xml". An unknown parent or item throws NullPointerException.
        JarEntry jarEntry;

        int offset = location.lastIndexOf('/');
        String parentName = null;
        String itemName = null;

        if (offset == -1) {
            parentName = ROOT;
            itemName = location;
        } else {
            parentName = location.substring(0, offset);
            itemName = location.substring(offset + 1);
        }

        JarTreeNode parent = theDirectories.get(parentName);
        JarTreeNode entryNode = parent.getChild(itemName);

        jarEntry = entryNode.getJarEntry();

        return jarEntry;
    }

    /**
     * Returns an InputStream from the desired entry name
     * 
     * @param location
     *                entry name/location where the InputStream is
     * @return InputStream InputStream from the location given or null if
     *         it can't be opened
     */
    public InputStream getInputStream(final String location) {

        // Callers must handle null, which is returned both here and when the entry cannot be read.
        if (theJarFile == null) {
            return null;
        }

        try {
            JarEntry jarEntry = getEntry(location);
            return theJarFile.getInputStream(jarEntry);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * remove file or dir can wildcard the end, e.g. dir/conf/*.
     * 
     * @param fileLocation
     *                file location to remove
     */
    public void rm(final String fileLocation) {

        int index = fileLocation.lastIndexOf('/');
        String baseDir = (index == -1) ? ROOT : fileLocation.substring(0, index);
        String fileName = fileLocation.substring(index + 1, fileLocation.length());

        JarTreeNode node = theDirectories.get(baseDir);

        if (node == null) {
            System.out.println("rm: failed to find base directory - " + baseDir);
            return;
        }

        // A wildcard must be the first character. Only that first character is dropped, so "*.xml"
        // matches names ending in ".xml" and "*" matches everything.
        if (fileName.indexOf('*') > -1) {
            String suffix = fileName.substring(1, fileName.length());
            // The children are copied first because removing entries while iterating the live map
            // would throw ConcurrentModificationException.
            List<JarTreeNode> childNodes = new ArrayList<JarTreeNode>(node.children().values());
            for (JarTreeNode childNode : childNodes) {
                if (childNode.getName().endsWith(suffix)) {
                    node.removeChild(childNode.getName());
                }
            }
        } else {
            node.removeChild(fileName);
        }
    }

    /**
     * Removes a directory within the actual jar.
     * 
     * @param dirLocation
     *                diretory location to remove
     */
    public void unlink(final String dirLocation) {

        // An unknown path is ignored. Otherwise the node is detached from its parent and dropped
        // from the directory map.
        JarTreeNode node = theDirectories.get(dirLocation);

        if (node != null) {
            JarTreeNode parent = node.getParent();
            parent.removeChild(node.getName());
            theDirectories.remove(dirLocation);
        }
    }

    /**
     * Estimates the space needed to deploy the given module into the
     * destination.
     * 
     * @param dirName
     *                String to store the directory name
     * @return long to store results
     */
    public long du(final String dirName) {
        // Sums the uncompressed entry sizes, recursing into subdirectories; directory entries add
        // nothing themselves.
        long size = 0;

        Map<String, JarTreeNode> directory = getDirectory(dirName);
        Iterator<String> i = directory.keySet().iterator();
        while (i.hasNext()) {
            JarTreeNode node = directory.get(i.next());
            JarEntry jarEntry = node.getJarEntry();

            if (node.getAllowsChildren()) {
                if (dirName.equals(ROOT)) {
                    size += JarFS.this.du(node.getName());
                } else {
                    size += JarFS.this.du(dirName + "/" + node.getName());
                }
            } else {
                size += jarEntry.getSize();
            }

        }
        return size;
    }

    /**
     * Returns the number of entries present in the Jar file
     * 
     * @return long number of entries present for the jar file
     */
    public long jarFileCount() {
        // Counts every entry in the jar, directories included, by walking the full enumeration.
        long count = 0;

        Enumeration<JarEntry> em = theJarFile.entries();
        while (em.hasMoreElements()) {
            count++;
            em.nextElement();
        }

        return count;
    }

    /**
     * Gets the jar name for this file system
     * 
     * @return String jar file name for this jar file
     */
    public String getJarName() {
        return theJarFile.getName();
    }

    /**
     * Returns the Manifest present in the jar
     * 
     * @return Manifest Manifest object for this jar file
     * @throws InstallException
     *                 Thrown if the manifest can't be opened
     */
    public Manifest getManifest() throws InstallException {
        try {
            return theJarFile.getManifest();
        } catch (IOException ex) {
            throw new InstallException("Can't open manifest", ex);
        }
    }

    /**
     * Unzips the desired entries into a folder in actual disk.
     * 
     * @param sourceDir
     *                source directory to unzip
     * @param destinationDir
     *                destination directory where desired entries to unzip
     *                will be stored
     * @throws InstallException
     *                 Thrown if there's any system error when saving
     *                 entries into the disk
     */
    public void unzip(final String sourceDir, String destinationDir) throws InstallException {

        // Looking up the source first means an unknown source fails before anything is created on
        // disk.
        Map<String, JarTreeNode> source = getDirectory(sourceDir);
        File diskDirectory = new File(destinationDir);
        createDiskDirectory(diskDirectory);

        // A trailing '/' is added unless the destination is blank, e.g. "out" plus "conf" becomes
        // "out/conf".
        if ((destinationDir.trim().length() > 0) && !destinationDir.endsWith("/")) {
            destinationDir = destinationDir + "/";
        }

        Iterator<String> i = source.keySet().iterator();
        while (i.hasNext()) {
            JarTreeNode node = source.get(i.next());
            // Every target is checked before it is written or recursed into, so entry names such
            // as "../x" cannot land outside the destination.
            checkWithinDirectory(diskDirectory, destinationDir + node.getName());
            if (node.getAllowsChildren()) {
                // Children of the root are keyed without a leading slash, so their bare name is
                // the lookup path.
                if (sourceDir.equals(ROOT)) {
                    unzip(node.getName(), destinationDir + node.getName());
                } else {
                    unzip(sourceDir + "/" + node.getName(), destinationDir + node.getName());
                }
            } else {
                // For the root this builds "//name". getEntry splits at the last '/', giving
                // parent "/" and item "name", so the lookup still resolves.
                InputStream entryStream = getInputStream(sourceDir + "/" + node.getName());
                try {
                    createDiskFile(entryStream, destinationDir + node.getName());
                } finally {
                    InstallUtils.close(entryStream);
                }
            }
        }
    }

    /**
     * Ensures that a path resolves to a location inside the given directory.
     * 
     * @param directory
     *                directory the path must stay within
     * @param path
     *                path to check
     * @throws InstallException
     *                 Thrown if the path resolves outside the directory or
     *                 cannot be resolved
     */
    private static void checkWithinDirectory(final File directory, final String path) throws InstallException {
        // Canonical paths resolve ".." and symbolic links before comparing.
        try {
            final String base = directory.getCanonicalPath();
            // The trailing separator keeps a sibling such as /opt/app2 from passing as inside
            // /opt/app.
            final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            final String target = new File(path).getCanonicalPath();
            if (!target.startsWith(prefix)) {
                throw new InstallException("Entry " + path + " is outside of " + base);
            }
        } catch (IOException ex) {
            throw new InstallException("Unable to resolve " + path, ex);
        }
    }

    /**
     * Creates a file from an InputStream into the disk.
     * 
     * @param inputStream
     *                InputStream containing the desired data to store into
     *                disk
     * @param destinationFile
     *                Path and name for the desired file. The path portion
     *                of the String must be an existing folder
     * @throws InstallException
     *                 Thrown if it's not possible to create the desired
     *                 file into the disk, or it's not possible to open
     *                 input stream into a buffer or if there's an IO error
     */
    private void createDiskFile(final InputStream inputStream, final String destinationFile) throws InstallException {
        // Prints each extracted path to standard output.
        System.out.println(destinationFile);
        File destFile = new File(destinationFile);
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            fos = new FileOutputStream(destFile);
            bos = new BufferedOutputStream(fos);
        } catch (Exception ex) {

            InstallUtils.close(bos);
            InstallUtils.close(fos);

            throw new InstallException("Unable to open file " + destFile.getAbsolutePath() + " for output");
        }

        try {
            int fileByte = 0;
            // The data is copied in 1024-byte chunks until read returns -1.
            byte[] byteArray = new byte[1024];
            while (fileByte != -1) {
                fileByte = inputStream.read(byteArray);
                if (fileByte != -1) {
                    bos.write(byteArray, 0, fileByte);
                }
            }
            bos.flush();
        } catch (IOException ex) {
            throw new InstallException("Error creating file " + destFile.getAbsolutePath() + ex.getMessage());
        } finally {
            // Closing the buffered stream also closes the file stream beneath it. The input stream
            // is not closed here.
            InstallUtils.close(bos);
        }
    }

    /**
     * Creates a directory where specified
     * 
     * @param directory
     *                desired directory to create
     * @throws InstallException
     *                 Thrown if there's any IO error handling directories
     */
    private void createDiskDirectory(final File directory) throws InstallException {

        // An existing directory is reused, but a plain file at the same path is an error.
        if (directory.isDirectory()) {
            return;
        } else if (directory.exists()) {
            throw new InstallException(
                    "Directory " + directory + " already exists as a file");
        }

        try {
            if (!directory.mkdirs() && !directory.isDirectory()) {
                throw new InstallException("Unable to create system directory " + directory.getAbsolutePath());
            }
        } catch (SecurityException ex) {
            throw new InstallException("Unable to create system directory "
                    + directory.getAbsolutePath() + " : " + ex.getMessage());
        }
    }

    /**
     * Closes the underlying jar file
     * 
     * @throws IOException
     *                 Thrown if there's any IO error when closing the jar
     *                 file.
     */
    public void close() throws IOException {
        // Streams obtained from getInputStream cannot be read after this.
        theJarFile.close();
    }

}
