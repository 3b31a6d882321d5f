/*
 * Tree node for a jar folder; isLeaf always returns false.
 */
package com.dortaria.diffusion.installer.jarfs;

import java.util.jar.JarEntry;

public class JarDirectory extends JarTreeNode {

    public JarDirectory(final String name, final JarEntry jarEntry) {
        super(name, jarEntry);
    }

    public boolean isLeaf() {
        return false;
    }

}
