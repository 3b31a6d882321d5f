package com.dortaria.diffusion.nio.connectors;

import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.nio.acceptor.Acceptor;
import com.dortaria.diffusion.nio.acceptor.PolicyAcceptor;
import com.dortaria.diffusion.properties.ConnectorsProperties;

/**
 * A Policy Connector permits transmission of Policy Files to 
 * client applications.
 */
final class PolicyConnector extends Connector {

  /** The policy to send */
  private byte[] thePolicy;
  
  /**
   * Constructs a Policy Connector from a Config File Entry
   * Sets up the thePolicy field from ConnnectorProperties
   * @param aType
   * @param anId
   * @throws DiffusionException
   */
  PolicyConnector(ConnectorType aType, String anId)
    throws DiffusionException {
    
    super(aType, anId);
    
    // Null means no policy file key is set for this connector. A file that cannot be read or
    // parsed surfaces as a PropertyException from this call instead.
    thePolicy = ConnectorsProperties.getConnectorPolicy(aType, anId);
    
    // Construction fails here, so no acceptor is ever created with a null policy.
    if (thePolicy == null) {
      throw new DiffusionException(this + " - No Policy File Specified");
    }
    
    getLogger().fine(this + " - Loaded Policy File");
  }

  @Override
  boolean usesOutputBufferPool() {
    return false;
  }

  
  /* (non-Javadoc)
   * @see com.dortaria.diffusion.nio.connectors.Connector#createAcceptor(java.lang.String)
   */
  @Override
  Acceptor createAcceptor(String aName) throws DiffusionException {
    // Every acceptor of this connector receives the same policy byte array.
    return new PolicyAcceptor(this, aName, thePolicy);
  }

}
