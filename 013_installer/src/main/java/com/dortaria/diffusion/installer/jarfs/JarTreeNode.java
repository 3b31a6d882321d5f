/*
 * A node of the in-memory tree that JarFS builds from a jar's entries. Each node holds its own
 * name, its JarEntry (null for the root) and a map of children keyed by name. addNode links child
 * and parent both ways. Whether a node accepts children depends on its wrapped entry, not on its
 * subclass.
 */
package com.dortaria.diffusion.installer.jarfs;

import java.util.HashMap;
import java.util.jar.JarEntry;

public abstract class JarTreeNode {
    private JarTreeNode theParent = null;

    private HashMap<String, JarTreeNode> theChildren = new HashMap<String, JarTreeNode>();

    private String theName = null;

    private JarEntry theJarEntry = null;

    public JarTreeNode(final String name, final JarEntry jarEntry) {
        this.theName = name;
        this.theJarEntry = jarEntry;
    }

    public void addNode(final JarTreeNode child) {
        // A node whose entry is not a directory silently drops the child.
        if (getAllowsChildren()) {
            // A child with the same name replaces the earlier one.
            this.theChildren.put(child.getName(), child);
            child.setParent(this);
        }
    }

    public boolean getAllowsChildren() {
        // Only a node without an entry, such as the root JarFS creates, takes this branch.
        if (this.theJarEntry == null) {
            return true;
        } else {
            return this.theJarEntry.isDirectory();
        }
    }

    public JarTreeNode getRoot() {
        if (getParent() == null) {
            return this;
        } else {
            return getParent().getRoot();
        }
    }

    public String getName() {
        return this.theName;
    }

    @Override
    public String toString() {
        return getName();
    }

    private HashMap<String, JarTreeNode> getChildSet() {
        return this.theChildren;
    }

    private void setParent(final JarTreeNode parent) {
        this.theParent = parent;
    }

    public HashMap<String, JarTreeNode> children() {
        if (getAllowsChildren()) {
            return getChildSet();
        }

        // Leaves get a fresh empty map, so changes to it never reach the node.
        return new HashMap<String, JarTreeNode>();
    }

    public JarTreeNode getChild(final String name) {
        return getChildSet().get(name);
    }

    public int getChildCount() {
        return getChildSet().size();
    }

    public JarTreeNode getParent() {
        return this.theParent;
    }

    public JarEntry getJarEntry() {
        return this.theJarEntry;
    }

    public void removeChild(final String name) {
        // The removed child keeps its parent link, so getRoot on it still reaches this tree.
        getChildSet().remove(name);
    }
}
