/*
 * Holds the enable-status code; ENABLE is stored as the value 1.
 */
package kd.scmc.pm.enums;

/**
 * 启用状态
 */
public enum EnableStatusEnum {

    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
