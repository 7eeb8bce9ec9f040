package com.zenlavik.fnmulticam.livestream.model;

/**
 * One choice of a broadcast setting: the name shown and the value the service takes.
 */
public class OptionItem {
    private final String name;
    private final String value;

    public OptionItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
