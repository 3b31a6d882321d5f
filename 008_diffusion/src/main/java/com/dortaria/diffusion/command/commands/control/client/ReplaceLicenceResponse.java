package com.dortaria.diffusion.command.commands.control.client;

/**
 * This command returns details about the success/failure of a licence replace command.
 */
public enum ReplaceLicenceResponse {
  /**
   * The licence was successfully replaced.
   */
  LICENCE_REPLACEMENT_SUCCESS,

  /**
   * The product version is greater than your licence file allows.
   */
  LICENCE_INVALID_FOR_VERSION,

  /**
   * Unable to look up the address.
   */
  LICENCE_UNABLE_TO_LOOK_UP_ADDRESS,

  /**
   * Your licence has expired.
   */
  LICENCE_EXPIRED,

  /**
   * An unknown error.
   */
  UNKNOWN_ERROR,

  /**
   * The file date is invalid.
   */
  FILE_DATE_INVALID,

  /**
   * The licence file is invalid.
   */
  LICENCE_FILE_INVALID,

  /**
   * Your licence is not for a valid IP address.
   */
  LICENCE_NOT_LICENSED_FOR_IP_ADDRESS,

  /**
   * Your licence is not for a valid MAC address.
   */
  LICENCE_NOT_LICENSED_FOR_MAC_ADDRESS,

  /**
   * The existing features are incompatible with the features provided in this licence.
   */
  INCOMPATIBLE_FEATURE_SET,

  /**
   * There is no existing licence defined.
   */
  LICENCE_FILE_MISSING,

  /**
   * The external licence verifier has changed.
   */
  EXTERNAL_LICENCE_VERIFIER_CHANGED
}
