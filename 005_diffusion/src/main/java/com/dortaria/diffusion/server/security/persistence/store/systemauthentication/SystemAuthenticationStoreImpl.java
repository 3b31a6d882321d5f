/*
 * Builds the persistent system-authentication store by handing AbstractStoreImpl everything
 * type-specific: a display name, the model type, the store file, two command-processor factories,
 * two model factories and the DSL parser. The class adds no loading or updating logic of its own.
 * It also serves as the factory for SystemAuthenticator instances that read from this store.
 */
package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.security.persistence.dsl.SystemAuthenticationCommandProcessor;
import com.dortaria.diffusion.security.persistence.dsl.SystemAuthenticationDSLParser;
import com.dortaria.diffusion.server.security.authentication.SystemAuthenticatorFactory;
import com.dortaria.diffusion.server.security.authentication.systemhandler.SystemAuthenticator;
import com.dortaria.diffusion.server.security.persistence.model.Model;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.MutableSystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.MutableSystemAuthenticationModelImpl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemes;
import com.dortaria.diffusion.server.security.persistence.store.AbstractStoreImpl;
import com.dortaria.diffusion.server.security.persistence.store.StoreFile;
import com.dortaria.diffusion.server.security.persistence.store.StoreFileImpl;
import com.dortaria.diffusion.server.start.Directories;

import net.jcip.annotations.Immutable;

/**
 * Store to manage the system authentication model.
 *
 */
@Immutable
public final class SystemAuthenticationStoreImpl
    extends AbstractStoreImpl<
        SystemAuthenticationModel,
        MutableSystemAuthenticationModel,
        SystemAuthenticationCommandProcessor>
    implements
    UpdatableSystemAuthenticationStore,
    SystemAuthenticatorFactory {
    /**
     * File name that the public constructor resolves through StoreFileImpl, using the bootstrap
     * configuration and directories.
     */
    public static final String SYSTEM_AUTHENTICATION_FILE = "SystemAuthentication.store";

    /**
     * Constructor.
     *
     * @param bootstrapConfig the bootstrap configuration
     * @param directories the directories
     * @param passwordSchemes {@link PasswordSchemes} for hashing and checking password
     */
    public SystemAuthenticationStoreImpl(BootstrapConfig bootstrapConfig, Directories directories, PasswordSchemes passwordSchemes) {
        // Delegates to the package constructor, which accepts any StoreFile.
        this(new StoreFileImpl(bootstrapConfig, directories, SYSTEM_AUTHENTICATION_FILE), passwordSchemes);
    }

    /**
     * Constructor.
     *
     * @param file the store file
     * @param passwordSchemes the {@link PasswordSchemes}
     */
    /* package */ SystemAuthenticationStoreImpl(StoreFile file, PasswordSchemes passwordSchemes) {
        // The first processor factory only applies commands to a model. The second also writes
        // each applied change. The two model factories build an empty mutable model or one built
        // from an existing model. Both share passwordSchemes, so hashing and checking stay
        // consistent between them.
        super(
            "System Authentication",
            Model.ModelType.SYSTEM_AUTHENTICATION,
            file,
            SystemAuthenticationCommandsToModel::new,
            SystemAuthenticationCommandsToModelAndWriter::new,
            () -> new MutableSystemAuthenticationModelImpl(passwordSchemes),
            model -> new MutableSystemAuthenticationModelImpl(model, passwordSchemes),
            new SystemAuthenticationDSLParser());
    }

    @Override
    public Authenticator newAuthenticator() {
        // Each call returns a new SystemAuthenticator bound to this store.
        return new SystemAuthenticator(this);
    }
}
