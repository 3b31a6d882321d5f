package com.dortaria.diffusion.webserver.services.fileservice.aliases;

import com.dortaria.diffusion.DiffusionException;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * HTTPAlias encapsulates an alias entry from an aliases file. The alias pattern
 * is a Java regular expression; the first match within a request is replaced
 * by the alias destination.
 */
public final class HTTPAlias {

    private final Pattern theAliasPattern;
    private final File theDestination;
    private final String theDestinationStr;

    /**
     * Constructor used to build up an alias pattern.
     *
     * @param aliasPattern
     *            Regex expression that represents the possible values of a
     *            path.
     * @param alias
     *            the aliased directory. If it starts with "." it is resolved
     *            against the virtual host directory.
     * @param virtualHostDirectory
     *            the virtual host document root directory
     * @throws DiffusionException
     *             If the pattern is invalid or the alias based location does
     *             not exist.
     */
    public HTTPAlias(String aliasPattern, String alias, String virtualHostDirectory) throws DiffusionException {
        theAliasPattern = compile(aliasPattern);
        // A destination starting with "." is resolved against the virtual host directory, e.g.
        // "./static" under "/srv/site" gives "/srv/site/./static". Any other value is used as
        // given.
        theDestination = (alias.startsWith(".")) ? new File(virtualHostDirectory, alias) : new File(alias);
        if (!theDestination.exists()) {
            throw new DiffusionException(String.format("Alias location '%s' does not exist", theDestination));
        }

        // Directories get a trailing separator so the rest of the path follows on. With pattern
        // "^/docs/" and directory "/srv/d", the path "/docs/a.html" becomes "/srv/d/a.html".
        final String aliasDirStr = (theDestination.isDirectory()) ? theDestination.toString() + File.separatorChar : theDestination.toString();
        // Quoted so that "$" or "\" in a file path are copied literally and not read as group
        // references.
        theDestinationStr = Matcher.quoteReplacement(aliasDirStr);
    }

    /**
     * Compile the String representation of our pattern into our Pattern.
     *
     * @param pattern
     *            the input regular expression
     * @return the compiled Pattern.
     * @throws DiffusionException
     *             if the pattern failed to compile.
     */
    private Pattern compile(String pattern) throws DiffusionException {
        Pattern result = null;
        try {
            result = Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            throw new DiffusionException("Invalid Regex pattern [" + pattern + "]");
        }
        return result;
    }

    /**
     * Does path match the alias pattern?
     *
     * @param path
     *          the input path
     * @return true if the path matches the pattern.
     */
    public boolean matches(String path) {
        // find() rather than matches(), so an unanchored pattern matches anywhere in the path.
        return theAliasPattern.matcher(path).find();
    }

    /**
     * For a given request, process it and return a resolved filename.
     *
     * @param path
     *          the input path
     * @return a resolved filename for the request, null if the request does not
     *         match the alias pattern. If the destination was a file then the expanded
     *         output is just that file, if however the destination represented a directory
     *         then the output will represent a file within that directory.
     */
    public String process(String path) {
        String result = null;
        final Matcher matcher = theAliasPattern.matcher(path);
        if (matcher.find()) {
            // Only the first match is replaced; text before and after it is kept.
            result = matcher.replaceFirst(theDestinationStr);
        }

        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format("\"%s\" => %s", theAliasPattern, theDestination);
    }

}
