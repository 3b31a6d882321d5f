/*
 * Builds the security store by giving the generic store base class everything specific to
 * security. That is the store file, two command processor factories, two model factories and the
 * security DSL parser. One processor factory only updates a model, and the other updates a model
 * and writes each accepted command. The base class decides when each factory and the parser are
 * used.
 */
package com.dortaria.diffusion.server.security.persistence.store.security;

import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.security.persistence.dsl.SecurityCommandProcessor;
import com.dortaria.diffusion.security.persistence.dsl.SecurityDSLParser;
import com.dortaria.diffusion.server.security.persistence.model.Model;
import com.dortaria.diffusion.server.security.persistence.model.security.MutableSecurityModel;
import com.dortaria.diffusion.server.security.persistence.model.security.MutableSecurityModelImpl;
import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.AbstractStoreImpl;
import com.dortaria.diffusion.server.security.persistence.store.StoreFile;
import com.dortaria.diffusion.server.security.persistence.store.StoreFileImpl;
import com.dortaria.diffusion.server.start.Directories;

/**
 * A {@link SecurityStore} implementation.
 *
 */
public final class SecurityStoreImpl
    extends AbstractStoreImpl<SecurityModel, MutableSecurityModel, SecurityCommandProcessor>
    implements UpdatableSecurityStore {

    /**
     * StoreFileImpl uses this file name together with the bootstrap configuration and directories
     * to locate the security store file.
     */
    public static final String SECURITY_STORE_FILE = "Security.store";

    /**
     * Constructor.
     *
     */
    public SecurityStoreImpl(BootstrapConfig bootstrapConfig, Directories directories) {
        // Delegates so that both constructors share one superclass call.
        this(new StoreFileImpl(bootstrapConfig, directories, SECURITY_STORE_FILE));
    }

    /**
     * Constructor taking the store file directly.
     *
     * @param file for the store file
     */
    SecurityStoreImpl(StoreFile file) {
        // The constructor references take their arguments from the superclass.
        // SecurityCommandsToModel::new takes a model, and SecurityCommandsToModelAndWriter::new
        // takes a model and a CommandWriter.
        super(
            "Security",
            Model.ModelType.SECURITY,
            file,
            SecurityCommandsToModel::new,
            SecurityCommandsToModelAndWriter::new,
            MutableSecurityModelImpl::new,
            MutableSecurityModelImpl::new,
            new SecurityDSLParser()
            );
    }
}
