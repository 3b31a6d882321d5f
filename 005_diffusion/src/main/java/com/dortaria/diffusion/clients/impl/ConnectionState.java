package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.geoip.GeoIPData;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The connection state holds items that accumulate as the connection is progressed.
 * <p>
 * Connection handlers should get the results of
 * earlier handlers via this.
 */
@ThreadSafe
final class ConnectionState {

  /**
   * The GeoIP data, set by an earlier connection handler.
   */
  @GuardedBy("this")
  private GeoIPData geoIpData;

  /**
   * Authentication handler set result (if set).
   */
  @GuardedBy("this")
  private Map<String, String> authenticationResult;

  /**
   * @return the geoIpData.
   */
  public synchronized GeoIPData getGeoIpData() {

    return geoIpData;
  }

  /**
   * @param geoIpData the geoIpData to set.
   */
  public synchronized void setGeoIpData(GeoIPData geoIpData ) {

    this.geoIpData = geoIpData;
  }

  /**
   * @return the authenticationResult.
   */
  public synchronized Map<String, String> getAuthenticationResult() {

    return authenticationResult;
  }

  /**
   * @param result the authentication result to set.
   */
  public synchronized void setAuthenticationResult(Map<String, String> result) {

    // The map reference is stored as given; it is not copied.
    authenticationResult = result;
  }

  @Override
  public int hashCode() {
    // The hash depends on mutable fields and changes after each setter. An instance should not sit
    // in a hash collection while handlers are still filling it.
    return Objects.hash(authenticationResult, geoIpData);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    // An exact class match is used, so a null or foreign object never compares equal.
    if (getClass() != obj.getClass()) {
      return false;
    }

      ConnectionState other = (ConnectionState) obj;
      return Objects.equals(authenticationResult, other.authenticationResult)
          && Objects.equals(geoIpData, other.geoIpData);
  }
}
