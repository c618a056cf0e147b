/*
 * Maps the single data status SAVE to its stored code A.
 */
package kd.scmc.pm.enums;

/**
 * 数据状态：A 暂存
 */
public enum StatusEnum {

    SAVE("A");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
