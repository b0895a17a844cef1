/*
 * Reads the push, remote-control and hawkeye endpoint pairs from a JSON config block and offers
 * lookups of their server or client strings. create builds one ServerConfig per sub-object. The
 * static getters walk from response to configs to entry and return null at any missing link, so
 * callers need only a null check. getInstance reaches the configs through the PLResponse
 * singleton.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.JSONObjectEx;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class PLResponseConfig
{
		public static class ServerConfig
		{
				public String server;
				public String client;

				/**
				 * Returns null when the sub-object is absent. Each field gets null as its default
				 * when its key is missing.
				 */
				public static ServerConfig create(JSONObjectEx json) throws JSONException {
						if (json != null) {
								ServerConfig server = new ServerConfig();
								server.server = json.getString("server", null);
								server.client = json.getString("client", null);
								return server;
						}
						return null;
				}
		}

		public ServerConfig push;
		public ServerConfig remotecontrol;
		public ServerConfig hawkeye;

		public static String getRemoteClient(PLResponse response) {
				return response != null ? getRemoteClient(response.configs) : null;
		}
		public static String getRemoteClient(PLResponseConfig configs) {
				if (configs != null) {
						return getClient(configs.remotecontrol);
				}
				return null;
		}

		public static String getPushClient(PLResponse response) {
				return getPushClient(response != null ? response.configs : null);
		}
		public static String getPushClient(PLResponseConfig configs) {
				if (configs != null && configs.push != null) {
						return getClient(configs.push);
				}
				return null;
		}

		public static String getHawkeyeServer(PLResponse response) {
				return response != null ? getHawkeyeServer(response.configs) : null;
		}
		public static String getHawkeyeServer(PLResponseConfig configs) {
				if (configs != null) {
						return getServer(configs.hawkeye);
				}
				return null;
		}

		/**
		 * An empty string is treated the same as a missing one, so a server of "" gives null.
		 */
		public static String getServer(ServerConfig server) {
				if (server != null && !StringUtils.isEmpty(server.server)) {
						return server.server;
				}
				return null;
		}
		public static String getClient(ServerConfig server) {
				if (server != null && !StringUtils.isEmpty(server.client)) {
						return server.client;
				}
				return null;
		}

		/**
		 * Any exception while reading the three sub-objects is printed and discards the whole
		 * result, so the caller gets null rather than a partial config.
		 */
		public static PLResponseConfig create(JSONObjectEx json) {
				if (json != null) {
						try {
								PLResponseConfig configs = new PLResponseConfig();
								configs.push = ServerConfig.create(json.getJSONObject("push"));
								configs.remotecontrol = ServerConfig.create(json.getJSONObject("remotecontrol"));
								configs.hawkeye = ServerConfig.create(json.getJSONObject("hawkeye"));
								return configs;
						} catch (
								Exception ex)
						{
								ex.printStackTrace();
						}
				}
				return null;
		}

		/**
		 * Exceptions from PLResponse.getInstance are printed and swallowed, giving null just as a
		 * missing response does.
		 */
		public static PLResponseConfig getInstance() {
				try {
						PLResponse response = PLResponse.getInstance();
						if (response != null) {
								return response.configs;
						}
				} catch (
						Exception ex)
				{
						ex.printStackTrace();
				}
				return null;
		}
}
