/*
 * Tree node for a file inside a jar; isLeaf always returns true.
 */
package com.dortaria.diffusion.installer.jarfs;

import java.util.jar.JarEntry;

public class JarItem extends JarTreeNode {

    public JarItem(final String name, final JarEntry jarEntry) {
        super(name, jarEntry);
    }

    public boolean isLeaf() {
        return true;
    }
}
