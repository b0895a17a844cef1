/*
 * Builds the pair of SHA-512 hashes for a websocket handshake. Both hash login, nonce and a salt
 * joined with hyphens. The server hash and client hash differ only in which fixed salt is used,
 * and the nonce is returned alongside them.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.StringEx;

public class PLSecurity
{
		public static final String SERVER_SALT = "SERVER_SALT_PLACEHOLDER";
		public static final String CLIENT_SALT = "CLIENT_SALT_PLACEHOLDER";

		public static class WebsocketHash
		{
				public String nonce;
				public String server;
				public String client;
		}

		public static WebsocketHash getWebsocketHash(String login, String nonce)
		{
				WebsocketHash hash = new WebsocketHash();
				hash.nonce = nonce;
            /* sha512(LOGIN-NONCE-SERVER_SALT) - ПЕРВЫЙ ХЭШ */
				hash.server = StringEx.hashSHA512(String.format("%s-%s-%s", login, nonce, SERVER_SALT));
            /* sha512(LOGIN-NONCE-CLIENT_SALT) - ВТОРОЙ ХЭШ */
				hash.client = StringEx.hashSHA512(String.format("%s-%s-%s", login, nonce, CLIENT_SALT));
				return hash;
		}
}
