package com.dortaria.diffusion.timeout;

/**
 * An item that may be cancelled.
 */
public interface Cancellable {

    /**
     * A Cancellable that does not do anything.
     */
    public static final Cancellable NONE = new Cancellable() {
        /**  Do nothing */
        @Override
        public void cancel() {
        }
    };

    /**
     * Cancel this item.
     */
    void cancel();

}
