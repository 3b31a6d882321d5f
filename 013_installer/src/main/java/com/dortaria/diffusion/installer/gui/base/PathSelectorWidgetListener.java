package com.dortaria.diffusion.installer.gui.base;

/**
 * Call Back interface for call backs from PathSelectorWidget
 */

public interface PathSelectorWidgetListener {

    /**
     * Called by PathSelectorWidget after a path is selected or cleared
     */
    public void widgetActionPerformed();
}
