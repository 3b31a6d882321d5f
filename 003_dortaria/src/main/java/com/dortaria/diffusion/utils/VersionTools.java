/*
 * Parses release strings such as "4.2.0_7" into major, minor, build and an optional dev level,
 * then compares, hashes and prints them. The no-argument constructor reads the release string from
 * internal properties and swallows any PropertyException, so fields set before a failure keep
 * their values and the rest stay zero. compareTo and equals check the same four fields, so they
 * agree.
 */
package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.api.PropertyException;
import com.dortaria.diffusion.properties.InternalProperties;

public class VersionTools implements Comparable<VersionTools> {
    private int major;

    private int minor;

    private int build;

    private int dev;

    /**
     * Parse the InternalProperties.getReleaseString() for the version.
     */
    public VersionTools() {
        try {
            parse(InternalProperties.getReleaseString());
        } catch (PropertyException ignore) {
        }
    }

    /**
     * Parse the release string for the version.
     *
     * @param releaseString to parse e.g 4.2.0_7
     * @throws PropertyException if the string cannot be parsed
     */
    public VersionTools(String releaseString) throws PropertyException {
        parse(releaseString);
    }

    private void parse(String releaseString) throws PropertyException {
        String[] split = releaseString.split("\\.");
        if (split.length != 3) {
            throw new PropertyException("Unparseable release version: " + releaseString);
        }
        try {
            major = Integer.valueOf(split[0]);
            minor = Integer.valueOf(split[1]);
            // For "4.2.0_7", split[2] is "0_7", giving build 0 and dev 7; "4.2.0" has no
            // underscore and gives dev 0. Anything after a second underscore is ignored.
            String[] buildSplit = split[2].split("_");
            build = Integer.parseInt(buildSplit[0]);
            if (buildSplit.length > 1) {
                dev = Integer.parseInt(buildSplit[1]);
            } else {
                dev = 0; // Developer build level.
            }
        } catch (NumberFormatException ex) {
            throw new PropertyException("Unable to parse release version: " + releaseString, ex);
        }
    }

    @Override
    public int compareTo(VersionTools other) {
        // Fields are checked from most to least significant and the first difference decides, so
        // 4.10.0 sorts after 4.9.5.
        if (major > other.major) {
            return 1;
        }
        if (major < other.major) {
            return -1;
        }
        if (minor > other.minor) {
            return 1;
        }
        if (minor < other.minor) {
            return -1;
        }
        if (build > other.build) {
            return 1;
        }
        if (build < other.build) {
            return -1;
        }
        if (dev > other.dev) {
            return 1;
        }
        if (dev < other.dev) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof VersionTools)) {
            return false;
        }

        final VersionTools other = (VersionTools)obj;

        return (major == other.major && minor == other.minor && build == other.build && dev == other.dev);
    }

    @Override
    public String toString() {
        String release = major + "." + minor + "." + build;
        // A dev level of 0 is left out, so parsing "4.2.0_0" prints "4.2.0", and that string
        // parses back to an equal version.
        if (dev > 0) {
            release += "_" + dev;
        }
        return release;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * 17 + major;
        result = 31 * result + minor;
        result = 31 * result + build;
        result = 31 * result + dev;
        return result;
    }
}
