package org.bukkit.configuration;

/** Stand-in for the error of a configuration text that is not valid YAML. */
public class InvalidConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
