package com.lorsalix.emerald.message;

/**
 * The EmeraldInterface of network event input, the default Interface_Class of EmeraldInputModule.
 */
public class EmeraldNetEvent extends EmeraldInterface {

    /**
     * Creates and registers the interface under name.
     */
    public EmeraldNetEvent(String name) {
        super(name);
    }
}
