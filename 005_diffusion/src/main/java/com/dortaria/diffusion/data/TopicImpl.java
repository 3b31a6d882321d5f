package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.IdentifiedTopicNodeImpl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * Base topic holding the specification, metrics, and a state byte. The byte packs the lifecycle
 * TopicState in its low bits and two transient flags, removed (0x80) and view ready (0x40).
 */
public abstract class TopicImpl extends IdentifiedTopicNodeImpl implements Topic {

  private static final Logger LOG = I18nLogger.getLogger(TopicImpl.class);

  /**
   * Removal state.
   */
  private static final int TOPIC_REMOVED = 0x80;

  /**
   * Topic view ready.
   */
  private static final int TOPIC_VIEW_READY = 0x40;

  /**
   * Mask for the topic state, excluding the transient state bits.
   */
  private static final int TOPIC_STATE_MASK = ~(TOPIC_REMOVED | TOPIC_VIEW_READY);

  /**
   * The topic Specification.
   */
  private final InternalTopicSpecification<?> theSpecification;

  /**
   * The topic state.
   */
  @GuardedBy("writes guarded by lock()")
  private volatile byte theTopicState;

  /**
   * Whether this topic is a potential session root path.
   */
  @GuardedBy("writes coordianated by Topic Manager")
  private volatile boolean isPotentialSessionPath;

  /**
   * Topic metrics for this topic. It is never set to null (use NULL_TOPIC_METRICS instead).
   */
  @GuardedBy("lock()")
  private TopicMetrics metrics;

  /**
   * Constructor.
   *
   * @param path the topic path
   * @param context the Topic Context
   * @param topicId the id assigned to the topic.
   * @param initialState The initial state of the new topic.
   * @param specification The {@link TopicSpecification} to use for the topic.
   */
  protected TopicImpl(
      String path,
      TopicContext context,
      int topicId,
      TopicState initialState,
      InternalTopicSpecification<?> specification) {

    super(path, context, topicId);
    // Metrics start as the null object, not null. Until initialiseTopicMetrics runs,
    // replaceTopicMetrics does nothing, and onRemoved only touches the null metrics.
    metrics = TopicMetrics.NULL_TOPIC_METRICS;
    // initialState.toByte() must not use the two flag bits, because getTopicState masks them off.
    theTopicState = initialState.toByte();
    theSpecification = specification;
  }

  @Override
  public final TopicType getTopicType() {
    return theSpecification.getType();
  }

  @Override
  public InternalTopicSpecification<?> getTopicSpecification() {
    return theSpecification;
  }

  @Override
  public final boolean isPersistent() {
    return theSpecification.isPersistent();
  }

  /**
   * Marks the topic as removed.
   *
   * @return {@code true} if this method marked the topic as removed.
   */
  @Override
  public final boolean markRemoved() {
    return setStateBit(TOPIC_REMOVED);
  }

  /**
   * @return {@code true} if the topic has been removed.
   */
  @Override
  public final boolean isRemoved() {
    return getStateBit(TOPIC_REMOVED);
  }

  /**
   * Marks the topic as ready.
   *
   * @return {@code true} if this method marked the topic as ready.
   */
  protected final boolean markTopicViewReady() {
    return setStateBit(TOPIC_VIEW_READY);
  }

  /**
   * @return {@code true} if the topic view is ready for use.
   */
  public boolean isTopicViewReady() {
    return getStateBit(TOPIC_VIEW_READY);
  }

  /**
   * Sets a bit in the topic state bitfield.
   *
   * @param bitMask A mask identifying a single bit.
   * @return {@code true} if this method set the state bit.
   */
  private boolean setStateBit(int bitMask) {
    // Only the two transient flag bits may be passed; TopicState bits are changed through
    // setTopicState.
    assert (bitMask & TOPIC_STATE_MASK) == 0 : bitMask; // not a state bit!

    // Read-modify-write under the topic lock, so of two racing callers only one sees the bit as
    // newly set.
    synchronized (lock()) {
      byte oldState = theTopicState;
      theTopicState = (byte) (oldState | bitMask);
      // For example, state 0x01 with mask 0x80 becomes 0x81 and returns true; a second call leaves
      // 0x81 and returns false. This makes markRemoved report true exactly once.
      return (oldState & bitMask) == 0; // false => bit already set
    }
  }

  /**
   * Gets a bit in the topic state bitfield.
   *
   * @param bitMask A mask identifying a single bit.
   * @return the value of the requested state bit.
   */
  private boolean getStateBit(int bitMask) {
    assert (bitMask & TOPIC_STATE_MASK) == 0 : bitMask; // not a state bit!

    // no synchronisation required because we're only reading 8 bits
    // (writers are synchronised with acquire/release semantics and there are
    // only 8 bits to read)
    return (theTopicState & bitMask) != 0;
  }

  @Override
  public void onRemoved() {
    // Reset topic metrics and remove this topic from the previous ones
    TopicMetrics oldMetrics;
    // Swap to the null metrics under the lock, then decrement the old metrics after the lock is
    // released. Later replaceTopicMetrics calls see the null metrics and do nothing.
    synchronized (lock()) {
      oldMetrics = metrics;
      this.metrics = TopicMetrics.NULL_TOPIC_METRICS;
    }

    removeFromMetrics(oldMetrics);
  }

  @Override
  public boolean isReplicated() {
    return false;
  }

  /**
   * Masks off the flag bits, for example 0x81 reads as 0x01. Read without the lock, relying on the
   * volatile byte.
   */
  @Override
  @SuppressFBWarnings("MT_CORRECTNESS")
  public final TopicState getTopicState() {
    // strip any transient state
    return TopicState.fromByte((byte) (theTopicState & TOPIC_STATE_MASK));
  }

  protected final void setTopicState(TopicState state) {
    // Keeps the flag bits and replaces only the state bits. The lock is reentrant, so casState and
    // assertAndSetState can call this while already holding it.
    synchronized (lock()) {
      LOG.trace("{}: -> {}", this, state);
      // do not overwrite transient state
      theTopicState = (byte) ((theTopicState & ~TOPIC_STATE_MASK) | state.toByte());
    }
  }

  @Override
  public final boolean casState(TopicState expected, TopicState nextState) {
    synchronized (lock()) {
      // Compare and set happen under one lock, so no other state write can slip in between.
      if (expected == getTopicState()) {
        setTopicState(nextState);
        return true;
      }
      else {
        return false;
      }
    }
  }

  @Override
  public final void assertAndSetState(TopicState expected, TopicState nextState)
      throws IllegalStateException {

    synchronized (lock()) {
      TopicState actual = getTopicState();

      // A mismatch throws and leaves the state unchanged.
      if (expected != actual) {
        throw new IllegalStateException(
            "Expected state to be " + expected + " but was " + actual + " for " + this);
      }
      else {
        setTopicState(nextState);
      }
    }
  }

  @Override
  public void initialiseTopicMetrics(TopicMetrics newMetrics) {
    // Adds this topic to newMetrics; the current metrics are replaced without being decremented.
    synchronized (lock()) {
      this.metrics = newMetrics;
      addToMetrics(newMetrics);
    }
  }

  @Override
  public void replaceTopicMetrics(TopicMetrics newMetrics) {
    synchronized (lock()) {
      TopicMetrics replaced = this.metrics;
      // Null metrics mean the topic was removed or never initialised; the context is not updated
      // either.
      if (replaced == TopicMetrics.NULL_TOPIC_METRICS) {
        // topic is removed
        return;
      }

      this.metrics = newMetrics;
      getContext().setTopicMetrics(this, newMetrics);
      // Passes the overridable add and remove methods, so subclass accounting applies to the
      // change between the old and new metrics.
      replaced.applyToDifference(newMetrics, this::removeFromMetrics, this::addToMetrics);
    }
  }

  @Override
  public TopicMetrics getTopicMetrics() {
    synchronized (lock()) {
      return metrics;
    }
  }

  /**
   * Remove topic-related information from TopicMetrics.
   *
   * @param topicMetrics metrics to be updated.
   */
  protected void removeFromMetrics(TopicMetrics topicMetrics) {
    // Subclasses that override this must keep it paired with addToMetrics, so counts balance on
    // replace and removal.
    topicMetrics.decrementCount();
  }

  /**
   * Adds topic-related information to TopicMetrics.
   *
   * @param topicMetrics metrics to be updated.
   */
  protected void addToMetrics(TopicMetrics topicMetrics) {
    topicMetrics.incrementCount();
  }

  @Override
  public boolean isPotentialSessionPath() {
    return isPotentialSessionPath;
  }

  @Override
  public void setIsPotentialSessionPath(boolean b) {
    // Plain volatile write with no lock; coordination is left to the caller.
    isPotentialSessionPath = b;
  }

  @Override
  public boolean isPrincipalAuthorised(AuthenticatedPrincipal principal) {
    return theSpecification.isPrincipalAuthorised(principal);
  }

  @Override
  public TopicRemovalMonitor getTopicRemovalMonitor() {
    // The base topic has no removal monitor and returns the no-op instance.
    return TopicRemovalMonitor.NULL_TOPIC_REMOVAL_MONITOR;
  }

  @Override
  public String toString() {
    // Reads the state without the lock, so the text may be a moment out of date.
    StringBuilder sb = new StringBuilder(100);
    sb.append("topic '")
        .append(getPath())
        .append("' ")
        .append(getTopicType())
        .append(' ')
        .append(getTopicState())
        .append(" removed=")
        .append(isRemoved());
    return sb.toString();
  }
}
