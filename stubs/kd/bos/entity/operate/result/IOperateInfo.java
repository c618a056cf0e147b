// Stand-in of the platform (see README): one error of an operation: the bill and the message.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
