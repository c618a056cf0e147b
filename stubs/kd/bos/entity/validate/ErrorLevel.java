// Stand-in of the platform (see README): how grave a validation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
