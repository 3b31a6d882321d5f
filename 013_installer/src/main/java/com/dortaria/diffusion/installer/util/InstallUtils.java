package com.dortaria.diffusion.installer.util;

import com.dortaria.diffusion.installer.InstallController;
import com.dortaria.diffusion.installer.InstallException;
import com.dortaria.diffusion.installer.jarfs.JarFS;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.ImageIcon;

/** Useful methods */
public abstract class InstallUtils {
    private static final String RESOURCE_BASE = "com/dortaria/diffusion/installer/images/";

    private static final String UTF8 = "UTF-8";
    /**
     * The one reader of every prompt's reply, so that lines typed ahead are kept for the next prompt.
     */
    private static BufferedReader consoleReader;

    /**
     * Test whether the file name is a distribution file.
     * @param fileName the name of the file to test.
     * @return true if the filename is a distribution jar file.
     */
    public static boolean isInstallFile(String fileName) {
        // Case is ignored, so "Diffusion.JAR" matches but "my-diffusion.jar" does not.
        String name = fileName.toLowerCase();
        return name.startsWith("diffusion") && name.endsWith(".jar");
    }

    /**
     * read one line of user input from the console
     * @param prompt  the prompt to print
     * @return  the user input
     * @throws InstallException if input or output fails
     */
    public static String getInput(String prompt) throws InstallException {
        System.out.print(prompt);
        System.out.flush();
        try {
            if(consoleReader == null) {
                consoleReader = new BufferedReader(new InputStreamReader(System.in, UTF8));
            }
            String result = consoleReader.readLine();
            return result;
        } catch(IOException ex) {
            throw new InstallException(ex.toString());
        }
    }

    /**
     * read one line of user input from the console, offering a default
     * value which can be selected by a CR.
     * @param prompt the prompt to print
     * @param value  the default value
     * @return  the user input
     * @throws InstallException if input or output fails
     */
    public static String getInputWithDefaultValue(String prompt, String value) throws InstallException {
        if(InstallController.useDefaults()) {
            return value;
        }
        System.out.print(prompt + " [" + value + "] ");
        System.out.flush();
        try {
            if(consoleReader == null) {
                consoleReader = new BufferedReader(new InputStreamReader(System.in, UTF8));
            }
            String result = consoleReader.readLine();
            // An empty line selects the default. Any other reply, including null at end of input,
            // is returned as is.
            if(!"".equals(result)) {
                return result;
            }
            else {
                return value;
            }
        } catch(IOException ex) {
            throw new InstallException(ex.toString());
        }
    }

    /**
     * Ask a yes/no question, accepting a single character or full word reply
     * @param prompt the question
     * @param value the default reply
     * @return true if the reply is yes
     * @throws InstallException if an error occurs
     */
    public static boolean askYesNoWithDefaultValue(String prompt, String value) throws InstallException {
        String answer = getInputWithDefaultValue(prompt, value);
        if(answer == null) {
            throw new InstallException("No reply available for: " + prompt);
        }
        answer = answer.toUpperCase();
        if(answer.equals("N") || answer.equals("NO")) {
            return false;
        }
        else if(answer.equals("Y") || answer.equals("YES")) {
            return true;
        }
        else {
            // Any other reply asks again with the same prompt and default.
            return askYesNoWithDefaultValue(prompt, value);
        }
    }

    /**
     * Create a directory and all ancestors if they don't already exist
     * @param directory the directory to create
     * @throws InstallException if creation is not allowed
     */
    public static void createDirectory(File directory) throws InstallException {
        // An existing directory is left alone, but a plain file with that name is an error.
        if(directory.isDirectory()) {
            return;
        }
        else if(directory.exists()) {
            throw new InstallException("Diffusion directory " + directory + " already exists as a file");
        }
        else {
            try {
                if(!directory.mkdirs() && !directory.isDirectory()) {
                    throw new InstallException("Unable to create system directory " + directory.getAbsolutePath());
                }
            } catch(SecurityException ex) {
                throw new InstallException("Unable to create system directory " + directory.getAbsolutePath() + " : " + ex.getMessage());
            }
        }
    }

    /**
     * Copy a file
     * @param fromFile  the file to be copied
     * @param toFile the target file
     * @throws InstallException if the target name is invalid or the copy fails
     */
    public static void copyFile(File fromFile, File toFile) throws InstallException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fromFile);
        } catch(FileNotFoundException ex) {
        	close(fis);
            throw new InstallException("Unable to open file " + fromFile.getAbsolutePath());
        } catch(SecurityException ex) {
        	close(fis);
            throw new InstallException("Unable to access file " + fromFile.getAbsolutePath() + " - " + ex.getMessage());
        }
        // Missing parent directories of the target are created before it is opened.
        File parentDir = new File(toFile.getParent());
        FileOutputStream fos = null;
        try {
            parentDir.mkdirs();
        } catch(SecurityException ex) {
        	close(fis);
            throw new InstallException("Unable to create directory " + parentDir.getAbsolutePath());
        }

        try {
            // An existing target is overwritten.
            fos = new FileOutputStream(toFile);
        } catch(Exception ex) {
        	close(fis);
        	close(fos);
            throw new InstallException("Unable to open file " + toFile.getAbsolutePath() + " for output");
        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        try {
            int fileByte = 0;
            byte byteArray[] = new byte[1024];
            while(fileByte != -1) {
                fileByte = bis.read(byteArray);
                if(fileByte != -1) {
                    bos.write(byteArray, 0, fileByte);
                }
            }
            // Flushing here lets a write failure be reported, because close() ignores errors.
            bos.flush();
        } catch(IOException ex) {
            throw new InstallException("Failure copying " + fromFile + " to " + toFile + " - " + ex.getMessage());
        } finally {
        	// Closing the wrapped streams again is harmless, since close() skips nulls and ignores
        	// errors.
        	close(bos);
        	close(bis);
        	close(fis);
        	close(fos);
        }
    }

    /**
     * Load an image from the resources
     * @param imageName name of the image
     * @return the image
     */
    public static Image loadInstallImage(String imageName) {
        // Names are resolved by the system class loader below RESOURCE_BASE, e.g.
        // "ProductLogo16.png".
        URL url = ClassLoader.getSystemResource(RESOURCE_BASE + imageName);
        final Image image = new ImageIcon(url).getImage();
        return image;
    }

    public static ImageIcon loadInstallImageIcon(String iconName) {
        URL url = ClassLoader.getSystemResource(RESOURCE_BASE + iconName);
        return new ImageIcon(url);
    }

    /**
     * Look for an install file in the current directory, or failing that in
     * the directory holding the installer jar.
     * @return the name of the install file, or null if none is found
     */
    public static String lookForInstallFile() {
        File[] installFiles = lookForInstallFiles();
        if(installFiles.length == 0) {
            return null;
        }
        else {
            // When several files match, the first one listed is used. listFiles gives no set
            // order.
            return installFiles[0].getName();
        }
    }

    /**
     * Look for potential install files in the current directory, or failing
     * that in the directory holding the installer jar.
     * @return files which look like install files
     */
    public static File[] lookForInstallFiles() {
        File[] result = new File(".").listFiles(new InstallFileFilter());
        if(result.length > 0) {
            return result;
        }
        else {
            // look in the same directory as the jar file for the install jar.
        	try {
	            // The code source location is URL-encoded, e.g. a space appears as "%20", so it is
	            // decoded as a URI (where "+" stays "+") before use as a file path.
	            File installDir = new File(getJarPath().toURI()).getParentFile();
	            return installDir.listFiles(new InstallFileFilter());
        	} catch (URISyntaxException ex) {
        		// The class loader gives a well-formed location, so this is not expected to happen.
        		throw new Error(ex.toString(), ex);
        	}
        }
    }

    private static URL getJarPath() {
        return InstallUtils.class.getProtectionDomain().getCodeSource().getLocation();
    }
    
    /**
     * Look for potential licence files in the current directory.
     * @return files which look like licence files
     */
    public static File[] lookForLicenseFile() {
        File currentDirectory = new File(".");
        return currentDirectory.listFiles(new LicenseFileFilter());
    }

    /**
     * @param file the file to convert
     * @return the JAR url for the file
     */
    public static URL toJarURL(File file) {
        try {
            // For /opt/d.jar this gives "jar:file:/opt/d.jar!/", the root inside the archive.
            return new URL(String.format("jar:%s!/", file.toURI().toURL()));
        } catch(MalformedURLException ex) {
            throw new Error(ex);
        }
    }

    /**
     * Initialise a JarFS virtual file system based on the specified file.
     * @param file a distribution jar file
     * @throws InstallException if the file can't be opened
     */
    public static void loadJarFileSystem(File file) throws InstallException {
        String jarURL = InstallUtils.toJarURL(file).toString();
        InstallController.setJarFileSystem(new JarFS(jarURL));
    }

    /**
     * Make all shell scripts found in the specified directory executable
     * @param directory the directory holding the scripts
     */
    public static void makeScriptsExecutable(File directory) {
        File[] files = directory.listFiles(new ShellFileFilter());
        // listFiles gives null when the path is not a readable directory. Nothing is changed or
        // printed then.
        if(files != null) {
            for(File file : files) {
                // This sets only the owner's execute permission, and the result is not checked.
                file.setExecutable(true);
            }
            System.out.println("Changed shell scripts to executable [" + directory.getName() + "]");
        }
    }

    /**
     * Add a publisher to the server configuration
     * @param label the publisher label
     * @param baseDir  the unpack base directory
     * @param configXml  the publisher configuration file
     */
    public static void addPublisher(String label, File baseDir, File configXml) {
    	BufferedReader cfgReader = null;
    	BufferedReader reader = null;
    	PrintWriter writer = null;
        try {
            final File f = new File(baseDir, "etc/Publishers.xml");
            if(f.exists()) {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), UTF8));
                // The publisher configuration path is taken relative to baseDir.
                cfgReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(baseDir, configXml.getPath())), UTF8));
                // Output goes to a temporary file and is copied over Publishers.xml only after all
                // lines are written, so a failure part way leaves the original unchanged.
                final File tmpFile = File.createTempFile("diffusion_install", null);
                writer = new PrintWriter(tmpFile, UTF8);
                String line;
                while((line = reader.readLine()) != null) {
                    // Only a line exactly equal to the closing tag matches. Leading spaces or
                    // other text on that line prevent the insert. The configuration lines are
                    // placed just before the tag.
                    if(line.equals("</publishers>")) {
                        String tmp;
                        while((tmp = cfgReader.readLine()) != null) {
                            writer.println(tmp);
                        }
                        writer.println(line);
                    }
                    else {
                        writer.println(line);
                    }
                }
                // The writer must be closed before copying so all output reaches the temporary
                // file.
                writer.close();
                reader.close();
                cfgReader.close();
                copyFile(tmpFile, f);
                System.out.println("Added publisher " + label + " to Publishers.xml");
            }
            else {
                System.out.println("Can't find Publishers.xml!");
            }
        } catch(Exception ex) {
        	close(cfgReader);
        	close(reader);
        	close(writer);
            // Failures are printed, not thrown, so the caller carries on.
            ex.printStackTrace();
        }
    }

    /**
     * Close a piece of streamable IO
     * @param resource a resource to close
     */
    public static void close(Closeable resource) {
    	// Null is accepted so callers can close streams that were never opened.
    	if(resource == null) {
    		return;
    	}
    	
    	try {
			resource.close();
		} catch (Exception e) {
			// ignore
		}
    }
}
