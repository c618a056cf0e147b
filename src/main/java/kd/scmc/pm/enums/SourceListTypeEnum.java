/*
 * Maps source-list detail kinds to stored codes: MATERIAL is 1, MATERIALGROUP 2.
 */
package kd.scmc.pm.enums;

/**
 * 货源清单明细类别
 */
public enum SourceListTypeEnum {

    MATERIAL("1"),
    MATERIALGROUP("2");

    private final String value;

    SourceListTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
