package com.dortaria.diffusion.multiplexer;

/**
 * This class exists as a top level class such that {@link MultiplexerClient}'s with priority messaging queues can set
 * the thread priority in a consistent manner. {@link MultiplexerEvent}'s will also be able to call this to manage
 * their priority.
 */
public final class MultiplexerCallerPriority {

  /**
   * Each thread starts at STANDARD and keeps its own value.
   */
  private static final ThreadLocal<Priority> CALLER_HIGH_PRIORITY = new ThreadLocal<Priority>() {
    @Override
    protected Priority initialValue() {
      return Priority.STANDARD;
    }
  };

  private MultiplexerCallerPriority() {
  }

  /**
   * @return the current calling priority
   */
  public static Priority get() {
    return CALLER_HIGH_PRIORITY.get();
  }

  /**
   * Sets the caller priority.
   *
   * @param priority of the caller.
   */
  public static void set(Priority priority) {
    // The value stays on this thread until set again; it does not reset after a call, so a caller
    // setting HIGH must restore it.
    CALLER_HIGH_PRIORITY.set(priority);
  }

  /**
   * Enum for priorities of {@link MultiplexerClient}'s and {@link MultiplexerEvent}'s.
   */
  public enum Priority {
    /** The caller has high priority and should be treated as more important than the standard tasks. */
    HIGH,
    /** The caller has standard priority (default). */
    STANDARD
  }
}
