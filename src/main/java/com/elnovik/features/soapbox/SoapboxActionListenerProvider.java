package com.elnovik.features.soapbox;

/**
 * An entity that can provider a {@link SoapboxActionListener}
 */

public interface SoapboxActionListenerProvider {
    /**
     * Returns a valid instance of {@link SoapboxActionListener}, which mustn't be null
     */
    SoapboxActionListener providerSoapboxListener();
}
