package com.evbetia.player.model.update;

/**
 * Thrown when some error occurs during the update of the model.
 *
 */
public class UpdateException extends Exception {
    /**
     * A fixed version id keeps serialized instances compatible, since Exception is Serializable.
     */
    private static final long serialVersionUID = 1L;

    public UpdateException() {
        super();
    }

    public UpdateException(String detailMessage) {
        super(detailMessage);
    }

    public UpdateException(Throwable throwable) {
        super(throwable);
    }

    public UpdateException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
