/*
 * Adapts a change-principal request to the classic credentials check. The new credentials are
 * turned into a principal and password pair, the AuthorisationManager decides whether to accept
 * them, and only then does the request move on to the next validator; otherwise the result is
 * rejected.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.publisher.AuthorisationManager;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

import net.jcip.annotations.Immutable;

/**
 * Validate changing the principal using the {@link AuthorisationManager}.
 */
@Immutable
final class V4ChangePrincipalValidator implements ChangePrincipalValidator {

	private final AuthorisationManager authorisationManager;

	V4ChangePrincipalValidator(AuthorisationManager authorisationManager) {
		this.authorisationManager = authorisationManager;
	}

	@Override
	public void validateChangePrincipal(
		ChangePrincipalValidator next,
		ClientSession.ChangePrincipalResult result,
		ClientPackageInterface client,
		String principal,
		Credentials credentials) {
		// Only PLAIN_PASSWORD credentials yield a password, decoded from their UTF-8 bytes; every
		// other type leaves it null, so the check sees only the principal.
		String v4Password = null;
		switch (credentials.getType()) {
			case PLAIN_PASSWORD :
				v4Password = UTF8Utils.bytesUTF8ToString(credentials.toBytes());
				break;
			default :
				break;
		}
		com.dortaria.diffusion.api.Credentials v4Credentials = new com.dortaria.diffusion.api.Credentials(
			principal,
			v4Password);
		if (authorisationManager.credentialsSupplied(client, v4Credentials)) {
			// Null is passed as the next validator's own successor, so the request goes no further
			// than that one step.
			next.validateChangePrincipal(
				null,
				result,
				client,
				principal,
				credentials);
		}
		else {
			result.rejected();
		}
	}
}
