package com.dortaria.diffusion.base.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

/**
 * Base class for the GUI frame window.
 * 
 */
public abstract class BaseFrame extends JFrame implements BaseEventListener {
    private static final long serialVersionUID = 1L;

    /** Controller used by this frame. */
    private BaseController theController;

    /**
     * Constructor.
     * 
     * @param ctrl
     *            the controller for this frame.
     */
    public BaseFrame(BaseController ctrl) {
        // ctrl must not be null, because it is used at once.
        theController = ctrl;
        theController.setFrame(this);
        theController.addListener(this);
        setDefaultWindowActions();
        this.setIconImage(BaseUtils.loadImage("Logo16.gif"));

        // Try to use the system LF if possible; otherwise keep the default
        String nativeLF = UIManager.getSystemLookAndFeelClassName();
        try {
            // This changes the look and feel for the whole application, not only this frame. Any
            // of the four caught failures leaves the current look and feel in place.
            UIManager.setLookAndFeel(nativeLF);
        } catch (InstantiationException e) {
        } catch (ClassNotFoundException e) {
        } catch (UnsupportedLookAndFeelException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * Sets default window actions for close events.
     */
    public void setDefaultWindowActions() {
        // Set standard behaviour when window is closed
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Subclasses may override just this routine to customise the actions
        // if necessary.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                // On close, listeners run before the default close operation, so closeFrame is
                // called before DISPOSE_ON_CLOSE disposes the frame.
                closeFrame();
            }
        });
    }

    /**
     * Gets the controller for this frame.
     * 
     * @return the controller for this frame
     */
    public BaseController getController() {
        return theController;
    }

    /**
     * Invoked when an event is signalled for this frame.
     * 
     * @param evt
     *            the event that occurred
     */
    @Override
    public abstract void handleEvent(BaseEvent evt);

    /**
     * Provides a safe way to close this window and release any acquired
     * resources.
     */
    public abstract void closeFrame();
}
