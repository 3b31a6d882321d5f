package com.dortaria.diffusion.webserver.services.fileservice.aliases;

import com.dortaria.diffusion.DiffusionException;

import java.io.File;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * HTTP Alias to manipulate file paths.
 */
public final class HTTPAlias {
    
    private final Pattern theAliasPattern;
    private final File theDestination;
    private final Path theDestinationNormalisedPath;
    private final String theDestinationStr;
    
    /**
     * Constructor.
     * 
     * @param pattern regular expression matched against requests.
     * @param alias destination the matched part is replaced with.
     * @param virtualDirectory Virtual Host directory.
     * @throws DiffusionException if the pattern is invalid or the alias location does not exist
     */
    public HTTPAlias(String pattern, String alias, String virtualDirectory) 
        throws DiffusionException {
        try {
            theAliasPattern = Pattern.compile(pattern);
        } catch (PatternSyntaxException ex) {
            throw new DiffusionException("Invalid Regex pattern [" + pattern + "]");
        }
        
        // A destination starting with "." is resolved against the virtual host directory. Any
        // other value is used as given, so a relative one resolves against the process working
        // directory.
        theDestination =  alias.startsWith(".") 
            ? new File(virtualDirectory, alias) 
            : new File(alias);
        
        if (!theDestination.exists()) {
            throw new DiffusionException(String.format("Alias location '%s' does not exist", theDestination));
        }
        theDestinationNormalisedPath = theDestination.toPath().normalize();
        
        // Directories get a trailing separator, so the matched part is replaced by a path inside
        // the directory rather than joined onto its name.
        final String aliasDirStr = theDestination.isDirectory()
            ? theDestination.toString() + File.separatorChar
            : theDestination.toString();
        // Quoting stops '$' and '\' in the path, such as Windows separators, being read by
        // replaceFirst as group references or escapes.
        theDestinationStr = Matcher.quoteReplacement(aliasDirStr);
    }
    
    /**
     * Checks whether the alias will match the requested file.
     * 
     * @param request the HTTP request.
     * @return whether there is a match.
     */
    public boolean matches(String request) {
        // find() matches anywhere in the request, not the whole string. Anchor the pattern to
        // restrict it.
        return theAliasPattern.matcher(request).find();
    }
    
    /**
     * Replace the first matching part of the Client Request with the alias destination.
     * 
     * @param request file path.
     * @return the aliased file path, or null if the request does not match.
     */
    public String process(String request) {
        final Matcher matcher = theAliasPattern.matcher(request);
        if (matcher.find()) {
            // replaceFirst resets the matcher and searches again, so the find() above only chooses
            // between a replacement and null.
            return matcher.replaceFirst(theDestinationStr);
        }
        return null;
    }
    
    /**
     * @return the destination path.
     */
    public Path getRootPath() {
        return theDestinationNormalisedPath;
    }
    
    @Override
    public String toString() {
        return String.format("\"%s\" => %s", theAliasPattern, theDestination);
    }
}
