/*
 * Prefixes every message with a fixed bracketed tag before it reaches the wrapped logger, so
 * "started" with tag "queue" becomes "[queue] started".
 */
package com.evbetia.player.app.log;

public class LoggerTagMessageDecorator extends LoggerMessageDecorator {

	CharSequence messageTag;

	public LoggerTagMessageDecorator(CharSequence messageTag, ILogger logger) {
		super(logger);
		this.messageTag = messageTag;
	}

	@Override
	public CharSequence formatMessage(CharSequence message) {
		// The capacity is exact: both lengths plus 3 for the two brackets and the space.
		StringBuilder decoratedMessage = new StringBuilder(message.length() + messageTag.length() + 3);
		decoratedMessage.append('[');
		decoratedMessage.append(messageTag);
		decoratedMessage.append(']');
		decoratedMessage.append(' ');
		decoratedMessage.append(message);
		return decoratedMessage;
	}
}
